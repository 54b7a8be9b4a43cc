/*
 * Copies any Xid into a serializable value whose equality and hash depend only on the format id
 * and the contents of both byte arrays. It compares equal to any Xid with matching values, so it
 * can key hash sets and maps. toString joins the format id and both arrays, as lowercase hex, with
 * colons.
 */
package progress.message.xa;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

public class XidImpl implements Xid, Serializable
{
    private final int formatId;
    private final byte[] gtrid;
    private final byte[] bqual;

    public XidImpl(Xid xid)
    {
        formatId = xid.getFormatId();
        // Cloned so later changes to the source xid's arrays can't alter this value or its hash.
        gtrid = xid.getGlobalTransactionId().clone();
        bqual = xid.getBranchQualifier().clone();
    }

    public int getFormatId() { return formatId; }
    public byte[] getGlobalTransactionId() { return gtrid; }
    public byte[] getBranchQualifier() { return bqual; }

    public boolean equals(Object o)
    {
        if (!(o instanceof Xid))
            return false;
        Xid x = (Xid) o;
        return formatId == x.getFormatId() && Arrays.equals(gtrid, x.getGlobalTransactionId())
            && Arrays.equals(bqual, x.getBranchQualifier());
    }

    public int hashCode() { return (formatId * 31 + Arrays.hashCode(gtrid)) * 31 + Arrays.hashCode(bqual); }

    public String toString() { return formatId + ":" + hex(gtrid) + ":" + hex(bqual); }

    private static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }
}

package progress.message.xa;

import javax.transaction.xa.Xid;

/** A transaction manager's Xid for the tests: global id n, one branch. */
public class TestXid implements Xid
{
    private final int n;

    public TestXid(int n)
    {
        this.n = n;
    }

    public int getFormatId() { return 7; }
    public byte[] getGlobalTransactionId() { return new byte[] {(byte) n}; }
    public byte[] getBranchQualifier() { return new byte[] {1}; }
}

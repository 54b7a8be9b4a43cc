/*
 * Keeps a transaction branch per xid, each with its own broker session, for one Session. Every XA
 * call goes through step: it looks the branch up or makes one, runs the branch operation, turns
 * broker failures into XAExceptions and stores the branch only on success. start with TMNOFLAGS
 * and recover always open a new branch, while the other calls reuse a stored one when it exists.
 */
package progress.message.jimpl.xa;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.EGeneralException;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.Session;
import progress.message.xa.XidImpl;

/** The session's XA resource: its transaction branches by xid, each over its own broker session. */
public class XAResource implements javax.transaction.xa.XAResource
{
    private final Session m_session;
    private final progress.message.zclient.Connection m_zConnection;
    private final Map<XidImpl, TxnBranch> m_branches = new HashMap<>();

    public XAResource(Session session, progress.message.zclient.Connection zConnection)
    {
        m_session = session;
        m_zConnection = zConnection;
    }

    public Session getJsession() { return m_session; }
    public static void printXid(Xid xid, String prefix) { System.out.println(prefix + ": " + xid); }

    private interface Step
    {
        void run(TxnBranch b) throws XAException, EGeneralException;
    }

    private static XAException xaException(EGeneralException e)
    {
        // A duplicate xid maps to XAER_DUPID, an unknown one to XAER_NOTA, and any other broker
        // failure to XAER_RMERR.
        int code = e instanceof EXADuplicateXidException ? XAException.XAER_DUPID
            : e instanceof EXAThereIsNoXidException ? XAException.XAER_NOTA : XAException.XAER_RMERR;
        return XAExceptionUtil.createXAException(code, e);
    }

    /** Runs a step on the held branch (held) or a new one, and keeps the branch once the step succeeds. */
    private TxnBranch step(Xid xid, boolean held, Step s) throws XAException
    {
        // XidImpl wraps the caller's Xid to serve as the map key.
        XidImpl x = new XidImpl(xid);
        TxnBranch b = held ? m_branches.get(x) : null;
        // A held call on an unknown xid also runs on a fresh branch.
        if (b == null)
            b = new TxnBranch(x, TMNOFLAGS, new progress.message.zclient.Session(m_zConnection), this);
        try
        {
            s.run(b);
        }
        catch (EGeneralException e)
        {
            throw xaException(e);
        }
        // Not reached when the step throws, so a failed start leaves no entry; put replaces any
        // earlier branch under this xid.
        m_branches.put(x, b);
        return b;
    }

    public synchronized void start(Xid xid, int flags) throws XAException
    {
        // Flags must match one value exactly; any combination gets XAER_INVAL.
        if (flags == TMNOFLAGS)
            step(xid, false, TxnBranch::start);
        else if (flags == TMJOIN)
            step(xid, true, TxnBranch::join);
        else if (flags == TMRESUME)
            step(xid, true, TxnBranch::resume);
        else
            throw new XAException(XAException.XAER_INVAL);
    }

    public synchronized void end(Xid xid, int flags) throws XAException
    {
        // Unlike the other calls, end checks the map first and reports an unknown xid as
        // XAER_NOTA.
        if (!m_branches.containsKey(new XidImpl(xid)))
            throw new XAException(XAException.XAER_NOTA);
        if (flags == TMSUCCESS)
            step(xid, true, TxnBranch::end);
        else if (flags == TMSUSPEND)
            step(xid, true, TxnBranch::suspend);
        else if (flags == TMFAIL)
            step(xid, true, TxnBranch::fail);
        else
            throw new XAException(XAException.XAER_INVAL);
    }

    public synchronized int prepare(Xid xid) throws XAException
    {
        step(xid, true, TxnBranch::prepare);
        // XA_OK is returned whenever the prepare step succeeds; XA_RDONLY never is.
        return XA_OK;
    }

    public synchronized void commit(Xid xid, boolean onePhase) throws XAException { close(step(xid, true, b -> b.commit(onePhase))); }
    public synchronized void rollback(Xid xid) throws XAException { close(step(xid, true, TxnBranch::rollback)); }

    // the finished branch stays in the map, so that a repeated commit or rollback is answered by it
    private static void close(TxnBranch b)
    {
        if (b.getZsession() != null)
            b.close();
    }

    public synchronized Xid[] recover(int flag) throws XAException
    {
        // Only a scan that includes TMSTARTRSCAN asks the broker; TMENDRSCAN alone or TMNOFLAGS
        // returns an empty array.
        if ((flag & TMSTARTRSCAN) == 0)
            return new Xid[0];
        Xid[] xids;
        try
        {
            // A separate broker session answers the recovery query.
            xids = new progress.message.zclient.Session(m_zConnection).recover();
        }
        catch (EGeneralException e)
        {
            throw xaException(e);
        }
        // Each recovered xid gets a new branch, run through recover(flag) and stored in place of
        // any earlier one.
        for (Xid xid : xids)
            step(xid, false, b -> b.recover(flag));
        return xids;
    }

    /**
     * Drops the stored branch only; no broker call is made.
     */
    public synchronized void forget(Xid xid) { m_branches.remove(new XidImpl(xid)); }
    /**
     * Two resources count as the same manager when their connections report equal brokers.
     */
    public boolean isSameRM(javax.transaction.xa.XAResource r) { return r instanceof XAResource && ((XAResource) r).m_zConnection.getBroker().equals(m_zConnection.getBroker()); }
    /**
     * No timeout is kept: the getter gives 0, and setting one reports failure.
     */
    public int getTransactionTimeout() { return 0; }
    public boolean setTransactionTimeout(int seconds) { return false; }
}

/*
 * Turns each transaction and messaging operation into a named call on the shared Connection and
 * tracks the xid the session is associated with. Begin, resume and join record the xid only after
 * the broker accepts the call. End, suspend, commit and rollback clear it only after success, so a
 * failed call leaves the association as it was. Closing only sets a flag, and every later call
 * fails with EUnusableConnection without reaching the connection.
 */
package progress.message.zclient;

import javax.transaction.xa.Xid;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.xa.XidImpl;

/** The client's handle for broker work; sends and acks carry the xid it is associated with. */
public class Session
{
    private final Connection m_connection;
    /**
     * Null when no branch is associated; send and ack then pass null as their xid.
     */
    private XidImpl m_xid;
    private boolean m_closed;

    public Session(Connection connection) { m_connection = connection; }

    private Object call(String op, Object... args) throws EGeneralException
    {
        if (m_closed)
            throw new EUnusableConnection("session closed");
        return m_connection.call(op, args);
    }

    private void attach(String op, XidImpl xid) throws EGeneralException
    {
        call(op, xid);
        m_xid = xid;
    }

    private void detach(String op, XidImpl xid)
        throws EParameterIsNull, EUnusableConnection, ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure
    {
        // Checked here because detach, unlike attach, doesn't pass a null xid on to the broker.
        if (xid == null)
            throw new EParameterIsNull("xid");
        try
        {
            call(op, xid);
        }
        catch (EUnusableConnection | ENetworkFailure | EXAThereIsNoXidException | ETransactionFailure e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            // Any other broker error becomes ETransactionFailure with the same message, keeping
            // the declared exception list; m_xid then stays set.
            throw new ETransactionFailure(e.getMessage());
        }
        m_xid = null;
    }

    public void beginGlobalTransaction(XidImpl xid) throws EGeneralException { attach("begin", xid); }
    public void resumeGlobalTransaction(XidImpl xid) throws EGeneralException { attach("resume", xid); }
    public void joinGlobalTransaction(XidImpl xid) throws EGeneralException { attach("join", xid); }

    public void endGlobalTransaction(XidImpl xid)
        throws EParameterIsNull, EUnusableConnection, ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure
    {
        detach("end", xid);
    }

    public void suspendGlobalTransaction(XidImpl xid)
        throws EParameterIsNull, EUnusableConnection, ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure
    {
        detach("suspend", xid);
    }

    public void prepareWork(XidImpl xid) throws EGeneralException { call("prepare", xid); }

    // localTxn: this client has no local transactions, so the work is always the global xid's
    public void commitWork(boolean localTxn, XidImpl xid) throws EGeneralException
    {
        call("commit", xid);
        // Clears the association whether or not xid is the one this session holds.
        m_xid = null;
    }

    public void rollbackWork(boolean localTxn, XidImpl xid) throws EGeneralException
    {
        call("rollback", xid);
        m_xid = null;
    }

    /**
     * The reply is cast straight to Xid[]; a reply of any other type raises ClassCastException.
     */
    public Xid[] recover() throws EGeneralException { return (Xid[]) call("recover"); }
    public void send(boolean topic, String name, Object message) throws EGeneralException { call("send", m_xid, topic, name, message); }
    public Object[] receive(String key) throws EGeneralException { return (Object[]) call("receive", key); }
    public void ack(long id) throws EGeneralException { call("ack", m_xid, id); }

    public String subscribe(boolean topic, String name, String durableName) throws EGeneralException
    {
        return (String) call("subscribe", topic, name, durableName);
    }

    public void unsubscribe(String key) throws EGeneralException { call("unsubscribe", key); }
    public void close() { m_closed = true; }
}

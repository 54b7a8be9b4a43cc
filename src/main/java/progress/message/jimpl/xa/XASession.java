/*
 * Makes one object serve as the generic, queue and topic XA session, with each session accessor
 * returning this same instance. Each session gets its own XAResource, built on the connection's
 * getZConnection result. The session reports itself as transacted but refuses local commit and
 * rollback.
 */
package progress.message.jimpl.xa;

import javax.jms.JMSException;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.jms.XATopicSession;

import progress.message.jimpl.Session;

/** A session whose work belongs to the global transaction its XAResource starts. */
public class XASession extends Session implements javax.jms.XASession, XAQueueSession, XATopicSession
{
    private final XAResource m_xaResource;

    public XASession(XAConnection connection)
    {
        super(connection);
        m_xaResource = new XAResource(this, connection.getZConnection());
    }

    public XASession getSession() { return this; }
    public XASession getQueueSession() { return this; }
    public XASession getTopicSession() { return this; }
    public XAResource getXAResource() { return m_xaResource; }
    public boolean getTransacted() { return true; }
    /**
     * Throws instead of committing because only the XAResource's branch calls may complete this
     * work.
     */
    public void commit() throws JMSException { throw new TransactionInProgressException("XA session: the transaction manager commits"); }
    public void rollback() throws JMSException { throw new TransactionInProgressException("XA session: the transaction manager rolls back"); }
}

/*
 * Wraps an XAConnection as a JMSContext for distributed transactions, and opens its XA session
 * only when first needed. The constructor only stores the connection. checkSession then creates
 * the XA session together with its plain Session view, and getXAResource calls checkSession first,
 * so the resource it returns comes from that one session.
 */
package progress.message.jclient.xa;

import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.xa.XAResource;

import progress.message.jclient.AbstractJMSContext;
import progress.message.jclient.JMSExceptionUtils;

/*
 * 
 * This JMSContext can be in a distributed transaction environment.
 * 
 */
public class XAJMSContext extends AbstractJMSContext implements javax.jms.XAJMSContext
{
    private javax.jms.XAConnection xaConnection = null;
    private javax.jms.XASession xaSession = null;
    /**
     * Plain Session view of xaSession. It stays null until checkSession runs, so getSession
     * returns null before first use.
     */
    private Session session = null;
    
    public XAJMSContext(javax.jms.XAConnection connection, int sessionMode)
    {
        super(sessionMode);
        this.xaConnection = connection;
    }

    @Override
    public JMSContext createContext(int sessionMode)
    {
        // The new context shares this context's XAConnection, but it starts with no session and
        // creates its own XA session lazily.
        return new XAJMSContext(xaConnection,sessionMode);
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    protected javax.jms.XAConnection getConnection()
    {
        return xaConnection;
    }

    /**
     * {@inheritDoc }
     */
    protected Session getSession()
    {
        return session;
    }
    
    /**
     * {@inheritDoc }
     */
    public JMSContext getContext()
    {
        return this;
    }
    
    /**
     * Creates the XA session lazily on first use.
     */
    protected void checkSession()
    {
        // The closed check comes first, so a closed context throws instead of opening a new
        // session.
        if (this.closed)
            throw new IllegalStateRuntimeException("Context is closed");
        
        // The session is created once; later calls reuse it.
        if (this.xaSession == null)
        {
            try
            {
                xaSession = this.xaConnection.createXASession();
                session = xaSession.getSession();
            }
            catch(JMSException jmse)
            {
                // JMSContext methods cannot throw the checked JMSException, so it is converted to
                // a runtime exception.
                throw JMSExceptionUtils.convertToRuntimeException(jmse);
            }
        }
    }
    
    /**
     * {@inheritDoc }
     */
    public XAResource getXAResource()
    {
        checkSession();
        return this.xaSession.getXAResource();
    }

}

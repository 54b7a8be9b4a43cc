/*
 * An XA connection whose queue sessions are the same XA sessions that createXASession makes.
 */
package progress.message.jimpl.xa;

import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;

public class XAQueueConnection extends XAConnection implements javax.jms.XAQueueConnection
{
    public XAQueueConnection(String connectID, String user, String password, ConnectionFactory factory, Hashtable env) throws JMSException
    {
        super(connectID, user, password, factory, env);
    }

    /**
     * There is no queue-only session type, so the general XA session is returned.
     */
    public XASession createXAQueueSession() { return createXASession(); }
}

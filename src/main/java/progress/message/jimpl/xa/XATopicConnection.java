/*
 * An XA connection for topic clients that passes every constructor argument to XAConnection and
 * creates topic sessions with the generic XA session factory.
 */
package progress.message.jimpl.xa;

import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;

public class XATopicConnection extends XAConnection implements javax.jms.XATopicConnection
{
    public XATopicConnection(String connectID, String user, String password, ConnectionFactory factory, Hashtable env) throws JMSException
    {
        super(connectID, user, password, factory, env);
    }

    public XASession createXATopicSession() { return createXASession(); }
}

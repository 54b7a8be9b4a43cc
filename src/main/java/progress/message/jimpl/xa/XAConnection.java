/*
 * A connection that can also create XA sessions, each registered with the connection as it is
 * made.
 */
package progress.message.jimpl.xa;

import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;
import progress.message.jimpl.Connection;

public class XAConnection extends Connection implements javax.jms.XAConnection
{
    public XAConnection(String connectID, String user, String password, ConnectionFactory factory, Hashtable env) throws JMSException
    {
        super(connectID, user, password, factory, env);
    }

    /**
     * addSession's result is cast back to XASession.
     */
    public XASession createXASession() { return (XASession) addSession(new XASession(this)); }
}

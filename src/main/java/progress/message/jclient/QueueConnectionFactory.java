/*
 * Adds queue-typed factory methods over ConnectionFactory; both return the jimpl Connection that
 * createConnection builds, which also implements QueueConnection. The protected Hashtable
 * constructor is the one AdministeredObjectFactory calls when rebuilding this class from a JNDI
 * Reference.
 */
package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory
{
    public QueueConnectionFactory(String brokerURL) { super(brokerURL); }
    public QueueConnectionFactory(String brokerURL, String connectID, String defaultUser, String defaultPassword) { super(brokerURL, connectID, defaultUser, defaultPassword); }
    protected QueueConnectionFactory(Hashtable env) { super(env); }
    public QueueConnection createQueueConnection() throws JMSException { return createConnection(); }
    public QueueConnection createQueueConnection(String user, String password) throws JMSException { return createConnection(user, password); }
}

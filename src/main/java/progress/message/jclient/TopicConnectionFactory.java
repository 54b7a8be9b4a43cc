/*
 * Adds topic-typed factory methods over ConnectionFactory; both return the jimpl Connection that
 * createConnection builds, which also implements TopicConnection. The protected Hashtable
 * constructor is the one AdministeredObjectFactory calls when rebuilding this class from a JNDI
 * Reference.
 */
package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory
{
    public TopicConnectionFactory(String brokerURL) { super(brokerURL); }
    public TopicConnectionFactory(String brokerURL, String connectID, String defaultUser, String defaultPassword) { super(brokerURL, connectID, defaultUser, defaultPassword); }
    protected TopicConnectionFactory(Hashtable env) { super(env); }
    public TopicConnection createTopicConnection() throws JMSException { return createConnection(); }
    public TopicConnection createTopicConnection(String user, String password) throws JMSException { return createConnection(user, password); }
}

/*
 * Tests the XA connection factories against a broker started once per class, whose port
 * Broker.start returns. Connections from each create call are checked to start out stopped and to
 * carry committed XA sends. Load balancing is checked to make every XA create call fail. Default
 * credentials are checked against a password-protected broker, and a Reference is checked to
 * rebuild an equal factory. The broker URL list is checked for parsing, scheme rejection and
 * fallback to the first address that answers.
 */
package progress.message.jclient.xa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import org.junit.BeforeClass;
import org.junit.Test;

import broker.Broker;
import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.Queue;
import progress.message.jclient.Topic;
import progress.message.xa.TestXid;

public class XAConnectionFactoryTest
{
    private static String url;

    @BeforeClass
    public static void startBroker()
    {
        url = "tcp://localhost:" + Broker.start(0);
    }

    /**
     * Commits one message as branch 1 in one phase; every call reuses xid 1, which works only
     * because each earlier branch 1 is already committed.
     */
    private static void sendCommitted(XAConnection connection, Destination destination, String text) throws Exception
    {
        XASession session = connection.createXASession();
        XAResource resource = session.getXAResource();
        resource.start(new TestXid(1), XAResource.TMNOFLAGS);
        session.createProducer(destination).send(session.createTextMessage(text));
        resource.end(new TestXid(1), XAResource.TMSUCCESS);
        resource.commit(new TestXid(1), true);
    }

    private static String receive(MessageConsumer consumer) throws JMSException
    {
        // Returns null after two seconds, so a missing message fails the assertion instead of
        // hanging.
        TextMessage message = (TextMessage) consumer.receive(2000);
        return message == null ? null : message.getText();
    }

    @Test
    public void eachCreateCallGivesAStoppedWorkingXAConnection() throws Exception
    {
        XAConnectionFactory plain = new XAConnectionFactory(url);
        XAQueueConnectionFactory queues = new XAQueueConnectionFactory(url, "queues", "u", "p");
        XATopicConnectionFactory topics = new XATopicConnectionFactory(url);
        XAConnection[] connections = {plain.createXAConnection(), plain.createXAConnection("u", "p"),
            queues.createXAQueueConnection(), queues.createXAQueueConnection("u", "p"), queues.createXAConnection(),
            topics.createXAConnection("u", "p"), topics.createXATopicConnection("u", "p")};
        Queue queue = new Queue("factories");
        for (int i = 0; i < connections.length; i++)
        {
            // Each message is received on the next connection, wrapping around, so sender and
            // receiver always differ and every connection receives once; with seven connections, i
            // = 6 sends and connections[0] receives.
            XAConnection receiver = connections[(i + 1) % connections.length];
            MessageConsumer consumer = receiver.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
            sendCommitted(connections[i], queue, "m" + i);
            // Nothing arrives before start, which shows a new connection is delivered stopped.
            assertNull(consumer.receiveNoWait());
            receiver.start();
            assertEquals("m" + i, receive(consumer));
            // Closing the consumer keeps it from competing for the next round's message on the
            // same queue.
            receiver.stop();
            consumer.close();
        }
        // The subscriber is created and started before the publish, so it is registered when the
        // message is sent.
        Topic topic = new Topic("news");
        XAConnection subscriber = topics.createXATopicConnection();
        MessageConsumer consumer = subscriber.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(topic);
        subscriber.start();
        sendCommitted(topics.createXATopicConnection(), topic, "published");
        assertEquals("published", receive(consumer));
        for (XAConnection connection : connections)
            connection.close();
        subscriber.close();
    }

    @Test
    public void loadBalancingRefusesEveryXACreateCall() throws Exception
    {
        final XAConnectionFactory plain = new XAConnectionFactory(url);
        final XAQueueConnectionFactory queues = new XAQueueConnectionFactory(url);
        final XATopicConnectionFactory topics = new XATopicConnectionFactory(url);
        for (ConnectionFactory factory : Arrays.asList(plain, queues, topics))
            factory.setLoadBalancing(true);
        // Covers connection and context calls; both exception kinds are caught because
        // createXAContext throws the unchecked JMSRuntimeException.
        Callable<?>[] calls = {() -> plain.createXAConnection(), () -> plain.createXAConnection("u", "p"),
            () -> queues.createXAConnection(), () -> queues.createXAQueueConnection(), () -> queues.createXAQueueConnection("u", "p"),
            () -> topics.createXAConnection("u", "p"), () -> topics.createXATopicConnection(), () -> topics.createXATopicConnection("u", "p"),
            () -> plain.createXAContext(), () -> queues.createXAContext("u", "p"), () -> topics.createXAContext()};
        for (Callable<?> call : calls)
        {
            try
            {
                call.call();
                fail("created with load balancing on");
            }
            catch (JMSException | JMSRuntimeException expected)
            {
                assertTrue(expected.getMessage().contains("load-balancing"));
            }
        }
    }

    @Test
    public void defaultIdentityIsWhatTheBrokerChecks() throws Exception
    {
        // A second broker that accepts only one user and password.
        String secure = "tcp://localhost:" + Broker.start(0, "alice:secret");
        XAConnectionFactory factory = new XAConnectionFactory(secure);
        factory.setUserName("alice");
        factory.setPassword("secret");
        factory.createXAConnection().close();
        factory.setPassword("wrong");
        try
        {
            // The same factory with a changed default password is refused, so defaults are read at
            // each create call.
            factory.createXAConnection();
            fail("wrong password accepted");
        }
        catch (JMSSecurityException expected)
        {
        }
        new XATopicConnectionFactory(secure, "id", "alice", "secret").createXAConnection().close();
    }

    @Test
    public void referenceRebuildsTheSameFactory() throws Exception
    {
        ConnectionFactory[] factories = {new XAConnectionFactory(url, "a", "u", "p"),
            new XAQueueConnectionFactory(url, "b", "u", "p"), new XATopicConnectionFactory(url, "c", "u", "p")};
        for (ConnectionFactory factory : factories)
        {
            // Rebuilds each factory from its Reference through the object factory, passing null
            // for name, context and environment.
            ConnectionFactory copy = (ConnectionFactory) new AdministeredObjectFactory()
                .getObjectInstance(factory.getReference(), null, null, null);
            assertEquals(factory.getClass(), copy.getClass());
            // URL, connect id, default user, password and load balancing must survive the round
            // trip, and the copy must still connect.
            assertEquals(Arrays.asList(url, factory.getConnectID(), "u", "p", false), Arrays.<Object>asList(copy.getBrokerURL(),
                copy.getConnectID(), copy.getDefaultUser(), copy.getDefaultPassword(), copy.getLoadBalancing()));
            ((javax.jms.XAConnectionFactory) copy).createXAConnection().close();
            // Load balancing is turned on after the first copy to check that the Reference
            // reflects the factory's current state.
            factory.setLoadBalancing(true);
            copy = (ConnectionFactory) new AdministeredObjectFactory().getObjectInstance(factory.getReference(), null, null, null);
            assertTrue(copy.getLoadBalancing());
        }
    }

    @Test
    public void brokerListIsResolvedInOrderAndAConnectionTakesTheFirstThatAnswers() throws Exception
    {
        assertEquals(Arrays.asList(InetSocketAddress.createUnresolved("a", 2506), InetSocketAddress.createUnresolved("b", 7),
            InetSocketAddress.createUnresolved("c", 8)), new ConnectionFactory("a, b:7,tcp://c:8").resolveConnectionURLs());
        try
        {
            // An ssl scheme is refused with a checked JMSException.
            new XAConnectionFactory("ssl://localhost:7").createXAConnection();
            fail("ssl accepted");
        }
        catch (JMSException expected)
        {
        }
        int closedPort;
        // Closing the server socket leaves a port that no longer accepts connections, barring
        // reuse.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        // The first address refuses, so success shows the connection moves on to the next address
        // in the list.
        new XAConnectionFactory("tcp://localhost:" + closedPort + "," + url).createXAConnection().close();
    }
}

/*
 * Each test gets a fresh queue name and a started connection. The connection holds one XA session
 * with a producer and consumer on that queue, plus a plain auto-acknowledge session for work
 * outside any branch. Tests check that sends and receives in a branch take effect only on commit,
 * and that suspended, resumed and joined work completes as one branch. They also check that
 * prepared branches survive a reconnect and are listed by recover, and that misuse yields the
 * expected XAException codes.
 */
package progress.message.jimpl.xa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import broker.Broker;
import progress.message.jclient.xa.XAConnectionFactory;
import progress.message.xa.TestXid;
import progress.message.xa.XidImpl;

/** Drives TxnBranch through XASession.getXAResource(), as a transaction manager would. */
public class XAResourceTest
{
    private static XAConnectionFactory factory;
    /**
     * Shared by all tests so each gets its own queue, e.g. q0 then q1; static because JUnit
     * creates a new instance per test.
     */
    private static int queues;

    private String queueName;

    private XAConnection connection;
    private XASession session;
    private XAResource resource;
    private Queue queue;
    private MessageProducer producer;
    private MessageConsumer consumer;
    private Session plain;

    @BeforeClass
    public static void startBroker() throws Exception
    {
        factory = new XAConnectionFactory("tcp://localhost:" + Broker.start(0));
    }

    @Before
    public void openOnANewQueue() throws Exception
    {
        queueName = "q" + queues++;
        open();
    }

    /**
     * Also used by assertLeftAfterClose to reconnect on the same queue name; the connection is
     * started last so consumers receive.
     */
    private void open() throws Exception
    {
        connection = factory.createXAConnection();
        session = connection.createXASession();
        resource = session.getXAResource();
        queue = session.createQueue(queueName);
        producer = session.createProducer(queue);
        consumer = session.createConsumer(queue);
        plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        connection.start();
    }

    @After
    public void close() throws Exception
    {
        connection.close();
    }

    private static Xid xid(int n)
    {
        return new TestXid(n);
    }

    private void send(String... texts) throws Exception
    {
        for (String text : texts)
            producer.send(session.createTextMessage(text));
    }

    private static void assertTexts(MessageConsumer from, String... texts) throws Exception
    {
        for (String text : texts)
            assertEquals(text, ((TextMessage) from.receive(2000)).getText());
        // A final short receive returning null shows that no extra message is left.
        assertNull(from.receive(100));
    }

    /** Messages left on the queue once this connection is gone (so also unacknowledged ones). */
    private void assertLeftAfterClose(String... texts) throws Exception
    {
        connection.close();
        open();
        assertTexts(consumer, texts);
    }

    private interface XACall
    {
        void run() throws XAException;
    }

    /**
     * Passes only if call throws XAException with exactly this errorCode; several checks expect 0,
     * the code of an XAException built from a message alone.
     */
    private static void assertXAError(int code, XACall call)
    {
        try
        {
            call.run();
            fail("no XAException");
        }
        catch (XAException expected)
        {
            assertEquals(code, expected.errorCode);
        }
    }

    @Test
    public void globalTransactionCommitsInTwoAndOnePhases() throws Exception
    {
        MessageConsumer other = plain.createConsumer(queue);
        resource.start(xid(1), XAResource.TMNOFLAGS);
        send("a", "b");
        resource.end(xid(1), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, resource.prepare(xid(1)));
        // After prepare but before commit, the messages are still invisible to a consumer outside
        // the branch.
        assertNull(other.receive(200));
        resource.commit(xid(1), false);
        assertTexts(other, "a", "b");

        resource.start(xid(2), XAResource.TMNOFLAGS);
        send("c");
        resource.end(xid(2), XAResource.TMSUCCESS);
        assertNull(other.receive(200));
        resource.commit(xid(2), true);
        assertTexts(other, "c");
    }

    @Test
    public void suspendedAndJoinedWorkCommitsAsOne() throws Exception
    {
        resource.start(xid(1), XAResource.TMNOFLAGS);
        send("a");
        resource.end(xid(1), XAResource.TMSUSPEND);
        // Sent while branch 1 is suspended, so it belongs to no branch and is visible at once, as
        // the receive below shows.
        send("outside");
        resource.start(xid(1), XAResource.TMRESUME);
        send("b");
        XASession second = connection.createXASession();
        XAResource joined = second.getXAResource();
        assertTrue(joined.isSameRM(resource));
        // A second session joins the same xid; a true isSameRM is what lets a transaction manager
        // join instead of starting a new branch.
        joined.start(xid(1), XAResource.TMJOIN);
        second.createProducer(queue).send(second.createTextMessage("c"));
        resource.end(xid(1), XAResource.TMSUCCESS);
        joined.end(xid(1), XAResource.TMSUCCESS);
        // Before prepare only the message sent outside the branch is visible; a, b and c arrive
        // together after commit, in send order.
        assertTexts(consumer, "outside");
        resource.prepare(xid(1));
        resource.commit(xid(1), false);
        assertTexts(consumer, "a", "b", "c");
    }

    @Test
    public void receivedWorkIsConsumedOnCommitAndComesBackOnRollback() throws Exception
    {
        send("a", "b");
        resource.start(xid(1), XAResource.TMNOFLAGS);
        assertFalse(consumer.receive(2000).getJMSRedelivered());
        consumer.receive(2000);
        // Sent in branch 1, so the rollback discards it and it never shows up later.
        send("dropped");
        resource.end(xid(1), XAResource.TMSUCCESS);
        resource.rollback(xid(1));

        resource.start(xid(2), XAResource.TMNOFLAGS);
        // The rollback returned both received messages to the queue with JMSRedelivered set.
        for (String text : new String[] {"a", "b"})
        {
            TextMessage message = (TextMessage) consumer.receive(2000);
            assertEquals(text, message.getText());
            assertTrue(message.getJMSRedelivered());
        }
        resource.end(xid(2), XAResource.TMSUCCESS);
        resource.commit(xid(2), true);
        // Nothing is left: the committed receipts removed a and b, and the rolled-back send is
        // gone.
        assertLeftAfterClose();

        send("c");
        resource.start(xid(3), XAResource.TMNOFLAGS);
        consumer.receive(2000);
        resource.end(xid(3), XAResource.TMSUCCESS);
        // another resource rolls the branch back at the broker, so this commit fails and the
        // manager then rolls back here: the received message must come back
        connection.createXASession().getXAResource().rollback(xid(3));
        // Both calls report the branch as unknown because the broker no longer has it.
        assertXAError(XAException.XAER_NOTA, () -> resource.commit(xid(3), true));
        assertXAError(XAException.XAER_NOTA, () -> resource.rollback(xid(3)));
        assertEquals("c", ((TextMessage) consumer.receive(2000)).getText());
    }

    @Test
    public void listenerMessageIsAcknowledgedIntoTheBranch() throws Exception
    {
        BlockingQueue<Message> delivered = new LinkedBlockingQueue<>();
        resource.start(xid(1), XAResource.TMNOFLAGS);
        consumer.setMessageListener(delivered::add);
        plain.createProducer(queue).send(plain.createTextMessage("a"));
        assertFalse(delivered.poll(2, TimeUnit.SECONDS).getJMSRedelivered());
        resource.end(xid(1), XAResource.TMSUCCESS);
        // Branch 2 starts before branch 1 is rolled back, so the redelivered message is
        // acknowledged into branch 2 and consumed by its commit.
        resource.start(xid(2), XAResource.TMNOFLAGS);
        resource.rollback(xid(1));
        assertTrue(delivered.poll(2, TimeUnit.SECONDS).getJMSRedelivered());
        resource.end(xid(2), XAResource.TMSUCCESS);
        resource.commit(xid(2), true);
        assertLeftAfterClose();
    }

    @Test
    public void preparedBranchOutlivesItsConnection() throws Exception
    {
        for (int n = 1; n <= 3; n++)
        {
            resource.start(xid(n), XAResource.TMNOFLAGS);
            send("m" + n);
            resource.end(xid(n), XAResource.TMSUCCESS);
            // Branch 2 is ended but not prepared, so only branches 1 and 3 are expected to survive
            // the reconnect.
            if (n != 2)
                resource.prepare(xid(n));
        }
        connection.close();
        open();
        // Wrapped in XidImpl so both sets hold values compared by format id and bytes.
        assertEquals(new HashSet<>(Arrays.asList(new XidImpl(xid(1)), new XidImpl(xid(3)))),
            new HashSet<>(Arrays.asList(resource.recover(XAResource.TMSTARTRSCAN))));
        resource.commit(xid(1), false);
        resource.rollback(xid(3));
        assertEquals(0, resource.recover(XAResource.TMSTARTRSCAN).length);
        // Only m1 is delivered: m3 was rolled back, and the unprepared m2 did not survive the
        // closed connection.
        assertTexts(consumer, "m1");
    }

    @Test
    public void closingTheSessionEndsItsBranch() throws Exception
    {
        send("a", "b");
        resource.start(xid(1), XAResource.TMNOFLAGS);
        consumer.receive(2000);
        // Closing the session with branch 1 active still leaves it preparable and committable, so
        // the one received message is consumed and b stays.
        session.close();
        resource.prepare(xid(1));
        resource.commit(xid(1), false);
        assertLeftAfterClose("b");
    }

    @Test
    public void protocolErrorsAsTheBranchMapsThem() throws Exception
    {
        resource.start(xid(1), XAResource.TMNOFLAGS);
        final XAResource second = connection.createXASession().getXAResource();
        // A second resource that starts an xid already active gets XAER_DUPID.
        assertXAError(XAException.XAER_DUPID, () -> second.start(xid(1), XAResource.TMNOFLAGS));
        // Code 0 is expected for prepare before end, for a two-phase commit without prepare and
        // for a one-phase commit after prepare.
        assertXAError(0, () -> resource.prepare(xid(1)));
        resource.end(xid(1), XAResource.TMSUCCESS);
        assertXAError(0, () -> resource.commit(xid(1), false));
        resource.prepare(xid(1));
        assertXAError(0, () -> resource.commit(xid(1), true));
        // Repeating a commit after it has succeeded is accepted.
        resource.commit(xid(1), false);
        resource.commit(xid(1), false);

        // An xid that was never started is unknown to every call.
        assertXAError(XAException.XAER_NOTA, () -> resource.end(xid(9), XAResource.TMSUCCESS));
        assertXAError(XAException.XAER_NOTA, () -> resource.prepare(xid(9)));
        assertXAError(XAException.XAER_NOTA, () -> resource.commit(xid(9), true));
        assertXAError(XAException.XAER_NOTA, () -> resource.rollback(xid(9)));

        resource.start(xid(2), XAResource.TMNOFLAGS);
        resource.end(xid(2), XAResource.TMSUCCESS);
        resource.rollback(xid(2));
        // Committing after a rollback gets code 0 here, not XAER_NOTA.
        assertXAError(0, () -> resource.commit(xid(2), true));

        resource.start(xid(3), XAResource.TMNOFLAGS);
        send("failed");
        // TMFAIL marks the branch for rollback, so prepare reports XA_RBROLLBACK, rollback then
        // succeeds and the failed send is discarded.
        resource.end(xid(3), XAResource.TMFAIL);
        assertXAError(XAException.XA_RBROLLBACK, () -> resource.prepare(xid(3)));
        resource.rollback(xid(3));
        assertLeftAfterClose();
    }
}

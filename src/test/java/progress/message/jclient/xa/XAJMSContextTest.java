/*
 * Tests XAJMSContext from each XA factory. A sender's XA sends stay invisible until prepare and
 * commit, and a receiver's rolled-back XA receive is redelivered with its flag set. Context rules
 * are checked too: there is no local commit or rollback, and a child context gets its own
 * XAResource on the same resource manager. The parent keeps working after a child closes, and a
 * closed context refuses getXAResource.
 */
package progress.message.jclient.xa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TransactionInProgressRuntimeException;
import javax.transaction.xa.XAResource;

import org.junit.BeforeClass;
import org.junit.Test;

import broker.Broker;
import progress.message.xa.TestXid;

public class XAJMSContextTest
{
    private static String url;

    @BeforeClass
    public static void startBroker()
    {
        url = "tcp://localhost:" + Broker.start(0);
    }

    @Test
    public void contextsOfEachFactoryWorkInGlobalTransactions() throws Exception
    {
        javax.jms.XAConnectionFactory[] factories = {new XAConnectionFactory(url), new XAQueueConnectionFactory(url),
            new XATopicConnectionFactory(url)};
        for (javax.jms.XAConnectionFactory factory : factories)
        {
            javax.jms.XAJMSContext sender = factory.createXAContext();
            javax.jms.XAJMSContext receiver = factory.createXAContext("u", "p");
            Queue queue = sender.createQueue("context");
            XAResource resource = sender.getXAResource();
            resource.start(new TestXid(1), XAResource.TMNOFLAGS);
            // send returns the producer, so the two sends chain; both belong to branch 1.
            sender.createProducer().send(queue, "one").send(queue, "two");
            JMSConsumer consumer = receiver.createConsumer(queue);
            // The short timeout shows that neither message is visible before the branch commits.
            assertNull(consumer.receiveBody(String.class, 200));
            resource.end(new TestXid(1), XAResource.TMSUCCESS);
            resource.prepare(new TestXid(1));
            // A commit with onePhase false follows the prepare, completing two-phase commit.
            resource.commit(new TestXid(1), false);

            resource = receiver.getXAResource();
            resource.start(new TestXid(2), XAResource.TMNOFLAGS);
            // Only the first message is received inside branch 2, so only it is rolled back.
            assertEquals("one", consumer.receiveBody(String.class, 2000));
            resource.end(new TestXid(2), XAResource.TMSUCCESS);
            resource.rollback(new TestXid(2));
            // After the rollback this receive is outside any branch, and the message comes back
            // with JMSRedelivered set.
            Message again = consumer.receive(2000);
            assertTrue(again.getJMSRedelivered());
            assertEquals("one", again.getBody(String.class));
            // The second message was never delivered, so it follows in order.
            assertEquals("two", consumer.receiveBody(String.class, 2000));
            sender.close();
            receiver.close();
        }
    }

    @Test
    public void xaContextRules() throws Exception
    {
        javax.jms.XAJMSContext context = new XAConnectionFactory(url).createXAContext();
        XAResource resource = context.getXAResource();
        assertTrue(context.getTransacted());
        for (Runnable call : new Runnable[] {context::commit, context::rollback})
        {
            try
            {
                call.run();
                fail("commit or rollback on an XA context");
            }
            catch (TransactionInProgressRuntimeException expected)
            {
            }
        }
        // The result is cast to XAJMSContext, so a child of an XA context is expected to be an XA
        // context as well.
        javax.jms.XAJMSContext child = (javax.jms.XAJMSContext) context.createContext(JMSContext.SESSION_TRANSACTED);
        assertNotSame(resource, child.getXAResource());
        assertTrue(resource.isSameRM(child.getXAResource()));
        child.close();
        Queue queue = context.createQueue("parent");
        context.createProducer().send(queue, "after child closed");
        // The parent still sends and receives after its child closes, so closing a child leaves
        // the parent usable.
        assertEquals("after child closed", context.createConsumer(queue).receiveBody(String.class, 2000));
        context.close();
        try
        {
            context.getXAResource();
            fail("XAResource of a closed context");
        }
        catch (IllegalStateRuntimeException expected)
        {
        }
    }
}

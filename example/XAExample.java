/*
 * Runs three XA branches, one after another, on the single XAResource taken from one XA queue
 * session. A producer and a consumer on the same queue share that session, so all of their sends
 * and receives belong to whichever branch is open on that resource. Each branch is bracketed by
 * start and end with the same Xid, then settled: the first by prepare and a two-phase commit, the
 * second by rollback, and the third by a one-phase commit. xid(n) builds the identifiers, which
 * differ only in their global transaction id byte.
 */
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import progress.message.jclient.xa.XAQueueConnectionFactory;

/**
 * Sends two messages in one XA branch, receives them in a branch that is rolled back,
 * then again (redelivered) in a branch that is committed.
 */
public class XAExample
{
    public static void main(String[] args) throws Exception
    {
        // The broker URL comes from the first argument; otherwise a fixed default URL is used.
        String url = args.length > 0 ? args[0] : "tcp://localhost:2506";
        XAQueueConnection connection = new XAQueueConnectionFactory(url).createXAQueueConnection();
        XAQueueSession session = connection.createXAQueueSession();
        XAResource resource = session.getXAResource();
        Queue queue = session.createQueue("example");
        MessageProducer producer = session.createProducer(queue);
        MessageConsumer consumer = session.createConsumer(queue);
        // Starts delivery. Without it, a JMS consumer's receive gets no messages and the receive
        // calls below would only time out.
        connection.start();

        resource.start(xid(1), XAResource.TMNOFLAGS);
        producer.send(session.createTextMessage("first"));
        producer.send(session.createTextMessage("second"));
        resource.end(xid(1), XAResource.TMSUCCESS);
        // Calling prepare and then commit with onePhase false is the two-phase path, which a
        // transaction manager follows when it coordinates several resources.
        resource.prepare(xid(1));
        resource.commit(xid(1), false);
        System.out.println("branch 1: sent two messages, prepared and committed");

        resource.start(xid(2), XAResource.TMNOFLAGS);
        receive(consumer);
        resource.end(xid(2), XAResource.TMSUCCESS);
        // Rollback is allowed on a branch that has ended but was never prepared. It undoes the
        // receives in branch 2, so branch 3 gets the same two messages again.
        resource.rollback(xid(2));
        System.out.println("branch 2: rolled back");

        resource.start(xid(3), XAResource.TMNOFLAGS);
        receive(consumer);
        resource.end(xid(3), XAResource.TMSUCCESS);
        // Passing true asks for a one-phase commit, which is why this branch skips prepare.
        resource.commit(xid(3), true);
        System.out.println("branch 3: committed");
        connection.close();
    }

    private static void receive(MessageConsumer consumer) throws Exception
    {
        // Expects exactly the two messages sent in branch 1, each one waited for for up to 5000
        // ms.
        for (int i = 0; i < 2; i++)
        {
            TextMessage message = (TextMessage) consumer.receive(5000);
            System.out.println("  received " + message.getText() + " (redelivered: " + message.getJMSRedelivered() + ")");
        }
    }

    /**
     * Each call builds a new Xid object with format id 1, a one-byte global id of n and branch
     * qualifier {1}. The cast keeps only the low 8 bits, so xid(257) carries the same global id as
     * xid(1).
     */
    private static Xid xid(final int n)
    {
        return new Xid()
        {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] {(byte) n}; }
            public byte[] getBranchQualifier() { return new byte[] {1}; }
        };
    }
}

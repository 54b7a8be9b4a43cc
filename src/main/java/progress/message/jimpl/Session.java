/*
 * Wraps one broker session of a connection and serves as the hub for its producers and consumers:
 * producers call send, consumers pull through take, and a lazily started daemon thread feeds
 * listeners. Every broker call goes through z, which turns the broker's EGeneralException into a
 * JMSException. While associateToXAtxn has attached a branch's broker session and queue, sends are
 * buffered as copies until sendJSessionBatchedMsgs flushes them, acks go to that session, and each
 * acked message is recorded. recoverReceivedMessageQueue can then put rolled-back messages back in
 * front of their consumers. The synchronized methods keep the delivery thread and callers from
 * interleaving take, ack and the batch.
 */
package progress.message.jimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSession;

import progress.message.client.EGeneralException;

/** A non-transacted session that acknowledges each message on delivery, or into the XA branch it is associated with. */
public class Session implements QueueSession, TopicSession
{
    protected final Connection m_connection;
    final progress.message.zclient.Session m_zSession;
    /**
     * Copy-on-write, so the delivery thread and close can iterate while consumers are added or
     * removed.
     */
    private final List<MessageConsumer> m_consumers = new CopyOnWriteArrayList<>();
    private final List<EventHandler> m_handlers = new CopyOnWriteArrayList<>();
    /**
     * Copies of messages sent while a branch is associated; the XA code flushes or drops them.
     */
    private final List<Message> m_batch = new ArrayList<>();
    /**
     * While this is non-null, sends are batched and acks go to this broker session.
     */
    private progress.message.zclient.Session m_txnZSession;
    /**
     * Receives each message acknowledged during the association, together with its cc flag.
     */
    private UnacknowledgedMessagesQueue m_txnQueue;
    /**
     * The message handed to a listener by take(c, true) that is not yet acknowledged.
     */
    private Message m_lastAsync;
    private volatile boolean m_closing;
    /**
     * Started once, by the first non-null listener.
     */
    private Thread m_delivery;

    public Session(Connection connection)
    {
        m_connection = connection;
        m_zSession = new progress.message.zclient.Session(connection.getZConnection());
    }

    interface ZCall<T>
    {
        T call() throws EGeneralException;
    }

    /** Runs a broker call, turning its failure into a JMSException. */
    static <T> T z(ZCall<T> c) throws JMSException
    {
        try
        {
            return c.call();
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e.getMessage(), e);
        }
    }

    /**
     * Anything that is not a Queue is treated as a Topic.
     */
    static String name(Destination d) throws JMSException { return d instanceof Queue ? ((Queue) d).getQueueName() : ((Topic) d).getTopicName(); }

    static void pause()
    {
        try
        {
            // Polling interval for both receive and the delivery thread.
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            // polling goes on
        }
    }

    synchronized void send(Message m) throws JMSException
    {
        // A copy is batched because the producer stamps headers on the caller's object, and the
        // caller may change or resend it before the flush; the copy keeps its state from send
        // time.
        if (m_txnZSession != null)
            m_batch.add(m.copy());
        else
            send(m_zSession, m);
    }

    private void send(progress.message.zclient.Session zs, Message m) throws JMSException
    {
        // Destination and name are read before the lambda, because ZCall may throw only
        // EGeneralException while name throws JMSException.
        Destination d = m.getJMSDestination();
        String n = name(d);
        z(() -> { zs.send(d instanceof Topic, n, m); return null; });
    }

    /** Takes the consumer's next message (its pending ones first, then the broker) and acknowledges it; an async one only when acknowledgeLastAsyncMsg() runs. */
    synchronized Message take(MessageConsumer c, boolean async) throws JMSException
    {
        // Messages given back by a rolled-back branch come first, already marked redelivered.
        Message m = c.m_pending.poll();
        if (m == null)
        {
            // The broker answers with null when nothing is waiting, and otherwise with an array
            // holding the id, the message and the redelivered flag.
            Object[] e = z(() -> m_zSession.receive(c.m_key));
            if (e == null)
                return null;
            m = (Message) e[1];
            m.m_id = (Long) e[0];
            m.setJMSRedelivered((Boolean) e[2]);
            // Recorded so that a rollback can return the message to this consumer's pending deque.
            m.m_consumer = c;
        }
        // A listener's message is acknowledged only after onMessage returns, under whichever
        // branch is associated then; receive() acknowledges at once.
        if (async)
            m_lastAsync = m;
        else
            ack(m, false);
        return m;
    }

    private void ack(Message m, boolean cc) throws JMSException
    {
        // While a branch is associated, the ack goes to the branch's broker session instead of the
        // session's own.
        progress.message.zclient.Session zs = m_txnZSession != null ? m_txnZSession : m_zSession;
        z(() -> { zs.ack(m.m_id); return null; });
        // The cc flag, true for listener deliveries, keeps the two kinds apart for recovery.
        if (m_txnQueue != null)
            m_txnQueue.addMessage(m, cc);
    }

    public synchronized void acknowledgeLastAsyncMsg() throws JMSException
    {
        // Cleared before the ack, so a failing ack is not retried for the same message.
        Message m = m_lastAsync;
        m_lastAsync = null;
        if (m != null)
            ack(m, true);
    }

    public synchronized void sendJSessionBatchedMsgs() throws JMSException
    {
        // Sends in the order the messages were batched.
        for (Message m : m_batch)
            send(m_txnZSession, m);
        m_batch.clear();
    }

    public synchronized void rollbackBatch() throws JMSException { m_batch.clear(); }

    public synchronized void associateToXAtxn(progress.message.zclient.Session zs, UnacknowledgedMessagesQueue q)
    {
        m_txnZSession = zs;
        m_txnQueue = q;
    }

    public synchronized void dissociateToXAtxn()
    {
        m_txnZSession = null;
        m_txnQueue = null;
    }

    /**
     * Each list is walked backwards with addFirst, which keeps its order at the head of each
     * consumer's deque; the cc list goes first, so non-cc messages end up ahead of it. Example: cc
     * [a, b] and non-cc [c], all for one consumer with [x] pending, give [c, a, b, x].
     */
    public void recoverReceivedMessageQueue(LinkedList ccMsgs, LinkedList nonCCMsgs)
    {
        for (LinkedList l : new LinkedList[] { ccMsgs, nonCCMsgs })
            for (Iterator i = l.descendingIterator(); i.hasNext();)
            {
                Message m = (Message) i.next();
                m.setJMSRedelivered(true);
                // m_consumer is set by take on each message from the broker.
                m.m_consumer.m_pending.addFirst(m);
            }
    }

    public boolean isClosing() { return m_closing; }
    public void addEventHandler(EventHandler h) { m_handlers.add(h); }
    public void removeEventHandler(EventHandler h) { m_handlers.remove(h); }

    synchronized void startDelivery()
    {
        // Synchronized and checked, so a session has at most one delivery thread; as a daemon it
        // does not keep the JVM running.
        if (m_delivery != null)
            return;
        m_delivery = new Thread(this::deliver);
        m_delivery.setDaemon(true);
        m_delivery.start();
    }

    private void deliver()
    {
        while (!m_closing)
        {
            boolean got = false;
            try
            {
                // One message per consumer per round, so a busy consumer cannot starve the others.
                for (MessageConsumer c : m_consumers)
                {
                    MessageListener l = c.getMessageListener();
                    // Consumers without a listener are skipped, and so are all consumers while the
                    // connection is stopped.
                    Message m = l != null && m_connection.isStarted() ? take(c, true) : null;
                    if (m != null)
                    {
                        got = true;
                        // The listener runs without the session lock; take and the ack each take
                        // the lock on their own.
                        l.onMessage(m);
                        acknowledgeLastAsyncMsg();
                    }
                }
            }
            catch (Exception e)
            {
                // a failing listener or broker call: the next round goes on
            }
            // Sleeps only after a round that delivered nothing.
            if (!got)
                pause();
        }
    }

    public void close() throws JMSException
    {
        if (m_closing)
            return;
        // the branch this session works for keeps its sends: the close event ends it without a flush
        sendJSessionBatchedMsgs();
        // Set after the flush; it also ends the delivery thread's loop.
        m_closing = true;
        for (EventHandler h : m_handlers)
            h.handleEvent(new SessionCloseEvent(this));
        // Each close removes its consumer from the list; the copy-on-write snapshot keeps this
        // loop intact.
        for (MessageConsumer c : m_consumers)
            c.close();
        // Comes after the consumers' unsubscribes, which use this broker session.
        m_zSession.close();
        m_connection.removeSession(this);
    }

    private MessageConsumer consumer(Destination d, String durableName, String sel, boolean noLocal) throws JMSException
    {
        if (sel != null || noLocal)
            throw Connection.notSupported();
        // The consumer subscribes in its constructor before it is listed, so a failed subscribe
        // leaves no entry behind.
        MessageConsumer c = new MessageConsumer(this, d, durableName);
        m_consumers.add(c);
        return c;
    }

    void removeConsumer(MessageConsumer c) { m_consumers.remove(c); }

    public Message createMessage() { return new Message(); }
    public TextMessage createTextMessage() { return new TextMessage(); }

    public TextMessage createTextMessage(String text)
    {
        TextMessage m = new TextMessage();
        m.setText(text);
        return m;
    }

    public BytesMessage createBytesMessage() throws JMSException { throw Connection.notSupported(); }
    public MapMessage createMapMessage() throws JMSException { throw Connection.notSupported(); }
    public ObjectMessage createObjectMessage() throws JMSException { throw Connection.notSupported(); }
    public ObjectMessage createObjectMessage(Serializable o) throws JMSException { throw Connection.notSupported(); }
    public StreamMessage createStreamMessage() throws JMSException { throw Connection.notSupported(); }
    public boolean getTransacted() { return false; }
    public int getAcknowledgeMode() { return AUTO_ACKNOWLEDGE; }
    public void commit() throws JMSException { throw new IllegalStateException("not transacted"); }
    public void rollback() throws JMSException { throw new IllegalStateException("not transacted"); }
    // each message is acknowledged when it is delivered: nothing to recover
    public void recover() { }
    public MessageListener getMessageListener() throws JMSException { throw Connection.notSupported(); }
    public void setMessageListener(MessageListener l) throws JMSException { throw Connection.notSupported(); }
    public void run() { throw new JMSRuntimeException("not supported"); }
    public MessageProducer createProducer(Destination d) { return new MessageProducer(this, d); }
    public MessageProducer createSender(Queue q) { return createProducer(q); }
    public MessageProducer createPublisher(Topic t) { return createProducer(t); }
    public MessageConsumer createConsumer(Destination d) throws JMSException { return consumer(d, null, null, false); }
    public MessageConsumer createConsumer(Destination d, String sel) throws JMSException { return consumer(d, null, sel, false); }
    public MessageConsumer createConsumer(Destination d, String sel, boolean noLocal) throws JMSException { return consumer(d, null, sel, noLocal); }
    public MessageConsumer createReceiver(Queue q) throws JMSException { return createConsumer(q); }
    public MessageConsumer createReceiver(Queue q, String sel) throws JMSException { return createConsumer(q, sel); }
    public MessageConsumer createSubscriber(Topic t) throws JMSException { return createConsumer(t); }
    public MessageConsumer createSubscriber(Topic t, String sel, boolean noLocal) throws JMSException { return createConsumer(t, sel, noLocal); }
    public MessageConsumer createDurableSubscriber(Topic t, String name) throws JMSException { return consumer(t, name, null, false); }
    public MessageConsumer createDurableSubscriber(Topic t, String name, String sel, boolean noLocal) throws JMSException { return consumer(t, name, sel, noLocal); }
    public MessageConsumer createDurableConsumer(Topic t, String name) throws JMSException { return consumer(t, name, null, false); }
    public MessageConsumer createDurableConsumer(Topic t, String name, String sel, boolean noLocal) throws JMSException { return consumer(t, name, sel, noLocal); }
    public MessageConsumer createSharedConsumer(Topic t, String name) throws JMSException { throw Connection.notSupported(); }
    public MessageConsumer createSharedConsumer(Topic t, String name, String sel) throws JMSException { throw Connection.notSupported(); }
    public MessageConsumer createSharedDurableConsumer(Topic t, String name) throws JMSException { throw Connection.notSupported(); }
    public MessageConsumer createSharedDurableConsumer(Topic t, String name, String sel) throws JMSException { throw Connection.notSupported(); }
    public QueueBrowser createBrowser(Queue q) throws JMSException { throw Connection.notSupported(); }
    public QueueBrowser createBrowser(Queue q, String sel) throws JMSException { throw Connection.notSupported(); }
    public TemporaryQueue createTemporaryQueue() throws JMSException { throw Connection.notSupported(); }
    public TemporaryTopic createTemporaryTopic() throws JMSException { throw Connection.notSupported(); }
    public Queue createQueue(String name) { return new progress.message.jclient.Queue(name); }
    public Topic createTopic(String name) { return new progress.message.jclient.Topic(name); }
    /**
     * Durable subscriptions are removed under their name with a "durable:" prefix.
     */
    public void unsubscribe(String name) throws JMSException { z(() -> { m_zSession.unsubscribe("durable:" + name); return null; }); }
}

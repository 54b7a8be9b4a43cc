/*
 * Wraps one broker subscription, opened in the constructor, whose key Session uses to pull
 * messages. Messages arrive through receive, which polls Session.take on the caller's thread, or,
 * once a listener is set, through the session's delivery thread. The pending deque, refilled by
 * Session when an XA branch gives messages back, is drained before the broker is asked.
 */
package progress.message.jimpl;

import java.util.concurrent.LinkedBlockingDeque;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/** A consumer over one broker subscription (a queue, or a topic subscription, durable when named). */
public class MessageConsumer implements QueueReceiver, TopicSubscriber
{
    private final Session m_session;
    private final Destination m_dest;
    private final String m_durableName;
    /**
     * The key returned by the broker's subscribe; every receive and the unsubscribe on close need
     * it.
     */
    final String m_key;
    /** Messages given back by a rolled-back branch, taken before the broker's. */
    final LinkedBlockingDeque<Message> m_pending = new LinkedBlockingDeque<>();
    private volatile MessageListener m_listener;
    private volatile boolean m_closed;

    public MessageConsumer(Session session, Destination dest, String durableName) throws JMSException
    {
        m_session = session;
        m_dest = dest;
        m_durableName = durableName;
        // The name is read outside the lambda, because ZCall may throw only EGeneralException
        // while name throws JMSException.
        String n = Session.name(dest);
        m_key = Session.z(() -> session.m_zSession.subscribe(dest instanceof Topic, n, durableName));
    }

    public String getMessageSelector() { return null; }
    public boolean getNoLocal() { return false; }
    public Queue getQueue() { return (Queue) m_dest; }
    public Topic getTopic() { return (Topic) m_dest; }
    public MessageListener getMessageListener() { return m_listener; }

    public void setMessageListener(MessageListener l)
    {
        m_listener = l;
        // A non-null listener starts the session's single delivery thread if it is not running;
        // clearing it only makes that thread skip this consumer.
        if (l != null)
            m_session.startDelivery();
    }

    public javax.jms.Message receive() throws JMSException { return receive(0); }
    public javax.jms.Message receiveNoWait() throws JMSException { return receive(-1); }

    /** Polls while the connection is started until the timeout: 0 waits for ever, -1 polls once. */
    public javax.jms.Message receive(long timeout) throws JMSException
    {
        // With timeout 0 the time test is skipped, so polling repeats every 10 ms until a message
        // arrives or the consumer closes; -1 polls once; 200 polls until 200 ms have passed. A
        // stopped connection counts as no message.
        long end = System.currentTimeMillis() + timeout;
        while (!m_closed)
        {
            Message m = m_session.m_connection.isStarted() ? m_session.take(this, false) : null;
            if (m != null)
                return m;
            if (timeout < 0 || timeout > 0 && System.currentTimeMillis() >= end)
                break;
            Session.pause();
        }
        return null;
    }

    public void close() throws JMSException
    {
        if (m_closed)
            return;
        m_closed = true;
        m_session.removeConsumer(this);
        // Durable subscriptions stay at the broker until Session.unsubscribe removes them.
        if (m_durableName == null)
            Session.z(() -> { m_session.m_zSession.unsubscribe(m_key); return null; });
    }
}

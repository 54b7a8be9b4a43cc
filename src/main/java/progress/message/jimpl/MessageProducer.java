/*
 * Sends messages through its Session, stamping the JMS headers on the caller's message object
 * first. Every send, publish and completion overload ends in the five-argument send, which fills
 * in destination, delivery mode, priority, expiration, timestamp and id. That send then hands the
 * message to Session.send, which sends it at once or batches a copy while an XA branch is
 * associated. Defaults come from the producer's settings; the queue and topic overloads only
 * forward.
 */
package progress.message.jimpl;

import java.util.UUID;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/** A producer; a null destination makes it unidentified. */
public class MessageProducer implements QueueSender, TopicPublisher
{
    private final Session m_session;
    private final Destination m_dest;
    /**
     * When true, sends set JMSMessageID to null instead of a fresh id.
     */
    private boolean m_disableID;
    /**
     * When true, sends set JMSTimestamp to 0.
     */
    private boolean m_disableTimestamp;
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private int m_priority = javax.jms.Message.DEFAULT_PRIORITY;
    /**
     * In milliseconds; 0 or less means sent messages never expire.
     */
    private long m_timeToLive;

    public MessageProducer(Session session, Destination dest)
    {
        m_session = session;
        m_dest = dest;
    }

    public void setDisableMessageID(boolean b) { m_disableID = b; }
    public boolean getDisableMessageID() { return m_disableID; }
    public void setDisableMessageTimestamp(boolean b) { m_disableTimestamp = b; }
    public boolean getDisableMessageTimestamp() { return m_disableTimestamp; }
    public void setDeliveryMode(int mode) { m_deliveryMode = mode; }
    public int getDeliveryMode() { return m_deliveryMode; }
    public void setPriority(int priority) { m_priority = priority; }
    public int getPriority() { return m_priority; }
    public void setTimeToLive(long ttl) { m_timeToLive = ttl; }
    public long getTimeToLive() { return m_timeToLive; }

    public void setDeliveryDelay(long delay) throws JMSException
    {
        // Only the default of no delay is accepted.
        if (delay != 0)
            throw Connection.notSupported();
    }

    public long getDeliveryDelay() { return 0; }
    public Destination getDestination() { return m_dest; }
    public Queue getQueue() { return (Queue) m_dest; }
    public Topic getTopic() { return (Topic) m_dest; }
    public void close() { }
    public void send(javax.jms.Message m) throws JMSException { send(m_dest, m); }
    public void send(javax.jms.Message m, int mode, int prio, long ttl) throws JMSException { send(m_dest, m, mode, prio, ttl); }
    public void send(Destination d, javax.jms.Message m) throws JMSException { send(d, m, m_deliveryMode, m_priority, m_timeToLive); }

    public void send(Destination d, javax.jms.Message msg, int mode, int prio, long ttl) throws JMSException
    {
        // Only messages made by this implementation can be sent; any other JMS Message type fails
        // the cast.
        Message m = (Message) msg;
        long now = System.currentTimeMillis();
        m.setJMSDestination(d);
        m.setJMSDeliveryMode(mode);
        m.setJMSPriority(prio);
        // For example, now 1000 and ttl 500 give expiration 1500, while ttl 0 gives 0, meaning no
        // expiry.
        m.setJMSExpiration(ttl > 0 ? now + ttl : 0);
        m.setJMSTimestamp(m_disableTimestamp ? 0 : now);
        // A new random UUID on every send, so sending the same object again gives it a new id.
        m.setJMSMessageID(m_disableID ? null : "ID:" + UUID.randomUUID());
        m_session.send(m);
    }

    public void send(javax.jms.Message m, CompletionListener l) throws JMSException { send(m_dest, m, l); }
    public void send(javax.jms.Message m, int mode, int prio, long ttl, CompletionListener l) throws JMSException { send(m_dest, m, mode, prio, ttl, l); }
    public void send(Destination d, javax.jms.Message m, CompletionListener l) throws JMSException { send(d, m, m_deliveryMode, m_priority, m_timeToLive, l); }

    public void send(Destination d, javax.jms.Message m, int mode, int prio, long ttl, CompletionListener l) throws JMSException
    {
        // onCompletion runs on the calling thread only after the send returns; a failing send
        // throws, and the listener is not called.
        send(d, m, mode, prio, ttl);
        l.onCompletion(m);
    }

    public void send(Queue q, javax.jms.Message m) throws JMSException { send((Destination) q, m); }
    public void send(Queue q, javax.jms.Message m, int mode, int prio, long ttl) throws JMSException { send((Destination) q, m, mode, prio, ttl); }
    public void publish(javax.jms.Message m) throws JMSException { send(m); }
    public void publish(javax.jms.Message m, int mode, int prio, long ttl) throws JMSException { send(m, mode, prio, ttl); }
    public void publish(Topic t, javax.jms.Message m) throws JMSException { send(t, m); }
    public void publish(Topic t, javax.jms.Message m, int mode, int prio, long ttl) throws JMSException { send(t, m, mode, prio, ttl); }
}

/*
 * Implements the JMS 2.0 producer over one MessageProducer created without a destination, so each
 * send names its own target. Properties and the correlation ID, type and reply-to headers set on
 * the producer live in a scratch Message from the same session. send copies them onto the outgoing
 * message before handing it over. Setters return this for chaining and, like the getters, convert
 * JMSException through JMSExceptionUtils.run. Map, byte array and Serializable bodies and setAsync
 * throw JMSRuntimeException.
 */
package progress.message.jclient;

import static progress.message.jclient.JMSExceptionUtils.run;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/** The JMS 2.0 producer: an unidentified MessageProducer, and a message holding the properties and headers to set. */
public class JMSProducer implements javax.jms.JMSProducer
{
    /**
     * Kept to build the TextMessage for send with a String body.
     */
    private final Session session;
    private final MessageProducer producer;
    /**
     * Never sent itself; it only stores the values that send copies, and its property names drive
     * getPropertyNames.
     */
    private final Message props;

    /**
     * A void counterpart of Work, so setter lambdas need no return statement.
     */
    private interface Action { void run() throws JMSException; }

    public JMSProducer(Session session) throws JMSException
    {
        this.session = session;
        producer = session.createProducer(null);
        props = session.createMessage();
    }

    /**
     * Wraps the action in a Work that returns this, giving every setter chaining and runtime
     * exception conversion in one place.
     */
    private JMSProducer set(Action s) { return run(() -> { s.run(); return this; }); }

    private static JMSRuntimeException notSupported() { return new JMSRuntimeException("not supported"); }

    public JMSProducer send(Destination d, Message m)
    {
        return set(() ->
        {
            // Writes every stored property onto the caller's message, overwriting properties of
            // the same name. For example, producer "k"=1 and message "k"=2 sends "k"=1.
            for (String n : getPropertyNames())
                m.setObjectProperty(n, props.getObjectProperty(n));
            // Each header is copied only when set here, so a header the message already carries is
            // kept when the producer has none.
            if (props.getJMSCorrelationID() != null)
                m.setJMSCorrelationID(props.getJMSCorrelationID());
            if (props.getJMSType() != null)
                m.setJMSType(props.getJMSType());
            if (props.getJMSReplyTo() != null)
                m.setJMSReplyTo(props.getJMSReplyTo());
            // The MessageProducer applies its own delivery mode, priority, time to live and
            // delivery delay, as set through the setters below.
            producer.send(d, m);
        });
    }

    /**
     * The message is created in its own run call, so a creation failure is converted before send
     * is reached.
     */
    public JMSProducer send(Destination d, String text) { return send(d, run(() -> session.createTextMessage(text))); }
    public JMSProducer send(Destination d, Map<String, Object> body) { throw notSupported(); }
    public JMSProducer send(Destination d, byte[] body) { throw notSupported(); }
    public JMSProducer send(Destination d, Serializable body) { throw notSupported(); }
    /**
     * Producer-level settings persist and apply to every later send, unlike per-message values.
     */
    public JMSProducer setDisableMessageID(boolean v) { return set(() -> producer.setDisableMessageID(v)); }
    public boolean getDisableMessageID() { return run(producer::getDisableMessageID); }
    public JMSProducer setDisableMessageTimestamp(boolean v) { return set(() -> producer.setDisableMessageTimestamp(v)); }
    public boolean getDisableMessageTimestamp() { return run(producer::getDisableMessageTimestamp); }
    public JMSProducer setDeliveryMode(int v) { return set(() -> producer.setDeliveryMode(v)); }
    public int getDeliveryMode() { return run(producer::getDeliveryMode); }
    public JMSProducer setPriority(int v) { return set(() -> producer.setPriority(v)); }
    public int getPriority() { return run(producer::getPriority); }
    public JMSProducer setTimeToLive(long v) { return set(() -> producer.setTimeToLive(v)); }
    public long getTimeToLive() { return run(producer::getTimeToLive); }
    public JMSProducer setDeliveryDelay(long v) { return set(() -> producer.setDeliveryDelay(v)); }
    public long getDeliveryDelay() { return run(producer::getDeliveryDelay); }
    public JMSProducer setAsync(CompletionListener l) { throw notSupported(); }
    /**
     * Always null, since setAsync never accepts a listener.
     */
    public CompletionListener getAsync() { return null; }
    public JMSProducer setProperty(String n, boolean v) { return set(() -> props.setBooleanProperty(n, v)); }
    public JMSProducer setProperty(String n, byte v) { return set(() -> props.setByteProperty(n, v)); }
    public JMSProducer setProperty(String n, short v) { return set(() -> props.setShortProperty(n, v)); }
    public JMSProducer setProperty(String n, int v) { return set(() -> props.setIntProperty(n, v)); }
    public JMSProducer setProperty(String n, long v) { return set(() -> props.setLongProperty(n, v)); }
    public JMSProducer setProperty(String n, float v) { return set(() -> props.setFloatProperty(n, v)); }
    public JMSProducer setProperty(String n, double v) { return set(() -> props.setDoubleProperty(n, v)); }
    public JMSProducer setProperty(String n, String v) { return set(() -> props.setStringProperty(n, v)); }
    public JMSProducer setProperty(String n, Object v) { return set(() -> props.setObjectProperty(n, v)); }
    /**
     * Clears only properties; the correlation ID, type and reply-to stored here are kept.
     */
    public JMSProducer clearProperties() { return set(props::clearProperties); }
    public boolean propertyExists(String n) { return run(() -> props.propertyExists(n)); }
    public boolean getBooleanProperty(String n) { return run(() -> props.getBooleanProperty(n)); }
    public byte getByteProperty(String n) { return run(() -> props.getByteProperty(n)); }
    public short getShortProperty(String n) { return run(() -> props.getShortProperty(n)); }
    public int getIntProperty(String n) { return run(() -> props.getIntProperty(n)); }
    public long getLongProperty(String n) { return run(() -> props.getLongProperty(n)); }
    public float getFloatProperty(String n) { return run(() -> props.getFloatProperty(n)); }
    public double getDoubleProperty(String n) { return run(() -> props.getDoubleProperty(n)); }
    public String getStringProperty(String n) { return run(() -> props.getStringProperty(n)); }
    public Object getObjectProperty(String n) { return run(() -> props.getObjectProperty(n)); }
    @SuppressWarnings("unchecked")
    public Set<String> getPropertyNames() { return run(() -> new HashSet<>(Collections.list(props.getPropertyNames()))); }
    public JMSProducer setJMSCorrelationIDAsBytes(byte[] id) { return set(() -> props.setJMSCorrelationIDAsBytes(id)); }
    public byte[] getJMSCorrelationIDAsBytes() { return run(props::getJMSCorrelationIDAsBytes); }
    public JMSProducer setJMSCorrelationID(String id) { return set(() -> props.setJMSCorrelationID(id)); }
    public String getJMSCorrelationID() { return run(props::getJMSCorrelationID); }
    public JMSProducer setJMSType(String type) { return set(() -> props.setJMSType(type)); }
    public String getJMSType() { return run(props::getJMSType); }
    public JMSProducer setJMSReplyTo(Destination d) { return set(() -> props.setJMSReplyTo(d)); }
    public Destination getJMSReplyTo() { return run(props::getJMSReplyTo); }
}

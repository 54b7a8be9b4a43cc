/*
 * Holds the JMS headers and a property map for a message without a body, plus the broker id and
 * receiving consumer that Session sets when it takes a message. Header accessors only store
 * fields. Typed property setters keep boxed values, and typed getters parse the value's string
 * form, so a property set as one type can be read as another. copy gives the XA send batch a
 * snapshot whose properties no longer follow the caller's. Subclasses override body() to feed
 * getBody and isBodyAssignableTo.
 */
package progress.message.jimpl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/** A message without a body: headers and properties. */
public class Message implements javax.jms.Message, Serializable, Cloneable
{
    private String m_messageID;
    private long m_timestamp;
    private String m_correlationID;
    private Destination m_replyTo;
    private Destination m_destination;
    private int m_deliveryMode;
    private boolean m_redelivered;
    private String m_type;
    private long m_expiration;
    private long m_deliveryTime;
    private int m_priority;
    /**
     * Values stay boxed as they were set; every reader except getObjectProperty goes through their
     * toString() form.
     */
    private HashMap<String, Object> m_props = new HashMap<>();
    /** The broker's id of a received message. */
    long m_id;
    /** The consumer that received it. */
    transient MessageConsumer m_consumer;

    /** A clone with its own property map. */
    Message copy()
    {
        // clone() copies fields shallowly, so the map is replaced to let later property changes on
        // either message leave the other alone; destinations and the consumer stay shared.
        try
        {
            Message m = (Message) clone();
            m.m_props = new HashMap<>(m_props);
            return m;
        }
        catch (CloneNotSupportedException e)
        {
            // Message implements Cloneable, so clone() does not throw here.
            throw new InternalError(e);
        }
    }

    /** The body, for getBody/isBodyAssignableTo. */
    Object body() { return null; }

    public String getJMSMessageID() { return m_messageID; }
    public void setJMSMessageID(String id) { m_messageID = id; }
    public long getJMSTimestamp() { return m_timestamp; }
    public void setJMSTimestamp(long t) { m_timestamp = t; }
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException { throw Connection.notSupported(); }
    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException { throw Connection.notSupported(); }
    public void setJMSCorrelationID(String id) { m_correlationID = id; }
    public String getJMSCorrelationID() { return m_correlationID; }
    public Destination getJMSReplyTo() { return m_replyTo; }
    public void setJMSReplyTo(Destination d) { m_replyTo = d; }
    public Destination getJMSDestination() { return m_destination; }
    public void setJMSDestination(Destination d) { m_destination = d; }
    public int getJMSDeliveryMode() { return m_deliveryMode; }
    public void setJMSDeliveryMode(int mode) { m_deliveryMode = mode; }
    public boolean getJMSRedelivered() { return m_redelivered; }
    public void setJMSRedelivered(boolean b) { m_redelivered = b; }
    public String getJMSType() { return m_type; }
    public void setJMSType(String type) { m_type = type; }
    public long getJMSExpiration() { return m_expiration; }
    public void setJMSExpiration(long t) { m_expiration = t; }
    public long getJMSDeliveryTime() { return m_deliveryTime; }
    public void setJMSDeliveryTime(long t) { m_deliveryTime = t; }
    public int getJMSPriority() { return m_priority; }
    public void setJMSPriority(int p) { m_priority = p; }
    public void clearProperties() { m_props.clear(); }
    public boolean propertyExists(String n) { return m_props.containsKey(n); }
    /**
     * Each typed getter parses getStringProperty's text: after setIntProperty("n", 5),
     * getLongProperty("n") gives 5L; a missing name passes null, which parseBoolean reads as false
     * and the numeric parsers reject with NumberFormatException.
     */
    public boolean getBooleanProperty(String n) { return Boolean.parseBoolean(getStringProperty(n)); }
    public byte getByteProperty(String n) { return Byte.parseByte(getStringProperty(n)); }
    public short getShortProperty(String n) { return Short.parseShort(getStringProperty(n)); }
    public int getIntProperty(String n) { return Integer.parseInt(getStringProperty(n)); }
    public long getLongProperty(String n) { return Long.parseLong(getStringProperty(n)); }
    public float getFloatProperty(String n) { return Float.parseFloat(getStringProperty(n)); }
    public double getDoubleProperty(String n) { return Double.parseDouble(getStringProperty(n)); }

    /**
     * A missing name gives null; any other value comes back as its toString(), e.g. a Double 1.5
     * as "1.5".
     */
    public String getStringProperty(String n)
    {
        Object v = m_props.get(n);
        return v == null ? null : v.toString();
    }

    public Object getObjectProperty(String n) { return m_props.get(n); }
    /**
     * Backed by the live key set, so setting or clearing properties while enumerating can make
     * HashMap's iterator throw ConcurrentModificationException.
     */
    public Enumeration getPropertyNames() { return Collections.enumeration(m_props.keySet()); }
    /**
     * Each setter overwrites any earlier value under the same name, whatever its type.
     */
    public void setBooleanProperty(String n, boolean v) { m_props.put(n, v); }
    public void setByteProperty(String n, byte v) { m_props.put(n, v); }
    public void setShortProperty(String n, short v) { m_props.put(n, v); }
    public void setIntProperty(String n, int v) { m_props.put(n, v); }
    public void setLongProperty(String n, long v) { m_props.put(n, v); }
    public void setFloatProperty(String n, float v) { m_props.put(n, v); }
    public void setDoubleProperty(String n, double v) { m_props.put(n, v); }
    public void setStringProperty(String n, String v) { m_props.put(n, v); }
    public void setObjectProperty(String n, Object v) { m_props.put(n, v); }
    // each message is acknowledged when it is delivered
    public void acknowledge() { }
    /**
     * There is no body here; subclasses with a body override this.
     */
    public void clearBody() { }

    /**
     * A null body passes the check for any class and comes back as null; for a TextMessage holding
     * "hi", getBody(String.class) returns "hi" while getBody(Integer.class) throws
     * MessageFormatException.
     */
    public <T> T getBody(Class<T> c) throws JMSException
    {
        if (!isBodyAssignableTo(c))
            throw new MessageFormatException("body is not a " + c.getName());
        return c.cast(body());
    }

    public boolean isBodyAssignableTo(Class c) { return body() == null || c.isInstance(body()); }
}

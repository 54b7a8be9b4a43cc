/*
 * Adapts a MessageConsumer to the JMS 2.0 JMSConsumer interface. Every call delegates to the
 * wrapped consumer through JMSExceptionUtils.run, so JMSException becomes its runtime form. The
 * receiveBody variants first receive and then extract the body with Message.getBody.
 */
package progress.message.jclient;

import static progress.message.jclient.JMSExceptionUtils.run;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/** The JMS 2.0 consumer over a MessageConsumer. */
public class JMSConsumer implements javax.jms.JMSConsumer
{
    private final MessageConsumer consumer;

    public JMSConsumer(MessageConsumer consumer) { this.consumer = consumer; }

    /**
     * A null message, as after a timeout or an empty receiveNoWait, gives null instead of an
     * exception. A body type mismatch from getBody is converted like any other JMSException.
     */
    private static <T> T body(Message m, Class<T> c) { return m == null ? null : run(() -> m.getBody(c)); }

    public String getMessageSelector() { return run(consumer::getMessageSelector); }
    public MessageListener getMessageListener() { return run(consumer::getMessageListener); }
    public void setMessageListener(MessageListener l) { run(() -> { consumer.setMessageListener(l); return null; }); }
    public Message receive() { return run(consumer::receive); }
    public Message receive(long timeout) { return run(() -> consumer.receive(timeout)); }
    public Message receiveNoWait() { return run(consumer::receiveNoWait); }
    /**
     * Closes only the wrapped consumer; the session and connection stay open.
     */
    public void close() { run(() -> { consumer.close(); return null; }); }
    public <T> T receiveBody(Class<T> c) { return body(receive(), c); }
    public <T> T receiveBody(Class<T> c, long timeout) { return body(receive(timeout), c); }
    public <T> T receiveBodyNoWait(Class<T> c) { return body(receiveNoWait(), c); }
}

/*
 * Implements most JMSContext members by delegating to the Session and Connection that a subclass
 * supplies. Delegating members first call checkSession, which lets the subclass create the session
 * lazily or reject a closed context. They then run their JMS call through JMSExceptionUtils.run,
 * so any JMSException reaches the caller as its JMSRuntimeException form. Every new
 * MessageConsumer is wrapped in a JMSConsumer, and the connection is started at that moment while
 * autoStart is true. close marks the context closed, closes its session, and closes the connection
 * only when the connection no longer reports any sessions.
 */
package progress.message.jclient;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

/** JMSContext members over the session and connection a subclass provides. */
public abstract class AbstractJMSContext implements JMSContext
{
    /**
     * Set to true by close, and subclasses can read it in checkSession to reject further use.
     */
    protected boolean closed;
    /**
     * Fixed at construction and returned by getSessionMode without touching the session, so it can
     * still be read after close.
     */
    private final int sessionMode;
    /**
     * Defaults to true. It is read each time a consumer is created, so a change affects only
     * consumers created afterwards.
     */
    private boolean autoStart = true;

    protected AbstractJMSContext(int sessionMode) { this.sessionMode = sessionMode; }

    protected abstract Connection getConnection();

    protected abstract Session getSession();

    /** Creates the session if needed; IllegalStateRuntimeException once closed. */
    protected abstract void checkSession();

    /**
     * checkSession runs before the work, so a closed context fails here before getSession is ever
     * consulted.
     */
    private <T> T run(JMSExceptionUtils.Work<T> work)
    {
        checkSession();
        return JMSExceptionUtils.run(work);
    }

    /**
     * With autoStart true, every consumer creation calls start on the connection. With it false,
     * delivery waits for an explicit start(). This runs inside run, so a failed start also arrives
     * as a runtime exception.
     */
    private JMSConsumer consumer(MessageConsumer c) throws JMSException
    {
        if (autoStart)
            getConnection().start();
        return new JMSConsumer(c);
    }

    public JMSProducer createProducer() { return run(() -> new JMSProducer(getSession())); }
    public String getClientID() { return run(() -> getConnection().getClientID()); }
    /**
     * Work must return a value, so void delegations like this one return null, and the result is
     * discarded.
     */
    public void setClientID(String id) { run(() -> { getConnection().setClientID(id); return null; }); }
    public ConnectionMetaData getMetaData() { return run(() -> getConnection().getMetaData()); }
    public ExceptionListener getExceptionListener() { return run(() -> getConnection().getExceptionListener()); }
    public void setExceptionListener(ExceptionListener l) { run(() -> { getConnection().setExceptionListener(l); return null; }); }
    public void start() { run(() -> { getConnection().start(); return null; }); }
    public void stop() { run(() -> { getConnection().stop(); return null; }); }
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
    public boolean getAutoStart() { return autoStart; }

    /** Closes the session, then the connection once no other session is open on it. */
    public void close()
    {
        // The flag is set before anything is closed, so the context counts as closed even if
        // closing the session or connection then throws.
        closed = true;
        try
        {
            // The session can still be null when no member ever made checkSession create it; close
            // does not create one just to close it.
            if (getSession() != null)
                getSession().close();
            // This check happens after this context's session is closed, so a connection that
            // other sessions still use stays open.
            if (!((progress.message.jimpl.Connection) getConnection()).hasSessions())
                getConnection().close();
        }
        catch (JMSException e)
        {
            // Close failures are rethrown unchecked, because JMSContext.close declares no checked
            // exception.
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public BytesMessage createBytesMessage() { return run(() -> getSession().createBytesMessage()); }
    public MapMessage createMapMessage() { return run(() -> getSession().createMapMessage()); }
    public Message createMessage() { return run(() -> getSession().createMessage()); }
    public ObjectMessage createObjectMessage() { return run(() -> getSession().createObjectMessage()); }
    public ObjectMessage createObjectMessage(Serializable o) { return run(() -> getSession().createObjectMessage(o)); }
    public StreamMessage createStreamMessage() { return run(() -> getSession().createStreamMessage()); }
    public TextMessage createTextMessage() { return run(() -> getSession().createTextMessage()); }
    public TextMessage createTextMessage(String text) { return run(() -> getSession().createTextMessage(text)); }
    /**
     * Asks the live session, unlike getSessionMode, which only reports the constructor value.
     */
    public boolean getTransacted() { return run(() -> getSession().getTransacted()); }
    public int getSessionMode() { return sessionMode; }
    public void commit() { run(() -> { getSession().commit(); return null; }); }
    public void rollback() { run(() -> { getSession().rollback(); return null; }); }
    public void recover() { run(() -> { getSession().recover(); return null; }); }
    /**
     * Creation and, with autoStart set, the connection start both happen inside one run call, so
     * either failure is converted the same way.
     */
    public JMSConsumer createConsumer(Destination d) { return run(() -> consumer(getSession().createConsumer(d))); }
    public JMSConsumer createConsumer(Destination d, String sel) { return run(() -> consumer(getSession().createConsumer(d, sel))); }
    public JMSConsumer createConsumer(Destination d, String sel, boolean noLocal) { return run(() -> consumer(getSession().createConsumer(d, sel, noLocal))); }
    public Queue createQueue(String name) { return run(() -> getSession().createQueue(name)); }
    public Topic createTopic(String name) { return run(() -> getSession().createTopic(name)); }
    public JMSConsumer createDurableConsumer(Topic t, String name) { return run(() -> consumer(getSession().createDurableConsumer(t, name))); }
    public JMSConsumer createDurableConsumer(Topic t, String name, String sel, boolean noLocal) { return run(() -> consumer(getSession().createDurableConsumer(t, name, sel, noLocal))); }
    public JMSConsumer createSharedDurableConsumer(Topic t, String name) { return run(() -> consumer(getSession().createSharedDurableConsumer(t, name))); }
    public JMSConsumer createSharedDurableConsumer(Topic t, String name, String sel) { return run(() -> consumer(getSession().createSharedDurableConsumer(t, name, sel))); }
    public JMSConsumer createSharedConsumer(Topic t, String name) { return run(() -> consumer(getSession().createSharedConsumer(t, name))); }
    public JMSConsumer createSharedConsumer(Topic t, String name, String sel) { return run(() -> consumer(getSession().createSharedConsumer(t, name, sel))); }
    public QueueBrowser createBrowser(Queue q) { return run(() -> getSession().createBrowser(q)); }
    public QueueBrowser createBrowser(Queue q, String sel) { return run(() -> getSession().createBrowser(q, sel)); }
    public TemporaryQueue createTemporaryQueue() { return run(() -> getSession().createTemporaryQueue()); }
    public TemporaryTopic createTemporaryTopic() { return run(() -> getSession().createTemporaryTopic()); }
    public void unsubscribe(String name) { run(() -> { getSession().unsubscribe(name); return null; }); }

    // Each message is acknowledged on delivery: nothing left to acknowledge.
    public void acknowledge() { checkSession(); }
}

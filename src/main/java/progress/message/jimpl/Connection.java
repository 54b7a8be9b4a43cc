/*
 * Logs in over a zclient connection to the first broker address that accepts, trying the factory's
 * resolved addresses in order, and then tracks the sessions created on it. createSession refuses
 * transacted and client-acknowledge sessions, and getMetaData and all six connection-consumer
 * methods throw. start and stop only flip a volatile flag that isStarted reports. close closes
 * each listed session and then the zclient connection.
 */
package progress.message.jimpl;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.jclient.ConnectionFactory;

/** A connection: one socket to the broker, shared by its sessions. */
public class Connection implements QueueConnection, TopicConnection
{
    /**
     * Starts as the factory's connectID; setClientID replaces it locally without any broker call.
     */
    private String m_clientID;
    /**
     * The zclient connection from the latest attempt; after a successful login this is the
     * connection getZConnection exposes.
     */
    private progress.message.zclient.Connection m_zConnection;
    /**
     * Copy-on-write, so close can iterate the list even if a session's close removes it, and
     * hasSessions can be read from other threads.
     */
    private final List<Session> m_sessions = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that isStarted sees start and stop made on other threads.
     */
    private volatile boolean m_started;
    private ExceptionListener m_exceptionListener;

    public Connection(String connectID, String user, String password, ConnectionFactory factory, Hashtable env) throws JMSException
    {
        m_clientID = connectID;
        Exception last = null;
        // Addresses are tried in URL order. With "a,b", a network failure at a moves on to b, and
        // a successful login at b returns at once.
        for (InetSocketAddress a : factory.resolveConnectionURLs())
        {
            try
            {
                m_zConnection = new progress.message.zclient.Connection(a.getHostString(), a.getPort());
                m_zConnection.call("login", connectID, user, password);
                return;
            }
            catch (ENetworkFailure e)
            {
                // Only network failures continue the loop; the last one is kept so the final
                // exception can link it.
                last = e;
            }
            catch (ESecurityPolicyViolation e)
            {
                // A security failure ends the search at once, without trying further addresses,
                // and surfaces as JMSSecurityException with the client exception linked.
                m_zConnection.close();
                JMSSecurityException se = new JMSSecurityException(e.getMessage());
                se.setLinkedException(e);
                throw se;
            }
            catch (EGeneralException e)
            {
                // Any other client exception also stops the loop and is rethrown as a
                // JMSException.
                m_zConnection.close();
                throw JMSExceptionUtil.createJMSException(e.getMessage(), e);
            }
        }
        // Reached only when every address failed with a network failure.
        throw JMSExceptionUtil.createJMSException("no broker answered", last);
    }

    static JMSException notSupported() { return new JMSException("not supported"); }

    public progress.message.zclient.Connection getZConnection() { return m_zConnection; }
    public boolean isStarted() { return m_started; }
    /**
     * AbstractJMSContext.close uses this to decide whether the shared connection can be closed.
     */
    public boolean hasSessions() { return !m_sessions.isEmpty(); }

    /**
     * Returns its argument, so createSession can register a session and return it in one
     * expression.
     */
    protected Session addSession(Session s)
    {
        m_sessions.add(s);
        return s;
    }

    /**
     * Removing a session that is not listed leaves the list unchanged.
     */
    void removeSession(Session s) { m_sessions.remove(s); }

    public Session createSession(boolean transacted, int mode) throws JMSException
    {
        // The mode is not stored, so every accepted mode produces the same kind of Session. For
        // example, createSession(SESSION_TRANSACTED) passes transacted true and throws.
        if (transacted || mode == Session.CLIENT_ACKNOWLEDGE)
            throw notSupported();
        return addSession(new Session(this));
    }

    /**
     * Only SESSION_TRANSACTED maps to transacted; any other mode is checked by the two-argument
     * form.
     */
    public Session createSession(int mode) throws JMSException { return createSession(mode == Session.SESSION_TRANSACTED, mode); }
    public Session createSession() throws JMSException { return createSession(false, Session.AUTO_ACKNOWLEDGE); }
    public Session createQueueSession(boolean transacted, int mode) throws JMSException { return createSession(transacted, mode); }
    public Session createTopicSession(boolean transacted, int mode) throws JMSException { return createSession(transacted, mode); }
    public String getClientID() { return m_clientID; }
    public void setClientID(String id) { m_clientID = id; }
    public ConnectionMetaData getMetaData() throws JMSException { throw notSupported(); }
    public ExceptionListener getExceptionListener() { return m_exceptionListener; }
    public void setExceptionListener(ExceptionListener l) { m_exceptionListener = l; }
    /**
     * Only sets the flag; nothing else here acts on it.
     */
    public void start() { m_started = true; }
    public void stop() { m_started = false; }

    public void close() throws JMSException
    {
        // Sessions are closed before the zclient connection they share.
        for (Session s : m_sessions)
            s.close();
        m_zConnection.close();
    }

    public ConnectionConsumer createConnectionConsumer(Destination d, String sel, ServerSessionPool p, int n) throws JMSException { throw notSupported(); }
    public ConnectionConsumer createConnectionConsumer(Queue q, String sel, ServerSessionPool p, int n) throws JMSException { throw notSupported(); }
    public ConnectionConsumer createConnectionConsumer(Topic t, String sel, ServerSessionPool p, int n) throws JMSException { throw notSupported(); }
    public ConnectionConsumer createSharedConnectionConsumer(Topic t, String name, String sel, ServerSessionPool p, int n) throws JMSException { throw notSupported(); }
    public ConnectionConsumer createDurableConnectionConsumer(Topic t, String name, String sel, ServerSessionPool p, int n) throws JMSException { throw notSupported(); }
    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic t, String name, String sel, ServerSessionPool p, int n) throws JMSException { throw notSupported(); }
}

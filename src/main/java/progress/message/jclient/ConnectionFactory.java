/*
 * Holds the broker URL list, optional connect ID, default credentials and load-balancing flag used
 * to open connections. It can be stored in JNDI: getReference records each non-null setting as a
 * string address, and AdministeredObjectFactory feeds those back into the protected Hashtable
 * constructor. createConnection first checks that a URL is set, then builds a jimpl Connection,
 * which walks the addresses from resolveConnectionURLs. The four createContext methods throw
 * JMSRuntimeException.
 */
package progress.message.jclient;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.jimpl.Connection;

/** Administered object: the broker URL list and default identity of new connections. */
public class ConnectionFactory implements javax.jms.ConnectionFactory, Referenceable, Serializable
{
    /**
     * Mutable through the setters and read at createConnection time, so a change affects only
     * connections opened afterwards.
     */
    private String brokerURL, connectID, defaultUser, defaultPassword;
    private boolean loadBalancing;
    /**
     * Set by the Hashtable constructor and left null by the public constructors. It is handed
     * unchanged to every Connection this factory creates.
     */
    protected Hashtable env;

    public ConnectionFactory(String brokerURL) { this(brokerURL, null, null, null); }
    public ConnectionFactory(String brokerURL, String defaultUser, String defaultPassword) { this(brokerURL, null, defaultUser, defaultPassword); }

    public ConnectionFactory(String brokerURL, String connectID, String defaultUser, String defaultPassword)
    {
        this.brokerURL = brokerURL;
        this.connectID = connectID;
        this.defaultUser = defaultUser;
        this.defaultPassword = defaultPassword;
    }

    /** From the properties addReferences writes (JNDI). */
    protected ConnectionFactory(Hashtable env)
    {
        this((String) env.get("brokerURL"), (String) env.get("connectID"), (String) env.get("defaultUser"), (String) env.get("defaultPassword"));
        // A missing entry parses as false. addReferences always writes "true" or "false", so the
        // flag round-trips through a Reference.
        loadBalancing = Boolean.parseBoolean((String) env.get("loadBalancing"));
        this.env = env;
    }

    public String getBrokerURL() { return brokerURL; }
    public void setBrokerURL(String brokerURL) { this.brokerURL = brokerURL; }
    public String getConnectID() { return connectID; }
    public void setConnectID(String connectID) { this.connectID = connectID; }
    public String getDefaultUser() { return defaultUser; }
    public void setDefaultUser(String defaultUser) { this.defaultUser = defaultUser; }
    public String getDefaultPassword() { return defaultPassword; }
    public void setDefaultPassword(String defaultPassword) { this.defaultPassword = defaultPassword; }
    public boolean getLoadBalancing() { return loadBalancing; }
    public void setLoadBalancing(boolean loadBalancing) { this.loadBalancing = loadBalancing; }

    /**
     * Rejects a null or blank URL before any connection attempt, which also keeps
     * resolveConnectionURLs from splitting null.
     */
    protected void checkSPILoginBind() throws JMSException
    {
        if (brokerURL == null || brokerURL.trim().isEmpty())
            throw new JMSException("no broker URL to bind the login to");
    }

    /** Comma list of host, host:port or tcp://host:port; port 2506 by default. */
    public List<InetSocketAddress> resolveConnectionURLs() throws JMSException
    {
        List<InetSocketAddress> list = new ArrayList<>();
        for (String url : brokerURL.split(","))
        {
            url = url.trim();
            int i = url.indexOf("://");
            if (i >= 0 && !url.substring(0, i).equalsIgnoreCase("tcp"))
                throw new JMSException("unsupported protocol: " + url);
            url = url.substring(i < 0 ? 0 : i + 3);
            // Everything after the last colon is taken as the port. A non-numeric port makes
            // parseInt throw NumberFormatException, and a port outside 0 to 65535 makes
            // createUnresolved throw; both are IllegalArgumentException and are rethrown as
            // JMSException.
            i = url.lastIndexOf(':');
            try
            {
                list.add(InetSocketAddress.createUnresolved(i < 0 ? url : url.substring(0, i), i < 0 ? 2506 : Integer.parseInt(url.substring(i + 1))));
            }
            catch (IllegalArgumentException e)
            {
                throw new JMSException("bad broker URL: " + url);
            }
        }
        return list;
    }

    protected void addReferences(Reference ref)
    {
        // loadBalancing is always written, while the other four settings are added only when
        // non-null.
        String[] names = { "brokerURL", "connectID", "defaultUser", "defaultPassword", "loadBalancing" };
        String[] values = { brokerURL, connectID, defaultUser, defaultPassword, String.valueOf(loadBalancing) };
        for (int i = 0; i < names.length; i++)
            if (values[i] != null)
                ref.add(new StringRefAddr(names[i], values[i]));
    }

    public Reference getReference() throws NamingException
    {
        // Records the runtime class name, so a QueueConnectionFactory or TopicConnectionFactory is
        // rebuilt as itself through its own Hashtable constructor.
        Reference ref = new Reference(getClass().getName(), AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }

    public Connection createConnection() throws JMSException { return createConnection(defaultUser, defaultPassword); }
    public Connection createConnection(String user, String password) throws JMSException
    {
        checkSPILoginBind();
        // Passes this factory so the Connection can resolve the URL list itself, plus the JNDI
        // environment when there is one.
        return new Connection(connectID, user, password, this, env);
    }
    public JMSContext createContext() { throw notSupported(); }
    public JMSContext createContext(String user, String password) { throw notSupported(); }
    public JMSContext createContext(String user, String password, int sessionMode) { throw notSupported(); }
    public JMSContext createContext(int sessionMode) { throw notSupported(); }
    private static JMSRuntimeException notSupported() { return new JMSRuntimeException("not supported"); }
}

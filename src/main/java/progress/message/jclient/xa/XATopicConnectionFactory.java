package progress.message.jclient.xa;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.JMSExceptionUtils;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ProgressInetAddress;

/** 
 * <code>XATopicConnectionFactory</code>  is an administered object used to 
 * connect to JMS provider. 
 * It encapsulates JMS provider information in a connection URL that
 * Progress Sonic JMS Client uses in making connection to JMS provider.
 * The provider host and/or port information can be 
 * specified in the default constructor and/or used as the <code>host:port</code> 
 * pair element in a connection list URL.<p>
 * 
 * Instances of the class can be configured dynamically by setting
 * a list of client connection specific parameters. These properties depend on 
 * JMS provider and are exposed as bean-style properties of the class.
 */


public class XATopicConnectionFactory
    extends TopicConnectionFactory
    implements javax.jms.XATopicConnectionFactory
{
    /**
     * record the version for this SerialVersionUID.
     */
    static final long serialVersionUID = -442868225637959298L;

////////////////////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////////////////////

    /** 
     * Creates a new <code>XATopicConnectionFactory</code> where
     * the connection URL is initialized to the
     * local host name.<p>
     * 
     * @exception JMSException  If it can not create XAConnectionFactory 
     */

    public XATopicConnectionFactory()
        throws JMSException
    {
        // The local host name becomes the whole broker list, so the factory is usable with no
        // arguments.
        this(ProgressInetAddress.getLocalHostName());
    }

    /** 
     * Creates a new <code>XATopicConnectionFactory</code> using 
     * the specified connection URL for the 
     * JMS provider.<p>
     * 
     * @param brokerlist
     *      The broker connection list that is used by the client when 
     *      making its initial connection.
     *       
     * @exception JMSException  If it can not create XAConnectionFactory 
     *                  with initial host/port pair.
     */
    public XATopicConnectionFactory(String brokerlist)
        throws JMSException
    {
	// Only the broker list is passed on. Every other setting keeps the topic factory superclass's
	// default.
	super(brokerlist);
    }


    /**
     * Creates a new <code>XATopicConnectionFactory</code> using
     * the specified connection URL for the JMS provider.
     * <p>
     *
     * The connection id can be assigned to a connection factory in order
     * to distinguish it from other connection factories.
     * 
     * @param brokerlist
     *       The broker connection list that is used by the client 
     *       when making its initial connection.
     * @param connectID 
     *      JMS Provider ConnectID.
     * @param userName 
     *      The default user name for connections.
     * @param password 
     *      The default password for connections.
     * 
     * @exception JMSException If it can not create XAConnectionFactory with given information.
     */

    public XATopicConnectionFactory(String brokerlist,
                               String connectID,
                               String userName, String password)
        throws JMSException
    {
	// All four values go to the superclass unchanged; the connect ID is read back by
	// getConnectID() for every XA connection created later.
	super(brokerlist, connectID, userName, password);
    }

    /**
     * This constructor should only be used in initializing this administered object 
     * from an object reference required by JCA.
     *
     * @param env env settings
     * @throws JMSException jms exception
     */
    protected XATopicConnectionFactory(Hashtable env) throws JMSException
    {
       // The table is kept by the superclass as env and is handed to every XA connection created
       // later.
       super(env);
    }

    //
    // XATopicConnectionFactory Interfaces
    //

    /**
     * Creates an XATopicConnection with the default user identity.
     * The connection is created in stopped mode. This means that no
     * messages will be delivered.
     * 
     * @return  a newly created XATopicConnection
     * @exception JMSException If it can not create XATopicConnection 
     *                  due to JMS provider error.
     * @exception JMSSecurityException  If creating the XATopicConnection fails 
     *   because of an invalid authenticaton
     *   
     * @see #setUserName
     * @see #setPassword 
     * 
     * @see javax.jms.XATopicConnection
     */

    public javax.jms.XATopicConnection createXATopicConnection()
        throws JMSException
    {
        // Null defaults are turned into empty strings, so the two-argument overload never receives
        // null credentials from this path.
        return createXATopicConnection(getDefaultUser() == null ?
                           "" : getDefaultUser(),
                           getDefaultPassword() == null ?
                           "" : getDefaultPassword());
    }

    /** 
     * Creates and returns a new XATopicConnection to 
     * the JMS provider using the connect ID of this
     * connection factory and the given username and password.
     * Load balancing must be off.<p>
     * 
     * The connection will not be started. The client needs to activate 
     * the connection to enable event delivery.
     *
     * @param userName    
     *      Identifies the username when making connections to Sonic broker.
     * @param password 
     *      Identifies the password when making connections to Sonic broker.
     * @return A newly created XATopicConnection.
     * @exception JMSException If it can not create XATopicConnection 
     *                  due to JMS provider error.
     * @exception JMSSecurityException If it can not create XATopicConnection 
     *   because of an invalid authenticaton.
     * @see #setUserName
     * @see #setPassword    
     * @see javax.jms.XATopicConnection
     */
    public javax.jms.XATopicConnection createXATopicConnection(String userName,
                                                              String password)
        throws JMSException
    {

	// Checked before login binding and URL resolution, so a load-balanced factory fails at once
	// and neither step runs.
	if (getLoadBalancing())
	    throw JMSExceptionUtil.createJMSException(
                "load-balancing should not be turned on for XA client.", null);

        // Runs on every call, before the connection object exists, because the connection is built
        // from this factory's current state.
        checkSPILoginBind();
        resolveConnectionURLs();
	// The connect ID always comes from the factory. The factory itself and its env table are
	// handed to the new topic connection.
	return new progress.message.jimpl.xa.XATopicConnection(getConnectID(),
                                                          userName,
							  password,
							  this,super.env);
    }

    /**
     * Creates an XAConnection with the default user identity.
     * The connection is created in stopped mode. This means that no
     * messages will be delivered.
     * 
     * @return A newly created XAConnection
     * @exception JMSException if creating the XAConnection fails
     *  because of a JMS provider Internal error
     */

    public javax.jms.XAConnection createXAConnection()
        throws JMSException
    {
        // Same null-to-empty substitution as createXATopicConnection(), but this path leads to a
        // general XAConnection, not a topic-specific one.
        return createXAConnection(getDefaultUser() == null ?
                           "" : getDefaultUser(),
                           getDefaultPassword() == null ?
                           "" : getDefaultPassword());
    }

    /** 
     * Creates an XAConnection with the given username and password.
     * 
     * @param username  the username
     * @param password the password
     *  
     * @return  the newly created XA Connection
     * 
     * @exception JMSException if creating the XAConnection fails
     * @see javax.jms.XAConnection
     */
    public javax.jms.XAConnection createXAConnection(String username,
                                               String password)
        throws JMSException
    {
	// Same load-balancing rule as the topic path; both entry points reject XA use while load
	// balancing is on.
	if (getLoadBalancing())
	    throw JMSExceptionUtil.createJMSException(
                "load-balancing should not be turned on for XA client.", null);
        checkSPILoginBind();
        resolveConnectionURLs();
	// This builds a general XAConnection even though the factory is topic-specific. Only
	// createXATopicConnection yields an XATopicConnection.
	return new progress.message.jimpl.xa.XAConnection(getConnectID(),
                                                         username,
							 password,
							 this,super.env);
    }

    /**
     * Creates an XAJMSContext over a new XATopicConnection made with the
     * default user identity.
     * 
     * The context is created in JMSContext.SESSION_TRANSACTED mode.
     * 
     */

    public javax.jms.XAJMSContext createXAContext()
    {
        try
        {
            // The context is built over a topic connection, not over createXAConnection(). Each
            // call opens a new connection, and the context is always transacted.
            return new XAJMSContext(createXATopicConnection(), Session.SESSION_TRANSACTED);
        } catch (JMSException jmse)
        {
            // The JMS 2.0 createXAContext methods declare no checked exceptions, so any
            // JMSException is rethrown as a runtime exception.
            throw JMSExceptionUtils.convertToRuntimeException(jmse);
        }
    }

    /**
     * Creates an XAJMSContext over a new XATopicConnection made with the
     * specified user identity.
     * 
     * The context is created in JMSContext.SESSION_TRANSACTED mode.
     * 
     */
    public javax.jms.XAJMSContext createXAContext(String username,
            String password)
    {
        try
        {
            // Credentials pass straight through, so the load-balancing check can surface here as a
            // runtime exception.
            return new XAJMSContext(createXATopicConnection(username, password), Session.SESSION_TRANSACTED);
        } catch (JMSException jmse)
        {
            throw JMSExceptionUtils.convertToRuntimeException(jmse);
        }
    }

    /**
     * Fetches the user name that will be used by the
     * {@link #createConnection createConnection}
     * method if credentials are not supplied by the application.
     * @return The default user name for the connection factory, that will be 
     *   used by createConnection when creating an unsecured, or partially-secured,
     *   connection.
     */
    public String getUserName()
    {
        // Bean-style alias over the inherited default user, so tools can set the credentials by
        // property name.
        return getDefaultUser();
    }

    /**
     * Fetches the password that will be used by the
     * {@link #createConnection createConnection}
     * method if credentials are not supplied by the application.
     * @return The default password for the connection factory, that will be 
     *   used by createConnection when creating an unsecured, or partially-secured,
     *   connection.
     */
    public String getPassword()
    {
        return getDefaultPassword();
    }

    /**
     * Sets the user name that will be used by the 
     * {@link #createConnection createConnection} method if credentials are not 
     * supplied by the application.
     * @param username 
     *      The specified user name.
     */
    public void setUserName(String username)
    {
        // This changes the identity used by later no-argument create calls. Connections that
        // already exist are not affected.
        setDefaultUser(username);
    }

    /**
     * Sets the password that will be used by the 
     * {@link #createConnection createConnection} method if credentials are not 
     * supplied by the application.
     * @param password
     *   The specified password.
     */
    public void setPassword(String password)
    {
        setDefaultPassword(password);
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public Reference getReference() throws NamingException
    {

        // The reference names this class and AdministeredObjectFactory, so a JNDI lookup rebuilds
        // an XA topic factory. The null factory location means the factory class is loaded from
        // the local class path.
        Reference ref = new Reference(XATopicConnectionFactory.class.getName(),
                AdministeredObjectFactory.class.getName(), null);
        // Adds this factory's configured properties to the reference. Without them, a lookup would
        // rebuild the factory without them.
        addReferences(ref);
        return ref;
    }

}

package progress.message.jclient.xa;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.JMSExceptionUtils;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ProgressInetAddress;

/** 
 * <code>XAConnectionFactory</code> is an administered object used to 
 * connect to JMS provider.<p> 
 * 
 * It encapsulates host, port and transport information about JMS provider 
 * in a connection URL that Progress Sonic JMS Client uses in making 
 * connection to JMS provider. Although the provider host and/or port 
 * information can be specified in the default constructor and/or used as 
 * the <code>host:port</code> pair element in a connection list URL, it is not necessary.<p>
 * 
 * Instances <code>XAConnectionFactory</code> can be configured by setting a 
 * list of connection specific parameters. These properties, which depend on 
 * JMS provider, are exposed as bean style properties of the class.<p>
 */

public class XAConnectionFactory
    extends ConnectionFactory
    implements javax.jms.XAConnectionFactory
{

    /**
     * record the version for this SerialVersionUID.
     */
    static final long serialVersionUID = 2997858615851806114L;

////////////////////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>XAConnectionFactory</code> object with
     * the local host name specified as the connection URL.
     * 
     * @exception JMSException If administered object initialization is failed
     */
    public XAConnectionFactory() throws JMSException
    {
	// The local host name becomes the whole broker list, so the factory is usable with no
	// arguments and no configuration.
	this(ProgressInetAddress.getLocalHostName());
    }

    /**
     * Creates a new <code>XAConnectionFactory</code> object with the
     * specified connection URL and empty default credentials.<p>
     *  
     * @param brokerlist
     *   The broker connection list that is used by the client
     *   when making its initial connection.
     *       
     * @exception JMSException If administered object initialization is failed
     */

    public XAConnectionFactory(String brokerlist)
        throws JMSException
    {
        // Empty strings rather than null go to the superclass for the remaining arguments, so a
        // factory built this way starts with blank defaults.
        super(brokerlist, "", "");

    }


    /**
     * Creates a new <code>XAConnectionFactory</code> object with the specified
     * connection URL of the JMS provider, a connection ID and default
     * credentials.<p>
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
     * @exception JMSException If administered object initialization is failed
     */

    public XAConnectionFactory(String brokerlist,
			      String connectID,
			      String userName, String password)
	throws JMSException
    {
        // All four values go to the superclass unchanged; the connect ID given here is later read
        // back by getConnectID() for every XA connection this factory creates.
        super(brokerlist, connectID, userName, password);
    }

    /**
     * This constructor should only be used in initializing this administered object 
     * from an object reference required by JCA.
     *
     * @param env env settings
     * @throws JMSException jms exception
     */
    protected XAConnectionFactory(Hashtable env) throws JMSException
    {
       // The table is kept by the superclass as env and is handed unchanged to every XA connection
       // created later.
       super(env);
    }

 

    //
    // XAConnectionFactory Interfaces
    //

    /**
     * Creates an XAConnection with the default user identity.
     * The connection is created in stopped mode. This means that no
     * messages will be delivered.
     *
     * @return A newly created XAConnection
     * @exception JMSException if creating the XAConnection fails
     *    because of a JMS provider Internal error.
     * @exception JMSSecurityException if creating the XAConnection fails 
     *   because of an invalid authenticaton
     *   
     * @see javax.jms.XAConnection
     */

    public javax.jms.XAConnection createXAConnection()
        throws JMSException
    {
        // Null defaults are turned into empty strings, so the two-argument overload never receives
        // null credentials from this path.
        return createXAConnection(getDefaultUser() == null ?
                           "" : getDefaultUser(),
                           getDefaultPassword() == null ?
                           "" : getDefaultPassword());
    }

    /**
     * a method to create an XA connection with the JMS provider using 
     * specified authentication information according to the given
     * username and password.<p> 
     * 
     * The connection will be created with the connect ID specified in this 
     * connection factory configuration. Load balancing must be off.<p> 
     *  
     * @param username 
     *      username
     * @param password
     *      password
     *  
     * @return A newly created XAConnection
     * 
     * @exception JMSException if load balancing is on or creating the
     *   XAConnection fails
     * @see javax.jms.XAConnection
     */
    public javax.jms.XAConnection createXAConnection(String username,
                                                   String password)
        throws JMSException
    {

	// Checked before login binding or URL resolution, so a load-balanced factory fails at once and
	// neither step runs.
	if (getLoadBalancing())
	    throw JMSExceptionUtil.createJMSException(
                "load-balancing should not be turned on for XA client.", null);

        // Both steps run on every call, before the connection object exists, because the
        // connection is built from this factory's current state.
        checkSPILoginBind();
        resolveConnectionURLs();
	// The connect ID always comes from the factory, never from the caller. The factory itself and
	// its env table are passed in, not copies of selected fields.
	return new progress.message.jimpl.xa.XAConnection(getConnectID(),
                                                         username,
							 password,
							 this,super.env);
    }

    /**
     * Creates an XAJMSContext over a new XAConnection made with the
     * default user identity.
     * 
     * The context is created in JMSContext.SESSION_TRANSACTED mode.
     * 
     */

    public javax.jms.XAJMSContext createXAContext()
    {
        try
        {
            // The JMS 2.0 createXAContext methods declare no checked exceptions, so any
            // JMSException is rethrown as a runtime exception. Each call opens a new connection,
            // and the context is always transacted.
            return new XAJMSContext(createXAConnection(), Session.SESSION_TRANSACTED);
        } catch (JMSException jmse)
        {
            throw JMSExceptionUtils.convertToRuntimeException(jmse);
        }
    }

    /**
     * Creates an XAJMSContext over a new XAConnection made with the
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
            // Credentials pass straight through, so the load-balancing check still applies and can
            // surface here as a runtime exception.
            return new XAJMSContext(createXAConnection(username, password), Session.SESSION_TRANSACTED);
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
        // an XA factory and not the plain superclass. The null factory location means the factory
        // class is loaded from the local class path.
        Reference ref =  new Reference(XAConnectionFactory.class.getName(),
                AdministeredObjectFactory.class.getName(), null);
        // Adds this factory's configured properties to the reference. Without them, a lookup would
        // rebuild the factory without them.
        addReferences(ref);
        return ref;
    }
}

/*
 * Maps checked JMSExceptions to the unchecked JMSRuntimeException family used by the JMS 2.0
 * members. run executes a Work lambda and converts any JMSException it throws.
 * convertToRuntimeException picks one of four specific runtime classes or falls back to plain
 * JMSRuntimeException, keeping the message, error code and original exception as cause.
 */
package progress.message.jclient;

import javax.jms.IllegalStateException;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidDestinationRuntimeException;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.JMSSecurityRuntimeException;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionInProgressRuntimeException;

public class JMSExceptionUtils
{
    /**
     * Like Callable, but it may throw only JMSException, so lambdas wrapping JMS calls compile
     * without try blocks.
     */
    interface Work<T>
    {
        T run() throws JMSException;
    }

    /** Runs JMS work for a JMS 2.0 member, which throws the runtime form of its JMSException. */
    static <T> T run(Work<T> work)
    {
        try
        {
            return work.run();
        }
        catch (JMSException e)
        {
            throw convertToRuntimeException(e);
        }
    }

    public static JMSRuntimeException convertToRuntimeException(JMSException e)
    {
        String m = e.getMessage(), c = e.getErrorCode();
        // Any type not listed falls through to the plain form; for example, a
        // TransactionRolledBackException becomes a JMSRuntimeException, not a more specific
        // runtime type.
        return e instanceof IllegalStateException ? new IllegalStateRuntimeException(m, c, e)
            : e instanceof TransactionInProgressException ? new TransactionInProgressRuntimeException(m, c, e)
            : e instanceof JMSSecurityException ? new JMSSecurityRuntimeException(m, c, e)
            : e instanceof InvalidDestinationException ? new InvalidDestinationRuntimeException(m, c, e)
            : new JMSRuntimeException(m, c, e);
    }
}

/*
 * Builds a JMSException from a message; a non-null exception is set both as its linked exception
 * and as its cause.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

public class JMSExceptionUtil
{
    public static JMSException createJMSException(String message, Exception linked)
    {
        JMSException e = new JMSException(message);
        if (linked != null)
        {
            e.setLinkedException(linked);
            e.initCause(linked);
        }
        return e;
    }
}

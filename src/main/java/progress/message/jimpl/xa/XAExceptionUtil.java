/*
 * Builds an XAException with the given error code and cause.
 */
package progress.message.jimpl.xa;

import javax.transaction.xa.XAException;

public class XAExceptionUtil
{
    public static XAException createXAException(int code, Throwable cause)
    {
        XAException e = new XAException(code);
        e.initCause(cause);
        return e;
    }
}

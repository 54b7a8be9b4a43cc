/*
 * Subtype of EGeneralException that carries only the message text.
 */
package progress.message.client;

public class EXAThereIsNoXidException extends EGeneralException
{
    public EXAThereIsNoXidException(String message) { super(message); }
}

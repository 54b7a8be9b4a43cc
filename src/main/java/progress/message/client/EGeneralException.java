/*
 * Checked base of the client exceptions here; it carries only message text.
 */
package progress.message.client;

public class EGeneralException extends Exception
{
    public EGeneralException(String message) { super(message); }
}

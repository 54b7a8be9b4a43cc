/*
 * Subtype of EGeneralException holding just a message string.
 */
package progress.message.client;

public class EUnusableConnection extends EGeneralException
{
    public EUnusableConnection(String message) { super(message); }
}

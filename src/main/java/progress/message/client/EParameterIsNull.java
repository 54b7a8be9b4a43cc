/*
 * Subtype of EGeneralException carrying a message and nothing else.
 */
package progress.message.client;

public class EParameterIsNull extends EGeneralException
{
    public EParameterIsNull(String message) { super(message); }
}

/*
 * Message-only subtype; callers distinguish it solely through its class.
 */
package progress.message.client;

public class EUnknownTransaction extends EGeneralException
{
    public EUnknownTransaction(String message) { super(message); }
}

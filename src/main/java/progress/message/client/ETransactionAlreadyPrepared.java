/*
 * Subtype of EGeneralException whose only state is its message text.
 */
package progress.message.client;

public class ETransactionAlreadyPrepared extends EGeneralException
{
    public ETransactionAlreadyPrepared(String message) { super(message); }
}

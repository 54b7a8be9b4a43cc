/*
 * Message-only subtype of EGeneralException, told apart from the others by type alone.
 */
package progress.message.client;

public class ETransactionFailure extends EGeneralException
{
    public ETransactionFailure(String message) { super(message); }
}

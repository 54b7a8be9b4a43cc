/*
 * Message-only subtype of EGeneralException, thrown and caught by its type.
 */
package progress.message.client;

public class EAlreadyInTransaction extends EGeneralException
{
    public EAlreadyInTransaction(String message) { super(message); }
}

/*
 * Subtype of EGeneralException with just a message, distinguished only by its type.
 */
package progress.message.client;

public class ENotInTransaction extends EGeneralException
{
    public ENotInTransaction(String message) { super(message); }
}

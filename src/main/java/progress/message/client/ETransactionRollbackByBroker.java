/*
 * Subtype of EGeneralException that only passes its message to the superclass.
 */
package progress.message.client;

public class ETransactionRollbackByBroker extends EGeneralException
{
    public ETransactionRollbackByBroker(String message) { super(message); }
}

/*
 * Message-only subtype of EGeneralException, caught separately by its type.
 */
package progress.message.client;

public class EXADuplicateXidException extends EGeneralException
{
    public EXADuplicateXidException(String message) { super(message); }
}

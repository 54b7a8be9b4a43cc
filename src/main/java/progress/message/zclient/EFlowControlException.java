/*
 * An EGeneralException subtype that carries only a message.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;

public class EFlowControlException extends EGeneralException
{
    public EFlowControlException(String message) { super(message); }
}

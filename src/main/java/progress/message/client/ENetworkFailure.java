/*
 * Message-only subtype; Connection catches it and moves on to the next broker address.
 */
package progress.message.client;

public class ENetworkFailure extends EGeneralException
{
    public ENetworkFailure(String message) { super(message); }
}

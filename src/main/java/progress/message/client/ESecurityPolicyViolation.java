/*
 * Message-only subtype; Connection turns it into JMSSecurityException during login.
 */
package progress.message.client;

public class ESecurityPolicyViolation extends EGeneralException
{
    public ESecurityPolicyViolation(String message) { super(message); }
}

/*
 * Returns the local host's name, or the literal "localhost" when that host cannot be resolved.
 */
package progress.message.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ProgressInetAddress
{
    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}

/*
 * Global debug flag, true only when that system property reads "true".
 */
package progress.message.util;

public class DebugState
{
    public static final boolean GLOBAL_DEBUG_ON = Boolean.getBoolean("progress.message.debug");
}

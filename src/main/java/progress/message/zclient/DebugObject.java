/*
 * Base class whose DEBUG flag is set exactly when a non-null name is given.
 */
package progress.message.zclient;

public class DebugObject
{
    protected final boolean DEBUG;

    public DebugObject(String name) { DEBUG = name != null; }
}

/*
 * A callback for session events; a closing Session passes each handler a SessionCloseEvent.
 */
package progress.message.jimpl;

import java.util.EventObject;

public interface EventHandler
{
    void handleEvent(EventObject evt);
}

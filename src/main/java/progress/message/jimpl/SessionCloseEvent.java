package progress.message.jimpl;

import java.util.EventObject;

/** Fired by a closing Session to its event handlers. */
public class SessionCloseEvent extends EventObject
{
    public SessionCloseEvent(Object source) { super(source); }
}

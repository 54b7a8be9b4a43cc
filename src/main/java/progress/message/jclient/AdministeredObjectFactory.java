/*
 * Implements a JNDI ObjectFactory that turns a Reference back into an object. It copies each
 * address with non-null content into a Hashtable keyed by the address type, then reflectively
 * calls the named class's Hashtable constructor. Any input that is not a Reference yields null.
 */
package progress.message.jclient;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/** Rebuilds an administered object from its Reference through its (Hashtable) constructor. */
public class AdministeredObjectFactory implements ObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env) throws Exception
    {
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        Hashtable<String, Object> props = new Hashtable<>();
        for (Enumeration<RefAddr> e = ref.getAll(); e.hasMoreElements();)
        {
            RefAddr a = e.nextElement();
            // Addresses with null content are left out, so the constructor sees those keys as
            // absent and reads them as null.
            if (a.getContent() != null)
                props.put(a.getType(), a.getContent());
        }
        // The class must declare a constructor taking one Hashtable; otherwise
        // NoSuchMethodException propagates to the JNDI caller.
        Constructor<?> c = Class.forName(ref.getClassName()).getDeclaredConstructor(Hashtable.class);
        // Needed because the factory classes declare that constructor protected.
        c.setAccessible(true);
        return c.newInstance(props);
    }
}

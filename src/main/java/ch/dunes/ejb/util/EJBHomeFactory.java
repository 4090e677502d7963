/*
 * Looks up EJB home objects through JNDI, narrows each to the requested home class and keeps it in
 * a synchronized map, so later lookups for the same class skip JNDI. getFactory creates a single
 * instance on first call and returns it afterwards.
 */
package ch.dunes.ejb.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class EJBHomeFactory {
    
    private Map _ejbHomes;
    
    private static EJBHomeFactory _factorySingleton;
    
    Context ctx = new InitialContext();
    
    private EJBHomeFactory() throws NamingException
    {
        _ejbHomes = Collections.synchronizedMap(new HashMap());
    }
    
    public static EJBHomeFactory getFactory() throws NamingException
    {
        if (_factorySingleton == null)
            _factorySingleton = new EJBHomeFactory();
        return _factorySingleton;
    }
    
    public Object lookUpHome(Class homeClass, String jndiName) throws NamingException
    {
        // The cache key is the home class alone, so a later call with another JNDI name but the
        // same class returns the object stored by the first call.
        Object anEJBHome = _ejbHomes.get(homeClass);
        if (anEJBHome == null )
        {
            anEJBHome = PortableRemoteObject.narrow(ctx.lookup(jndiName), 
                    homeClass);
            _ejbHomes.put (homeClass, anEJBHome);
        }
        
        return anEJBHome;
    }
}

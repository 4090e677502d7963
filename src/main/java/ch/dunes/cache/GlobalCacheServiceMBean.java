package ch.dunes.cache;

import org.jboss.system.ServiceMBean;

public interface GlobalCacheServiceMBean extends ServiceMBean {

 
 /** Reset the global cache
 */
   void resetGlobalCache();   

   /** Get the global cache size
  */
   String getCacheSize();
   
   /** Display the key list of current cache
   */
     String displayKeyList();
 
 
   
}

package ch.dunes.login.ldap;

import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Call-Collector for LDAP action/method-calls.
 * 
 */
public class LdapCallCollector implements ICallCollector {

    private volatile boolean collecting = false;

    private CallTracer tracer = new CallTracer("LDAP");

    /**
     * @see ch.dunes.stats.ICallCollector#beginCollection()
     */
    public void beginCollection() {
        tracer.clear();
        collecting = true;
    }

    /**
     * @see ch.dunes.stats.ICallCollector#dumpToLogger(org.apache.log4j.Logger)
     */
    public void dumpToLogger(Logger logger) {
        tracer.dumpStatistics("LDAP", logger);
    }

    /**
     * @see ch.dunes.stats.ICallCollector#endCollection()
     */
    public void endCollection() {
        collecting = false;
    }

    /**
     * @see ch.dunes.stats.ICallCollector#getCollectorName()
     */
    public String getCollectorName() {
        return "LDAP";
    }

    /**
     * @see ch.dunes.stats.ICallCollector#markBegin(java.lang.String)
     */
    public CallTracer.CallWatcher markBegin(String callName) {
        if (shouldCollect(callName)) {
            return tracer.begin(callName);
        }
        return CallTracer.NullWatcher;
    }

    /**
     * Checks if call should be collected.
     * 
     * @param callName
     *            name of the call
     * @return true, if call should be collected, otherwise false
     */
    protected boolean shouldCollect(String callName) {
        return collecting;
    }

    /**
     * @see ch.dunes.stats.ICallCollector#getCollectedItems()
     */
    public Collection<CallCollectorItem> getCollectedItems() {
        return tracer.getCollectedItems(getCollectorName());
    }

}

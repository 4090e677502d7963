/*
 * Renders the component body once, stores the resulting HTML under a key, and replays that HTML on
 * later renders until it is older than the configured duration. The store is chosen on each call:
 * the visitor's map when the context is 'session' and the web application's map otherwise, both
 * scoped by the webview folder. needUpdate, saveInCache and the replay branch all look up the same
 * entry through getRealKey and getCache.
 */
package ch.dunes.web.webview.components;

import ch.dunes.web.webview.PartialCacheContent;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebviewComponent;
import ch.dunes.web.webview.WebviewHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Map;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.util.ContentType;
import org.jboss.logging.Logger;

/**
 * Caches the part of the page HTML generated from the component inside and 
 * insert the cached content when there is a subsequent call to this component.
 * The content is cached either in the session or in the web application.
 * When the cached content is timed out, the content is rendered again
 * and stored in the cache.
 * 
 */
public abstract class PartialCache extends WebviewComponent {
    
    private static final Logger log = Logger.getLogger(PartialCache.class);

    /**
     * Lifetime of a cached entry, in seconds.
     */
    @Parameter(defaultValue = "ognl:60")
    public abstract int getDuration();
    
    @Parameter(defaultValue ="literal:session")
    public abstract String getContext();
    
    @Parameter
    public abstract String getKey();
    
    @Parameter(defaultValue ="ognl:true")
    public abstract boolean isEnabled();

    
    /**
     * Nothing is written during a rewind. When caching is disabled the body is rendered every
     * time, but the result is still stored.
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
      if (cycle.isRewinding()) {
          return;
      }
      if (!isEnabled() || needUpdate(cycle)) {        
          // The body is rendered into a separate writer with the same content type, so the HTML
          // can be captured as a string, written out and cached.
          StringWriter sWriter = new StringWriter();
          IMarkupWriter nested = 
              cycle
              .getInfrastructure()
              .getMarkupWriterSource()
              .newMarkupWriter(new PrintWriter(sWriter), new ContentType(writer.getContentType()));
          renderBody(nested, cycle);
          nested.close();
          String htmlRendered = sWriter.toString();
          writer.printRaw(htmlRendered);
          saveInCache(htmlRendered, cycle);
      } else {
          writer.comment("BEGIN PartialCache id=" + getRealKey());
          writer.print(getCache().get(getRealKey()).content, true);
          writer.comment("END   PartialCache id=" + getRealKey());
      }
    }
    
    /**
     * Falls back to the component's extended id when no key parameter is given.
     */
    private String getRealKey() {
        String key = getKey();
        if (key == null) {
            key = getExtendedId();
        }
        return key;
    }
    
    private Map<String, PartialCacheContent> getCache() {
        if (getContext().equals("session")) {
            return getWebVisitor().getParialCacheMap(WebviewHelper.getWebviewFolder(this));
        }
        return WebApplication.getWebApplication(getRequestCycle()).getParialCacheMap(WebviewHelper.getWebviewFolder(this));
    }
    
    private void saveInCache(String htmlRendered, IRequestCycle cycle) {
        getCache().put(getRealKey(), new PartialCacheContent(htmlRendered, Calendar.getInstance().getTimeInMillis()));
    }
    
    private boolean needUpdate(IRequestCycle cycle) {
        PartialCacheContent c = getCache().get(getRealKey());
        // An entry inserted at 10,000 ms with a duration of 60 is stale from 70,000 ms onward. A
        // missing entry always counts as stale.
        if (c == null || (c.insertionTime + getDuration()*1000) <= Calendar.getInstance().getTimeInMillis()) {
            return true;
        }
        return false;
        
    }
}

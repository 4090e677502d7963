/*
 * Base for web-form entries that supplies the title, description and visibility a page renders,
 * usually drawn from a PresentationElement. Each of the three is computed on first request and
 * cached in titleValue, descriptionValue or visible until the matching reinitialize method clears
 * it. Text arguments in titles and descriptions are evaluated as OGNL against the map of the
 * owning group's OgnlMapDelegate. Visibility comes from editor-visibility qualifiers evaluated
 * against the same map with the factory client.
 */
package ch.dunes.vso.web.webform;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.PresentationDescriptionFormat;
import ch.dunes.model.presentation.PresentationDescriptionFormatDelegate;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.stats.CallTracer;
import ch.dunes.web.webview.WebApplication;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import org.jboss.logging.Logger;

abstract public class WebformElement {

    private final static Logger log = Logger.getLogger(WebformElement.class);
    
    protected PresentationElement presentationElement;

    protected String title;
    protected String titleValue = null;
    
    protected String description;
    protected String descriptionValue = null;
    
    protected Boolean visible = null;
    
    protected IVSOFactoryClient factory;
    
    protected Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();
    /**
     * The delegate is held weakly and is transient, so the element does not keep its group's
     * delegate alive and a deserialized element has none. In both cases getOgnlMap returns null.
     */
    private transient WeakReference<OgnlMapDelegate> ognlMapDelegate;

    protected WebformElement() {
            this.title = "";
            this.description = "";
    }
    
    protected WebformElement(String title) {
            this.title = title;
            this.description = "";
    }
    
    /**
     * Only this constructor sets presentationElement, factory and the delegate. The other two
     * leave them null, so those elements use the plain title and description fields and are always
     * visible.
     */
    protected WebformElement(
            PresentationElement presentationElement, 
            OgnlMapDelegate groupOgnl,
            IVSOFactoryClient factory) {
            
        this.presentationElement = presentationElement;
        this.factory = factory;
        
        TypeQualifierValue[] qvs = presentationElement.getTypeQualifierValuesAsArray();
        if (qvs != null)
            Collections.addAll(qualifierValues, qvs);
        
            this.ognlMapDelegate = new WeakReference<OgnlMapDelegate>(groupOgnl);
    }
    
    /**
     * Returns null when no delegate was given or it has been garbage-collected.
     */
    public OgnlMapDelegate getOgnlMalDelegate() {
            if (ognlMapDelegate != null) {
                    return ognlMapDelegate.get();
            } else {
                    return null;
            }
    }

    public Map<String, Object> getOgnlMap() {
            OgnlMapDelegate delegate = getOgnlMalDelegate();
            if (delegate != null) {
                    return delegate.getOgnlMap();
            } else {
                    return null;
            }
    }
    
    public String getDescription()
    {
            // When a presentation element exists, its formatted description is used and the
            // description field is ignored. A null result is cached as "", so this getter never
            // returns null.
            if (descriptionValue == null) {
                    if (presentationElement != null) {
                            descriptionValue = formatDescriptionText(presentationElement.getDescription());
                    } else {
                            descriptionValue = description;
                    }
                    
                    if (descriptionValue == null) {
                            descriptionValue = "";
                    }
            }
            
            return descriptionValue;
    }

    /**
     * Clears the cache so the next getDescription recomputes. The new text only shows when there
     * is no presentation element.
     */
    protected void setDescription(String description)
    {
            this.descriptionValue = null;
            this.description = description;
    }
    
    public String getTitle()
    {
            if (titleValue == null) {
                    if (presentationElement != null) {
                            titleValue = formatDescriptionText(presentationElement.getTitle());
                    } else {
                            titleValue = title;
                    }
                    
                    if (titleValue == null) {
                            titleValue = "";
                    }
            }
            
            return titleValue;
    }
    
    /**
     * Titles made only of whitespace count as empty.
     */
    public boolean isTitleEmpty() {
            return getTitle()==null || getTitle().trim().length() == 0;
    }
    
    public boolean isDescriptionEmpty() {
            return getDescription()==null || getDescription().trim().length() == 0;
    }

    public IVSOFactoryClient getFactory() {
        return factory;
    }
    
    public Vector<TypeQualifierValue> getTypeQualifierValues()
    {
            return qualifierValues;
    }
    
    public boolean isVisible()
    {
        // The case without a presentation element returns true without caching. Otherwise the
        // result is cached, so later changes in the OGNL map show only after
        // reinitializeVisibility.
        if (visible == null) {
                if (presentationElement == null) {
                    return true;
                } else {
                    TypeQualifierValue[] qvs = presentationElement.getTypeQualifierValuesAsArray();
                    visible = true;
                    if (qvs != null) {
                        // Only the first TQVisibleEditor or TQNotVisibleEditor qualifier is
                        // evaluated, and the loop breaks after it. With neither qualifier present,
                        // the element stays visible. For example, a TQNotVisibleEditor that
                        // evaluates to true gives visible = false.
                        for (TypeQualifierValue qv : qvs) {
                            if (qv.getTypeQualifier() instanceof TQVisibleEditor) {
                                // The watcher times the qualifier evaluation under the element's
                                // title. An evaluation error is swallowed and leaves the element
                                // visible, so cw.end is still reached.
                                CallTracer.CallWatcher cw = WebApplication.getWebApplication().beginNewWatcher("WebformElement.isVisible: " + presentationElement.getTitle());
                                try {
                                    visible = qv.getBooleanValue(factory, this.getOgnlMap());
                                } catch (Exception e) {
                                    visible = true;
                                }
                                cw.end();
                                break;
                            } else if (qv.getTypeQualifier() instanceof TQNotVisibleEditor) {
                                CallTracer.CallWatcher cw = WebApplication.getWebApplication().beginNewWatcher("WebformElement.isVisible: " + presentationElement.getTitle());
                                try {
                                    visible = !qv.getBooleanValue(factory, this.getOgnlMap());
                                } catch (Exception e) {
                                    visible = true;
                                }
                                cw.end();
                                break;
                            }
                        }
                    }
                }
        }
        
        return visible;
    }
    
    protected String formatDescriptionText(String text)
    {
        // Null text comes back as null. If formatting throws, the raw text is returned unchanged.
        if (text != null) {
            try {
                return complexDescriptionFormat.format(text);
            } catch (Exception e) {
                // fall back to the unformatted text
            }
        }
        
        return text;
    }    
    
    /**
     * An instance field whose anonymous delegate uses the enclosing element's factory and
     * getOgnlMap, so each argument is evaluated in this element's context when formatting happens.
     */
    private final PresentationDescriptionFormat complexDescriptionFormat = new PresentationDescriptionFormat(new PresentationDescriptionFormatDelegate()
    {
        public String convertTextArgument(String text)
        {
            // A bare argument gets a leading "#", the OGNL form for a context variable, so "host"
            // becomes "#host". It is wrapped in a temporary qualifier value of kind "ognl",
            // evaluated in Remote conversion mode and turned into a display string by the shared
            // converter.
            try {
                // wrap by ognl markers
                if (!text.startsWith("#")) {
                    text = "#" + text;
                }
                
                TypeQualifierValue tqv = new TypeQualifierValue("defaultValue");
                tqv.setKind("ognl");
                tqv.setContentValue(text);
                
                Map<String, ?> ognlMap = getOgnlMap(); 
                
                Object o = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                return TypeConverter.getSharedConverter().toDisplayValue(o);
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while converting attribute: " + text , e);
                } else {
                    log.warn("Error while converting attribute: " + text);
                }
                
                return ("<e>[OGN-ERROR:" + text + "]</e>");
            }
        }
    });
    
    public void reinitializeVisibility() {
        visible = null;
    }

    public void reinitializeDescriptionValue() {
        descriptionValue = null;
    }
    
    public void reinitializeTitleValue() {
        titleValue = null;
    }

    /**
     * Produces a string such as <WebformGroup name='Hosts'/> from the cached title.
     */
    public String toString() {
        String name = getTitle();
        return "<"+this.getClass().getSimpleName()+" name=\'"+name+"\'/>";
    }

}

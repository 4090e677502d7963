/*
 * Builds one library specification in memory for the Global library path and makes every other
 * library, and the application, depend on it, so that webviews need not declare that dependency.
 * The component and page lists must be set before the first Global request, and the library map
 * must be set before setSpecification. The injected libraries list must be set before any
 * getLibrarySpecification call, because all of these are dereferenced without null checks. The
 * Global spec is built once, on first request, and cached in globalLibrarySpec.
 * getLibrarySpecification is synchronized, so concurrent requests share that single build.
 * Injected libraries are then added to whichever spec matches their target path.
 */
package ch.dunes.web.webview.engine.nsutils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hivemind.Resource;
import org.apache.hivemind.impl.LocationImpl;
import org.apache.tapestry.spec.ApplicationSpecification;
import org.apache.tapestry.spec.IApplicationSpecification;
import org.apache.tapestry.spec.ILibrarySpecification;
import org.apache.tapestry.spec.LibrarySpecification;
import org.jboss.logging.Logger;

/**
 * Extends Tapestry {@link org.apache.tapestry.services.impl.SpecificationSourceImpl} in such
 * way that we can add some components and pages (specially Global.library) to every
 * webview without the webview explicitly declaring depencies.
 */
public class SpecificationSourceImpl extends org.apache.tapestry.services.impl.SpecificationSourceImpl
{
    private static final Logger log = Logger.getLogger(SpecificationSourceImpl.class);

    /**
     * Classpath locations of .jwc component specifications to register in the Global library; a
     * leading slash is optional.
     */
    private List components;

    /**
     * Classpath locations of .page specifications to register in the Global library; a leading
     * slash is optional.
     */
    private List pages;

    /**
     * Library id to specification path pairs added to the application specification in
     * setSpecification.
     */
    private Map libraries; 

    /**
     * InjectedLibrary entries, each giving a target library path, a child library id and that
     * child's source path.
     */
    private List injectedLibraries;

    public static final String GlobalLibraryPath = "/ch/dunes/web/webview/engine/nsutils/Global.library";
    
    /**
     * Null until the first request for GlobalLibraryPath, then the same instance is returned on
     * every later request.
     */
    private LibrarySpecification globalLibrarySpec;

    public void setComponents(List components)
    {
        this.components = components;
    }

    public void setPages(List pages)
    {
        this.pages = pages;
    }

    public void setLibraries(Map libraries)
    {
        this.libraries = libraries;
    }
    
    public void setInjectedLibraries(List injectedLibraries)
    {    	
    	this.injectedLibraries = injectedLibraries;
    }


    
    /* (non-Javadoc)
     * @see org.apache.tapestry.services.impl.SpecificationSourceImpl#getLibrarySpecification(org.apache.hivemind.Resource)
     */
    public synchronized ILibrarySpecification getLibrarySpecification(Resource resourceLocation)
    {
    	// A null resource yields null instead of reaching the path comparison below.
    	if(resourceLocation == null) {
    		log.error("resourceLocation is null");
    		return null;
    	}
    	if(resourceLocation.getPath() == null) {
    		log.error("resourceLoaciont.getPath() is null");
    	}
    	ILibrarySpecification retValue = null;
    	// The Global path is never handed to the superclass; its spec is built here from the
    	// configured lists.
    	if (resourceLocation.getPath().equals(GlobalLibraryPath))
        {
    		if (globalLibrarySpec == null)
            {
                globalLibrarySpec = new LibrarySpecification();
                globalLibrarySpec.setSpecificationLocation(resourceLocation);
                globalLibrarySpec.setLocation(new LocationImpl(resourceLocation));
                // Templates and message catalogs of the Global components and pages are read as
                // UTF-8.
                globalLibrarySpec.setProperty("org.apache.tapestry.template-encoding", "UTF-8");
                globalLibrarySpec.setProperty("org.apache.tapestry.messages-encoding", "UTF-8");

                for (Iterator it = components.iterator(); it.hasNext(); )
                {
                    String component = (String)it.next();
                    // The leading slash is stripped so that the id and the path below are built
                    // the same way with or without it.
                    if (component.startsWith("/"))
                        component = component.substring(1);

                    if (!component.endsWith(".jwc"))
                        throw new RuntimeException("Component specification location should end with '.jwc': " + component);
                    
                    // The id is the path without ".jwc", with slashes turned into underscores. For
                    // example, "/ch/a/Box.jwc" becomes "ch/a/Box.jwc", which is registered as id
                    // "ch_a_Box" at "/ch/a/Box.jwc". Any entry without the suffix aborts the build
                    // with a RuntimeException.
                    globalLibrarySpec.setComponentSpecificationPath(component.substring(0, component.length() - ".jwc".length()).replace('/', '_'), "/" + component);
                }
                for (Iterator it = pages.iterator(); it.hasNext(); )
                {
                    String page = (String)it.next();
                    if (page.startsWith("/"))
                        page = page.substring(1);

                    if (!page.endsWith(".page"))
                        throw new RuntimeException("Page specification location should end with '.page': " + page);
                    
                    // Pages follow the same rule with ".page". For example, "ch/a/Home.page" is
                    // registered as id "ch_a_Home" at "/ch/a/Home.page".
                    globalLibrarySpec.setPageSpecificationPath(page.substring(0, page.length() - ".page".length()).replace('/', '_'), "/" + page);
                }
                
                // Registers the id "Global" inside the Global spec itself, pointing at
                // GlobalLibraryPath.
                globalLibrarySpec.setLibrarySpecificationPath("Global", GlobalLibraryPath);
            }
        	retValue = globalLibrarySpec; 
    	}
        else
        {
        	// Other libraries are parsed by the superclass, and the result is cast to
        	// LibrarySpecification so that "Global" can be added as a child when it is not already
        	// declared.
        	retValue = super.getLibrarySpecification(resourceLocation);

            // Add dependency to global to all library specification except global
        	if (!retValue.getLibraryIds().contains("Global"))
                ((LibrarySpecification)retValue).setLibrarySpecificationPath("Global", GlobalLibraryPath);
        }
    	
    	// Runs for both the Global spec and parsed specs on every call. The contains check keeps a
    	// repeated request, or an id the library already declares, from being overwritten.
    	for (Iterator it = injectedLibraries.iterator(); it.hasNext(); )
    	{
    		InjectedLibrary lib = (InjectedLibrary)it.next();
    		if (lib.getTarget().equals(resourceLocation.getPath()))
    		{
    			if (!retValue.getLibraryIds().contains(lib.getId()))
    			{
    				((LibrarySpecification)retValue).setLibrarySpecificationPath(lib.getId(), lib.getSource());
    			}
    		}
    	}
    	
        return retValue;
    }
    
    /* (non-Javadoc)
     * @see org.apache.tapestry.services.impl.SpecificationSourceImpl#setSpecification(org.apache.tapestry.spec.IApplicationSpecification)
     */
    public void setSpecification(IApplicationSpecification specification)
    {
        ((ApplicationSpecification)specification).setLibrarySpecificationPath("Global", GlobalLibraryPath);
        // Every configured library is registered after "Global", and all of this happens before
        // the superclass receives the specification, so the dependencies are already present when
        // it processes it.
        for (Iterator it = libraries.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            ((ApplicationSpecification)specification).setLibrarySpecificationPath((String)entry.getKey(), (String)entry.getValue());
        }
        
        super.setSpecification(specification);
    }
}

/*
 * Models a package as persistent metadata fields plus transient state that is filled lazily from
 * its stored PackageContent. The first call to getPackageContent, getPackageElements or
 * getUsedPlugin asks the factory, cast to IPackageFactory, for the content, parses its XML with
 * XmlPackageContentReader into elements, used plugins and repository data, then fetches every
 * element's object. The typed getters such as getWorkflows filter the loaded elements by the class
 * of their object. invalidate clears the transient state so the next access reloads it, and
 * saveContent hands the whole model to XmlPackageContentWriter.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IDHolder;
import ch.dunes.util.StringTruncator;
import ch.dunes.util.URI;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

/**
 * 
 * Package represents a collection of DUNES objects that can me exchanged to and
 * from DUNES. Packages can contain scriptmodules, workflows, policytemplates...<br/>
 * Each package contains a content wich specifies the elements(objects) contained in
 * the package, as well as the collection of used plugins.
 * <br/>
 * See the <code>PackageContent</code> class for a more
 * detailed description of the content.
 * 
 * @see ch.dunes.model.pkg.PackageContent
 * 
 */
public class Package extends DunesObject implements IDunesObjectContentHolder, IPackageable {

    
    /**
     * Only the non-transient fields are serialized; a deserialized package starts with no content
     * loaded and, unlike after invalidate, a repository revision of 0 rather than -1.
     */
    private static final long serialVersionUID = 3L;
	
	/**
	 * The name of the package.
	 */
	public String name = null;
	
	/**
	 * The owner of the package.
	 */
	public String owner = null;

	/**
	 * A longer description of the package.
	 */    
	public String description = null;

    /**
     * Allowed operations to be exported in the package.
     */
    public String allowedOperations;
    
    /**
     * Null means not loaded yet; the lazy accessors test this field to decide whether to go to the
     * factory.
     */
    protected transient PackageContent packageContent;

	/**
	 * Filled by setPackageElements from the parsed XML; each element holds a back reference to
	 * this package.
	 */
	private transient Collection<PackageElement> packageElements;

    private transient Collection<PackagePluginUsage> usedPlugins;
    
    /**
     * The repository fields are transient and set from the parsed XML or explicitly; the reader
     * uses a null URL with revision -1 when there is no repository entry.
     */
    private transient String repositoryUrl;
    
    private transient long repositoryRevision;

    private transient String repositoryStatus;

    /**
	 * Constructor creating a transient package object not linked
	 * with an object factory.
	 * 
	 * @param uid the id of the object.
	 */
	public Package(String uid) {
		super(uid);
	}

	public Package(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
        // Passed through StringTruncator with a limit of 100; setDescription uses a limit of 1024.
        this.name = StringTruncator.truncate(name,100);
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
    
    /**
     * Returns a longer description of the object.
     *
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description attribute of the Package object
     *
     * @param description The new description value
     */
    public void setDescription(String description) {
        this.description = StringTruncator.truncate(description, 1024);
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.DunesObject#getDunesObjectName()
     */
    public String getDunesObjectName() {
        return "Package";
    }  
    
    /**
     * Method used to reset all references and transient fields of the object.
     */
    public void invalidate() {
        // Clearing packageContent is what re-arms lazy loading: the next getPackageContent,
        // getPackageElements or getUsedPlugin call fetches and parses again. Revision -1 matches
        // the value used when the XML has no repository entry.
        packageContent = null;
        packageElements = null;
        this.usedPlugins = null;
        repositoryUrl = null;
        repositoryStatus = null;
        repositoryRevision = -1;
    }

	/**
	 * Method used to load the package model in lazy mode with the
	 * content of the <code>PackageContent</code> object content.
	 */
	private void loadPackageModel() {
		// Only reached from loadContent after the factory has returned content.
		if (packageContent == null) {
			return;
		}
		
		String xmlContent = packageContent.getXmlContent();
		if (xmlContent != null) {
			// A new reader per call, because a reader keeps its parsed lists across parses.
			XmlPackageContentReader xcr = new XmlPackageContentReader();
			// Replaces packageElements and usedPlugins and sets the repository fields on this
			// package.
			xcr.loadPackageFromDBContent(this, xmlContent);
		}
	}
	
	/**
	 * @return Returns the packageContent.
	 */
	public PackageContent getPackageContent() {
	    if (packageContent == null) {
            // loadContent casts the factory to IPackageFactory, so a factory of another type
            // throws ClassCastException. If the factory finds no content this returns null and the
            // next call tries again.
            loadContent(getFactory());
        }
		return packageContent;
	}
		
	/**
	 * Initializes the package content structure. After calling
	 * this method, the package content of the package is initialized
     * and its xml content is set to <code>null</code>.
	 */
	public void initPackageContent() {
		// Creates empty content with the package's own id; since packageContent is then non-null,
		// later accessors no longer consult the factory, so elements and plugins stay as they are,
		// empty if never set.
		packageContent = new PackageContent(getFactory(), getId());
		packageContent.setXmlContent(null);
	}

    /**
     * @return true if the package content is loaded false otherwise.
     */	
	public boolean isContentLoaded() {
		return packageContent != null;
	}

    /**
     * Method responsible for the lazy loading of the package elements 
     * associated with the package.
     */	
	protected void checkContentLoaded() {
		if (packageContent == null) {
			getPackageContent();
        }
	}
			
	/**
	 * Retrieves all the elements of the package in the form
	 * of an collection of <code>PackageElement</code> objects.
	 * 
	 * @return the collection of package elements.
	 */
	public Collection<PackageElement> getPackageElements() {
        // Triggers the lazy load first; the empty Vector covers content without XML or a failed
        // load.
        checkContentLoaded();
		if (packageElements == null) {
			packageElements = new Vector<PackageElement>();
		}
		return packageElements;
	}
	
	/**
	 * Sets the package elements collection.
	 * 
	 * @param collection the collection of package elements to set.
	 */
	public void setPackageElements(Collection<PackageElement> collection) {
		// Copies into a new Vector and sets each element's package so PackageElement.getObject can
		// reach this package's factory; the argument must not be null.
		packageElements = new Vector<PackageElement>();
		
		for (PackageElement element : collection) {
			element.setPackage(this);
			packageElements.add(element);
		}
	}

	/**
	 * Adds a package element to the list of package elements.
	 * 
	 * @param pkgElement the package element to add.
	 */
	public void addPackageElement(PackageElement pkgElement) {
		// The back reference is set even when the element is already present. PackageElement does
		// not override equals, so contains compares identity and two elements with the same URI
		// are both kept.
		pkgElement.setPackage(this);
		if (!getPackageElements().contains(pkgElement)) {
			getPackageElements().add(pkgElement);
		}
	}
	
	/**
	 * Removes a package element from the list of packages. 
	 * 
	 * @param pkgElement the package element to remove.
	 */
	public void removePackageElement(PackageElement pkgElement) {
		if (getPackageElements().contains(pkgElement)) {
			getPackageElements().remove(pkgElement);
		}
	}
	
	/**
	 * Saves the package content through the package factory.
	 * @throws RemoteException 
	 * @throws DunesServerException 
	 */
	public void saveContent() throws RemoteException, DunesServerException {
            // The factory is cast to IPackageFactory and handed with this package to the writer.
            savePackageContent((IPackageFactory) getFactory() );
	}
	
	public void savePackageContent(IPackageFactory pkgFactory) throws RemoteException, DunesServerException {
        XmlPackageContentWriter pcw = new XmlPackageContentWriter();
        pcw.savePackage(this, pkgFactory);
    }
	
	/**
	 * Retrieves all workflows from the package.
	 * @return collection of workflows
	 */
	public Collection<Workflow> getWorkflows() {
		Vector<Workflow> wfs = new Vector<Workflow>();
		// getObject fetches the object on first use; elements whose object could not be fetched
		// return null and fail the instanceof test, so they are left out.
		for (PackageElement element : getPackageElements()) {
			if (element.getObject() instanceof Workflow) {
				wfs.add((Workflow) element.getObject());
			}
		}
		return wfs;
	}
	
	/**
	 * Retrieves all policy templates from the package.
	 * @return collection of policy templates
	 */
	public Collection<PolicyTemplate> getPolicyTemplates() {
		Vector<PolicyTemplate> wfs = new Vector<PolicyTemplate>();
		for (PackageElement element : getPackageElements()) {
			if (element.getObject() instanceof PolicyTemplate) {
				wfs.add((PolicyTemplate) element.getObject());
			}
		}
		return wfs;		
	}

	/**
	 * Retrieves all script modules from the package.
	 * @return collection of script modules
	 */
	public Collection<ScriptModule> getScriptModules() {
		Vector<ScriptModule> wfs = new Vector<ScriptModule>();
		for (PackageElement element : getPackageElements()) {
			if (element.getObject() instanceof ScriptModule) {
				wfs.add((ScriptModule) element.getObject());
			}
		}
		return wfs;		
	}

	/**
	 * Retrieves all web views from the package.
	 * @return collection of web views
	 */
	public Collection<WebView> getWebViews() {
		Vector<WebView> wfs = new Vector<WebView>();
		for (PackageElement element : getPackageElements()) {
			if (element.getObject() instanceof WebView) {
				wfs.add((WebView) element.getObject());
			}
		}
		return wfs;		
	}
	
	/**
	 * @param config the considered object (matched by id for standard objects,
     * by category/name for scriptmodules).
	 * @return the package element holding the specified object.
	 */
	public PackageElement getPackageElementWithObject(IDHolder config) {
		for (PackageElement element : getPackageElements()) {
		    // Script modules are matched by the name and category query parameters of the element
		    // URI, not by id: an element URI with name=foo and category=bar matches a ScriptModule
		    // named foo whose category name is bar, and a module with no category never matches.
		    if (config instanceof ScriptModule) {
		        URI elementUri = element.getUri();
                String elementName = (String) elementUri.getQuery().get("name");
                String elementCategory = (String) elementUri.getQuery().get("category");
                if (elementName != null && elementName.equals(((ScriptModule) config).getName()) && 
                        elementCategory != null &&
                        ((ScriptModule) config).getScriptModuleCategory() != null &&
                        elementCategory.equals(((ScriptModule) config).getScriptModuleCategoryName())) {
                    return element;
                }
		    } else {
			    // Other objects match when the element URI id equals the object's id; null is
			    // returned when no element matches.
			    if (element.getUri().getId().equals(config.getId())) {
				    return element;
			    }
			}
		}
		return null;
	}

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IDunesObjectContentHolder#getDunesObjectContent()
     */
    public IDunesObjectContent getDunesObjectContent() {
        return getPackageContent();
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IDunesObjectContentHolder#loadContent(ch.dunes.model.IObjectFactory)
     */
    public void loadContent(IObjectFactory factory) {
        if (packageContent == null) {
            try {
                // packageContent is assigned before loadPackageModel runs, so the
                // getPackageElements call below sees the content as loaded and does not re-enter
                // this method.
                packageContent = ((IPackageFactory) factory).getPackageContent(this);
                if (packageContent != null) {
                    loadPackageModel();
                    // Fetches every element's object eagerly with the same factory; fetch failures
                    // are absorbed inside loadObject.
                    for (PackageElement packageElement : getPackageElements()) {
                        packageElement.loadObject(factory);
                    }
                }
            } catch (RemoteException e) {
                // Failures are printed and swallowed; packageContent stays null and a later access
                // retries.
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            }
        }
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IDunesObjectContentHolder#setDunesObjectContent(ch.dunes.model.dunes.IDunesObjectContent)
     */
    public void setDunesObjectContent(IDunesObjectContent content) {
        // Sets content without parsing it, so elements and plugins are not rebuilt from its XML
        // and lazy loading is no longer triggered.
        packageContent = (PackageContent) content;
    }
    
    /**
     * Lazy get for the usedPlugins
     * @return the used plugins
     */
    public Collection<PackagePluginUsage> getUsedPlugin() {
        // Same lazy load as getPackageElements; after a parse this is the reader's own plugin
        // Vector.
        checkContentLoaded();
        if (usedPlugins == null) {
            usedPlugins = new Vector<PackagePluginUsage>();
        }
        return usedPlugins;
    }

    /**
     * Set the list of required plugins for this package.
     * @param plugins list of <code>PackagePluginUsage</code>
     */
    public void setUsedPlugin(Collection<PackagePluginUsage> plugins) {
        // Stores the given collection itself, so later changes to it show up here.
        this.usedPlugins = plugins;
    }

    /**
     * Add a plugin to the list of required plugins.
     * @param plugin the plugin to add
     */
    public void addUsedPlugin(PackagePluginUsage plugin) {
        // PackagePluginUsage does not override equals, so only the same instance counts as a
        // duplicate.
        if (!getUsedPlugin().contains(plugin)) {
            getUsedPlugin().add(plugin);
        }
    }
    
    /**
     * Remove a plugin from the list of required plugins.
     * @param plugin the plugin to remove
     */
    public void removeUsedPlugin(PackagePluginUsage plugin) {
        if (getUsedPlugin().contains(plugin)) {
            getUsedPlugin().remove(plugin);
        }
    }

    public String getAllowedOperations() {
        return allowedOperations;
    }

    public void setAllowedOperations(String allowedOperations) {
        this.allowedOperations = allowedOperations;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public long getRepositoryRevision() {
        return repositoryRevision;
    }

    public void setRepositoryRevision(long repositoryRevision) {
        this.repositoryRevision = repositoryRevision;
    }

    public String getRepositoryStatus() {
        return this.repositoryStatus;
    }

    /**
     * Set the transient repository status.
     * @param repositoryStatus
     */
    public void setRepositoryStatus(String repositoryStatus) {
        this.repositoryStatus = repositoryStatus;
    }

    public String getVersion() {
        // Packages carry no version: getVersion always returns null and setVersion discards its
        // argument.
        return null;
    }

    public void setVersion(String version) {
    }

    public String getPackageableId() {
        // The packageable identity is the name, not the uid.
        return getName();
    }

    public Collection<ConfigurationElement> getConfigurationElements() {
        Vector<ConfigurationElement> elts = new Vector<ConfigurationElement>();
        // Same filtering as getWorkflows: elements whose object is null or of another type are
        // skipped.
        for (PackageElement element : getPackageElements()) {
            if (element.getObject() instanceof ConfigurationElement) {
                elts.add((ConfigurationElement) element.getObject());
            }
        }
        return elts;
    }

    public Collection<ResourceElement> getResourceElements() {
        Vector<ResourceElement> elts = new Vector<ResourceElement>();
        for (PackageElement element : getPackageElements()) {
            if (element.getObject() instanceof ResourceElement) {
                elts.add((ResourceElement) element.getObject());
            }
        }
        return elts;
    }

}

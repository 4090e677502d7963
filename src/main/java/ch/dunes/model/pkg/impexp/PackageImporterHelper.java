/*
 * Imports the elements of an unpacked package into the server's object factory and rebuilds the
 * package's element list from them. importPackageImport first finds or inserts the target package
 * and can add missing certificates to the key store. It then handles each element in two steps.
 * The first step uses placeObjectInCategoryStack, which calls the getOrCreate…WithStack methods to
 * resolve or build a category path, and then importPackageElementInFactory. The second step lists
 * the object in the package if its URI resolves in the factory. The package content is saved back
 * once, after the loop.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;

import org.jboss.logging.Logger;

public class PackageImporterHelper {

	protected static Logger log = Logger.getLogger(PackageImporterHelper.class);
	
	public static ch.dunes.model.pkg.Package importPackageImport(IVSOFactory aFactory, final PackageImport aPackageImport, KeyStoreManager keyStoreManager) throws RemoteException, DunesServerException {
		
		List l = aPackageImport.getElements();
		
		// The package is matched by name only. If none exists, the imported package descriptor
		// gets fresh content and is inserted, and the inserted package is used from then on.
		ch.dunes.model.pkg.Package toAddToPackage = aFactory.getPackageForName(aPackageImport.getToImportPackage().getName());
		if (toAddToPackage == null) {
		    ch.dunes.model.pkg.Package noneExistingPack = aPackageImport.getToImportPackage();
		    noneExistingPack.initPackageContent();
		    toAddToPackage = aFactory.insertNewPackage(noneExistingPack, noneExistingPack.getPackageContent());
		}
		
		// Content is loaded here because the plugin list and element list set below belong to the
		// content that savePackageContent writes back at the end.
		toAddToPackage.loadContent(aFactory);
		
		// An empty plugin list in the import leaves the existing package's plugins as they were;
		// only a non-empty list replaces them.
		if (!aPackageImport.getUsedPlugins().isEmpty()) {
		    toAddToPackage.setUsedPlugin(aPackageImport.getUsedPlugins());
		}
		
		// we will recreate the package, so there cannot be attached packageelements
		toAddToPackage.setPackageElements(new Vector<PackageElement>());

		// The certificate step only runs when a key store manager is given and the import asks for
		// it. Because it runs before the element loop, a failure here ends the import with a
		// DunesServerException before any element is placed or imported.
		if (keyStoreManager != null && aPackageImport.isImportCertificate()) {

			// The flag makes sure the key store is saved only when at least one certificate that
			// was not already present got imported.
			boolean modificated = false;
			try {

				if (aPackageImport.getOwnerCertificate() != null) {

					if (!keyStoreManager.hasCertificate(aPackageImport.getOwnerCertificate())) {
						keyStoreManager.importCertificate(aPackageImport.getOwnerCertificate(), "CERT", false);
						modificated = true;
					}
				}

				if (aPackageImport.getCertificates() != null) {

					for (X509Certificate x509c : aPackageImport.getCertificates()) {

						if (!keyStoreManager.hasCertificate(x509c)) {
							keyStoreManager.importCertificate(x509c, "CERT", false);

							modificated = true;
						}
					}
				}

				if (modificated) {
					keyStoreManager.save();
				}
			
			} catch(Exception e) {
				throw new DunesServerException("Unable to import a certificate, reason : "+e.getMessage());
			}

		}
		
		
		
		
		PackageImportElement currentPIE;
		// first step, put each object in the right category tree
		for (Iterator i = l.iterator(); i.hasNext(); ) {

		    currentPIE = (PackageImportElement) i.next();
		    
		    if (currentPIE.isImportIt()) {

		        // An element without its own category path gets the two-level path "Default" then
		        // the package name, both with description "imported". For example, a workflow from
		        // package "p" ends up in category "p" under the root "Default".
		        CategoryElement[] cc = currentPIE.getToImportCategories();
		        if (cc == null) {
		            cc = new CategoryElement[] {
		                    new CategoryElement("Default", "imported"),
		                    new CategoryElement(aPackageImport.getToImportPackage().getName(), "imported")
		                    };
		        }
		        // Failures in placing or importing one element are printed and the loop goes on
		        // with the next element. That element may then be missing from the factory and so
		        // from the package list.
		        try {
		            placeObjectInCategoryStack(aFactory,currentPIE, cc);
		            importPackageElementInFactory(currentPIE, aFactory, null);
		        } catch (RemoteException e) {
		            e.printStackTrace();
		        } catch (DunesServerException e) {
		            e.printStackTrace();
		        }
		    }


		    // add the object to the package if the factory contains it
		    try {
		        // This step runs for every element, including those with importIt false, so an
		        // element skipped for import is still listed if the factory already holds it.
		        boolean addObjectToPackage = true;
		        DunesObject dunesObjectToAdd = currentPIE.getToImportObject();

		        // A script module is looked up by its unique category name, and its category is
		        // set even when the lookup gives null, before its URI is built below. When no
		        // category is found, the module is left out of the package.
		        if (dunesObjectToAdd instanceof ScriptModule) {
		            ScriptModuleCategory smc = null;
		            String uniqueCategoryName = currentPIE.getUniqueCategoryName();
		            if (uniqueCategoryName != null) {
		                smc = aFactory.getScriptModuleCategoryForName(uniqueCategoryName);
		            }
		            if (smc == null) {
		                addObjectToPackage = false;
		            }
		            ((ScriptModule)dunesObjectToAdd).setScriptModuleCategory(smc);
		        }

		        if (addObjectToPackage) {
					URI aToAddUri = URIGenerator.toUri(dunesObjectToAdd);
					
					try {
						// Only objects whose URI resolves in the factory become package elements.
						// A lookup that throws is logged as a warning and the element is simply
						// not listed.
						if (factoryContainsUri(aFactory, aToAddUri)) {
						    PackageElement packageElement = new PackageElement(aToAddUri);
						    toAddToPackage.addPackageElement(packageElement);
						}
					} catch (Exception e) {
						Logger.getLogger(PackageImporterHelper.class).warn("Unable to add element to package uri='"+aToAddUri+"' , reason : "+e.getMessage());
					}
		        }

		    } catch (UnsupportedEncodingException e) {
		        // A URI that cannot be encoded is printed and the element is skipped; the rest of
		        // the loop is unaffected.
		        e.printStackTrace();
		    }


		}

        // write back package to factory
        toAddToPackage.savePackageContent(aFactory);

		return toAddToPackage;
	}

	/**
	 * The URI is resolved in the server context, and the result is true only for a non-null
	 * object. Exceptions from the lookup reach the caller, which treats them as the object not
	 * being present.
	 */
	private static boolean factoryContainsUri(IVSOFactory factory, URI uri) throws RemoteException, ObjectNotFoundException, DunesServerException {
		return URIGenerator.fromUri(uri,factory,ConvertorContext.SERVER_CONTEXT)!=null;
	}

	/**
	 * The content and version history carried by the import element are attached to the object.
	 * The object is then passed, by its concrete type, to the matching factory import method
	 * together with the element's signature. The object the factory returns has its content loaded
	 * and is stored back on the element as its factory object. The only call, from
	 * importPackageImport, passes a null owner, so the owner-name steps are skipped there.
	 */
	private static void importPackageElementInFactory(PackageImportElement currentPIE, IVSOFactory aFactory, Principal owner) throws RemoteException, DunesServerException {

		DunesObject dunesObjectToAdd = currentPIE.getToImportObject();
		log.trace("Importing : "+dunesObjectToAdd);

		// fix dunesObject
		if (dunesObjectToAdd instanceof IDunesObjectContentHolder) {
			IDunesObjectContent toImportContent = currentPIE.getToImportContent();
			((IDunesObjectContentHolder) dunesObjectToAdd).setDunesObjectContent(toImportContent);
		} 
		if (dunesObjectToAdd instanceof IVersionable) {
			VersionHistory toImportVersionHistory = currentPIE.getToImportVersionHistory();
			// A versionable object without a history gets an empty VersionHistory, so the factory
			// import calls never receive a null history from here.
			if (toImportVersionHistory==null) {
				toImportVersionHistory = new VersionHistory(null, null);
			}
			((IVersionable) dunesObjectToAdd).setVersionHistory(toImportVersionHistory);
		}

		if (dunesObjectToAdd instanceof PolicyTemplate) {
			PolicyTemplate pte = (PolicyTemplate) dunesObjectToAdd;
			if (owner != null) {
				pte.getPolicyContent().setObfuscationOwner(owner.getName());
			}
			PolicyTemplate importPolicyTemplate = aFactory.importPolicyTemplate(pte, pte.getPolicyContent(), pte.getVersionHistory(), currentPIE.getToImportSignature());
			((IDunesObjectContentHolder) importPolicyTemplate).loadContent(aFactory);
			currentPIE.setFactoryObject(importPolicyTemplate);
		}
		else
		if (dunesObjectToAdd instanceof Workflow) {
			Workflow pte = (Workflow) dunesObjectToAdd;
			// A workflow without an object name is given the fixed name "Workflow:name=generic"
			// before import.
			if (pte.getObjectName() == null) {
				pte.setObjectName("Workflow:name=generic");
			}
			if (owner != null) {
				pte.getWorkflowContent().setObfuscationOwner(owner.getName());
			}
			Workflow importWorkflow = aFactory.importWorkflow(pte, pte.getWorkflowContent(), pte.getVersionHistory(), currentPIE.getToImportSignature());
			((IDunesObjectContentHolder) importWorkflow).loadContent(aFactory);
			currentPIE.setFactoryObject(importWorkflow);
		}
		else
		if (dunesObjectToAdd instanceof ScriptModule) {
			ScriptModule pte = (ScriptModule) dunesObjectToAdd;
			// The category is resolved again by unique name, so this works on its own apart from
			// the lookup in importPackageImport; the result may be null.
			ScriptModuleCategory smc = aFactory.getScriptModuleCategoryForName(currentPIE.getUniqueCategoryName());
			pte.setScriptModuleCategory(smc);
			if (owner != null) {
				pte.getScriptModuleContent().setObfuscationOwner(owner.getName());
			}
			ScriptModule importScriptModule = aFactory.importScriptModule(pte, pte.getScriptModuleContent(), pte.getVersionHistory(), currentPIE.getToImportSignature());
			((IDunesObjectContentHolder) importScriptModule).loadContent(aFactory);
			currentPIE.setFactoryObject(importScriptModule);
		}
		else
		if (dunesObjectToAdd instanceof WebView) {
			WebView pte = (WebView) dunesObjectToAdd;
			WebView importWebView = aFactory.importWebView(pte, pte.getWebViewContent(), pte.getVersionHistory(), currentPIE.getToImportSignature());
			((IDunesObjectContentHolder) importWebView).loadContent(aFactory);
			currentPIE.setFactoryObject(importWebView);
		}
		else
		if (dunesObjectToAdd instanceof ResourceElement) {
			ResourceElement re = (ResourceElement) dunesObjectToAdd;
			ResourceElement importResourceElement = aFactory.importResourceElement(re, re.getResourceElementContent(), re.getVersionHistory(), currentPIE.getToImportSignature());
			((IDunesObjectContentHolder) importResourceElement).loadContent(aFactory);
			currentPIE.setFactoryObject(importResourceElement);
		}
		else
		if (dunesObjectToAdd instanceof ConfigurationElement) {
			ConfigurationElement ce = (ConfigurationElement) dunesObjectToAdd;
			ConfigurationElement importConfigurationElement = aFactory.importConfigurationElement(ce, ce.getConfigurationElementContent(), ce.getVersionHistory(), currentPIE.getToImportSignature());
			((IDunesObjectContentHolder) importConfigurationElement).loadContent(aFactory);
			currentPIE.setFactoryObject(importConfigurationElement);
		}
		else {
			// Types with no factory import branch are only logged at debug level, and no factory
			// object is set on the element.
			log.debug("Unknown file object : "+dunesObjectToAdd);
		}
		
	}

	/**
	 * Sets the category id on the object before it is imported, resolving or creating the path
	 * with the method for its type. WebView and any other type get no category id here.
	 */
	private static void placeObjectInCategoryStack(IVSOFactory factory,
            PackageImportElement pie, CategoryElement[] cc) throws RemoteException, DunesServerException {

	    CategoryElement[] categoryStack = cc;
	    DunesObject dunesObject = pie.getToImportObject();
        if (dunesObject instanceof PolicyTemplate) {
            ((PolicyTemplate)dunesObject).setPolicyTemplateCategoryId(getOrCreatePolicyTemplateCategoryWithStack(factory, categoryStack));
        }
        else
        if (dunesObject instanceof Workflow) {
            ((Workflow)dunesObject).setWorkflowCategoryId(getOrCreateWorkflowCategoryWithStack(factory, categoryStack));
        }
        else
        if (dunesObject instanceof ScriptModule) {
            ((ScriptModule)dunesObject).setScriptModuleCategoryId(getOrCreateScriptModuleCategoryWithStack(factory, categoryStack));
        }
        else
        if (dunesObject instanceof ConfigurationElement) {
            ((ConfigurationElement)dunesObject).setConfigurationElementCategoryId(getOrCreateConfigurationElementCategoryWithStack(factory, categoryStack));
        }
        else
        if (dunesObject instanceof ResourceElement) {
            ((ResourceElement)dunesObject).setResourceElementCategoryId(getOrCreateResourceElementCategoryWithStack(factory, categoryStack));
        }
    }

    /**
     * Builds the category path of an existing object through PackageFileManager2 for the five
     * categorised types. Any other type, such as WebView, gives null.
     */
    public static CategoryElement[] findCategoryStackForObject(DunesObject do1, IVSOFactory factory) throws RemoteException, DunesServerException {
	    
        CategoryElement[] exportCategories = null;
        if (do1 instanceof PolicyTemplate) {
	        exportCategories = PackageFileManager2.getCategoriesStack((PolicyTemplate) do1, factory);
	    } else if (do1 instanceof Workflow) {
	        exportCategories = PackageFileManager2.getCategoriesStack((Workflow) do1, factory);
	    } else if (do1 instanceof ScriptModule) {
	        exportCategories = PackageFileManager2.getCategoriesStack((ScriptModule) do1, factory);
	    } else if (do1 instanceof ConfigurationElement) {
	        exportCategories = PackageFileManager2.getCategoriesStack((ConfigurationElement) do1, factory);
	    } else if (do1 instanceof ResourceElement) {
	        exportCategories = PackageFileManager2.getCategoriesStack((ResourceElement) do1, factory);
	    }
	    
        return exportCategories;
        
    }
    
	/**
	 * Walks the path from the root down. At each level it looks among the current level's
	 * categories for an exact, case-sensitive name match and creates a child of the previous level
	 * when none is found. For example, the path [Default, p] finds or creates root "Default", then
	 * finds or creates "p" under it, and returns the id of "p".
	 */
	public static String getOrCreateWorkflowCategoryWithStack(IVSOFactory factory, CategoryElement[] categoryStack) throws RemoteException, DunesServerException {
		
		Collection tempColl = factory.getRootWorkflowCategorys();
		String parentId = null;
		WorkflowCategory parentCategory = null;
		
		// A null or empty path falls back to a single root category "ERRONEOUS IMPORT", so the
		// method always returns the id of some category.
		if (categoryStack == null || categoryStack.length == 0) {
			categoryStack = new CategoryElement[] {
					new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package")
			};
			
		}

		for (int i=0; i<categoryStack.length; i++) {
			WorkflowCategory currentCategory = null;
				
			String currentName = categoryStack[i].getName();
			// check if category exists
			for (Iterator j=tempColl.iterator(); j.hasNext();) {
				WorkflowCategory tcc = (WorkflowCategory) j.next();
				// When several categories share the name, the first one the factory's collection
				// yields is used.
				if (tcc.getName().equals(currentName)) {
					currentCategory = tcc;
					break;
				}
				
			}
			
			if (currentCategory == null) {
				WorkflowCategory newCategory = new WorkflowCategory(null, null);
				newCategory.setName(categoryStack[i].getName());
				newCategory.setDescription(categoryStack[i].getDescription());
				// The parent is null on the first level, so new first-level categories are roots.
				newCategory.setParentWorkflowCategory(parentCategory);
				currentCategory = factory.insertWorkflowCategory(newCategory);
				tempColl.add(currentCategory);
			} 
			
			parentCategory = currentCategory;
			parentId = currentCategory.getId();
			// The next name in the path is searched only among the children of the category just
			// found or created.
			tempColl = factory.getWorkflowCategorys(currentCategory);
			
		}

		return parentId;
	}

	/**
	 * Policy template counterpart of the workflow method: the same root-to-leaf walk, exact name
	 * match, creation under the previous level, and return of the deepest id.
	 */
	public static String getOrCreatePolicyTemplateCategoryWithStack(IVSOFactory factory, CategoryElement[] categoryStack) throws RemoteException, DunesServerException {
		
		Collection tempColl = factory.getRootPolicyTemplateCategorys();
		String parentId = null;
		PolicyTemplateCategory parentCategory = null;
		
		// The same fallback as for workflows: a null or empty path becomes the root "ERRONEOUS
		// IMPORT".
		if (categoryStack == null || categoryStack.length == 0) {
			categoryStack = new CategoryElement[] {
					new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package")
			};
			
		}

		for (int i=0; i<categoryStack.length; i++) {
			PolicyTemplateCategory currentCategory = null;
				
			String currentName = categoryStack[i].getName();
			// check if category exists
			for (Iterator j=tempColl.iterator(); j.hasNext();) {
				PolicyTemplateCategory tcc = (PolicyTemplateCategory) j.next();
				if (tcc.getName().equals(currentName)) {
					currentCategory = tcc;
					break;
				}
				
			}
			
			if (currentCategory == null) {
				PolicyTemplateCategory newCategory = new PolicyTemplateCategory(null, null);
				newCategory.setName(categoryStack[i].getName());
				newCategory.setDescription(categoryStack[i].getDescription());
				newCategory.setParentPolicyTemplateCategory(parentCategory);
				currentCategory = factory.insertPolicyTemplateCategory(newCategory);
				tempColl.add(currentCategory);
			} 
			
			parentCategory = currentCategory;
			parentId = currentCategory.getId();
			tempColl = factory.getPolicyTemplateCategorys(currentCategory);
			
		}

		return parentId;
	}

	/**
	 * Script module categories are flat. Only the first path entry is used, looked up or created
	 * among the root categories, and any further entries are ignored. With the default import
	 * path, a script module lands in "Default" rather than under the package name.
	 */
	public static String getOrCreateScriptModuleCategoryWithStack(IVSOFactory factory, CategoryElement[] categoryStack) throws RemoteException, DunesServerException {
		
		Collection tempColl = factory.getRootScriptModuleCategorys();
		String parentId = null;
		
		// The fallback name here is written "ERRONEOUS.IMPORT" with a dot, unlike the space used
		// by the other category types.
		if (categoryStack == null || categoryStack.length == 0) {
			categoryStack = new CategoryElement[] {
					new CategoryElement("ERRONEOUS.IMPORT", "Erroneous import from package")
			};
			
		}
		
		String currentName = categoryStack[0].getName();
		
		ScriptModuleCategory currentCategory = null;
		// check if category exists
		for (Iterator j=tempColl.iterator(); j.hasNext();) {
			ScriptModuleCategory tcc = (ScriptModuleCategory) j.next();
			if (tcc.getName().equals(currentName)) {
				currentCategory = tcc;
				break;
			}
			
		}
		
		if (currentCategory == null) {
			currentCategory = new ScriptModuleCategory(null, null);
			currentCategory.setName(categoryStack[0].getName());
			currentCategory.setDescription(categoryStack[0].getDescription());
			currentCategory = factory.insertScriptModuleCategory(currentCategory);
			tempColl.add(currentCategory);
		} 
		
		parentId = currentCategory.getId();
		
		return parentId;
	}

	/**
	 * Configuration element counterpart of the workflow method, with the same level-by-level
	 * lookup, creation under the previous level and return of the deepest id.
	 */
	public static String getOrCreateConfigurationElementCategoryWithStack(IVSOFactory factory, CategoryElement[] categoryStack) throws RemoteException, DunesServerException {
		
		Collection tempColl = factory.getRootConfigurationElementCategorys();
		String parentId = null;
		
		ConfigurationElementCategory currentCategory = null;
		ConfigurationElementCategory parentCategory = null;
		
		if (categoryStack == null || categoryStack.length == 0) {
			categoryStack = new CategoryElement[] {
					new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package")
			};
			
		}

		for (int i=0; i<categoryStack.length; i++) {
				
		    // Reset on every level, so a match from the previous level cannot be mistaken for one
		    // at this level.
		    currentCategory = null;
			String currentName = categoryStack[i].getName();
			// check if category exists
			for (Iterator j=tempColl.iterator(); j.hasNext();) {
				ConfigurationElementCategory tcc = (ConfigurationElementCategory) j.next();
				if (tcc.getName().equals(currentName)) {
					currentCategory = tcc;
					break;
				}
				
			}
			
			if (currentCategory == null) {
			    ConfigurationElementCategory newCategory = new ConfigurationElementCategory(null, null);
				newCategory.setName(categoryStack[i].getName());
				newCategory.setDescription(categoryStack[i].getDescription());
				newCategory.setParentConfigurationElementCategory(parentCategory);
				currentCategory = factory.insertConfigurationElementCategory(newCategory);
				tempColl.add(currentCategory);
			} 
			
			parentCategory = currentCategory;
			parentId = currentCategory.getId();
			tempColl = factory.getConfigurationElementCategorys(currentCategory);
			
		}

		return parentId;
	}

	/**
	 * Resource element counterpart of the workflow method. The path is walked from the root, each
	 * level is matched by exact name among the previous level's children, and the deepest id is
	 * returned.
	 */
	public static String getOrCreateResourceElementCategoryWithStack(IVSOFactory factory,CategoryElement[] categoryStack) throws RemoteException, DunesServerException {
		
		Collection tempColl = factory.getRootResourceElementCategorys();
		String parentId = null;
		
		ResourceElementCategory currentCategory = null;
		ResourceElementCategory parentCategory = null;
		
		if (categoryStack == null || categoryStack.length == 0) {
			categoryStack = new CategoryElement[] {
					new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package")
			};
			
		}

		for (int i=0; i<categoryStack.length; i++) {
				
		    // Cleared per level for the same reason as in the configuration element method: only a
		    // match at this level counts.
		    currentCategory = null;
			String currentName = categoryStack[i].getName();
			// check if category exists
			for (Iterator j=tempColl.iterator(); j.hasNext();) {
				ResourceElementCategory tcc = (ResourceElementCategory) j.next();
				if (tcc.getName().equals(currentName)) {
					currentCategory = tcc;
					break;
				}
				
			}
			
			if (currentCategory == null) {
			    ResourceElementCategory newCategory = new ResourceElementCategory(null, null);
				newCategory.setName(categoryStack[i].getName());
				newCategory.setDescription(categoryStack[i].getDescription());
				newCategory.setParentResourceElementCategory(parentCategory);
				currentCategory = factory.insertResourceElementCategory(newCategory);
				tempColl.add(currentCategory);
			} 
			
			parentCategory = currentCategory;
			parentId = currentCategory.getId();
			tempColl = factory.getResourceElementCategorys(currentCategory);
			
		}

		return parentId;
	}
	
}

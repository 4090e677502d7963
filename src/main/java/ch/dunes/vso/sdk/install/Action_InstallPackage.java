package ch.dunes.vso.sdk.install;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.VersionUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;
import javax.management.MBeanException;
import javax.naming.InitialContext;

public class Action_InstallPackage extends AbstractInstallationAction {

	/**
	 * A missing side is compared as version "0".
	 */
	private int compareVersion(IPackageable oldElement, IPackageable newElement) {
		String oldVersion = (oldElement != null) ? oldElement.getVersion() : "0";
		String newVersion = (newElement != null) ? newElement.getVersion() : "0";
		return VersionUtil.compareVersions(oldVersion, newVersion);
	}

	@Override
	public boolean performInstallation(String moduleName, IVSOFactoryClient factory) throws InstallationException {
		String packageResource = getProperty("resource");
		if (packageResource != null) {
			try {
				InputStream in = getResourceStream(packageResource);
				if (in == null) {
					throw new InstallationException("(plug-in - " + moduleName + ") Unable to import package resource '" + packageResource + "' not found !");
				}

				InitialContext context = new InitialContext();
				// The key store manager is looked up through JNDI. It is used both to read the
				// package and to import it.
				KeyStoreManager ksm = (KeyStoreManager) context.lookup("java:/dunes/KeystoreManager");

				PackageFileManager2 packageFileManager = new PackageFileManager2(ksm);
				PackageImport pkgImp = packageFileManager.readAndCreatePackageImport(in);

				Vector<PackageImportElement> elements = pkgImp.getElements();
				boolean needUpdate = false;
				for (PackageImportElement element : elements) {
					// A failure on one element is only logged. That element stays unmarked and the
					// remaining elements are still checked.
					try {
						// Must run before getFactoryObject is read. It fills in the existing
						// server copy, or null if none was found.
						fetchServerObject(element, factory);
						DunesObject newObject = element.getToImportObject();
						DunesObject currentObject = element.getFactoryObject();
						boolean importIt = false;
						if (currentObject != null) {
							int cmp = compareVersion((IPackageable) currentObject, (IPackageable) newObject);
							// A negative result means the server copy is older than the packaged
							// one. Equal or newer server copies are kept, so an install never
							// downgrades.
							if (cmp < 0) {
								// the version from the import is newer so override existing object
								importIt = true;
							} else {
								log.debug("(plug-in - " + moduleName + ") Element is up-to-date (same version) : " + getObjectDisplayName(element));
							}
						} else {
							// the element does not exist in the local repositoy so import it.
							importIt = true;
						}
						if (importIt) {
							log.debug("(plug-in - " + moduleName + ") Inporting package element : " + getObjectDisplayName(element));
							element.setImportIt(true);
							needUpdate = true;
						}
					} catch (Exception ex) {
						log.error("(plug-in - " + moduleName + ") Unable to import package element : " + getObjectDisplayName(element) + " reason, "
								+ ex.getMessage());
						log.debug("Unable to import", ex);
					}
				}

				// Import only runs when at least one element is marked. Otherwise the package is
				// left alone and the action still returns true.
				if (needUpdate) {
					pkgImp.setImportCertificate(true);
					ch.dunes.model.pkg.Package pkg = PackageImporterHelper.importPackageImport(factory, pkgImp, ksm);
					log.info("(plug-in - " + moduleName + ") Package with name '" + pkg.getName() + "' imported");
				}

				in.close();
				return true;

			} catch (Exception e) {

				String error = e.getMessage();
				if (e instanceof MBeanException) {
					Exception target = ((MBeanException) e).getTargetException();
					if (target != null) {
						error = target.getMessage();
					}
				}

				log.debug("(plug-in - " + moduleName + ") Install package error : " + error, e);
				throw new InstallationException("(plug-in - " + moduleName + ") Unable to install package '" + packageResource + "' , reason : " + error);
			}

		} else {
			throw new InstallationException("(plug-in - " + moduleName + ") Unable to import Package, 'resource' attribute not set ");
		}

	}

	/**
	 * Used only for log text. Types other than these four show as "Unknown".
	 */
	private static String getObjectDisplayName(PackageImportElement importingElement) {
		Object obj = importingElement.getToImportObject();
		if (obj instanceof PolicyTemplate) {
			return "PolicyTemplate : " + ((PolicyTemplate) obj).getName();
		} else if (obj instanceof Workflow) {
			return "Workflow : " + ((Workflow) obj).getName();
		} else if (obj instanceof ScriptModule) {
			return "Action : " + ((ScriptModule) obj).getName();
		} else if (obj instanceof WebView) {
			return "WebView : " + ((WebView) obj).getName();
		} else {
			return "Unknown";
		}
	}

	/**
	 * Does nothing when a factory object is already set. Any lookup failure, not only
	 * ObjectNotFoundException, leaves the factory object null, so the element is then treated as
	 * new.
	 */
	private static void fetchServerObject(PackageImportElement importingElement, IVSOFactory factory) {
		if (importingElement.getFactoryObject() == null) {
			Object o = null;
			try {
				DunesObject fObject = importingElement.getToImportObject();
				if ((Object) fObject instanceof ScriptModule) {
					// Script modules are found by their first category name plus module name. An
					// empty category array throws here, is caught below and leaves null.
					String module = importingElement.getToImportCategories()[0].getName();
					String actionName = ((ScriptModule) (Object) fObject).getName();
					o = factory.getScriptModule(module, actionName);
				} else {
					URI uri = URIGenerator.toUri(fObject);
					o = (DunesObject) URIGenerator.fromUri(uri, factory, ConvertorContext.SERVER_CONTEXT);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (ObjectNotFoundException e) {
				o = null;
			} catch (DunesServerException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			importingElement.setFactoryObject((DunesObject) o);
		}
	}

	public String getDisplayName() {
		return "Package installation";
	}

}

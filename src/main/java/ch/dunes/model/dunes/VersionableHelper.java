/*
 * Saves and compares versioned package elements (workflows, script modules, resource elements, web
 * views and policy templates) by branching on the concrete type with instanceof chains.
 * saveVersionableElement rebuilds a version history from a loaded one, writes the latest version
 * number onto the element and saves the element's content. It then stores the history, recomputing
 * the content signature through getContentSignatureForIVersionable when new history items
 * appeared. isLocallyModified compares that freshly computed signature with the last one stored in
 * the history. The two collection methods gather candidates from the factory and filter them with
 * isLocallyModified.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.ReferenceTypesHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * The VersionableHelper is a class that allow to handle some common used processes for IVersionable element like package elements for instance. 
 * This class is needed to have a coherent way to manipulate such objects. 
 */
public class VersionableHelper {

	/** This is the logger for this class */
	public static final Logger log = Logger.getLogger(VersionableHelper.class);

	/**
	 * Assign the associated history and save the updated model object.
	 * @param element The model element
	 * @param factory Server factory 
	 * @param history The loaded history (not updated)
	 * @throws RemoteException
	 * @throws DunesServerException
	 * @throws NotRegisteredException
	 */
	public static void saveVersionableElement(IVersionable element, IVSOFactoryClient factory, VersionHistory history) throws RemoteException, DunesServerException, NotRegisteredException{
		//first clone the history
		VersionHistory updatedHistory = VersionHistory.newWithXmlContent(history.getXmlContent());
		// The copy is built from the loaded history's XML so that the original can be invalidated
		// below. The copy is tied to this element's id and keeps the original's id and last
		// content signature.
		updatedHistory.setDunesObjectId(element.getId());

		//Save current history id
		updatedHistory.setId(history.getId());
		updatedHistory.setLastContentSignature(history.getLastContentSignature());
		
		//dispose it
		history.invalidate();
		
		//Save current history version count
		int historySize = factory.getVersionHistory(element.getId()).getVersionHistoryItems().size();

		// historySize is the number of items the factory holds before this save, and it is
		// compared further down to tell whether the save added a version. Each branch copies the
		// last version number from the rebuilt history onto the element, skipping this when the
		// history has no version, and then saves that type's content. An element of any other type
		// gets no content save, only the history update.
		if(element instanceof Workflow){
			//this will compute reference types
			ReferenceTypesHelper.computeReferenceTypes((Workflow)element);

			//Set the new object version
			if(updatedHistory.getLastVersion() != null)
				((Workflow)element).setVersion(updatedHistory.getLastVersion().getVersion());
			
			//save again
			((Workflow)element).saveWorkflowContent();
		}
		else if(element instanceof ScriptModule){
			//update local reference first !!
			((ScriptModule)element).saveParameters();

			//Set the new object version
			if(updatedHistory.getLastVersion() != null)
				((ScriptModule)element).setVersion(updatedHistory.getLastVersion().getVersion());

			// saveParameters runs first so that the module's content reflects its current
			// parameters before the module and its content are sent to the factory together.
			factory.updateScriptModuleWithContent((ScriptModule)element, ((ScriptModule)element).getScriptModuleContent());
		}
		else if(element instanceof ResourceElement){
			//Set the new object version
			if(updatedHistory.getLastVersion() != null)
				((ResourceElement)element).setVersion(updatedHistory.getLastVersion().getVersion());

			// Resource elements are sent with their content through the factory, like script
			// modules, whereas workflows, web views and policy templates save themselves.
			factory.updateResourceElementWithContent((ResourceElement) element, ((ResourceElement)element).getResourceElementContent());
		}
		else if(element instanceof WebView){
			//Set the new object version
			if(updatedHistory.getLastVersion() != null)
				((WebView)element).setVersion(updatedHistory.getLastVersion().getVersion());

			((WebView)element).saveContent();
		}
		else if(element instanceof PolicyTemplate){
			//Set the new object version
			if(updatedHistory.getLastVersion() != null)
				((PolicyTemplate)element).setVersion(updatedHistory.getLastVersion().getVersion());

			((PolicyTemplate)element).savePolicyContent();
		}

		//refresh xml content anyway 
		element.getVersionHistory().setXmlContent(updatedHistory.getXmlContent());
		// For example, if the factory held 3 items and the refreshed XML holds 4, a new version
		// was recorded, so the signature of the current content is computed and stored as the last
		// one. With 3 or fewer items the stored signature is left as it is. The history is written
		// back through the factory in either case.
		if(element.getVersionHistory().getVersionHistoryItems().size() > historySize){
			//compute content signature 
			byte[] signature = getContentSignatureForIVersionable(element);
			
			//Save the last content
			element.getVersionHistory().setLastContentSignature(signature);
		}
		//And then save it but don't dispose it
		factory.updateVersionHistory(element.getVersionHistory());
	}

	/**
	 * Compute the right content Signature
	 * @param element The versionable element
	 * @return The signature byte array
	 */
	public static byte[] getContentSignatureForIVersionable(IVersionable element){
		//Compute current content signature !!
		//in case of any change, the content signature have to be recomputed
		byte[] currentLocalSignature = null;
		
		IContentApproval appro = null;

		// The element must also be a DunesObject, since its factory is used below to load and
		// register the content approval.
		DunesObject dunesObj = ((DunesObject)element);

		// Each branch loads the element's content first so that the content object read right
		// after it is populated.
		if(element instanceof Workflow){
			//Load content
			((Workflow)element).loadContent();
			appro = ((Workflow)element).getWorkflowContent();
		}
		else if(element instanceof PolicyTemplate){
			//Load content
			((PolicyTemplate)element).loadContent();
			appro = ((PolicyTemplate)element).getPolicyContent();
		}
		else if(element instanceof WebView){
			//Load content
			((WebView)element).loadContent();
			appro = ((WebView)element).getWebViewContent();
		}
		else if(element instanceof ScriptModule){
			//Load content
			((ScriptModule)element).loadContent();
			appro = ((ScriptModule)element).getScriptModuleContent();
		}
		else if(element instanceof ResourceElement){
			//Load content
			((ResourceElement)element).loadContent();
			appro = ((ResourceElement)element).getResourceElementContent();
		}

		if(appro != null){
			// The cached signature is invalidated and reloaded through the owning object's factory,
			// so the bytes returned are recomputed rather than reused.
			appro.invalidate();
			appro.loadContentSignature(dunesObj.getFactory());
			//Register the content only on the client side
			if(dunesObj.getFactory() instanceof IVSOFactoryClient){
				try{
					appro.register(dunesObj.getFactory());
				}
				catch (AlreadyRegisteredException e) {
					// Already registered, nothing to do
				}catch(Exception re){
					Logger.getLogger(VersionableHelper.class).warn("Unable to register content (Reason : "+re+")");
					Logger.getLogger(VersionableHelper.class).debug("Unable to register content", re);
				}
			}
			// The result is null when the content has no signature, and callers compare null like
			// any other value.
			ContentSignature sig = appro.getContentSignature(); 
			if(sig != null)
				currentLocalSignature = sig.getSignature();
		}
		return currentLocalSignature;
	}

	/**
	 * Determines if a given element is considered as modified locally. For that, all package element that can be locally modified should have the public method getVersionHistory implemented.
	 * @param modelElement The model element to be checked
	 * @return True is the element state is considered as it shouldn't be in the DB
	 */
	public static boolean isLocallyModified(IVersionable modelElement) {

		// Boolean.getBoolean is true only when the named system property is set to "true",
		// ignoring case. When the property is unset or holds any other value, the check is off and
		// every element reports as unmodified.
		if(!Boolean.getBoolean("com.vmware.vmo.islocallymodified")){
			//Never considered as locally modified
			return false;
		}

		// A resource element without a real version (null, empty or "0.0.0") counts as modified
		// before any signature is computed.
		if(modelElement instanceof ResourceElement){
			String version = ((ResourceElement)modelElement).getVersion();
			if (version == null || version.equals("") || version.equals("0.0.0")) {
				return true;
			}
		}
		
		//Compute current content signature !!
		//in case of any change, the content signature have to be recomputed
		byte[] currentLocalSignature = getContentSignatureForIVersionable(modelElement);
		//Get the last signature
		byte[] lastVersion = modelElement.getVersionHistory().getLastContentSignature();

		// Only the case where both signatures are null passes this test, and then the element's
		// version decides. For example, a workflow with no signature on either side and version
		// "0.0.0" returns true, while version "1.0.0" falls through and returns false, because two
		// nulls compare as equal.
		if(currentLocalSignature == null && Arrays.equals(currentLocalSignature, lastVersion)){
			//check empty versions
			String version = "";
			if(modelElement instanceof Workflow){
				version = ((Workflow)modelElement).getVersion();
			}
			else if(modelElement instanceof PolicyTemplate){
				version = ((PolicyTemplate)modelElement).getVersion();
			}
			else if(modelElement instanceof WebView){
				version = ((WebView)modelElement).getVersion();
			}
			else if(modelElement instanceof ScriptModule){
				version = ((ScriptModule)modelElement).getVersion();
			}
			else if(modelElement instanceof ResourceElement){
				version = ((ResourceElement)modelElement).getVersion();
			}

			if(version == null || version.equals("") || version.equals("0.0.0")){
				//no version yet
				return true;
			}
		}

		// Otherwise any byte difference, or one side null and the other not, means the element is
		// modified.
		return !Arrays.equals(currentLocalSignature, lastVersion);
	}

	/**
	 * From a collection of potential candidate, elements that are locally modified are filter and 
	 * returned. If none are found, then an empty collection will be returned.
	 * @param potentialModuleCandidates potential candidate
	 * @return The subset of elements that differ from the DB
	 */
	public static Collection<IVersionable> getLocallyModifiedElements(Collection<?> potentialModuleCandidates) {
		// Every candidate is cast to IVersionable, so a collection holding other objects fails
		// with ClassCastException. The input order is kept, and an empty input gives an empty
		// Vector.
		Collection<IVersionable> versionables = new Vector<IVersionable>();
		//browse all potential candidates
		for(Object element:potentialModuleCandidates){
			if(isLocallyModified((IVersionable)element)){
				versionables.add((IVersionable)element);
			}
		}
		return versionables;
	}

	/**
	 * Return all IVersionable elements from the DB.
	 * @param factory Factory
	 * @return Collection of IVersionable elements
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public static Collection<IVersionable> getAllCanBeLocallyModifiedElement(IVSOFactory factory) throws RemoteException, DunesServerException{
		// The five type names are queried one by one and the results are appended in a fixed
		// order: workflows, web views, script modules, resource elements, policy templates. A null
		// result from findAll is skipped, and results are added from raw collections without type
		// checks.
		Collection<IVersionable> versionables = new Vector<IVersionable>();
		Collection workflows = factory.findAll("Workflow");
		Collection webViews = factory.findAll("WebView");
		Collection scriptModule = factory.findAll("ScriptModule");
		Collection resourceElements = factory.findAll("ResourceElement");
		Collection policyTemplates = factory.findAll("PolicyTemplate");
		if(workflows!= null) versionables.addAll(workflows);
		if(webViews!= null) versionables.addAll(webViews);
		if(scriptModule!= null) versionables.addAll(scriptModule);
		if(resourceElements!= null) versionables.addAll(resourceElements);
		if(policyTemplates!= null) versionables.addAll(policyTemplates);
		return versionables;
	}		
}

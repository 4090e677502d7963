package ch.dunes.vso.app.synch;

import ch.dunes.model.IPackageable;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import javax.ejb.ObjectNotFoundException;

/**
 * One element to synchronize: its local and remote copies (either may be missing) and the action
 * chosen for it.
 */
public class SynchronizerItem {

	private IPackageable localElement;
	private IPackageable remoteElement;
	private SynchronizerAction action = SynchronizerAction.none;

	private SynchronizerItem(IPackageable local, IPackageable remote) {
		this.localElement = local;
		this.remoteElement = remote;
	}

	public static SynchronizerItem fromLocal(IPackageable local) {
		return new SynchronizerItem(local, null);
	}

	public static SynchronizerItem fromRemote(IPackageable remote) {
		return new SynchronizerItem(null, remote);
	}

	public static SynchronizerItem forTest(IPackageable local, IPackageable remote) {
		return new SynchronizerItem(local, remote);
	}

	/**
	 * Looks up the remote copy of the local element by its URI; an element the remote server does
	 * not hold leaves the remote side empty.
	 */
	public void fetchRemote(IVSOFactoryClient remoteFactory) throws RemoteException, ObjectNotFoundException,
			DunesServerException, UnsupportedEncodingException {
		if (localElement != null)
			remoteElement = fetch(localElement, remoteFactory);
	}

	public void fetchLocal(IVSOFactoryClient localFactory) throws RemoteException, ObjectNotFoundException,
			DunesServerException, UnsupportedEncodingException {
		if (remoteElement != null)
			localElement = fetch(remoteElement, localFactory);
	}

	private static IPackageable fetch(IPackageable element, IVSOFactoryClient factory) throws RemoteException,
			DunesServerException, UnsupportedEncodingException {
		try {
			Object found = URIGenerator.fromUri(URIGenerator.toUri(element), factory, ConvertorContext.REMOTE_CONTEXT);
			return (found instanceof IPackageable) ? (IPackageable) found : null;
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}

	public IPackageable getLocalElement() {
		return localElement;
	}

	public IPackageable getRemoteElement() {
		return remoteElement;
	}

	public SynchronizerAction getAction() {
		return action;
	}

	public void setAction(SynchronizerAction action) {
		this.action = (action != null) ? action : SynchronizerAction.none;
	}

	/**
	 * Positive when the local version is newer, negative when the remote one is, 0 when they are
	 * equal or one side is missing.
	 */
	public int getVersionComparison() {
		if (localElement == null || remoteElement == null)
			return 0;
		return PackageHelper.compareVersion(localElement.getVersion(), remoteElement.getVersion());
	}

	/**
	 * The type name of the element, taken from the local copy when there is one.
	 */
	public String getItemType() {
		IPackageable element = (localElement != null) ? localElement : remoteElement;
		if (element == null)
			return "";
		String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(element);
		return (type != null) ? type : element.getClass().getSimpleName();
	}

	/**
	 * Text shown while the item is synchronized, e.g. "commit Workflow 'Backup'".
	 */
	public String getOperationText() {
		IPackageable element = (localElement != null) ? localElement : remoteElement;
		String name = (element != null) ? SynchronizerPanel.getObjectName(element) : "";
		return action.name() + " " + getItemType() + " '" + name + "'";
	}

	/**
	 * Runs the chosen action through the process of the element's type; none does nothing.
	 */
	public void executeSynchronization(Synchronizer synchronizer) throws SynchronizerException {
		if (action == SynchronizerAction.none)
			return;
		SynchronizerProcess process = createProcess(synchronizer);
		if (process == null)
			throw new SynchronizerException("Cannot synchronize elements of type " + getItemType());
		process.synchronize(localElement, remoteElement, action);
	}

	private SynchronizerProcess createProcess(Synchronizer synchronizer) {
		Object element = (localElement != null) ? localElement : remoteElement;
		if (element instanceof Workflow)
			return new Synch_Workflow(synchronizer);
		if (element instanceof ScriptModule)
			return new Synch_ScriptModule(synchronizer);
		if (element instanceof PolicyTemplate)
			return new Synch_PolicyTemplate(synchronizer);
		if (element instanceof WebView)
			return new Synch_WebView(synchronizer);
		if (element instanceof ConfigurationElement)
			return new Synch_ConfigurationElement(synchronizer);
		if (element instanceof ResourceElement)
			return new Synch_ResourceElement(synchronizer);
		if (element instanceof ch.dunes.model.pkg.Package)
			return new Synch_Package(synchronizer);
		return null;
	}
}

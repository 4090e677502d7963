/*
 * Changes and checks the locked flag of lockable model elements and writes a change back through
 * the element's own factory. setElementLocked touches the element only when the flag actually
 * changes. isLockStateAllowed tells a caller beforehand whether a requested state is a change the
 * current user may make.
 */
package ch.dunes.vso.app.util;

import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.webview.IWebViewFactory;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public class LockableHelper
{
    /**
     * Returns true when the flag was changed and a save was attempted, and false when it already
     * had the requested value, in which case nothing is saved. Factory errors reach the caller
     * after the flag has already been changed in memory.
     */
    public static boolean setElementLocked(ILockable lockable, boolean value)
        throws RemoteException, DunesServerException
    {
        if (lockable.isLocked() != value)
        {
            lockable.setLocked(value);
            saveElement(lockable);
            return (true);
        }
        return (false);
    }

    /**
     * Picks the update method from the runtime type; an object of any other type is not saved and
     * no error is raised.
     */
    private static void saveElement(Object object)
        throws RemoteException, DunesServerException
    {
        if (object instanceof Workflow)
        {
            IWorkflowFactory factory = (IWorkflowFactory) ((Workflow) object).getFactory();
            factory.updateWorkflowOnly((Workflow) object);
        } else if (object instanceof ScriptModule)
        {
            IDunesObjectFactory factory = (IDunesObjectFactory) ((ScriptModule) object).getFactory();
            factory.updateScriptModuleOnly((ScriptModule) object);
        } else if (object instanceof WebView)
        {
            IWebViewFactory factory = (IWebViewFactory) ((WebView) object).getFactory();
            factory.updateWebViewOnly((WebView) object);
        } else if (object instanceof Policy)
        {
            IDunesObjectFactory factory = (IDunesObjectFactory) ((Policy) object).getFactory();
            factory.updatePolicyOnly((Policy) object);
        } else if (object instanceof PolicyTemplate)
        {
            IDunesObjectFactory factory = (IDunesObjectFactory) ((PolicyTemplate) object).getFactory();
            factory.updatePolicyTempateOnly((PolicyTemplate) object);
        }
    }

    /**
     * Elements that carry access rights need admin rights first; a null element gives false.
     */
    public static boolean isLockStateAllowed(ILockable element, boolean state)
    {
        if (element instanceof IAccessRightsOwner)
        {
            if (!AccessRightsHelper.canAdmin((IAccessRightsOwner) element))
            {
                return (false);
            }
        }

        if (element != null)
        {
            // allowed only if the requested state differs from the current one
            return (state != element.isLocked());
        }
        return (false);
    }
}

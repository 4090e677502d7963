/*
 * Lists package elements in a three-column table (type icon and name, signer common name,
 * signature status) and checks each element's content signature in the background. setElements
 * passes the collection to the GenericListPanel base, then computeOwners seeds a status for each
 * element and, for each content holder, schedules a CheckingTask on a fresh Timer. Each task loads
 * the signature, records a status in owners and the signer's X500Name in names, then posts a row
 * repaint to the event thread. The column, sort and search methods read these two maps, so a row
 * shows the checking status until its task finishes.
 */
package ch.dunes.vso.app.packages;

import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.vso.app.x509.ContentApprovalHelper;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.state.ConfigurationElementStateHelper;
import ch.dunes.vso.state.PolicyStateHelper;
import ch.dunes.vso.state.PolicyTemplateStateHelper;
import ch.dunes.vso.state.ResourceElementStateHelper;
import ch.dunes.vso.state.ScriptModuleStateHelper;
import ch.dunes.vso.state.WebViewStateHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sun.security.x509.X500Name;

/**
 * Displays list of package elements and check signature
 */
public class PackageElementSignatureListPanel extends GenericListPanel {
    /**
     * Map contain signature status for package element (value can be "OK", "NO SIGN" or an error message)
     */
    private Hashtable<Object, String> owners = new Hashtable<Object, String>();
    /**
     * Map contain owner name for package element
     */
    private Hashtable<Object, X500Name> names = new Hashtable<Object, X500Name>();

    /**
     * Timer whose background thread runs the CheckingTasks one after another; computeOwners
     * assigns a new one on each call.
     */
    private Timer checkingQueue;

    /**
     * No extra information entries are produced for any element; getInformationValues below
     * matches this with an empty array.
     */
    protected String[] getInformationKeys(Object value) {
        PackageElement pe = (PackageElement) value;
        pe.getObject();
        return new String[]{};
    }

    protected String[] getInformationValues(Object value) {
        PackageElement pe = (PackageElement) value;
        pe.getObject();
        return new String[]{};
    }

    /**
     * Sort keys mirror getObjectValue, except that column 0 sorts by display name alone, without
     * the icon. Column 2 is null for elements that computeOwners left without a status.
     */
    protected Comparable getComparisonValue(int column, Object object) {
        PackageElement pe = (PackageElement) object;
        IPackageable pack = pe.getObject();

        if (column == 0) {
            return getObjectName(pack);
        } else if (column == 1) {
            return getOwnerName(pe);
        } else if (column == 2) {
            return owners.get(pe);
        }
        return null;
    }

    protected String[] getColumnsTitle() {
        return new String[]{_localizator.getResourceString("TYPE_COLUMN"),
                _localizator.getResourceString("OWNER_COLUMN"),
                _localizator.getResourceString("SIGNATURE")};
    }

    /**
     * Column 0 returns an icon and name pair for the renderer; column 2 reads owners, which holds
     * the checking text, not-applicable text or the task's final status.
     */
    protected Object getObjectValue(Object value, int column) {
        PackageElement pe = (PackageElement) value;
        IPackageable pack = pe.getObject();

        if (column == 0) {
            return new Object[]{
                             getObjectIcon(pack),
                             getObjectName(pack)
                     };
        } else if (column == 1) {
            return getOwnerName(pe);
        } else if (column == 2) {
            return owners.get(pe);
        }
        return null;
    }

    /**
     * Search matches only against the display name, not the owner or the status.
     */
    protected boolean matchSearch(Object value, String search) {
        PackageElement pe = (PackageElement) value;
        IPackageable pack = pe.getObject();

        if (matchInputString(getObjectName(pack), search)) {
            return true;
        }
        return false;
    }

    /**
     * The names map is filled only by CheckingTask, so this gives an empty string until the task
     * finishes, when no signer was found, or when getCommonName throws IOException.
     */
    public String getOwnerName(Object obj) {
        X500Name name = names.get(obj);
        if (name != null) {
            try {
                return name.getCommonName();
            } catch (IOException ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Builds the signer name straight from the content's current signature without loading it
     * first; any exception, or content that is not an approval, gives null.
     */
    public X500Name getX500NameOwner(Object obj) {
        if (obj instanceof IDunesObjectContentHolder) {
            IDunesObjectContent content = ((IDunesObjectContentHolder) obj).getDunesObjectContent();
            if (content instanceof IContentApproval) {
                try {
                    IContentApproval contentApproval = (IContentApproval) content;
                    return new X500Name(contentApproval.getContentSignature().getSignatureOwner());
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    public String getObjectName(Object obj) {
        return ModelObjectInfo.getSharedInfo().getDisplayableName(obj);
    }

    /**
     * The first matching instanceof branch wins, and the boolean flag passed differs by type as
     * written; any other type gets a null icon.
     */
    private Icon getObjectIcon(Object obj) {
        Icon icon = null;

        if (obj instanceof PolicyTemplate) {
            icon = PolicyTemplateStateHelper.getIcon((PolicyTemplate) obj, true);
        } else if (obj instanceof Policy) {
            icon = PolicyStateHelper.getPolicyIcon((Policy) obj, false);
        } else if (obj instanceof Workflow) {
            icon = WorkflowStateHelper.getIcon((Workflow) obj, true);
        } else if (obj instanceof ScriptModule) {
            icon = ScriptModuleStateHelper.getIcon((ScriptModule) obj, true);
        } else if (obj instanceof WebView) {
            icon = WebViewStateHelper.getIcon((WebView) obj, false);
        } else if (obj instanceof ConfigurationElement) {
            icon = ConfigurationElementStateHelper.getIcon((ConfigurationElement) obj, false);
        } else if (obj instanceof ResourceElement) {
            icon = ResourceElementStateHelper.getIcon((ResourceElement) obj, false);
        }

        return icon;
    }

    public void setElements(Collection collection) {
        super.setElements(collection);
        // Must follow super.setElements, because computeOwners iterates the elements field that
        // the base class fills.
        computeOwners();
    }

    private synchronized void computeOwners() {
        // Statuses from the previous element set are dropped before the new set is seeded.
        owners.clear();
        checkingQueue = new Timer("Package Signature check");

        for (Object pe : elements) {
            Object obj = ((PackageElement) pe).getObject();
            if (obj instanceof IDunesObjectContentHolder) {
                // Seeded with the checking text, so the column shows something before the task
                // replaces it.
                owners.put((PackageElement) pe, _localizator.getResourceString("CHECKING_STATUS"));
                // Each task is scheduled after a 1 ms delay, and tasks on this one Timer run in
                // turn rather than in parallel.
                checkingQueue.schedule(new CheckingTask((PackageElement) pe), 1);
            } else if (obj != null) {
                // Objects that do not hold content get not applicable and no task; a null object
                // gets only a warning and no status entry.
                owners.put((PackageElement) pe, _localizator.getResourceString("NOT_APPLICABLE"));
            } else {
                Logger.getLogger(PackageElementSignatureListPanel.class).warn(
                        "Package element ('" + ((PackageElement) pe).getUri().toString() + "') content is null");
            }
        }
    }

    /**
     * Checks one element's signature off the event thread and records the result in owners and
     * names; its finally block always stores a status and posts a repaint.
     */
    private class CheckingTask extends TimerTask {
        PackageElement sourcePe;

        private CheckingTask(PackageElement source) {
            this.sourcePe = source;
        }

        public void run() {
            String status = null;
            X500Name x500name = null;

            try {
                Object obj = sourcePe.getObject();
                IContentApproval contentApproval = null;
                IVSOFactory factory = null;
                // A factory is taken only from a DunesObject; otherwise null is passed to both the
                // load and the check.
                if (obj instanceof DunesObject) {
                    factory = (IVSOFactory) ((DunesObject) obj).getFactory();
                }
                if (obj instanceof IDunesObjectContentHolder) {
                    IDunesObjectContent content = ((IDunesObjectContentHolder) obj).getDunesObjectContent();
                    if (content instanceof IContentApproval) {
                        contentApproval = (IContentApproval) content;
                        // The signature is loaded before the owner is read, so the X500Name
                        // reflects the loaded signature.
                        contentApproval.loadContentSignature(factory);
                        try {
                            // A failure to build the signer name is swallowed, so the status is
                            // still computed and names will have no entry.
                            x500name = new X500Name(contentApproval.getContentSignature().getSignatureOwner());
                        } catch (Exception ex) {
                        }
                    }
                }

                // contentApproval stays null when the object holds no approval content, and is
                // passed on as null.
                boolean hasSignature = ContentApprovalHelper.checkSignature(factory, contentApproval);

                if (hasSignature) {
                    status = "OK";
                } else {
                    status = "NO SIGN";
                }

            } catch (SecurityException ex) {
                // A SecurityException is reported as "ERROR CHANGED"; any other Exception as
                // "ERROR : " followed by its message.
                status = "ERROR CHANGED";
            } catch (Exception ex) {
                status = "ERROR : " + ex.getMessage();
            } finally {
                synchronized (owners) {
                    // status is still null only when a non-Exception Throwable escaped. In that
                    // case "?" is stored and the Throwable propagates once the repaint is posted.
                    if (status != null) {
                        owners.put(sourcePe, status);
                    } else {
                        owners.put(sourcePe, "?");
                    }
                }
                // When no signer was found, the element's entry is removed, so a signer from an
                // earlier run does not linger.
                synchronized (names) {
                    if (x500name != null) {
                        names.put(sourcePe, x500name);
                    } else {
                        names.remove(sourcePe);
                    }
                }
                // This runs even when the check failed, so the row always leaves the checking
                // state. The row is looked up and repainted on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        int row = getRowForElement(sourcePe);
                        // Only the single row for this element is refreshed.
                        tableModel.fireTableRowsUpdated(row, row);
                    }
                });
            }
        }
    }
}

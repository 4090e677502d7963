package ch.dunes.gui.pkg;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.info.ObjectDisplayCenter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.VersionUtil;

import javax.swing.Icon;

/**
 * One element of a package being imported, beside the element of the same id already on the
 * server. It compares their versions to tell whether the element may be imported (newer, new,
 * same or older version, or a locked element) and holds whether the user chose to import it.
 */
public class ImportRow {
    private static final String ICONS = "/ch/dunes/gui/graphics/icons/";

    /** The file's version is newer, or the element is not on the server: it is imported. */
    public static final Icon _importEnable = UIUtils.getIconImage(ImportRow.class, ICONS + "import_enable_12x12.png");
    /** The element is not imported. */
    public static final Icon _importDisable = UIUtils.getIconImage(ImportRow.class, ICONS + "import_disable_12x12.png");
    /** The server holds a newer version than the file. */
    public static final Icon _importSmaller = UIUtils.getIconImage(ImportRow.class, ICONS + "import_smaller_12x12.png");
    /** The element is hidden (obfuscated) or its versions went in two branches. */
    public static final Icon _importObfuscated = UIUtils.getIconImage(ImportRow.class, ICONS + "import_obfuscated_12x12.png");
    /** The server's element is locked and may not be replaced. */
    public static final Icon _importLocked = UIUtils.getIconImage(ImportRow.class, ICONS + "import_locked_12x12.png");
    /** The same version is on both sides. */
    public static final Icon _importSame = UIUtils.getIconImage(ImportRow.class, ICONS + "import_same_12x12.png");
    /** The element was changed since its version was saved. */
    public static final Icon _locallyModified = UIUtils.getIconImage(ImportRow.class, VCOIcons.LOCALLYMODIFIED);

    private final PackageImportElement element;
    private DunesObject serverObject;
    /** VersionUtil.compareVersions(file, server): positive when the file is newer. */
    private int versionComparison;
    private boolean modifiable = true;
    /** The server lookup failed, so whether the server holds the element is unknown. */
    private boolean lookupFailed;

    public ImportRow(PackageImportElement element) {
        this.element = element;
    }

    /**
     * Looks the element up on the server by its type and id; it stays null when the server has
     * none.
     */
    public void fetchServerObject(IVSOFactoryClient factory) {
        lookupFailed = false;
        serverObject = element.getFactoryObject();
        DunesObject file = element.getToImportObject();
        if (serverObject != null || file == null || factory == null) {
            return;
        }
        try {
            Object found = factory.findForId(file.getDunesObjectName(), file.getId(), ConvertorContext.REMOTE_CONTEXT);
            if (found instanceof DunesObject) {
                serverObject = (DunesObject) found;
            }
        } catch (Exception e) {
            serverObject = null;
            lookupFailed = true;
        }
    }

    /**
     * Compares the versions and chooses whether the element is imported: a new element or a
     * newer version is; the same or an older version is not, and neither is a locked one, which
     * may not be changed either.
     */
    public void setup() {
        versionComparison = serverObject == null ? 1 : VersionUtil.compareVersions(getVersionFile(), getVersion(serverObject));
        boolean locked = isLocked(serverObject);
        modifiable = !locked;
        element.setImportIt(!locked && !lookupFailed && versionComparison > 0);
    }

    private static boolean isLocked(Object object) {
        if (object instanceof Workflow) {
            return ((Workflow) object).isLocked();
        } else if (object instanceof ScriptModule) {
            return ((ScriptModule) object).isLocked();
        } else if (object instanceof WebView) {
            return ((WebView) object).isLocked();
        }
        return false;
    }

    public boolean isImporting() {
        return element.isImportIt();
    }

    public void setImporting(boolean importing) {
        if (modifiable) {
            element.setImportIt(importing);
        }
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public DunesObject getFileObject() {
        return element.getToImportObject();
    }

    public DunesObject getServerObject() {
        return serverObject;
    }

    public byte[] getFileSignature() {
        DunesObject file = element.getToImportObject();
        return file instanceof IVersionable ? VersionableHelper.getContentSignatureForIVersionable((IVersionable) file) : null;
    }

    public String getVersionFile() {
        String v = getVersion(element.getToImportObject());
        return v == null ? "" : v;
    }

    /**
     * @return the version of a workflow, action, template, web view, resource or configuration
     * element, or null
     */
    static String getVersion(Object object) {
        if (object instanceof Workflow) {
            return ((Workflow) object).getVersion();
        } else if (object instanceof ScriptModule) {
            return ((ScriptModule) object).getVersion();
        } else if (object instanceof PolicyTemplate) {
            return ((PolicyTemplate) object).getVersion();
        } else if (object instanceof WebView) {
            return ((WebView) object).getVersion();
        } else if (object instanceof ResourceElement) {
            return ((ResourceElement) object).getVersion();
        } else if (object instanceof ConfigurationElement) {
            return ((ConfigurationElement) object).getVersion();
        }
        return null;
    }

    public int getVersionComparison() {
        return versionComparison;
    }

    /**
     * @return the icon that tells how the file's element compares with the server's
     */
    public Icon getComparisonValue() {
        if (!modifiable) {
            return _importLocked;
        }
        if (serverObject == null || versionComparison > 0) {
            return _importEnable;
        }
        if (versionComparison == 0) {
            return _importSame;
        }
        return _importSmaller;
    }

    /**
     * @return the type and the category path and name ("Category / Sub / Name") of the file's
     * element
     */
    public Object getFileDisplayValue() {
        return displayValue(element.getToImportObject(), element.getCategoryDisplay());
    }

    public Object getServerDisplayValue() {
        if (serverObject == null) {
            return "";
        }
        return displayValue(serverObject, getServerCategoryDisplayName());
    }

    private static Object displayValue(DunesObject object, String category) {
        if (object == null) {
            return "";
        }
        String name = ObjectDisplayCenter.getSharedInfo().getDisplayableName(object);
        String path = category == null || category.length() == 0 ? name : category + " / " + name;
        return new Object[] { object.getDunesObjectName(), path };
    }

    public String getFileCategoryDisplayName() {
        return element.getCategoryDisplay();
    }

    /**
     * @return the category path of the server's element: the one of the file when the server has
     * the element (it lies where the import puts it), empty otherwise
     */
    public String getServerCategoryDisplayName() {
        return serverObject == null ? "" : element.getCategoryDisplay();
    }

    public String getFileComparisonType() {
        DunesObject file = element.getToImportObject();
        return file == null ? "" : file.getDunesObjectName();
    }

    public String getFileComparisonName() {
        DunesObject file = element.getToImportObject();
        return file == null ? "" : ObjectDisplayCenter.getSharedInfo().getDisplayableName(file);
    }

    public String getServerComparisonName() {
        return serverObject == null ? "" : ObjectDisplayCenter.getSharedInfo().getDisplayableName(serverObject);
    }
}

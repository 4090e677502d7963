/*
 * Models a callable script action. Its persisted fields hold name, description, result type, mode,
 * category id, version, allowed operations, an int lock flag, a purpose bit mask and its
 * parameters serialised as an XML string. Content, category, parameters and version history are
 * loaded lazily through the object factory into transient caches, which invalidate drops.
 * getParameters parses the XML string on first use, and setParameters or saveParameters write the
 * collection back into the string, which saveContent hands to the factory along with the content.
 * Display helpers build a signature, a package id, a category-qualified name and toString from
 * these fields.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * <p>
 * {@link ScriptModule} is a script module, which can be called by the user.
 * </p>
 */
public class ScriptModule extends DunesObject
        implements
            IPackageable,
            IVersionable,
            IDunesObjectContentHolder,
            IOperationsVerifier,
            ILockable {

    // unique serial version UID
    private static final long serialVersionUID = 6L;

    /** deprecated state. */
    public static final int MODE_DEPRECATED = -1;

    /** release state. */
    public static final int MODE_RELEASE = 0;

    /** alpha state. */
    public static final int MODE_ALPHA = 1;

    /** beta state. */
    public static final int MODE_BETA = 2;

    /**
     * used to identify
     * general purpose actions
     */
    public static final int ACTION_PURPOSE_GENERAL = 0;

    /**
     * used by webview to identify
     * action module actions
     */
    public static final int ACTION_PURPOSE_WEBVIEW = 0x0001;

    /**
     * used to identify
     * presentation actions
     */
    public static final int ACTION_PURPOSE_PRESENTATION = 0x0002;

    /**
     * the xml string which represents the parameter for this action. See {@link ScriptModuleHelper} for more details.
     */
    public String xmlParameterString;

    /** the name of this action. */
    public String name;

    /** a description of this action. */
    public String description;

    /** the result type of this action. */
    public String resultType;

    /** the mode of this action. */
    public int mode;

    /** the id of the category, to which the action belongs. */
    public String scriptModuleCategoryId;

    /** the version of this action. */
    public String version;

    /** allowed operations for this script module. */
    public String allowedOperations;

    /** locked flag for this script module. */
    public int locked = 0;

    /** {@link ScriptModule} has its own{@link ScriptModuleContent}. */
    private transient ScriptModuleContent scriptModuleContent;

    /** the category of the action. */
    private transient ScriptModuleCategory scriptModuleCategory;

    /**
     * Sometimes it is necessary to display different action lists for different uses. These
     * definitions are specified here (bit field).
     * 
     * At the moment we have those cases:
     * <ul>
     * <li>general purpose actions (0)</li>
     * <li>webview actions (1)</li>
     * <li>presentation actions (2)</li>
     * </ul>
     */
    public int actionPurpose = ACTION_PURPOSE_GENERAL;

    /**
     * Version history, which is loaded on demand.
     */
    protected transient VersionHistory versionHistory;

    /**
     * Flag if version history is loaded.
     */
    protected transient boolean versionHistoryLoaded = false;

    /** the related action parameters of this action. */
    private transient Collection<ScriptModuleParameter> parameters;

    /** Static initialization of {@link ScriptModuleHelper}. */
    static {
        // Runs when the class is first initialised, so ScriptModuleHelper.init has run before any
        // ScriptModule is constructed.
        ScriptModuleHelper.init();
    }

    /**
     * Constructor for {@link ScriptModule}.
     * 
     * @param id the unique id for this {@link DunesObject}.
     */
    public ScriptModule(String id) {
        super(id);
    }

    /**
     * Constructor for {@link ScriptModule}.
     * 
     * @param factory the object factory.
     * @param id the unique id for this {@link DunesObject}.
     */
    public ScriptModule(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Gets the name of this action.
     * 
     * @return the name of this action.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this action.
     * 
     * @param newName the name to set.
     */
    public void setName(String newName) {
        // Names longer than 100 characters are cut by the truncator.
        name = StringTruncator.truncate(newName, 100);
    }

    /**
     * Gets the xml string for parameters of this action. See {@link ch.dunes.model.dunes.ScriptModuleHelper} for more details.
     * 
     * @return the xml parameter string.
     */
    public String getXmlParameterString() {
        return xmlParameterString;
    }

    /**
     * Sets the xml string for parameters of this action. See {@link ch.dunes.model.dunes.ScriptModuleHelper} for more details.
     * 
     * @param xmlParameterString the xml parameter string to set.
     */
    public void setXmlParameterString(String xmlParameterString) {
        this.xmlParameterString = xmlParameterString;
    }

    /**
     * Gets the result type of this action.
     * 
     * @return the result type.
     */
    public String getResultType() {
        return resultType;
    }

    /**
     * Sets the result type of this action.
     * 
     * @param resultType the result type to set.
     */
    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    /**
     * Gets the mode of this action.
     * 
     * All possible modes can be found in the attributes of this class.
     * 
     * @return the mode of this action.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the mode of this action.
     * 
     * All possible modes can be found in the attributes of this class.
     * 
     * @param mode the mode of this action.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Gets the description of this action.
     * 
     * @return the description of this action.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of this action.
     * 
     * @param newDescription the description to set.
     */
    public void setDescription(String newDescription) {
        // Descriptions are cut to 1024 characters.
        description = StringTruncator.truncate(newDescription, 1024);
    }

    @Override
    public void invalidate() {
        // The version history is invalidated before it is dropped, and versionHistoryLoaded is
        // reset. Without the reset, getVersionHistory would still see the flag as loaded and
        // return the now-null field instead of asking the factory.
        super.invalidate();
        scriptModuleContent = null;
        scriptModuleCategory = null;
        parameters = null;
        if (versionHistory != null) {
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
    }

    /**
     * Gets the {@link ScriptModuleContent} of this action.
     * 
     * If the {@link ScriptModuleContent} is not loaded yet, then the loading of this object is triggered as an lazy loading.
     * 
     * @return the script module content.
     */
    public ScriptModuleContent getScriptModuleContent() {
        // A null cache triggers a load. A remote or server error prints its trace and returns
        // null, and the next call tries again.
        if (scriptModuleContent == null) {
            try {
                scriptModuleContent = ((IDunesObjectFactory) getFactory()).getScriptModuleContent(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            }
        }
        return scriptModuleContent;
    }

    @Override
    public String getDunesObjectName() {
        return "ScriptModule";
    }

    /**
     * Gets the id of the {@link ch.dunes.model.dunes.ScriptModuleCategory}, to which this action belongs.
     * 
     * @return the id of the corresponding action category.
     */
    public String getScriptModuleCategoryId() {
        return scriptModuleCategoryId;
    }

    /**
     * Sets the id of the {@link ch.dunes.model.dunes.ScriptModuleCategory}, to which this action belongs.
     * 
     * @param scriptModuleCategoryId the id of the corresponding action category.
     */
    public void setScriptModuleCategoryId(String scriptModuleCategoryId) {
        this.scriptModuleCategoryId = scriptModuleCategoryId;
    }

    /**
     * Gets the corresponding {@link ch.dunes.model.dunes.ScriptModuleCategory}, to which this action belongs.
     * 
     * @return the corresponding action category.
     */
    public ScriptModuleCategory getScriptModuleCategory() {
        if (scriptModuleCategory == null) {
            try {
                // This uses the same lazy pattern as the content: errors are printed, null is
                // returned and the next call retries.
                scriptModuleCategory = ((IDunesObjectFactory) getFactory()).getScriptModuleCategory(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            }
        }
        return scriptModuleCategory;
    }

    /**
     * Sets the corresponding {@link ch.dunes.model.dunes.ScriptModuleCategory}, to which this action belongs.
     * 
     * @param scriptModuleCategory the action category.
     */
    public void setScriptModuleCategory(ScriptModuleCategory scriptModuleCategory) {
        this.scriptModuleCategory = scriptModuleCategory;
        // A null argument clears only the cached object and leaves scriptModuleCategoryId as it
        // was.
        if (this.scriptModuleCategory != null) {
            this.scriptModuleCategoryId = this.scriptModuleCategory.getId();
        }
    }

    /**
     * Gets the corresponding action parameters of this action.
     * 
     * If the action parameters are not loaded yet, then they will be loaded using a lazy loading.
     * 
     * @return the corresponding action parameters.
     */
    public Collection<ScriptModuleParameter> getParameters() {
        // A null field means "not yet parsed". If the XML string is null, loadParameters puts an
        // empty Vector in the field instead.
        if (parameters == null) {
            loadParameters();
        }

        return parameters;
    }

    /**
     * Sets and saves the corresponding action parameters without loading the object from persistent storage.
     * 
     * @param parameters the new action parameters.
     * @return the corresponding action parameters.
     */
    public Collection<ScriptModuleParameter> setParameters(Collection<ScriptModuleParameter> parameters) {
        // The collection is kept by reference. Later changes to it show in getParameters but reach
        // xmlParameterString only through another saveParameters call.
        this.parameters = parameters;
        saveParameters();

        return this.parameters;
    }

    /**
     * Saves the parameters only in the attribute all other values are saved next time when
     * saveContent is called.
     */
    public void saveParameters() {
        // A null collection is stored as an empty string, not as null.
        if (parameters != null) {
            xmlParameterString = ScriptModuleHelper.getXmlStringForParameters(parameters);
        } else {
            xmlParameterString = "";
        }
    }

    /**
     * Saves the content of this action.
     * 
     * The content of this action is, for example, the source code of the action.
     * 
     * @throws RemoteException probably a remote exception.
     * @throws DunesServerException probably a server exception.
     */
    public void saveContent() throws RemoteException, DunesServerException {
        ((IDunesObjectFactory) getFactory()).updateScriptModuleWithContent(this, this.scriptModuleContent);
    }

    /**
     * Loads the action parameters of this action.
     */
    private void loadParameters() {
        // Only a null string yields an empty Vector. Any non-null string, even an empty one, goes
        // to ScriptModuleHelper for parsing, and an empty one first prints a log line.
        if (xmlParameterString != null) {
            if ((xmlParameterString == null) || (xmlParameterString.length() == 0)) {
                System.out.println("Load action parameters : " + getName());
            }
            this.parameters = ScriptModuleHelper.getXmlParameterFromString(xmlParameterString);
        } else {
            this.parameters = new Vector<ScriptModuleParameter>();
        }
    }

    /**
     * Gets the signature of this action.
     * 
     * The signature consists of the result type of this action, the name of this action and the type and name of each parameter.
     * 
     * @return the signature of this action.
     */
    public String getSignature() {
        // Example: result type String, name run and parameters (number a, string b) give "String
        // run(number a,string b)". With no result type the signature starts with "void". Commas
        // carry no following space.
        StringBuffer s = new StringBuffer();
        if (getResultType() != null) {
            s.append(getResultType());
        } else {
            s.append("void");
        }
        s.append(" " + getName() + "(");

        // This may parse the XML string on its first call.
        Collection<ScriptModuleParameter> parameters = getParameters();
        if (parameters != null && parameters.size() > 0) {
            Iterator<ScriptModuleParameter> parametersIterator = parameters.iterator();
            while (parametersIterator.hasNext()) {
                ScriptModuleParameter parameter = parametersIterator.next();
                s.append("" + parameter.getType() + " " + parameter.getName());
                if (parametersIterator.hasNext()) {
                    s.append(",");
                }
            }
        }
        s.append(")");
        return s.toString();
    }

    /**
     * Gets the version of this action.
     * 
     * @return the version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of this action.
     * 
     * @param version the version to set.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Gets the id of this action within a package: category name and action name.
     * 
     * @return the packageable id.
     */
    public String getPackageableId() {
        // Example: module run in category Tools gives "Tools-run". The category is loaded on
        // demand.
        return getScriptModuleCategory().getName() + '-' + getName();
    }

    /**
     * Creates a new, empty {@link ScriptModuleContent} for this action.
     */
    public void initScriptModuleContent() {
        // Replaces any cached content with a new object built from this module's factory and id,
        // and sets its script to null.
        this.scriptModuleContent = new ScriptModuleContent(getFactory(), getId());
        this.scriptModuleContent.setScript(null);
    }

    /**
     * Loads the content and the parameters of this action.
     */
    public void loadContent() {
        // Content is loaded only if not cached. Parameters are always re-parsed from the XML
        // string, which replaces any cached collection.
        loadContent(getFactory());
        loadParameters();
    }

    /**
     * Loads the {@link ScriptModuleContent}.
     * 
     * This method just loads the {@link ScriptModuleContent} using the given factory, if it is not loaded yet.
     * 
     * @param factory the factory for loading actions.
     */
    public void loadContent(IObjectFactory factory) {
        // Uses the given factory instead of getFactory(). Errors are printed and leave the content
        // null.
        if (this.scriptModuleContent == null) {
            try {
                this.scriptModuleContent = ((IDunesObjectFactory) factory).getScriptModuleContent(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills this action from a different ScriptModuleObject.
     * 
     * @param scriptModule the action from which this action will be filled.
     */
    public void fillFrom(ScriptModule scriptModule) {
        // Copies the persisted fields except category id, allowed operations, lock flag and action
        // purpose, then copies two content values. Both modules' contents are loaded on demand.
        // The parameter cache is cleared, so parameters are parsed again from the copied string.
        xmlParameterString = scriptModule.xmlParameterString;
        parameters = null;
        name = scriptModule.name;
        description = scriptModule.description;
        resultType = scriptModule.resultType;
        mode = scriptModule.mode;
        version = scriptModule.version;

        getScriptModuleContent().setScript(scriptModule.getScriptModuleContent().getScript());
        getScriptModuleContent().setObfuscationOwner(scriptModule.getScriptModuleContent().getObfuscationOwner());
    }

    /**
     * Gets the category of this action as access rights parent.
     * 
     * @return the access rights parent.
     */
    @Override
    public IAccessRightsOwner getAccessRightsParent() {
        // There is no fallback to the superclass, so a module whose category cannot be loaded
        // returns null here.
        return getScriptModuleCategory();
    }

    /**
     * Getter for version history.
     * 
     * Version history is loaded on demand.
     * 
     * @return the version history of this script module.
     */
    public VersionHistory getVersionHistory() {
        // The factory is asked only while versionHistoryLoaded is false. A successfully loaded
        // null history therefore stays null without further calls.
        loadVersionHistory(getFactory());
        return this.versionHistory;
    }

    /**
     * Setter for version history.
     * 
     * @param versionHistory the version history to set.
     */
    public void setVersionHistory(VersionHistory versionHistory) {
        // Stamps the history with this module's id and marks it loaded, so the getter returns this
        // value, even null, without a factory call.
        this.versionHistory = versionHistory;
        if (this.versionHistory != null) {
            this.versionHistory.setDunesObjectId(getId());
        }
        this.versionHistoryLoaded = true;
    }

    /**
     * Getter for the content object.
     * 
     * Just return the {@link ScriptModuleContent}.
     * 
     * @return the content object.
     */
    public IDunesObjectContent getDunesObjectContent() {
        return this.getScriptModuleContent();
    }

    /**
     * Loads the version history for this script module.
     * 
     * @param factory the source factory.
     */
    public void loadVersionHistory(IObjectFactory factory) {
        if (!this.versionHistoryLoaded) {
            try {
                // The flag is set only after a successful call, so a failed load is retried on the
                // next request.
                this.versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(getId());
                this.versionHistoryLoaded = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Sets the content object, which must be a {@link ScriptModuleContent}.
     * 
     * @param securityObject the content to set.
     */
    public void setDunesObjectContent(IDunesObjectContent securityObject) {
        // The cast is unchecked, so content of any other class throws ClassCastException.
        this.scriptModuleContent = (ScriptModuleContent) securityObject;
    }

    /**
     * Gets the allowed operations.
     * 
     * @return the allowed operations.
     */
    public String getAllowedOperations() {
        return allowedOperations;
    }

    /**
     * Sets the allowed operations.
     * 
     * @param allowedOperations the allowed operations to set.
     */
    public void setAllowedOperations(String allowedOperations) {
        this.allowedOperations = allowedOperations;
    }

    /**
     * Sets the locked flag.
     * 
     * @param b true to lock.
     */
    public void setLocked(boolean b) {
        // The flag is stored as 1 for locked and 0 for unlocked.
        this.locked = b ? 1 : 0;
    }

    /**
     * Gets the locked flag.
     * 
     * @return true if locked.
     */
    public boolean isLocked() {
        // Only exactly 1 counts as locked. setLockedAsInt can store other values, and those read
        // as unlocked.
        return this.locked == 1;
    }

    /**
     * Sets the locked flag as int (1 means locked).
     * 
     * @param i the locked value.
     */
    public void setLockedAsInt(int i) {
        this.locked = i;

    }

    /**
     * Gets the locked flag as int (1 means locked).
     * 
     * @return the locked value.
     */
    public int getLockedAsInt() {
        return this.locked;
    }

    /**
     * Checks whether another loaded parameter already has the given name.
     * 
     * @param parameter the parameter to rename.
     * @param newName the new name.
     * @return false if another parameter has the name, true otherwise.
     */
    public boolean checkDuplicateParameterName(IParameter parameter, String newName) {
        // Only the cached collection is checked, so if parameters were never loaded every name
        // passes. The identity test skips the renamed parameter itself, so it may keep its own
        // name. Renaming a to b fails if another parameter is named b.
        if (parameters != null) {
            Iterator<ScriptModuleParameter> iterator = parameters.iterator();
            while (iterator.hasNext()) {
                IParameter param = iterator.next();
                if ((param != parameter) && param.getName().equals(newName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return Returns the actionPurpose.
     */
    public int getActionPurpose() {
        return actionPurpose;
    }

    /**
     * @param actionPurpose The actionPurpose to set.
     */
    public void setActionPurpose(int actionPurpose) {
        this.actionPurpose = actionPurpose;
    }

    public boolean isActionForPresentation() {
        // Example: a purpose of 3 has both bit 1 and bit 2 set, so this method and isActionForWeb
        // both return true. A purpose of 0 sets neither.
        return (actionPurpose & ACTION_PURPOSE_PRESENTATION) > 0;
    }

    public boolean isActionForWeb() {
        return (actionPurpose & ACTION_PURPOSE_WEBVIEW) > 0;
    }

    public void addActionPurposeToMask(int purposeMask) {
        // OR adds bits without touching the others: adding 2 to a purpose of 1 gives 3.
        this.actionPurpose |= purposeMask;
    }

    public void removeActionPurposeToMask(int purposeMask) {
        // AND with the complement clears only the given bits: removing 1 from 3 leaves 2.
        this.actionPurpose &= ~purposeMask;
    }

    public String getActionFullName() {
        // Example: module run in category Tools gives "Tools/run". Without a loadable category the
        // result is the bare name.
        String fullName = "";
        ScriptModuleCategory scriptModuleCategory = getScriptModuleCategory();
        if (scriptModuleCategory != null) {
            fullName = scriptModuleCategory.getName() + "/";
        }
        fullName += name;
        return fullName;
    }

    @Override
    public String toString() {
        String name = this.name;

        // Only a client-side factory triggers the category lookup for the full name. Any other
        // factory shows the bare name, so toString loads no category there. Example:
        // "<ScriptModule @name='Tools/run' @id='7'>".
        if (getFactory() instanceof IVSOFactoryClient) {
            name = getActionFullName();
        }

        return String.format("<%s @name='%s' @id='%s'>", this.getClass().getSimpleName(), name, getId());
    }

    public String getScriptModuleCategoryName() {
        // The category is loaded on demand through getScriptModuleCategory.
        return getScriptModuleCategory().getName();
    }
}

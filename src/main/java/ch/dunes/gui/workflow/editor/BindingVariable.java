package ch.dunes.gui.workflow.editor;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;

/**
 * Represent - a binding variable -
 */
public class BindingVariable {
    // ---------------- Constantes -------------------
    public static String ORIGIN_IN_PARAMETER   = "in-parameter";
    public static String ORIGIN_OUT_PARAMETER  = "out-parameter";
    public static String ORIGIN_ATTRIBUTE      = "attribute";
    public static String ORIGIN_NOT_SET        = "";
    /**
     * Must stay below ORIGIN_NOT_SET, since static fields initialize in text order and that
     * constant is read here.
     */
    public static final BindingVariable NULL_BINDING = new BindingVariable("NULL","Any",ORIGIN_NOT_SET);
    static {
        // The flag has no setter and no constructor parameter, so within this class NULL_BINDING
        // is the only instance for which isExplicitlyNotBound() returns true.
        NULL_BINDING.explicitlyNotBound = true; // NOT BOUND VARIABLE - This instance of BindingVariable is created after ORIGIN_NOT_SET and cannot be set in constructor.
    }

    // ---------------- Vars -------------------
    private String name;
    private String type;
    private String description;
    private String initialValue;
    private Object originObject; // Could be an Attribute or a ScriptModuleParameter
    private String originType;   // Origin of the variable, see the ORIGIN_* constants.
    private boolean explicitlyNotBound; // If it's set to true, the binding variable has been explicitly set to "NOT BOUND" by user.


    // ---------------- Constructor -------------------
    /**
     * Constructor. Create a new binding variable with a given name, type an orgin.
     * @param name
     * @param type
     * @param origin
     */
    public BindingVariable(String name, String type, String origin) {
        // Description and originObject stay null here, so callers that display the description
        // must handle null.
        super();
        this.name = name;
        this.type = type;
        this.originType = origin;
    }

    /**
     * From PAttribute. Prefer the static method.
     * @see #createPAttributeBinding(Attribute)
     * @param att
     */
    public BindingVariable(Attribute att) {
        // att must not be null; every field is read from it at once.
        super();
        this.name = att.getName();
        this.type = att.getTypeAsString();
        this.description = att.getDescription();
        this.originObject = att;
        this.originType = BindingVariable.ORIGIN_ATTRIBUTE;
    }

    /**
     * INTERNAL. From Event : input or result parameters.
     * Prefer the static methods.
     *
     * @see #createInputParameterBinding(ScriptModuleParameter)
     * @see #createOutputParameterBinding(ScriptModuleParameter)
     * @param param
     * @param origin
     */
    protected BindingVariable(ScriptModuleParameter param, String origin) {
        // The origin is stored as given, so the factories below pin it to ORIGIN_IN_PARAMETER or
        // ORIGIN_OUT_PARAMETER.
        super();
        this.name = param.getName();
        this.type = param.getType();
        this.description = param.getDescription();
        this.originObject = param;
        this.originType  = origin;
    }

    // ---------------- Factories -------------------
    /**
     * Create a binding variable from an event.
     */
    public static BindingVariable createInputParameterBinding(ScriptModuleParameter param) {
        return new BindingVariable(param, BindingVariable.ORIGIN_IN_PARAMETER);
    }

    /**
     * Creates a binding variable from an event.
     * @param param
     */
    public static BindingVariable createOutputParameterBinding(ScriptModuleParameter param) {
        return new BindingVariable(param, BindingVariable.ORIGIN_OUT_PARAMETER);
    }

    /**
     * Create a binding variable from an attribute.
     * @param att
     */
    public static BindingVariable createPAttributeBinding(Attribute att) {
        return new BindingVariable(att);
    }

    // ---------------- Getters -------------------
    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Never returns null: a null origin from the three-argument constructor is reported as "".
     */
    public String getOrigin() {
        if(originType != null)
            return originType;
        else
            return "";
    }

    /**
     * @return true if user explicitly set this var to not bound.
     */
    public boolean isExplicitlyNotBound() {
        return explicitlyNotBound;
    }

    /**
     * Set the description of a binding variable.
     * @param value
     */
    public void setDescription(String value) {
        description = value;
    }
}

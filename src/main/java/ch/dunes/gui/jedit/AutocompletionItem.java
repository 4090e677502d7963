/*
 * Value object for one completion entry. It holds a type code that picks its display style, a
 * label shown in the list, the code inserted when the entry is chosen, and an optional
 * description. Variable and attribute items insert their label unchanged, string items insert it
 * wrapped in double quotes, and the other factories take separate completion code and description.
 * Items sort by type, higher codes first, then by label.
 */
package ch.dunes.gui.jedit;

public class AutocompletionItem implements Comparable{
    /**
     * The type codes choose the list style in AutocompletionFrame and the sort order in compareTo,
     * so renumbering changes both.
     */
    public static final int TYPE_VARIABLE = 1;
    public static final int TYPE_STATMENT = 2;
    public static final int TYPE_CLASS = 3;
    public static final int TYPE_ACTION = 4;
    public static final int TYPE_ATTRIBUTE = 5;
    public static final int TYPE_METHOD = 6;
    public static final int TYPE_OTHER = 7;
    public static final int TYPE_STRING = 8;
    
    
    private String displayName;
    private String completionCode;
    private int type;
    /**
     * Stays null unless setDescription or a factory that takes a description sets it.
     */
    private String description;
    
    
    /**
     * Erstellt ein Labelobjekt für einen typisierten Bezeichner.
     */
    public static AutocompletionItem createVariableItem(String variable) {
        return new AutocompletionItem(TYPE_VARIABLE, variable);
    }
    
    /**
     * Erstellt ein Labelobjekt für einen Attribut.
     */
    public static AutocompletionItem createAttributeItem(String variable) {
        return new AutocompletionItem(TYPE_ATTRIBUTE, variable);
    }

    /**
     * Erstellt ein Labelobjekt für einen Stringliteral.
     */
    public static AutocompletionItem createStringItem(String literal) {
        AutocompletionItem item = new AutocompletionItem(TYPE_STRING, literal);
        // The literal abc is listed as abc but inserted as "abc"; quotes inside the literal are
        // not escaped.
        item.setCompletionCode('"'+literal+'"');
        return item;
    }
    
    /**
     * Erstellt ein Labelobjekt für einen Methodenaufruf.
     */
    public static AutocompletionItem createMethodItem(String variable, String completion, String description) {
        AutocompletionItem item = new AutocompletionItem(TYPE_METHOD, variable);
        item.setCompletionCode(completion);
        item.setDescription(description);
        return item;
    }

    /**
     * Erstellt ein Labelobjekt für eine DUNES-Aktion.
     */
    public static AutocompletionItem createActionItem(String variable, String completion, String description) {
        AutocompletionItem item = new AutocompletionItem(TYPE_ACTION, variable);
        item.setCompletionCode(completion);
        item.setDescription(description);
        return item;
    }

    /**
     * Erstellt ein Labelobjekt für eine Jave-Klasse
     */
    public static AutocompletionItem createClassItem(String variable, String completion, String description) {
        AutocompletionItem item = new AutocompletionItem(TYPE_CLASS, variable);
        item.setCompletionCode(completion);
        item.setDescription(description);
        return item;
    }
    
    /**
     * Erstellt ein Labelobjekt für ein JavaStatment.
     */
    public static AutocompletionItem createStatment(String variable, String completion, String description) {
        AutocompletionItem item = new AutocompletionItem(TYPE_STATMENT, variable);
        item.setCompletionCode(completion);
        item.setDescription(description);
        return item;
    }
    
    
    /**
     * Creates a new item
     */
    public AutocompletionItem(int type, String displayName) {
        this.displayName = displayName;
        // The inserted code defaults to the label; only the factories that need other text replace
        // it.
        this.completionCode = displayName;
        this.type = type;
    }
    
    /**
     * @return Returns the completionCode.
     */
    public String getCompletionCode() {
        return completionCode;
    }
    /**
     * @param completionCode The completionCode to set.
     */
    public void setCompletionCode(String completionCode) {
        this.completionCode = completionCode;
    }
    /**
     * @return Returns the displayName.
     */
    public String getDisplayName() {
        return displayName;
    }
    /**
     * @param displayName The displayName to set.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }
    /**
     * @param type The type to set.
     */
    public void setType(int type) {
        this.type = type;
    }
    
    
    public int compareTo(Object o) {
        int compare = 0;
        if(o instanceof AutocompletionItem) {
            AutocompletionItem otherItem = (AutocompletionItem) o;
            // Subtracting this type from the other's puts higher codes first: a string item (8)
            // against a variable item (1) gives 1 - 8, which is negative, so the string item sorts
            // first.
            compare = otherItem.getType() - this.getType();
            if(compare == 0) {
                // Within one type, labels use String.compareTo, so uppercase letters sort before
                // lowercase ones.
                compare = this.getDisplayName().compareTo(otherItem.getDisplayName());
            }
        }
        // Any object that isn't an AutocompletionItem compares as equal.
        return compare;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    public boolean matchString(String s) {
        // Case-sensitive prefix test on the label, not on the completion code: get matches getName
        // but not GetName.
        if(displayName.startsWith(s)) {
            return true;
        } 
        return false;
    }
}

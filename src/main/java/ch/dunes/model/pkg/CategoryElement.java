/*
 * Holds a category's name and description, copied from one of several category types or given
 * directly, and renders them as an XML entry fragment with each value wrapped in CDATA. The typed
 * constructors copy both values once when the object is built.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.workflow.WorkflowCategory;

import java.io.Serializable;

/**
 * Describes a category in a package.
 */
public class CategoryElement implements Serializable {

    /**
     * Fixed serial version, so instances serialized earlier still deserialize as long as it is
     * unchanged.
     */
    private static final long serialVersionUID = 1;

    private String name;

    private String description;

    /**
     * @param name the name of the category
     * @param description the description of the category
     */
    public CategoryElement(String name, String description) {
        super();
        setName(name);
        setDescription(description);
    }

    /**
     * Leaves name and description null until the setters are called.
     */
    public CategoryElement() {
    }

    /**
     * Constructor for CategoryElement.
     * @param category the category of the scriptmodules
     */
    public CategoryElement(ScriptModuleCategory category) {
        super();
        // The category argument must not be null, or the call to getName throws
        // NullPointerException.
        setName(category.getName());
        setDescription(category.getDescription());
    }
    
    public CategoryElement(PolicyTemplateCategory category) {
        super();
        setName(category.getName());
        setDescription(category.getDescription());
    }
    
    public CategoryElement(WorkflowCategory category) {
        super();
        setName(category.getName());
        setDescription(category.getDescription());
    }
    
    public CategoryElement(ResourceElementCategory category) {
        super();
        setName(category.getName());
        setDescription(category.getDescription());
    }

    public CategoryElement(ConfigurationElementCategory category) {
        super();
        setName(category.getName());
        setDescription(category.getDescription());
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Set the description of the category.
     * @param desc the description
     */
    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Set the name of the category.
     * @param name name of the category
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return used to make XML output
     */
    public String getXml() {
        // Produces <entry><name>…</name><desc>…</desc></entry> followed by a newline; the desc
        // element is left out entirely when description is null, so readers must treat it as
        // optional.
        StringBuffer buf = new StringBuffer("<entry>");
        buf.append("<name>");
        buf.append("<![CDATA[");
        buf.append(escapeCdata(this.name));
        buf.append("]]>");
        buf.append("</name>");
        if (this.description != null) {
            buf.append("<desc>");
            buf.append("<![CDATA[");
            buf.append(escapeCdata(this.description));
            buf.append("]]>");
            buf.append("</desc>");
        }
        buf.append("</entry>\n");
        return buf.toString();
    }

    /**
     * Splits any CDATA end marker so the text cannot close the CDATA section.
     */
    private static String escapeCdata(String text) {
        // Example: "a]]>b" becomes "a]]]]><![CDATA[>b"; inside the CDATA wrapper this ends one
        // section after "a]]" and opens a new one starting with ">b", so a parser rejoins the text
        // to "a]]>b". Null passes through unchanged.
        return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
    }
}

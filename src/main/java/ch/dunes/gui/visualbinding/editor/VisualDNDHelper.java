package ch.dunes.gui.visualbinding.editor;

import java.awt.datatransfer.DataFlavor;

/**
 * Helper class to create DataFlavors for workflow visual objects.
 */
public class VisualDNDHelper {
    /**
     * Prevent instantiation.
     */
    private VisualDNDHelper() {}
    
    /**
     * Not final, but workflowVisualDataFlavor is built from the value present at class
     * initialisation.
     */
    public static String DUNES_WORKFLOW_VISUAL_MIME_TYPE = "dunes/workflow-visual";
    public static String DUNES_VISUAL_TYPE = "visual-class";
    
    public final static DataFlavor workflowVisualDataFlavor = new DataFlavor( DUNES_WORKFLOW_VISUAL_MIME_TYPE, "Dunes Workflow Visual Transfere");
    /**
     * Creates a DataFlavor whose MIME type carries the given visual class as parameter.
     *
     * @param visualClass the visual class, also used as human readable name
     *
     * @return the new DataFlavor
     */
    public static DataFlavor getDataFlavor(String visualClass) {        
        // The visual class "Foo" gives "dunes/workflow-visual; visual-class=Foo". The value is
        // inserted without quoting.
        return new DataFlavor( new StringBuilder(DUNES_WORKFLOW_VISUAL_MIME_TYPE)
                                    .append("; ")
                                    .append(DUNES_VISUAL_TYPE)
                                    .append("=")
                                    .append(visualClass).toString(), visualClass);
    }
    
}

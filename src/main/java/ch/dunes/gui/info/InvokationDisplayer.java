/*
 * Produces display text for an object by evaluating the stored expression methodName on it through
 * Reflector, optionally prefixed by base. It returns the same icon for every object; the
 * constructors differ only in which of base and icon stay null.
 */
package ch.dunes.gui.info;

import ch.dunes.reflection.Reflector;

import javax.swing.Icon;

public class InvokationDisplayer implements ObjectDisplayer {
    public String methodName;
    public String base;
    public Icon icon;

    public InvokationDisplayer(String methodName) {
        super();
        this.methodName = methodName;
    }

    public InvokationDisplayer(String methodName, Icon icon) {
        super();
        this.methodName = methodName;
        this.icon = icon;
    }

    public InvokationDisplayer(String methodName, String base) {
        super();
        this.methodName = methodName;
        this.base = base;
    }

    public InvokationDisplayer(String methodName, String base, Icon icon) {
        super();
        this.methodName = methodName;
        this.base = base;
        this.icon = icon;
    }

    /**
     * Null objects give <<NULL>>, and a failing or null-valued evaluation gives empty text. With
     * base Id and a result of 42 the text is Id:42, and a failure gives Id:.
     */
    public String getDisplayableName(Object object) {
        if (object == null) {
            return "<<NULL>>";
        }

        String returnCode = "";
        try {
            Object x = Reflector.invokeExpressionOnTarget(methodName, object);
            if (x != null) {
                returnCode = x.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnCode = "";
        }

        if (base != null) {
            returnCode = base + ":" + returnCode;
        }

        return returnCode;
    }

    public Icon getDisplayableIcon(Object object) {
        return icon;
    }
}

package ch.dunes.web.webview.components;

import ch.dunes.web.webview.UtilWebviewComponent;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.listener.ListenerInvoker;
import org.jboss.logging.Logger;

/**
 * ActionScript runs an Action. The executed action and its optional parameters
 * are taken from the <code>action</code> and optional
 * <code>actionParameters</code> parameters. The action name may be prefixed
 * with <code>attribute:</code>, this prefix is removed before execution. By
 * setting the optional boolean <code>isStatic</code> to true, the action is
 * executed as a static action.
 * <p>
 * If a listener is defined, it is invoked with the result of the action as
 * its only listener parameter.
 * </p>
 */
public abstract class ActionScript extends AbstractComponent {
    /** The logger. */
    public static final Logger log = Logger.getLogger(ActionScript.class);

    /** Name of the component. */
    public static final String name = "ActionScript";

    // *****************************************************************
    // PARAMETERS
    // *****************************************************************

    /**
     * Action to evaluate.
     * 
     * @return string value of the action
     */
    @Parameter(name = "action", required = true)
    public abstract String getAction();

    /**
     * Gets the list of the action parameters.
     * 
     * @return the action parameters
     */
    @Parameter(name = "actionParameters", required = false)
    public abstract Object[] getActionParameters();

    /**
     * Listener invoked with the result of the action.
     * 
     * @return the listener
     */
    @Parameter
    public abstract IActionListener getListener();

    /**
     * Indicates whether the action is executed as a static action. Defaults to
     * false.
     * 
     * @return true if static, false otherwise
     */
    @Parameter(name = "isStatic", required = false, defaultValue = "ognl:false")
    public abstract boolean isStatic();

    /**
     * Gets the listener invoker.
     * 
     * @return the listener invoker
     */
    @InjectObject("infrastructure:listenerInvoker")
    public abstract ListenerInvoker getListenerInvoker();

    /**
     * Evaluates the action and, if a listener is set, passes the result to it.
     * 
     * @param writer
     *            markup writer
     * @param cycle
     *            request cycle
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        // During a rewind the method returns early, so the action only runs while the page renders
        // and the listener is never invoked from a rewind.
        if (cycle.isRewinding()) {
            return;
        }

        // Execute the action.
        String actionName = getAction();

        // The prefix match ignores case, so "Attribute:myAction" is stripped as well; the rest of
        // the name keeps its case. For example, "attribute:myAction" becomes "myAction".
        if (actionName.toLowerCase().startsWith("attribute:")) {
            actionName = actionName.substring("attribute:".length());
        }

        // The action runs whether or not a listener is bound; its result is only passed on when
        // one is.
        Object result;
        if (isStatic()) {
            result = UtilWebviewComponent.executeStaticAction(actionName, getActionParameters(), this);
        } else {
            result = UtilWebviewComponent.executeAction(actionName, getActionParameters(), this);
        }

        if (getListener() != null) {
            setReturnObject(result, cycle);
        }
    }

    /**
     * <p>sets ActionScript return object.</p>
     *
     * @param object a {@link java.lang.Object} object.
     * @param cycle a {@link org.apache.tapestry.IRequestCycle} object.
     */
    public void setReturnObject(Object object, IRequestCycle cycle) {
        // The result is exposed as the only listener parameter for this one invocation. The
        // finally block clears it even if the listener throws, so later listeners in the same
        // cycle do not see it.
        try {
            cycle.setListenerParameters(new Object[] {
                object
            });

            getListenerInvoker().invokeListener(this.getListener(), this, cycle);

        } finally {
            cycle.setListenerParameters(null);
        }
    }

    
}

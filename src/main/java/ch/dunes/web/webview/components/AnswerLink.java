/*
 * Supplies a webform link with its target, a workflow token found either by webview attribute name
 * or by token id, together with the "answer" command. checkAndSetObjectParameter checks that
 * exactly one of the two parameters is given, resolves the token into the inherited webformObject
 * field and rejects missing, unset or non-token values. isAutostartQualifierDefined then reads
 * that field, so it depends on the check having run first. The object parameter name and value
 * reuse the same non-blank test, so they follow whichever of the two parameters was supplied.
 */
package ch.dunes.web.webview.components;

import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.webform.WebformUtil;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

/**
 * This webview component generates a link to answer the workflow which is
 * represented by the specified workflow token.<br>
 * Exactly one of the parameters must be defined:
 * <ul>
 * <li><b>workflowToken</b>: the workflow token attribute name</li>
 * <li><b>workflowTokenId</b>: The id of the workflow token</li>
 * </ul>
 * Example:
 * 
 * <pre>
 * &lt;vmo:AnswerLink workflowToken=&quot;attribute:workflowToken&quot;&gt;Answer To My Workflow&lt;/vmo:AnswerLink&gt;
 * </pre>
 */
public abstract class AnswerLink extends WebformLink {

    // **************************************************************
    // Static members
    // **************************************************************

    /** The logger. */
    private static final Logger log = Logger.getLogger(AnswerLink.class);

    /** The name. */
    private final static String name = "AnswerLink";

    // **************************************************************
    // Stuff overridden from parent class
    // **************************************************************

    /** {@inheritDoc} */
    protected String getName() {
        return name;
    }

    /**
     * getWorkflowToken().
     *
     * @return a {@link java.lang.String} object.
     */
    public abstract String getWorkflowToken();

    /**
     * Id of the workflow token, the alternative to getWorkflowToken; checkAndSetObjectParameter
     * makes the two mutually exclusive.
     */
    public abstract String getWorkflowTokenId();

    /**
     * checkAndSetObjectParameter.
     */
    @Override
    protected void checkAndSetObjectParameter() {

        // Check input object
        if (StringUtil.isBlank(this.getWorkflowToken()) && StringUtil.isBlank(this.getWorkflowTokenId())) {
            // Values that StringUtil.isBlank reports as blank count as absent, so an empty
            // parameter is treated like a missing one.
            throw new ApplicationRuntimeException("AnswerLink component error: 'workflowToken' and 'workflowTokenId' cannot be both null. At least one parameter must be defined.");
        }
        if (!StringUtil.isBlank(this.getWorkflowToken()) && !StringUtil.isBlank(this.getWorkflowTokenId())) {
            // Rejecting the case where both are set keeps the ternaries in getObjectParameterName
            // and getObjectParameterValue unambiguous.
            throw new ApplicationRuntimeException("AnswerLink component error: 'workflowToken' and 'workflowTokenId' cannot be both defined. Only one parameter must be defined.");
        }

        // workflow token
        String wvFolder = WebviewHelper.getWebviewFolder(AnswerLink.this);
        // The folder is checked before branching, so it is required even on the id path, although
        // only the attribute lookup uses it.
        if (StringUtil.isBlank(wvFolder)) {
            throw new ApplicationRuntimeException("AnswerLink component error: Can't deduct the webview name.");
        }
        if (!StringUtil.isBlank(this.getWorkflowToken())) {
            // Attribute path: the name is resolved against the visitor's attributes for this
            // webview folder.
            webformObject = WebVisitor.getWebVisitor(this.getPage().getRequestCycle()).getAttribute(wvFolder, this.getWorkflowToken());
        } else {
            // Id path: the token is looked up through WebformUtil for the current request cycle.
            webformObject = WebformUtil.getWorkflowToken(this.getWorkflowTokenId(), getPage().getRequestCycle());
        }
        // Three failure cases follow, each naming whichever parameter was used: no value at all, a
        // NullObject meaning the value exists but holds nothing, or a value of another type.
        if (webformObject == null) {
            if (!StringUtil.isBlank(this.getWorkflowToken())) {
                throw new ApplicationRuntimeException("AnswerLink component error: 'workflowToken' parameter value ('" + this.getWorkflowToken() + "') is not defined" + " in the list of the Webview attribute");
            } else {
                throw new ApplicationRuntimeException("AnswerLink component error: 'workflowTokenId' parameter value ('" + this.getWorkflowTokenId() + "') is not the id of a workflow token");
            }
        } else if (webformObject instanceof TypeConverter.NullObject) {
            if (!StringUtil.isBlank(this.getWorkflowToken())) {
                throw new ApplicationRuntimeException("AnswerLink component error: 'workflowToken' parameter value ('" + this.getWorkflowToken() + "') is not set");
            } else {
                throw new ApplicationRuntimeException("AnswerLink component error: 'workflowTokenId' parameter value ('" + this.getWorkflowTokenId() + "') is not set");
            }
        } else if (!(webformObject instanceof WorkflowToken)) {
            if (!StringUtil.isBlank(this.getWorkflowToken())) {
                throw new ApplicationRuntimeException("AnswerLink component error: 'workflowToken' parameter value ('" + this.getWorkflowToken() + "') is not a WorkflowToken");
            } else {
                throw new ApplicationRuntimeException("AnswerLink component error: 'workflowTokenId' parameter value ('" + this.getWorkflowTokenId() + "') is not a WorkflowToken");
            }
        }

    }

    /** {@inheritDoc} */
    protected boolean isAutostartQualifierDefined() {
        // This relies on checkAndSetObjectParameter having run first; otherwise the cast can fail.
        WorkflowToken workflowToken = (WorkflowToken)webformObject;
        // The input is looked up by the token's id; when none exists the error is logged and
        // thrown rather than the method returning false.
        WorkflowInput workflowInput = WebformUtil.getWorkflowInput(workflowToken.getId(), getPage().getRequestCycle());
        if (workflowInput == null) {
            String msg = "AnswerLink component error: there is no workflow input for the workflow token "
                    + workflowToken.getDisplayTitle() + " (id: " + workflowToken.getId();
            log.warn(msg);
            throw new ApplicationRuntimeException(msg);
        }

        // The autostart decision is taken from the input's presentation.
        return WebformUtil.isWorkflowInAutoStartMode(workflowInput.getPresentation());
    }

    /** {@inheritDoc} */
    protected String getCommandParameterValue() {
        // Fixed command value for every link this component produces.
        return "answer";
    }

    /** {@inheritDoc} */
    protected String getObjectParameterName() {
        // For example, with workflowTokenId set and workflowToken blank, the name is
        // "workflowTokenId" and getObjectParameterValue returns that id.
        return (!StringUtil.isBlank(this.getWorkflowToken())) ? "workflowToken" : "workflowTokenId";
    }

    /** {@inheritDoc} */
    protected String getObjectParameterValue() {
        return (!StringUtil.isBlank(this.getWorkflowToken())) ? this.getWorkflowToken() : this.getWorkflowTokenId();
    }

    /** {@inheritDoc} */
    protected String addObjectParameters(String query) {
        // No extra parameters are added, so the query is returned unchanged.
        return query;
    }

}

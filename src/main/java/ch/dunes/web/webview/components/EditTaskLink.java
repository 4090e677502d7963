package ch.dunes.web.webview.components;

import ch.dunes.model.task.Task;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

/**
 * This webview component generates a link to the page which edits the specified task.<br>
 * Exactly one of the parameters must be defined:
 * <ul>
 * 	<li><b>task</b>: the task attribute name</li>
 * 	<li><b>taskId</b>: The id of the task</li>
 * </ul>
 * Example:
 * <pre>
 * 		&lt;vmo:EditTaskLink task="attribute:task"&gt;Edit task&lt;/vmo:EditTaskLink&gt;
 * </pre>
 * <p>
 * The optional parameters <b>returnUrl</b> and <b>cancelUrl</b> are passed to the "Edit task" page.
 * </p>
 * <p>
 * There is an additional optional parameter <b>webformPage</b>. This one allows to define the page of the webview
 * which will be displayed to edit the specified task.
 * </p>
 */
public abstract class EditTaskLink extends AbstractComponent {

	// **************************************************************
	// STATIC
	// **************************************************************
	
	/** The logger. */
	private final static Logger log = Logger.getLogger(EditTaskLink.class);
	
	private final static String name = "EditTaskLink";
	
	// **************************************************************
	// PARAMETERS
	// **************************************************************
	
	/*
	 * Gets the task attribute name.
	 * @return a {@link java.lang.String} object.
	 */
	public abstract String getTask();
	
	public abstract String getTaskId();

    
	/**
	 * This parameter, when specified, overrides the default return URL.
	 * @return the return URL
	 */
	public abstract String getReturnUrl();
	
	/**
	 * This parameter, when specified, overrides the default cancel URL.
	 * @return the cancel URL
	 */
	public abstract String getCancelUrl();
	
    /**
     * This parameter allows to specify the webform page
     * to use when editing the task. Defaults to <code>system/editTask.html</code>.
     *
     * @return the webform page
     */
    public abstract String getWebformPage();

	public abstract boolean isDialog();

	
	// **************************************************************
	// Operations
	// **************************************************************

	/*
	 * @see org.apache.tapestry.AbstractComponent#renderComponent(org.apache.tapestry.IMarkupWriter, org.apache.tapestry.IRequestCycle)
	 */
	@SuppressWarnings("unused")
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		
		// Exactly one of task and taskId must be given; a blank value counts as not given.
		if (StringUtil.isBlank(this.getTask()) && StringUtil.isBlank(this.getTaskId())) {
			throw new ApplicationRuntimeException("EditTaskLink component error: 'task' and 'taskId' cannot be both null. At least one parameter must be defined.");
		}
		if (!StringUtil.isBlank(this.getTask()) && !StringUtil.isBlank(this.getTaskId())) {
			throw new ApplicationRuntimeException("EditTaskLink component error: 'task' and 'taskId' cannot be both defined. Only one parameter must be defined.");
		}
		
		// task
		String wvFolder = WebviewHelper.getWebviewFolder(EditTaskLink.this);
		// The webview folder is required even when only taskId is given, because it is checked
		// before any lookup.
		if (StringUtil.isBlank(wvFolder)) {
			throw new ApplicationRuntimeException("EditTaskLink component error: Can't deduct the webview name.");
		}
		// Only a task named by attribute is resolved and type-checked; a taskId goes into the URL
		// without lookup.
		if (!StringUtil.isBlank(this.getTask())) {
			Object object = WebVisitor.getWebVisitor(this.getPage().getRequestCycle()).getAttribute(wvFolder, this.getTask());
			if (object == null) {
				throw new ApplicationRuntimeException("EditTaskLink component error: 'task' parameter value ('" + this.getTask() + "') is not defined" +
						" in the list of the Webview attribute");
			}
			else if (object instanceof TypeConverter.NullObject) {
				throw new ApplicationRuntimeException("EditTaskLink component error: 'task' parameter value ('" + this.getTask() + "') is not set");
			}
			else if (!(object instanceof Task)) {
				throw new ApplicationRuntimeException("EditTaskLink component error: 'task' parameter value ('" + this.getTask() + "') is not a Task");
			}
		}

		// Compute task url
		String closeIFormUrl = "~/system/closeiform.html";
		// Only null or empty falls back to system/editTask.html; a whitespace-only value is kept.
		String webformPage = this.getWebformPage();
		if (webformPage == null || webformPage.length() == 0) {
			webformPage = "system/editTask.html";
		}
		// For example, the default page with task "myTask" gives
		// "system/editTask.html?task=myTask".
		if (StringUtil.isBlank(this.getTask())) {
		    webformPage = webformPage + "?taskId=" + getTaskId();
		}
		else {
		    webformPage = webformPage + "?task=" + getTask();
		}
		// Without an explicit return URL, a dialog closes the form and a plain link goes back to
		// the current page, e.g. "/Home.html". The value is URL-encoded before it is appended.
		String returnUrl = this.getReturnUrl();
		if (returnUrl == null || returnUrl.length() == 0) {
		    if (this.isDialog()) {
		    	returnUrl = closeIFormUrl;
		    }
		    else {
		    	returnUrl = "/" + this.getPage().getPageName() + ".html";
		    }
        }
		webformPage = webformPage + "&returnUrl=" + Util.EncodeUrl(returnUrl);
		String cancelUrl = this.getCancelUrl();
		// The cancel URL follows the same default rule as the return URL.
		if (cancelUrl == null || cancelUrl.length() == 0) {
		    if (this.isDialog()) {
		    	cancelUrl = closeIFormUrl;
		    }
		    else {
		    	cancelUrl = "/" + this.getPage().getPageName() + ".html";
		    }
		}
		webformPage = webformPage + "&cancelUrl=" + Util.EncodeUrl(cancelUrl);
		
		String url = null;

		// <a> tag
		writer.begin("a");

		// In dialog mode the page is requested without an HTML body and opened by
		// dunes.IForm.show. onClick returns that call's result and href is "#".
		if (this.isDialog()) {
		    webformPage = webformPage + "&withoutHtmlBody=true";
		    url = WebviewHelper.getWebviewUrl(EditTaskLink.this) + "/" + webformPage;
		    if (log.isDebugEnabled()) log.debug("Webform link: " + url);
			String javascript = "return dunes.IForm.show('" + url + "');";
			writer.attribute("onClick", javascript);
			writer.attribute("href", "#");
		}
		else {
		    url = WebviewHelper.getWebviewUrl(EditTaskLink.this) + "/" + webformPage;
		    if (log.isDebugEnabled()) log.debug("Webform link: " + url);
			writer.attribute("href", url);
		}

		// Informal parameters are written inside the same <a> tag, after href and onClick.
		this.renderInformalParameters(writer, cycle);
		
		// Renders the body
		this.renderBody(writer, cycle);
		
		// </a>
		writer.end();
	}
	
	
}

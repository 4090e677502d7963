package ch.dunes.model.debugger;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;

/**
 * Where a debugged workflow token is: the object (workflow or action), element and line its
 * script runs at, and the stepping flags the ScriptingDebugger reads and the step commands set.
 * The Debugger MBean keeps one per workflow token.
 */
public class DebugLocation extends DunesObject {

	private static final long serialVersionUID = 1L;

	// public, so ObjectFactoryHelper.resetObject copies them into the client's registered copy
	public String workflowTokenId;

	public String dunesObjectId;

	public String dunesObjectType;

	public String elementName;

	public int lineNumber = -1;

	public boolean interactive;

	public boolean goNextLine;

	public boolean goNextElement;

	public boolean stepInto;

	public boolean stepReturn;

	private transient WorkflowToken workflowToken;

	public DebugLocation(String id) {
		super(id);
	}

	public DebugLocation(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public String getDunesObjectName() {
		return "DebugLocation";
	}

	public void invalidate() {
		super.invalidate();
		workflowToken = null;
	}

	public String getWorkflowTokenId() {
		return workflowTokenId;
	}

	public void setWorkflowTokenId(String workflowTokenId) {
		this.workflowTokenId = workflowTokenId;
		workflowToken = null;
	}

	/**
	 * The token is loaded from the factory on first use; null when it can't be had.
	 */
	public WorkflowToken getWorkflowToken() {
		if (workflowToken == null && workflowTokenId != null && getFactory() instanceof IWorkflowFactory) {
			try {
				workflowToken = ((IWorkflowFactory) getFactory()).getWorkflowTokenForId(workflowTokenId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return workflowToken;
	}

	/**
	 * The object the script belongs to, looked up by its type and id; null when it is not found.
	 */
	public Object getObject(IVSOFactory factory) {
		if (factory == null || dunesObjectType == null || dunesObjectId == null) {
			return null;
		}
		try {
			DunesQueryResult result = factory.findForQuery(dunesObjectType, new DunesQuery(new QueryExpressionEqual("id", dunesObjectId)));
			if (result != null && result.getElements() != null && result.getElements().size() == 1) {
				return result.getElements().get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getDunesObjectId() {
		return dunesObjectId;
	}

	public void setDunesObjectId(String dunesObjectId) {
		this.dunesObjectId = dunesObjectId;
	}

	public String getDunesObjectType() {
		return dunesObjectType;
	}

	public void setDunesObjectType(String dunesObjectType) {
		this.dunesObjectType = dunesObjectType;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public boolean getInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean getGoNextLine() {
		return goNextLine;
	}

	public void setGoNextLine(boolean goNextLine) {
		this.goNextLine = goNextLine;
	}

	public boolean getGoNextElement() {
		return goNextElement;
	}

	public void setGoNextElement(boolean goNextElement) {
		this.goNextElement = goNextElement;
	}

	public boolean getStepInto() {
		return stepInto;
	}

	public void setStepInto(boolean stepInto) {
		this.stepInto = stepInto;
	}

	public boolean getStepReturn() {
		return stepReturn;
	}

	public void setStepReturn(boolean stepReturn) {
		this.stepReturn = stepReturn;
	}

	public String toString() {
		return "DebugLocation[" + dunesObjectType + ":" + dunesObjectId + "/" + elementName + ":" + lineNumber + "]";
	}
}

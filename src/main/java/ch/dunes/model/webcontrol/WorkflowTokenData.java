/*
 * Describes one workflow run as a serializable bean filled only through setters. It holds the
 * run's id and title, the workflow id, the current item and its state, the global state, the start
 * and end dates, and an XML content string. Every value is a String, so states and dates are kept
 * exactly as set, with no parsing or checking here.
 */
package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * The state of a workflow run, as exchanged with the web control center. Dates are in string form.
 */
public class WorkflowTokenData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String title;

	private String workflowId;

	private String currentItemName;

	private String currentItemState;

	private String globalState;

	private String startDate;

	private String endDate;

	private String xmlContent;

	/**
	 * The only constructor. Every field stays null until its setter is called, so readers must
	 * expect null, for example an end date that was never set.
	 */
	public WorkflowTokenData() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getCurrentItemName() {
		return currentItemName;
	}

	public void setCurrentItemName(String currentItemName) {
		this.currentItemName = currentItemName;
	}

	public String getCurrentItemState() {
		return currentItemState;
	}

	public void setCurrentItemState(String currentItemState) {
		this.currentItemState = currentItemState;
	}

	/**
	 * Holds the state of the whole run, apart from currentItemState, which belongs to the current
	 * item.
	 */
	public String getGlobalState() {
		return globalState;
	}

	public void setGlobalState(String globalState) {
		this.globalState = globalState;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}
}

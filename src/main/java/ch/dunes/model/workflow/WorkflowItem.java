/*
 * Base type for one node of a workflow graph. It holds layout, display data, a content mode, and
 * in and out parameter bindings. Links to the next item and to the catch item are stored as names,
 * which are serialized, and resolved lazily to item objects through the owning workflow, which is
 * transient. Setting a name clears the cached item so the next getter looks it up again, while
 * setting an item also rewrites the stored name.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

/**
 * 
 * WorkflowItem represents the smalest unit that is part of a Workflow instance.
 * <p>
 * Every WorkflowItem has a name, a displayName, a description, a location (graphX and graphY attributes)
 * and a content mode.
 * <p>
 * Ever Workflow Item has its own in binding and out binding. 
 * 
 */
public abstract class WorkflowItem implements Cloneable, Serializable {

	/**
	 * Read-write is represented by null, so an item whose mode was never set counts as read-write.
	 */
	public static final String CONTENT_MODE_READWRITE = null;
	public static final String CONTENT_MODE_READONLY = "r";
	public static final String CONTENT_MODE_OBFUSCATE = "x";

	private String m_displayName;
	private String m_description;
	private double m_graphX, m_graphY;
	private String m_itemColor;
	private String m_name;
	private String m_outName;
	private String m_catchName;
	private String m_contentMode;
	private String m_businessStatusChange;
	/**
	 * Transient: after deserialization the workflow and the cached link items are null, so
	 * setWorkflow must be called before getOutItem or getCatchItem.
	 */
	private transient Workflow m_workflow;
	private transient WorkflowItem m_outItem;
	private transient WorkflowItem m_catchItem;
	private transient int errorLevel = 0;
	/**
	 * Bindings stay null until the first add, so the getters may return null.
	 */
	private Collection<BindingElement> m_inBinding;
	private Collection<BindingElement> m_outBinding;
	private String exceptionBindingName;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getOutName() {
		return m_outName;
	}

	public void setOutName(String name) {
		m_outName = name;
		m_outItem = null;
	}

	public WorkflowItem getOutItem() {
		if (m_outItem == null) {	
			// Needs setWorkflow first, since a null workflow throws NullPointerException. If the
			// lookup returns null, the cache stays empty and the next call searches again.
			m_outItem = m_workflow.findItemWithName(m_outName);
		}
		return m_outItem;
	}

	public void setOutItem(WorkflowItem item) {
		m_outItem = item;
		if (m_outItem != null) {
			m_outName = item.getName();
		} else {
			// Clearing stores an empty name rather than null; validateWorkflow then counts "" as a
			// target instead of replacing it with "_exit".
			m_outName = "";
		}
	}

	public WorkflowItem getCatchItem() {
		if (m_catchItem == null) {
			m_catchItem = m_workflow.findItemWithName(m_catchName);
		}
		return m_catchItem;
	}

	public void setCatchItem(WorkflowItem item) {
		m_catchItem = item;
		if (m_catchItem != null) {
			m_catchName = item.getName();
		} else {
			// An empty name means no handler: isExceptionCatched returns false for both null and
			// "".
			m_catchName = "";
		}
	}

	public Workflow getWorkflow() {
		return m_workflow;
	}

	public void setWorkflow(Workflow wf) {
		m_workflow = wf;
	}

	public void setDisplayName(String name) {
		m_displayName = name;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public void setDescription(String desc) {
		m_description = desc;
	}

	public String getDescription() {
		return m_description;
	}

	public void setLocation(double x, double y) {
		m_graphX = x;
		m_graphY = y;
	}

	public double getGraphX() {
		return m_graphX;
	}

	public double getGraphY() {
		return m_graphY;
	}

	public Object clone() {
		return null;
	}

	public String getContentMode() {
		return m_contentMode;
	}

	public void setContentMode(String contentMode) {
		m_contentMode = contentMode;
	}
	
	public Collection<BindingElement> getInBinding() {
		return m_inBinding;
	}

	public void setInBinding(Collection<BindingElement> inBinding) {
		m_inBinding = inBinding;
	}
	
	public void addInBinding(BindingElement inBindingElement) {
		if (m_inBinding == null) {
			m_inBinding = new Vector<BindingElement>();
		}
		// Created lazily as a Vector, so duplicates are kept and remove deletes only the first
		// equal element.
		m_inBinding.add(inBindingElement);
	}
	
	public void removeInBinding(BindingElement inBindingElement) {
		if (m_inBinding != null) {
			m_inBinding.remove(inBindingElement);
		}
	}

	public Collection<BindingElement> getOutBinding() {
		return m_outBinding;
	}

	public void setOutBinding(Collection<BindingElement> outBinding) {
		m_outBinding = outBinding;
	}
	
	public void addOutBinding(BindingElement outBindingElement) {
		if (m_outBinding == null) {
			m_outBinding = new Vector<BindingElement>();
		}
		m_outBinding.add(outBindingElement);
	}
	
	public void removeOutBinding(BindingElement outBindingElement) {
		if (m_outBinding != null) {
			m_outBinding.remove(outBindingElement);
		}
	}

	public String getItemColor() {
		return m_itemColor;
	}

	public void setItemColor(String itemColor) {
		m_itemColor = itemColor;
	}

	public String getBusinessStatusChange() {
		return m_businessStatusChange;
	}

	public void setBusinessStatusChange(String businessStatusChange) {
		m_businessStatusChange = businessStatusChange;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getCatchName() {
		return m_catchName;
	}

	public void setCatchName(String catchName) {
		m_catchName = catchName;
		m_catchItem = null;
	}
	
	public boolean isExceptionCatched() {
		return m_catchName != null && !"".equals(m_catchName); 
	}
	
	public BindingElement findOutBinding(String parameterName) {
		if (m_outBinding != null && parameterName != null) {
			for (BindingElement oBE : m_outBinding) {
				// Matches on the local name, not the export name that remapBindingElement
				// compares; the first match wins.
				if (parameterName.equals(oBE.getLocalName())) return oBE;
			}
		}
		return null;
	}

	public String getExceptionBindingName() {
		return exceptionBindingName;
	}

	public void setExceptionBindingName(String exceptionBindingName) {
		this.exceptionBindingName = exceptionBindingName;
	}
}

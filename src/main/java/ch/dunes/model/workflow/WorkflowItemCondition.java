/*
 * Adds a second, alternative exit to a runnable item, using the same name-plus-cached-item scheme
 * as the normal out link. The name is stored, the item is resolved lazily through the workflow,
 * and clearing the item leaves an empty name.
 */
package ch.dunes.model.workflow;

public abstract class WorkflowItemCondition extends WorkflowItemRunnable {
	
	private static final long serialVersionUID = 2L;
	
	private String m_altOutName;
	public transient WorkflowItem m_altOutItem;
	
	public String getAltOutName() {
		return m_altOutName;
	}
	
	public void setAltOutName(String name) {
		m_altOutName = name;
		m_altOutItem = null;
	}

	public WorkflowItem getAltOutItem() {
		if (m_altOutItem == null) {	
			m_altOutItem = getWorkflow().findItemWithName(m_altOutName);
		}
		return m_altOutItem;
	}
	
	public void setAltOutItem(WorkflowItem item) {
		m_altOutItem = item;
		if (m_altOutItem != null) {
			m_altOutName = item.getName();
		} else {
			m_altOutName = "";
		}
	}
	
}

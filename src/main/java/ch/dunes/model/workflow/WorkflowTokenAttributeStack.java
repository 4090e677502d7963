/*
 * Serializable holder of a collection of workflow attributes that starts as an empty Vector and
 * can be replaced wholesale.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

public class WorkflowTokenAttributeStack implements Serializable {

	private static final long serialVersionUID = 1L;

	private Collection m_attributes;

	public WorkflowTokenAttributeStack() {
		m_attributes = new Vector();
	}

	/**
	 * @return Returns the attributes.
	 */
	public Collection getWorkflowAttributes() {
		// Returns the stored collection itself, so callers can add to it in place.
		return m_attributes;
	}

	/**
	 * @param attributes The attributes to set.
	 */
	public void setWorkflowAttributes(Collection attributes) {
		// Stores the given reference as is, null included, replacing the initial Vector.
		m_attributes = attributes;
	}

}

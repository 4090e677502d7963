/*
 * Base for item types that carry a script text, stored as a plain string with no checks.
 */
package ch.dunes.model.workflow;

public abstract class WorkflowItemRunnable extends WorkflowItem
{
	private String m_scriptContent ;

	public String getScriptContent()
	{
		return m_scriptContent;
	}

	public void setScriptContent(String content)
	{
		m_scriptContent = content;
	}
}

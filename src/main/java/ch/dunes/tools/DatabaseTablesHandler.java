/*
 * Holds SQL that cancels or deletes workflow tokens, subworkflow tokens, their inputs and tasks,
 * and runs it through evalSQLCommand inherited from JDBCHelper on a connection opened beforehand.
 * Each public operation returns true only when every statement ran without an exception. On
 * failure it prints the stack trace to out and returns false, and it does not undo statements
 * already run; committing or rolling back is left to the caller, as TablesMaintenanceHandler does.
 */
package ch.dunes.tools;

import ch.dunes.tools.util.JDBCHelper;

import java.io.PrintWriter;
import java.io.Reader;

public class DatabaseTablesHandler extends JDBCHelper
{
	private static final String SQL_DELETE_WORKFLOWTOKEN			= "DELETE FROM VMO_WorkflowToken";
	private static final String SQL_DELETE_WORKFLOWTOKENCONTENT		= "DELETE FROM VMO_WorkflowTokenContent";

	private static final String SQL_DELETE_SUBWORKFLOWTOKEN		= "DELETE FROM VMO_SubWorkflowToken";
	private static final String SQL_DELETE_SUBWORKFLOWTOKENCONTENT	= "DELETE FROM VMO_SubWorkflowTokenContent";

	private static final String SQL_DELETE_WORKFLOWINPUT			= "DELETE FROM VMO_WorkflowInput";
	private static final String SQL_DELETE_WORKFLOWINPUTCONTENT	= "DELETE FROM VMO_WorkflowInputContent";

	private static final String SQL_DELETE_TASK					= "DELETE FROM VMO_Task";
	/**
	 * Sets every task row to taskState 4, since the statement has no WHERE clause.
	 */
	private static final String SQL_SUSPEND_ALL_TASKS				= "UPDATE VMO_Task SET taskState = 4";

	/**
	 * A token counts as pending when its globalState is none of completed, failed or canceled; the
	 * same condition appears in all four cancel statements.
	 */
	private static final String SQL_CANCEL_WORKFLOWTOKEN			= "UPDATE VMO_WorkflowToken SET globalState = 'canceled', currentItemState = 'canceled' WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled'";
	private static final String SQL_CANCEL_SUBWORKFLOWTOKEN		= "UPDATE VMO_SubWorkflowToken SET globalState = 'canceled' WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled'";
	private static final String SQL_CANCEL_WORKFLOWINPUT			= "DELETE from VMO_WorkflowInput WHERE workflowTokenId IN (SELECT id FROM VMO_WorkflowToken WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled')";
	private static final String SQL_CANCEL_WORKFLOWINPUTCONTENT	= "DELETE from VMO_WorkflowInputContent WHERE workflowInputId IN (SELECT id FROM VMO_WorkflowInput WHERE workflowTokenId IN (SELECT id FROM VMO_WorkflowToken WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled'))";
	
	
	public DatabaseTablesHandler(Reader in, PrintWriter out)
	{
		super(in, out);
	}

	/**
	 * Creates a handler without streams; TablesMaintenanceHandler uses this and connects it
	 * itself.
	 */
	public DatabaseTablesHandler()
	{
	}
	
	
	/**
	 * Cancel all pending workflows, subworkflows and corresponding inputs.
	 * 
	 * @return true if operation was successful.
	 */
	public boolean cancelPendingWorkflows()
	{
		try
		{
			// Inputs are deleted before tokens are marked canceled because their subqueries select
			// pending tokens; after the token update those tokens no longer match, so their inputs
			// would be kept. Content goes first for the same reason, since it is found through
			// VMO_WorkflowInput.
			evalSQLCommand(SQL_CANCEL_WORKFLOWINPUTCONTENT);
			evalSQLCommand(SQL_CANCEL_WORKFLOWINPUT);
			evalSQLCommand(SQL_CANCEL_WORKFLOWTOKEN);
			evalSQLCommand(SQL_CANCEL_SUBWORKFLOWTOKEN);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace(this.out);
		}

		return false;
	}

	public boolean removeWorkflowExecutions()
	{
		try
		{
			// Each statement empties a whole table without a condition; an exception stops the
			// sequence, so later tables keep their rows.
			evalSQLCommand(SQL_DELETE_WORKFLOWTOKEN);
			evalSQLCommand(SQL_DELETE_WORKFLOWTOKENCONTENT);
			evalSQLCommand(SQL_DELETE_SUBWORKFLOWTOKEN);
			evalSQLCommand(SQL_DELETE_SUBWORKFLOWTOKENCONTENT);
			evalSQLCommand(SQL_DELETE_WORKFLOWINPUT);
			evalSQLCommand(SQL_DELETE_WORKFLOWINPUTCONTENT);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace(this.out);
		}

		return false;
	}

	public boolean removeTasks()
	{
		try
		{
			evalSQLCommand(SQL_DELETE_TASK);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace(this.out);
		}

		return false;
	}

	public boolean suspendAllTasks()
	{
		try
		{
			evalSQLCommand(SQL_SUSPEND_ALL_TASKS);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace(this.out);
		}

		return false;
	}
}

/*
 * Runs one DatabaseTablesHandler operation per call as a self-contained unit. It connects with the
 * stored settings, invokes the operation by name through reflection, and commits if the operation
 * reported true. It rolls back if the operation reported false or threw, and then closes. The
 * public methods only name the operation to run, so each name must match a public no-argument
 * method on DatabaseTablesHandler that returns a boolean.
 */
package ch.dunes.tools;

import java.sql.Connection;

public class TablesMaintenanceHandler
{
	private String				driver;
	private String				url;
	private String				user;
	private String				password;
	private DatabaseTablesHandler	dbHandler;

	public TablesMaintenanceHandler(String driver, String url, String user, String password)
	{
		this.driver	= driver;
		this.url		= url;
		this.user		= user;
		this.password	= password;

		dbHandler		= new DatabaseTablesHandler();
	}

	private boolean invokeMethod(String methodName)
	{
		boolean		autoCommit	= false;
		Connection	connection	= null;

		try
		{
			this.dbHandler.connect(this.driver, this.url, this.user, this.password);
			// The handler operation is looked up by name and run inside a single transaction
			Boolean	result	= (Boolean)this.dbHandler.getClass().getMethod(methodName).invoke(this.dbHandler);

			if (result.booleanValue())
				this.dbHandler.getConnection().commit();
			else
				this.dbHandler.getConnection().rollback();

			return result.booleanValue();
		}
		catch (Exception e)
  		{
			// Any exception, including a failed connect or an unknown method name, leads here;
			// rollback is tried only when a connection exists, and its own failure is ignored.
			e.printStackTrace();

			if (this.dbHandler.getConnection() != null)
    			{
				try
				{
					this.dbHandler.getConnection().rollback();
				}
				catch (Exception ex){}
				
    			}
    		}
		finally
  		{
			if (connection != null)
    			{
				try
				{
					connection.setAutoCommit(autoCommit);
					connection.close();
				}
				catch (Exception e){}
    			}
			else
				this.dbHandler.close();
    		}
		
		// Reached only after an exception, since the try block returns on every other path.
		return false;
	}
	
	public boolean cancelPendingWorkflows()
	{
		return invokeMethod("cancelPendingWorkflows");
	}
	
	public boolean removeWorkflowExecutions()
	{
		return invokeMethod("removeWorkflowExecutions");
	}
	
	public boolean removeTasks()
	{
		return invokeMethod("removeTasks");
	}
	
	public boolean suspendAllTasks()
	{
		return invokeMethod("suspendAllTasks");
	}
	
	
	/**
	 * Runs a single cancel with fixed connection settings and ignores its result.
	 */
	public static void main(String[] args)
	{
		try
		{
			TablesMaintenanceHandler tablesHandler	= new TablesMaintenanceHandler("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@db.example:1521:vcenter", "dunes2", "<password>");
			
			tablesHandler.cancelPendingWorkflows();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

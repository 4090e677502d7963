/*
 * Command-line entry point that connects to a database through DatabaseTablesHandler and runs
 * maintenance actions on workflow and task tables: canceling pending workflows, removing workflow
 * executions or removing tasks. main parses keyword arguments, builds a CommandLineTools whose in
 * and out streams are handed to the handler, and connects. It then either runs the one action
 * named by a keyword or enters a menu loop. ActionsHandler wraps each handler call with progress
 * and result messages, and InteractiveModeHandler maps single key presses to those same actions.
 * setWorkflowTablesHandler must be called before any action, since every action reads
 * dbTablesHandler.
 */
package ch.dunes.tools;

import ch.dunes.tools.util.CommandLine;
import ch.dunes.tools.util.PasswordField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

public class CommandLineTools
{
	/**
	 * Menu keys are compared against single characters read from standard input; '0' ends the
	 * interactive loop.
	 */
	private static final char MENU_EXIT					= '0';
	private static final char MENU_CANCELWORKFLOWS			= '1';
	private static final char MENU_REMOVEWORKFLOWS			= '2';
	private static final char MENU_REMOVETASKS				= '3';

	/**
	 * Keywords that select one non-interactive action; main tests them in the order cancel, remove
	 * workflows, remove tasks, so only the first one present runs.
	 */
	private static final String CMD_CANCEL_WORKFLOWS		= "-cancel-workflow-executions";
	private static final String CMD_REMOVE_WORKFLOWS		= "-remove-workflow-executions";
	private static final String CMD_REMOVE_TASKS			= "-remove-tasks";

	/**
	 * Passed to the DatabaseTablesHandler constructor in main, so the tool and the handler are
	 * given the same streams.
	 */
	public	Reader				in;
	public	PrintWriter			out;
	/**
	 * Null until setWorkflowTablesHandler is called; every ActionsHandler method dereferences it.
	 */
	private	DatabaseTablesHandler		dbTablesHandler;
	private ActionsHandler			actionsHandler;

	public CommandLineTools(Reader in, PrintWriter out)
	{
		this.in	= in;
		this.out	= out;
		this.actionsHandler = new ActionsHandler();
	}
	
	public CommandLineTools()
	{
		this.in	= new InputStreamReader(System.in);
		// The writer is buffered, so each block of messages is followed by flush() to make it
		// appear before the next prompt or blocking read.
		this.out	= new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
		this.actionsHandler = new ActionsHandler();
	}
	
	public void setWorkflowTablesHandler(DatabaseTablesHandler dbTablesHandler)
	{
		this.dbTablesHandler = dbTablesHandler;
	}
	
	private String askUser() throws IOException
	{
		// Prompts and reads directly on System.in rather than through the in field.
		System.out.print("User: ");
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		return r.readLine();
	}
	
	private String askPassword() throws IOException
	{
		return PasswordField.getPassword("Password: ");
	}
	
	private static void printUsage()
	{
		System.out.println("\nUsage :\n\tCommandLineTools\t[-driver JDBC_Driver] [-url JDBC_URL] [-u username] [-p password]");
		System.out.println("\t\t\t\t[-i (interactive mode)]");
		System.out.println("\t\t\t\t\tOR");
		System.out.println("\t\t\t\t-cancel-workflow-executions -remove-workflow-executions -remove-tasks\n");
	}
		
	public static void main(String[] args)
	{
		DatabaseTablesHandler workflowTablesHandler = null;		
		
		try
		{
			CommandLine			commandLine	= new CommandLine(args);
			String			driver		= null;
			String			url			= null;
			String			usr			= null;
			String			pwd			= null;
			CommandLineTools		cmdLineTools;

			// Either -h or -help prints usage and exits before any connection is attempted.
			if (commandLine.containsKeywordFrom("-h,-help"))
			{
				printUsage();
				System.exit(0);
			}

			// Each option has a default that is used when its keyword is absent.
			driver	= commandLine.getKeywordValue("-driver", "com.mckoi.JDBCDriver");
			url		= commandLine.getKeywordValue("-url", "jdbc:mckoi:");
			usr		= commandLine.getKeywordValue("-u", "dunes");
			pwd		= commandLine.getKeywordValue("-p", "dunes");

			cmdLineTools				= new CommandLineTools();
			workflowTablesHandler		= new DatabaseTablesHandler(cmdLineTools.in, cmdLineTools.out);
			cmdLineTools.setWorkflowTablesHandler(workflowTablesHandler);


			// When no user is known, the connection message leaves out the user name and the user
			// is then asked for one.
			if (usr == null)
			{
				cmdLineTools.out.println("\nConnecting to database '" + url + "'...\n");
				cmdLineTools.out.flush();

				usr	= cmdLineTools.askUser();
			}
			else
			{
				cmdLineTools.out.println("\nConnecting to database '" + url + "' for user '" + usr + "'...\n");
				cmdLineTools.out.flush();
			}

			if (pwd == null)
				pwd = cmdLineTools.askPassword();

			// A connection failure throws here and is reported by the outer catch, so no action
			// runs without a connection.
			workflowTablesHandler.connect(driver, url, usr, pwd);
			cmdLineTools.out.println("\nConnection to database done.\n");
			cmdLineTools.out.flush();


			/**
			 * Run interactive mode or specified command
			 */
			if (commandLine.containsKeyword("-i"))
			{
				// Inner-class instance bound to cmdLineTools, which gives it access to out and
				// actionsHandler.
				InteractiveModeHandler interactiveMode = cmdLineTools.new InteractiveModeHandler();

				interactiveMode.showMenu();
				interactiveMode.askActionRunLoop();
			}
			else if (commandLine.containsKeyword(CMD_CANCEL_WORKFLOWS))
				cmdLineTools.actionsHandler.cancelPendingWorkflows();
			else if (commandLine.containsKeyword(CMD_REMOVE_WORKFLOWS))
					cmdLineTools.actionsHandler.removeWorkflowExecutions();
			else if (commandLine.containsKeyword(CMD_REMOVE_TASKS))
					cmdLineTools.actionsHandler.removeTasks();
			else
			{
				// System.exit here and in the catch stops the JVM without running the finally
				// block, so close() is not reached on these paths.
				System.err.println("\nRequired keyword is missing, use -h for more information.\nExiting.\n");
				System.exit(1);
			}

			cmdLineTools.out.println("\nExiting.\n");
			cmdLineTools.out.flush();
		}
		catch (Exception e)
		{
			System.err.println("\n" + e.getMessage() + "\nExiting.\n");
			System.exit(1);
		}
		finally
		{
			// Null when the failure happened before the handler was created, for example while
			// parsing arguments.
			if (workflowTablesHandler != null)
				workflowTablesHandler.close();
		}
	}



	/**********************************************
	 * Actions
	 */
	private class ActionsHandler
	{
		public void cancelPendingWorkflows()
		{
			CommandLineTools.this.out.println("\nCanceling all pending workflows...");
			CommandLineTools.this.out.flush();

			// Only the handler's boolean result is seen here; exceptions inside it are caught
			// there and show up here as false.
			if (CommandLineTools.this.dbTablesHandler.cancelPendingWorkflows())
				CommandLineTools.this.out.println("All pending workflows have been successfully canceled.\n");
			else
				CommandLineTools.this.out.println("\nCanceling all pending workflows failed.\n");

			CommandLineTools.this.out.flush();
		}

		public void removeWorkflowExecutions()
		{
			CommandLineTools.this.out.println("\nRemoving all workflow executions...");
			CommandLineTools.this.out.flush();

			if (CommandLineTools.this.dbTablesHandler.removeWorkflowExecutions())
				CommandLineTools.this.out.println("All workflow executions have been successfully removed.\n");
			else
				CommandLineTools.this.out.println("\nRemoving all workflow executions failed.\n");

			CommandLineTools.this.out.flush();
		}

		public void removeTasks()
		{
			CommandLineTools.this.out.println("\nRemoving all tasks...");
			CommandLineTools.this.out.flush();

			if (CommandLineTools.this.dbTablesHandler.removeTasks())
				CommandLineTools.this.out.println("All tasks have been successfully removed.\n");
			else
				CommandLineTools.this.out.println("\nRemoving all tasks failed.\n");

			CommandLineTools.this.out.flush();
		}
	}



	/**********************************************
	 * Interactive mode handler
	 */
	private class InteractiveModeHandler
	{
		/**
		 * Reads one character, past line ends, from standard input through the shared in reader;
		 * it returns -1 at end of stream and 0 if reading fails.
		 */
		private int waitKeyPress()
		{
			try
			{	 
				int key;
				do
					key = CommandLineTools.this.in.read();
				while (key == '\r' || key == '\n');
				return key;
			}
			catch (IOException e)
			{
				return 0;
			}
		}

		public void showMenu()
		{			 
			CommandLineTools.this.out.println("\n\t" + CommandLineTools.MENU_CANCELWORKFLOWS + ". Cancel all pending workflows");
			CommandLineTools.this.out.println("\t" + CommandLineTools.MENU_REMOVEWORKFLOWS + ". Remove all workflow executions");
			CommandLineTools.this.out.println("\t" + CommandLineTools.MENU_REMOVETASKS + ". Remove all tasks");

			CommandLineTools.this.out.println("\n\t" + CommandLineTools.MENU_EXIT + ". Exit\n");
			CommandLineTools.this.out.flush();
		}

		private void askActionRunLoop()
		{
			// Any start value other than '0' works; it only has to let the loop run at least once.
			char choice = '.';

			while (choice != CommandLineTools.MENU_EXIT)
			{
				int key = askAction();
				if (key <= 0)
					break;
				choice = (char)key;
			}
		}

		private int askAction()
		{
			int	choice	= 0;

			CommandLineTools.this.out.print("\n > ");
			CommandLineTools.this.out.flush();
			choice = waitKeyPress();

			// Values that match no case, such as other keys, fall through and simply lead to
			// another prompt.
			switch (choice)
			{
				case CommandLineTools.MENU_CANCELWORKFLOWS :
					actionsHandler.cancelPendingWorkflows();
					break;
				case CommandLineTools.MENU_REMOVEWORKFLOWS :
					actionsHandler.removeWorkflowExecutions();
					break;
				case CommandLineTools.MENU_REMOVETASKS :
					actionsHandler.removeTasks();
					break;
					
				case CommandLineTools.MENU_EXIT:				// Exit
					break;
			}

			// Returned as an int, which askActionRunLoop casts to char before comparing it with
			// MENU_EXIT.
			return choice;
		}
	}
}

/*
 * Scripting object "Command" that runs a local process from a space-split command line, gated by a
 * boolean system property checked in assertAccessRights. Each run writes the optional input to the
 * process's stdin and closes it. It then either waits, storing stdout in output and the exit code
 * in result, or returns 0 at once while daemon threads discard both streams. executeAndLog always
 * waits and also copies stdout to a file. Stderr is always drained on a daemon thread and
 * discarded, so the process cannot block on a full pipe.
 */
package ch.dunes.scripting.jsmodel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.StringTokenizer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSCommand extends JSObject {

	/**
	 * Exit code of the last waiting run. It is 0 before any run and after a run that does not
	 * wait.
	 */
	private int resultCode;
	/**
	 * The command and its arguments, split on spaces with no quoting, so one argument cannot
	 * contain a space.
	 */
	private String[] args;
	private String output;
	private String input;

	public static JSCommand createInstance(Scriptable scope, Object cmd) throws EvaluatorException {
		if (cmd == null) { return null; }
		Context ctx = Context.getCurrentContext();
		JSCommand myObject = null;
		try {
			myObject = (JSCommand)ctx.newObject(scope, "Command", null);
			// cmd must be a String; any other type fails the cast and is reported as
			// EvaluatorException.
			StringTokenizer tokenizer = new StringTokenizer((String)cmd, " ");
			myObject.args = new String[tokenizer.countTokens()];
			int pos = 0;
			while (tokenizer.hasMoreTokens()) {
				myObject.args[pos] = tokenizer.nextToken();
				pos++;
			}
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create Date object : " + e);
		}
		return myObject;
	}
	
	/**
	 * For example, "ls -l  /tmp" gives args {"ls", "-l", "/tmp"}; repeated spaces produce no empty
	 * tokens.
	 */
	public void jsConstructor(String cmd) {
		StringTokenizer tokenizer = new StringTokenizer(cmd, " ");
		args = new String[tokenizer.countTokens()];
		int pos = 0;
		while (tokenizer.hasMoreTokens()) {
			args[pos] = tokenizer.nextToken();
			pos++;
		}
	}

	public String getClassName() {
		return "Command";
	}
	
	public int jsFunction_execute(Object pwait) throws EvaluatorException, IOException, InterruptedException {
		// The check comes before exec, so without the property no process is ever started.
		assertAccessRights();
		Process p = Runtime.getRuntime().exec(args);
		// The call waits only when the argument's string form parses as true, ignoring case; null,
		// undefined or any other value runs without waiting.
		boolean doWait = pwait != null && !(pwait instanceof org.mozilla.javascript.Undefined)
			&& Boolean.parseBoolean(pwait.toString());
		if (this.input != null) {
			p.getOutputStream().write(this.input.getBytes());
		}
		// Closing stdin signals end of input, so a process that reads stdin does not wait forever.
		p.getOutputStream().close();

		if (doWait) {
			InputStream is = p.getInputStream();
			// Stderr is consumed concurrently; otherwise a process writing a lot to stderr could
			// fill the pipe and stall while stdout is being read here.
			Thread errDrain = drain(p.getErrorStream());
			StringWriter strWriter = new StringWriter(0);
			Reader reader = new InputStreamReader(is);
			for (int c = reader.read(); c != -1; c = reader.read()) {
				// Stdout is decoded in the platform default charset; NUL chars become spaces.
				if (c == 0)
					c = ' ';
				strWriter.write(c);
			}
			strWriter.flush();

			p.getInputStream().close();
			// Joining makes sure stderr has been fully consumed before waiting for the exit.
			errDrain.join();
			p.getErrorStream().close();
			output = null;
			output = strWriter.getBuffer().toString();

			// Stdout is read to the end before waiting; stderr is read and discarded.
			p.waitFor();
			resultCode = p.exitValue();
		} else {
			// A run that does not wait reports 0 whatever the eventual exit code, and leaves
			// output as it was.
			resultCode = 0;
			drain(p.getInputStream());
			drain(p.getErrorStream());
		}

		return resultCode;
	}

	public int jsFunction_executeAndLog(String pFile) throws EvaluatorException, IOException, InterruptedException {
		assertAccessRights();
		Process p = Runtime.getRuntime().exec(args);
		if (this.input != null) {
			p.getOutputStream().write(this.input.getBytes());
		}
		p.getOutputStream().close();
		InputStream is = p.getInputStream();
		Thread errDrain = drain(p.getErrorStream());
		// Truncates pFile and writes stdout to it in the platform default charset, while also
		// collecting stdout for output.
		FileWriter writer = new FileWriter(pFile );
		StringWriter strWriter = new StringWriter(0);
		Reader reader = new InputStreamReader(is);
		try {
			for (int c = reader.read(); c != -1; c = reader.read()) {
				if (c == 0) c = ' ';
				writer.write(c);
				strWriter.write(c);
			}
		} finally {
			// Stdout and the file are closed even if reading fails partway.
			p.getInputStream().close();
			writer.close();
		}
		errDrain.join();
		p.getErrorStream().close();
		
		output = null;
		output = strWriter.getBuffer().toString();
		
		p.waitFor();
		resultCode = p.exitValue();
		return resultCode;
	}

	/**
	 * Starts a daemon thread that reads and discards the stream until end of input and then closes
	 * it; as a daemon it does not keep the JVM alive.
	 */
	private static Thread drain(final InputStream in) {
		Thread t = new Thread() {
			public void run() {
				try {
					byte[] buf = new byte[4096];
					while (in.read(buf) != -1) {
					}
				} catch (IOException e) {
					// stream closed
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void assertAccessRights() throws EvaluatorException {
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case.
		if (!Boolean.getBoolean("com.vmware.js.allow-local-process")) {
			throw new EvaluatorException("You are not authorized to execute local process, to enable this feature set your system property 'com.vmware.js.allow-local-process' to true");
		}
	}
	
	public String jsGet_output() { 
		return this.output; 
	}

	public int jsGet_result() { 
		return this.resultCode; 
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("Process : ");
		// Joins args with single spaces after the "Process : " prefix.
		for (int i = 0; i < this.args.length; i++) {
			String s = args[i];
			buffer.append(s);
			if (i < this.args.length - 1) {
				buffer.append(" ");
			}
		}

		return buffer.toString();
	}
	
	public void jsSet_input(Object input) {
		// Null and undefined clear the input, so nothing is written to stdin on the next run.
		if (input != null && !(input instanceof Undefined)) {
			this.input = input.toString();
		} else {
			this.input = null;
		}
	}
	
	public String jsGet_input() {
		return this.input; 
	}

}

/*
 * Acts as a Rhino debugger hook that keeps a stack of the script calls now running and lets a
 * script be stopped by interrupting its thread. getFrame gives each function or script call a new
 * frame, which pushes itself on entry and pops on exit, so the top of frameStack is the innermost
 * active call.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.scripting.common.ScriptInterruptedException;

import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class ScriptingRunner implements Debugger
{

	/**
	 * Compound steps that check the size and then read or remove an element lock this list
	 * explicitly.
	 */
	private List<ScriptingDebuggerFrame> frameStack = new Vector<ScriptingDebuggerFrame>();
	
	
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript,String source)
	{
	}

	public DebugFrame getFrame(final Context cx,final DebuggableScript fnOrScript)
	{
		return new ScriptingDebuggerFrame( fnOrScript );
	}
	
	public void pushDebugFrame( ScriptingDebuggerFrame frame) {
		frameStack.add(frame);
	}


	public ScriptingDebuggerFrame	popDebugFrame( )
	{
		synchronized( frameStack ){
			if ( frameStack.size() > 0 ){
				// Returns null rather than throwing when the stack is empty.
				return frameStack.remove( frameStack.size() - 1 );
			}
		}
		
		return null;
	}
	
	public ScriptingDebuggerFrame	getCurrentDebugFrame(){
		
		synchronized( frameStack ){
			if ( frameStack.size() > 0 ){
				return frameStack.get( frameStack.size() - 1 );
			}
		}
		
		return null;			
	}

	private class ScriptingDebuggerFrame implements DebugFrame
	{
		
		private ScriptingDebuggerFrame(DebuggableScript fnOrScript){}
	
		public void onEnter(Context cx,Scriptable activation,Scriptable thisObj, Object[] args)
		{
			pushDebugFrame(this);
		}
		
		public void onLineChange(Context cx, int lineNumber)
		{
			// Stop the script when its thread has been interrupted
			if (Thread.currentThread().isInterrupted())
				throw new ScriptInterruptedException("Thread interrupted.");
		}
	
		public void onExceptionThrown(Context cx, Throwable ex) {
		}
	
		public void onExit( Context cx,boolean byThrow,Object resultOrException)
		{
			popDebugFrame();
		}
	}
}

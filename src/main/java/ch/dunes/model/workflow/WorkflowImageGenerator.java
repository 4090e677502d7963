/*
 * Draws a workflow, or a single token of one, as an image onto an output stream. It does this by
 * calling a static method of a GUI helper class that it locates by reflection at run time. If that
 * class is missing from the classpath, the call fails with a RuntimeException. Other reflection
 * failures, including exceptions thrown by the helper itself, propagate as checked exceptions.
 */
package ch.dunes.model.workflow;

import java.io.OutputStream;
import java.lang.reflect.Method;

public class WorkflowImageGenerator {
	
	public static void generateImage(Workflow workflow, OutputStream out) throws Exception {
		try {
			Class cls = Class.forName("ch.dunes.gui.workflow.WorkflowDiagramGeneratorHelper");
			Class[] types = {Workflow.class, OutputStream.class};
			Object[] methodParameters = {workflow, out};
			Method method = cls.getMethod("generateImageForWorkflow", types);
			// Passes a null target object, which only works because the looked-up method is
			// static.
			method.invoke(null, methodParameters);
		} catch(ClassNotFoundException ex) { 
			throw new RuntimeException("Workflow image generation library not available !");
		}
	}
	
	public static void generateImage(WorkflowToken workflowToken, OutputStream out) throws Exception {
		try {
			Class cls = Class.forName("ch.dunes.gui.workflow.WorkflowDiagramGeneratorHelper");
			Class[] types = {WorkflowToken.class, OutputStream.class};
			Object[] methodParameters = {workflowToken, out};
			Method method = cls.getMethod("generateImageForWorkflowToken", types);
			method.invoke(null, methodParameters);
		} catch(ClassNotFoundException ex) { 
			throw new RuntimeException("Workflow image generation library not available !");
		}
	}
}

/*
 * Checks a workflow built in memory through a round trip of XmlWorkflowContentWriter and
 * XmlWorkflowContentReader, field by field. It also checks that cloning an end item copies its
 * in-bindings deeply, and that ReferenceTypesHelper lists input types once in parameter order.
 * Last, it checks how IdStack splits and rebuilds a slash-separated string. The reference types
 * are never set directly: computeReferenceTypes derives them and has to run after setParameters.
 */
package ch.dunes.model.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;

public class WorkflowXmlTest {

	@Test
	public void workflowWrittenToXmlIsReadBack() {
		Workflow wf = new Workflow(null, "wf-1");
		wf.initWorkflowContent();
		wf.setName("Start VM");
		wf.setDescription("Starts a virtual machine");
		wf.setVersion("1.2.3");
		Vector<ScriptModuleParameter> in = new Vector<ScriptModuleParameter>();
		in.add(new ScriptModuleParameter(0, "vm", "VC:VirtualMachine", "the VM"));
		wf.setParameters(in);
		Vector<Attribute> atts = new Vector<Attribute>();
		atts.add(new Attribute("count", "number", "3"));
		wf.setAttributes(atts);
		// Derives the reference types from the parameters just set: the single parameter of type
		// VC:VirtualMachine gives (VC:VirtualMachine).
		ReferenceTypesHelper.computeReferenceTypes(wf);

		// The task item1 leads to the end item0 through its out name, and the root item name makes
		// item1 the start.
		WorkflowItemTask task = new WorkflowItemTask();
		task.setName("item1");
		// The script holds the XML markup characters < and &, so the round trip checks that they
		// come back unchanged.
		task.setScriptContent("System.log('a < b & c');");
		task.setOutName("item0");
		task.setLocation(10.0, 20.0);
		WorkflowItemEnd end = new WorkflowItemEnd();
		end.setName("item0");
		wf.getWorkflowItems().add(task);
		wf.getWorkflowItems().add(end);
		wf.setRootItemName("item1");
		WorkflowNote note = new WorkflowNote();
		note.setText("to do");
		note.setItemColor("ff0000");
		note.setGraphX(1.5);
		note.setGraphY(2.5);
		note.setGraphWidth(100);
		note.setGraphHeight(50);
		wf.getWorkflowNotes().add(note);

		String xml = new XmlWorkflowContentWriter().writeAsXml(wf);
		XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
		Workflow read = (Workflow) reader.readFromXml(xml);

		assertEquals("wf-1", read.getId());
		// Besides the returned workflow, the reader keeps the id it read.
		assertEquals("wf-1", reader.getExportedId());
		assertEquals("1.2.3", read.getVersion());
		assertEquals("Start VM", read.getName());
		assertEquals("Starts a virtual machine", read.getDescription());
		assertEquals("(VC:VirtualMachine)", read.getReferenceTypes());
		assertEquals("item1", read.getRootItemName());

		ScriptModuleParameter p = read.getParameters().iterator().next();
		assertEquals("vm", p.getName());
		assertEquals("VC:VirtualMachine", p.getType());
		Attribute a = read.getAttributes().iterator().next();
		assertEquals("count", a.getName());
		assertEquals("3", a.getStringValue());

		assertEquals(2, read.getWorkflowItems().size());
		WorkflowItemTask readTask = (WorkflowItemTask) read.findItemWithName("item1");
		assertEquals("System.log('a < b & c');", readTask.getScriptContent());
		assertEquals("item0", readTask.getOutName());
		// The location set with setLocation is read back through getGraphX.
		assertEquals(10.0, readTask.getGraphX());
		assertTrue(read.findItemWithName("item0") instanceof WorkflowItemEnd);

		WorkflowNote readNote = (WorkflowNote) read.getWorkflowNotes().get(0);
		assertEquals("to do", readNote.getText());
		assertEquals("ff0000", readNote.getItemColor());
		assertEquals(100.0, readNote.getGraphWidth());
	}

	@Test
	public void aClonedEndItemGetsItsOwnInBindings() {
		WorkflowItemEnd end = new WorkflowItemEnd();
		Vector<BindingElement> in = new Vector<BindingElement>();
		in.add(new BindingElement("e", "errorCode", "string"));
		end.setInBinding(in);

		// The copy is changed both by adding an element and by renaming one in place. The original
		// still has one element named errorCode, so both the list and its elements were copied.
		WorkflowItemEnd copy = (WorkflowItemEnd) end.clone();
		copy.getInBinding().add(new BindingElement("x", "x", "string"));
		copy.getInBinding().iterator().next().setExportName("changed");

		assertEquals(1, end.getInBinding().size());
		assertEquals("errorCode", end.getInBinding().iterator().next().getExportName());
	}

	@Test
	public void referenceTypesListEachInputTypeOnce() {
		Workflow wf = new Workflow(null, "wf-2");
		wf.initWorkflowContent();
		Vector<ScriptModuleParameter> in = new Vector<ScriptModuleParameter>();
		in.add(new ScriptModuleParameter(0, "a", "string"));
		in.add(new ScriptModuleParameter(1, "b", "VC:Host"));
		in.add(new ScriptModuleParameter(2, "c", "string"));
		wf.setParameters(in);
		ReferenceTypesHelper.computeReferenceTypes(wf);
		// string is listed once although two parameters have it, in order of first appearance: a,
		// b, c gives (string)(VC:Host).
		assertEquals("(string)(VC:Host)", wf.getReferenceTypes());

		wf.setParameters(new Vector<ScriptModuleParameter>());
		ReferenceTypesHelper.computeReferenceTypes(wf);
		// No parameters give an empty string, not null.
		assertEquals("", wf.getReferenceTypes());
	}

	@Test
	public void idStackKeepsTheOrderOfItsStringForm() {
		// The string lists the stack from bottom to top: root is first and sub1 the top. So
		// pushing sub2 appends it, and pops return sub2, sub1, root, then null once empty.
		IdStack stack = new IdStack("root/sub1");
		assertEquals("root", stack.getFirstStackId());
		assertEquals("sub1", stack.getLastStackId());
		stack.pushId("sub2");
		assertEquals("root/sub1/sub2", stack.getStack());
		assertEquals(3, stack.getElementCount());
		assertEquals("sub2", stack.popId());
		assertEquals("sub1", stack.popId());
		assertEquals("root", stack.popId());
		assertNull(stack.popId());
		assertEquals("", stack.getStack());

		// A null string gives an empty stack with no first id, and a single name without a slash
		// is its own last id.
		IdStack empty = new IdStack(null);
		assertNull(empty.getFirstStackId());
		assertEquals(false, empty.hasMoreElement());
		assertEquals("w1", new IdStack("w1").getLastStackId());
	}
}

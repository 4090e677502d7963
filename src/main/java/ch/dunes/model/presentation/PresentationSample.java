/*
 * Builds sample data for manual checks: a ParameterPresentation parsed from the classpath resource
 * test.xml and a fixed list of thirteen script module parameters. main then synchronizes the
 * presentation with that list.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Vector;

public class PresentationSample {

	public static ParameterPresentation getPresentationTest() {
		InputStream is = PresentationSample.class.getClassLoader()
				.getResourceAsStream("ch/dunes/model/presentation/test.xml");
		StringWriter w = new StringWriter();
		int data;
		try {
			// Copies the stream one byte at a time, writing each byte as one char; a read error
			// prints the stack trace and ends the JVM with status 0.
			data = is.read();
			while (data != -1) {
				w.write(data);
				data = is.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ParameterPresentation p = new ParameterPresentation();
		p.setTitle("Presentation");
		new XmlPresentationReader(p).parseWithContent(w.getBuffer().toString());

		return p;
	}

	public static Collection<IParameter> getScriptModuleParametersTest() {
		Vector<IParameter> parameters = new Vector<IParameter>();

		// Running counter passed as the first constructor argument, giving 0 to 12 in the order
		// the parameters are added.
		int i = 0;

		parameters.add(new ScriptModuleParameter(i++, "myBoolean", "boolean",
				"Simple boolean"));
		parameters.add(new ScriptModuleParameter(i++, "str1a", "String",
				"This is a simple string argument"));
		parameters.add(new ScriptModuleParameter(i++, "arg1b", "String",
				"String with default"));
		parameters.add(new ScriptModuleParameter(i++, "arg2a", "Number",
				"This is a simple Number argument"));
		parameters.add(new ScriptModuleParameter(i++, "arg3a",
				"VirtualMachine", "This is a simple VirtualMachine argument"));
		parameters.add(new ScriptModuleParameter(i++, "num4a", "Number",
				"This is a simple number"));
		parameters.add(new ScriptModuleParameter(i++, "myTest",
				"Array/string", "This is a new Array of string"));
		parameters.add(new ScriptModuleParameter(i++, "myTest2",
				"Array/LdapUser", "This is a new Array of LdapUser"));
		parameters.add(new ScriptModuleParameter(i++, "myVm", "VirtualMachine",
				"This is a VM"));
		parameters.add(new ScriptModuleParameter(i++, "myVmGroup",
				"VirtualMachineGroup", "This is a VMGroup"));
		parameters.add(new ScriptModuleParameter(i++, "myHost", "Host",
				"This is a Host"));
		parameters.add(new ScriptModuleParameter(i++, "arg10", "String",
				"This is another string"));
		parameters.add(new ScriptModuleParameter(i++, "aDate1", "Date",
				"A simple mandatory date"));

		return parameters;
	}

	/**
	 * For test
	 */
	public static void main(String[] args) {
		// get the parameter settings
		ParameterPresentation p = getPresentationTest();
		// synch with a parameter list
		Collection<IParameter> parameters = getScriptModuleParametersTest();
		// Only exercises the synchronization; nothing is printed or checked afterwards.
		p.synchronizeWithParameterList(parameters);
	}
}

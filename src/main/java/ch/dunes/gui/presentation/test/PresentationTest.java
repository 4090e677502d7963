/*
 * Starts a standalone window that loads a sample parameter presentation, lines it up with sample
 * script module parameters, and shows it in a PresentationView in edit mode, with one string
 * attribute handed in through a parameter table.
 */
package ch.dunes.gui.presentation.test;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.presentation.editor.PresentationView;
import ch.dunes.model.Attribute;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationSample;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

public class PresentationTest {

	//Methods ------------------------------------------------------------------
	
	public static void main(String args[]) {
		
		//Set laf
		UIUtils.setDunesLookAndFeel();
		
		//GUI
		JFrame frame = new JFrame("Presentation test");
		// Closing the frame ends the program, since main only builds the window and returns.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		
		//Get presentation
		ParameterPresentation root = PresentationSample.getPresentationTest();
		root.setTitle("Root presentation");
		
		//Synchronize presentation with parameter list
		root.synchronizeWithParameterList(PresentationSample.getScriptModuleParametersTest());
		
		//Create presentation view
		PresentationView presentationPanel = new PresentationView(null); 
		
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(presentationPanel);
		
		UIUtils.centerWindow(frame);	
		frame.setVisible(true);
		
		//Put presentation into presentation panel (edit mode)
		Hashtable params = new Hashtable();
		// The view takes its extra data from a string-keyed Hashtable; the ATTRIBUTES entry is
		// filled after it is put in the table, which still works because the table holds that same
		// collection object.
		Collection attributes = new Vector();
		params.put("ATTRIBUTES", attributes);
		attributes.add(new Attribute("attString", "String", "My attribute string"));	
		// The presentation is handed over only after the frame is visible, and editing is switched
		// on as the last step.
		presentationPanel.setPresentation(root, params);
		presentationPanel.setEditable(true);
		
	}
	
} //End of class

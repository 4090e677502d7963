/*
 * Modal dialog base class that collects refactoring input through a single-step
 * PresentationInputView and reports whether the user accepted. Subclasses supply the fields by
 * implementing populateParameters, which init calls during construction, and can build each field
 * with createParameter. The view is revalidated on every change, so OK is enabled only while
 * validatePresentation returns null. Callers can preset fields with setValue, call showChooser,
 * which blocks until OK or Cancel disposes the dialog, and then read the entered values with
 * getValue.
 */
package ch.dunes.vso.app.refactor;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.presentation.input.PresentationInputViewChangedEvent;
import ch.dunes.gui.presentation.input.PresentationInputViewListener;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.controller.Action_DuplicateScriptModule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public abstract class RefactorDialog extends JDialog {
	public static Localizator _localizator = new Localizator(Action_DuplicateScriptModule.class.getClassLoader(),	
														"ch/dunes/vso/app/refactor/Refactor");

	private PresentationInputView inputView;
	private ParameterPresentation presentation;
	private IVSOFactoryClient factory;
	
	/**
	 * 1 after OK, -1 after Cancel; stays -1 if the window is closed without either button.
	 */
	private int result = -1;
	
	/**
	 * Runs from the superclass constructor, so subclass instance fields are not yet initialized
	 * when it is called; fields go into g and their parameters into v, which becomes the view's
	 * parameter list.
	 */
	protected abstract void populateParameters(PresentationGroup g, Vector<IParameter> v);
	
	public RefactorDialog(Frame parent, IVSOFactoryClient f) {
		super(parent, true);
		this.factory = f;
		init();
	}
	
	
	public RefactorDialog(Dialog parent, IVSOFactoryClient f) {
		super(parent, true);
		this.factory = f;
		init();
	}


	/**
	 * Creates a ScriptModuleParameter, appends it to v and returns a presentation field bound to
	 * it; it is shown only once the caller adds it to a group.
	 */
	protected PresentationParameter createParameter(Vector<IParameter> v, String name, String type, String text) {
		IParameter pName = new ScriptModuleParameter(name, type);
		PresentationParameter paramName = new PresentationParameter();
		paramName.setParameterName(name);
		paramName.setDescription(text);
		paramName.setParameter(pName);

		v.add(pName);
		
		return paramName;
	}
	
	
	private void init() {
		inputView = new PresentationInputView();
		inputView.setFactory(factory);
		
		presentation = new ParameterPresentation();
		
		PresentationStep step = new PresentationStep();
		step.setTitle(_localizator.getResourceString("REFACTOR_STEP_NAME"));
		presentation.addElement(step);
		
		Vector<IParameter> parameters = new Vector<IParameter>();
		// Passed to the view empty, so the view gets no attributes.
		Vector<Attribute> attributes = new Vector<Attribute>();
		
		populateParameters(step, parameters);
					
		// After each edit the whole presentation is rechecked, and any non-null error string
		// disables OK.
		inputView.addPresentationInputViewListener(new PresentationInputViewListener() {
			public void viewDidChange(PresentationInputViewChangedEvent event) {
				String errorString = inputView.validatePresentation();
				if(errorString != null)  {
					actionAccept.setEnabled(false);
				} else {
					actionAccept.setEnabled(true);
				}
			}
			
			public void viewValidationStarted(PresentationInputViewChangedEvent event) {
			}
			
			public void viewValidationEnded(PresentationInputViewChangedEvent event) {
			}
		});
		
		inputView.setupPresentationInputView(presentation, parameters, attributes);
		inputView.setup();
		
		// No change event has fired yet, so the initial values are validated here to set OK's
		// starting state; actionAccept already exists because field initializers run before the
		// constructor body calls init.
		String errorString = inputView.validatePresentation();
		if(errorString != null)  {
			actionAccept.setEnabled(false);
		} else {
			actionAccept.setEnabled(true);
		}
		
		setLayout(new BorderLayout());
		add(inputView, BorderLayout.CENTER);
		add(createActionPanel(), BorderLayout.SOUTH);

		setSize(640, 480);
		// pack then resizes the window to its preferred size, centred afterwards.
		pack();
		UIUtils.centerWindow(this);		
	}
	
	
	public void setValue(String key, String value) {
		inputView.setValue(key, value);
	}
    
    
    public Object getValue(String key) {
        return inputView.getValue(key);
    }
    

	private JButton getCommonButton(Action a) {
		JButton result = UIUtils.getActionButton(a);
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setBorderPainted(true);
		Border outB = null;
		outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
		Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB,
																intB);

		result.setBorder(fullBorder);

		return result;
	}
	

	private Action actionAccept = new AbstractAction(_localizator.getResourceString("OK_BUTTON"), null) {
		public void actionPerformed(ActionEvent e) {
			// Disposing ends the modal setVisible call in showChooser, which then returns this
			// result.
			result = 1;
			dispose();
		}
	};
	

	private Action actionCancel = new AbstractAction(_localizator.getResourceString("CANCEL_BUTTON"), null) {
		public void actionPerformed(ActionEvent e) {
			result = -1;
			dispose();
		}
	};
	

	private JPanel createActionPanel() {
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		GridLayout layout = new GridLayout(1, 2);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);

		JButton cancelButton = getCommonButton(actionCancel);
		cancelButton.setPreferredSize(new Dimension(80, 24));
		// Neither button can become the root pane's default button.
		cancelButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);
		
		JButton okButton = getCommonButton(actionAccept);
		okButton.setDefaultCapable(false);
		buttonPanel.add(okButton);

		fullPanel.setOpaque(true);
		fullPanel.setBackground(UIUtils.dunesControlBackground);
		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();
		
        // Escape anywhere in the focused window runs the same cancel action as the button, leaving
        // result at -1.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        cancelButton.getActionMap().put("cancel", actionCancel);
		
		return fullPanel;
	}
	

	public int showChooser() {
		// Blocks here because the dialog is modal; result is read only after an action disposes
		// it.
		setVisible(true);
		
		return result;
	}
}

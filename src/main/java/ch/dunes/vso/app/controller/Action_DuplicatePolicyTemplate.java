/*
 * Lets the user copy a policy template under a new name, optionally into another category and with
 * or without its version history. duplicatePolicyTemplate finds a free default name in the
 * source's category and pre-fills the modal DuplicationChooser with it, the source category and
 * copyHistory=true. It then waits for the dialog to close. On acceptance it clones the template,
 * inserts it through the factory, and adds it to the chosen category and the viewer's selection.
 * The chooser stores its values in a PresentationInputView keyed by "name", "cat" and
 * "copyHistory".
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.PolicyTemplateHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;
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

/**
 * Helper class allowing users to duplicate a policy template with a new name.
 */
public class Action_DuplicatePolicyTemplate {

	/**
	 * Provides the dialog title, button labels and field descriptions; static, so one instance
	 * serves all choosers.
	 */
	private static Localizator _localizator = new Localizator(Action_DuplicatePolicyTemplate.class.getClassLoader(), "ch/dunes/vso/app/controller/DuplicatePolicyTemplate");

	/**
	 * Runs on the caller's thread, which the modal chooser blocks; any exception from the dialog,
	 * the clone or the insert is passed to viewerPane.errorHandler, and the view is then left
	 * unchanged.
	 */
	public static void duplicatePolicyTemplate(ViewerPane viewerPane, PolicyTemplate source) {
		Frame f = UIUtils.getParentFrame(viewerPane);
		VSOFactoryClient factory = (VSOFactoryClient) source.getFactory();
		try {

			DuplicationChooser chooser = new DuplicationChooser(f, factory);

			PolicyTemplateCategory currentCategory = source.getPolicyTemplateCategory();
			// Searches for an unused default name: each clash bumps the counter and restarts the
			// scan from the first template, since a new name may equal one already checked.
			// Example: with base B and "B (2)" present, the passes yield "B (2)", then "B (3)",
			// then find no clash. i starts at 1 and is pre-incremented, so the first suffix is
			// (2).
			String newPolicyTempNameBase = (viewerPane.getResourceString("COPY_OF") + " " + source.getName());
			String newPolicyTempName = newPolicyTempNameBase;
			boolean exists = true;
			int i = 1;
			search: while (exists) {
				Collection<PolicyTemplate> col = currentCategory.getPolicyTemplates();
				Iterator<PolicyTemplate> iter = col.iterator();
				while (iter.hasNext()) {
					PolicyTemplate plyT = iter.next();
					if (plyT.getName().equals(newPolicyTempName)) {
						// Because the left operand is a String, the chars are appended as text,
						// not summed as numbers.
						newPolicyTempName = newPolicyTempNameBase + ' ' + '(' + ++i + ')';
						continue search;
					}
				}
				exists = false;
			}
			chooser.setPolicyTemplateName(newPolicyTempName);
			chooser.setPolicyTemplateCategory(source.getPolicyTemplateCategory());
			chooser.setCopyHistory(true);
			// -1 stands for Cancel, Escape or a closed window; only OK with a name unused in the
			// chosen category gives 1.
			if (chooser.showChooser() != -1) {
				PolicyTemplateCategory newCat = chooser.getPolicyTemplateCategory();
				String newName = chooser.getPolicyTemplateName();
				boolean copyHistory = chooser.getCopyHistory();

				// clone policy template, set new category
				newCat.getPolicyTemplates();
				PolicyTemplate newPolicyTemplate = PolicyTemplateHelper.clonePolicyTemplate(source, newName, null);
				newPolicyTemplate.setPolicyTemplateCategory(newCat);

				// set version
				if (!copyHistory)
					newPolicyTemplate.setVersion(null);

				// insert in database
				newPolicyTemplate.getPolicyContent().setPolicyId(null);
				// The content's policy id is cleared, and the history goes to the server only when
				// copyHistory is true; a null return is turned into an exception for the catch
				// block to report.
				newPolicyTemplate = factory.insertNewPolicyTemplate(newPolicyTemplate, newPolicyTemplate.getPolicyContent(), copyHistory ? newPolicyTemplate.getVersionHistory() : null);
				if (newPolicyTemplate == null)
					throw new DunesServerException("Unable to duplicate Policy Template");

				// add in GUI
				newCat.getPolicyTemplates().add(newPolicyTemplate);
				// The template joins the category's client-side list before didModifyObject, so
				// the refreshed category lists it; then it is selected.
				viewerPane.didModifyObject(newCat);
				viewerPane.setSelection(new ViewerSelection(null, newPolicyTemplate, null));

			}
		} catch (Exception e) {
			viewerPane.errorHandler(e);
		}

	}

	/**
	 * Modal dialog whose showChooser reports 1 after an accepted OK and -1 otherwise.
	 */
	public static class DuplicationChooser extends JDialog {

		private PresentationInputView inputView;
		private ParameterPresentation presentation;
		private IVSOFactoryClient factory;

		/**
		 * Initialized to -1 so closing the window without a button counts as cancel.
		 */
		private int result = -1;
		/**
		 * Tests the entered name with a case-sensitive equals against each template in the
		 * currently chosen category. A match shows the already-exists message and keeps the dialog
		 * open; otherwise it stores 1 and disposes, releasing showChooser.
		 */
		private Action actionAccept = new AbstractAction(_localizator.getResourceString("OK_BUTTON"), null) {
			public void actionPerformed(ActionEvent e) {
				boolean exists = false;
				PolicyTemplateCategory currentCategory = getPolicyTemplateCategory();
				String policyTemp = getPolicyTemplateName();
				Collection<PolicyTemplate> col = currentCategory.getPolicyTemplates();
				Iterator<PolicyTemplate> iter = col.iterator();
				while (iter.hasNext()) {
					PolicyTemplate plTmp = iter.next();
					if (plTmp.getName().equals(policyTemp)) {
						exists = true;
						break;
					}
				}

				if (exists) {
					DialogHelper.elementAlreadyExist(null);
				} else {
					result = 1;
					dispose();
				}

			}
		};
		private Action actionCancel = new AbstractAction(_localizator.getResourceString("CANCEL_BUTTON"), null) {
			public void actionPerformed(ActionEvent e) {
				result = -1;
				dispose();
			}
		};

		public DuplicationChooser(Frame parent, IVSOFactoryClient f) {
			super(parent, true);
			factory = f;
			init();
		}

		public DuplicationChooser(Dialog parent, IVSOFactoryClient f) {
			super(parent, true);
			factory = f;
			init();
		}

		private void init() {
			// create title:
			setTitle(_localizator.getResourceString("DUPLICATE_POLICY_TEMPLATE"));

			inputView = new PresentationInputView();
			inputView.setFactory(factory);

			// create fields:
			IParameter pName = new ScriptModuleParameter("name", "string");
			// These names must match the PresentationParameter names below and the accessor keys;
			// the category field's type is the simple class name.
			IParameter pCategory = new ScriptModuleParameter("cat", PolicyTemplateCategory.class.getSimpleName());
			IParameter pCopyHistory = new ScriptModuleParameter("copyHistory", "boolean");

			// attach parameters to the view
			Vector<IParameter> parameters = new Vector<IParameter>();
			parameters.add(pName);
			parameters.add(pCategory);
			parameters.add(pCopyHistory);

			// attach attributes to the view
			Vector<Attribute> attributes = new Vector<Attribute>();

			// create a simple presentation
			presentation = new ParameterPresentation();

			// create a step presentation
			PresentationStep step = new PresentationStep();
			step.setTitle(_localizator.getResourceString("DUPLICATE_POLICY_TEMPLATE"));
			presentation.addElement(step);

			// create group presentation
			PresentationGroup group = new PresentationGroup();
			group.setTitle(_localizator.getResourceString("INFORMATION"));
			group.setDescription(_localizator.getResourceString("INFORMATION_DESC"));
			step.addElement(group);

			PresentationParameter paramName = new PresentationParameter();
			paramName.setParameterName("name");
			paramName.setDescription(_localizator.getResourceString("NEW_POLICY_TEMPLATE_NAME"));
			paramName.setParameter(pName);
			group.addElement(paramName);

			PresentationParameter paramCategory = new PresentationParameter();
			paramCategory.setParameterName("cat");
			paramCategory.setDescription(_localizator.getResourceString("POLICY_TEMPLATE_CATEGORY"));
			paramCategory.setParameter(pCategory);
			group.addElement(paramCategory);

			PresentationParameter paramCopyHistory = new PresentationParameter();
			paramCopyHistory.setParameterName("copyHistory");
			paramCopyHistory.setDescription(_localizator.getResourceString("COPY_HISTORY"));
			paramCopyHistory.setParameter(pCopyHistory);
			group.addElement(paramCopyHistory);

			inputView.setupPresentationInputView(presentation, parameters, attributes);
			inputView.setup();

			setLayout(new BorderLayout());
			add(inputView, BorderLayout.CENTER);
			add(createActionPanel(), BorderLayout.SOUTH);

			setSize(640, 480);
			pack();
			UIUtils.centerWindow(this);
		}

		public void setPolicyTemplateName(String val) {
			inputView.setValue("name", val);
		}

		public String getPolicyTemplateName() {
			return (String) inputView.getValue("name");
		}

		public void setPolicyTemplateCategory(PolicyTemplateCategory cat) {
			inputView.setValue("cat", cat);
		}

		public PolicyTemplateCategory getPolicyTemplateCategory() {
			// Casts whatever the "cat" field holds, so the field must carry a
			// PolicyTemplateCategory, as its declared parameter type implies.
			return (PolicyTemplateCategory) inputView.getValue("cat");
		}

		public void setCopyHistory(boolean val) {
			inputView.setValue("copyHistory", val);
		}

		/**
		 * Requires a Boolean in the field, which the caller's setCopyHistory before showing
		 * guarantees.
		 */
		public boolean getCopyHistory() {
			return ((Boolean) inputView.getValue("copyHistory")).booleanValue();
		}

		/**
		 * Wraps the outer line border around an inner empty padding of 4 pixels left and right.
		 */
		private JButton getCommonButton(Action a) {
			JButton result = UIUtils.getActionButton(a);
			result.setToolTipText("");
			result.setHorizontalAlignment(SwingConstants.LEFT);
			result.setBorderPainted(true);

			Border outB = null;

			outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);

			Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);

			Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

			result.setBorder(fullBorder);

			return result;
		}

		/**
		 * Puts Cancel before OK in a one-row grid at the east edge; GridLayout sizes both cells to
		 * the larger preferred width and height of the two buttons.
		 */
		private JPanel createActionPanel() {
			JPanel fullPanel = new JPanel(new BorderLayout());
			JPanel buttonPanel = new JPanel();
			GridLayout layout = new GridLayout(1, 2);
			buttonPanel.setLayout(layout);
			buttonPanel.setOpaque(false);

			// Cancel button
			JButton cancelButton = getCommonButton(actionCancel);
			cancelButton.setPreferredSize(new Dimension(80, 24));
			cancelButton.setDefaultCapable(false);
			buttonPanel.add(cancelButton);

			// OK button
			JButton okButton = getCommonButton(actionAccept);
			okButton.setDefaultCapable(false);
			buttonPanel.add(okButton);

			fullPanel.setOpaque(true);
			fullPanel.setBackground(UIUtils.dunesControlBackground);

			fullPanel.add(buttonPanel, BorderLayout.EAST);
			fullPanel.doLayout();

			// bind escape to the cancel button
			cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			// Because the key is bound on WHEN_IN_FOCUSED_WINDOW, Escape cancels whatever
			// component in the dialog holds focus.
			cancelButton.getActionMap().put("cancel", actionCancel);

			return fullPanel;
		}

		/**
		 * Blocks since the dialog is modal, returning after an action disposes it or the window
		 * closes.
		 */
		public int showChooser() {
			setVisible(true);
			return result;
		}
	}
}

/*
 * Lets the user copy a configuration element under a new name, optionally into another category
 * and with or without its version history. duplicateConfigurationElement picks a free default name
 * in the source's category and pre-fills the modal DuplicationChooser with it, the source category
 * and copyHistory=true. It then blocks until the dialog closes. An accepted dialog leads to
 * cloning, a server insert, and an update of the viewer's category and selection. The chooser
 * keeps its three values in a PresentationInputView under the keys "name", "cat" and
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
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementHelper;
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
 * Helper class allowing users to duplicate a configuration element with a new name.
 */
public class Action_DuplicateConfigurationElement {

	/**
	 * Supplies the dialog title, button labels and field descriptions; being static, it is created
	 * once and shared by every chooser.
	 */
	private static Localizator _localizator = new Localizator(Action_DuplicatePolicyTemplate.class.getClassLoader(), "ch/dunes/vso/app/controller/DuplicateConfigurationElement");

	/**
	 * Runs on the caller's thread, which the modal chooser blocks; any exception, from the dialog,
	 * the clone or the server insert, goes to viewerPane.errorHandler, and then nothing is added
	 * to the view.
	 */
	public static void duplicateConfigurationElement(ViewerPane viewerPane, ConfigurationElement source) {
		Frame f = UIUtils.getParentFrame(viewerPane);
		VSOFactoryClient factory = (VSOFactoryClient) source.getFactory();
		try {

			DuplicationChooser chooser = new DuplicationChooser(f, factory);

			ConfigurationElementCategory currentCategory = source.getConfigurationElementCategory();
			// Finds a free default name: on each clash the counter is bumped and the scan restarts
			// from the start of the category, because the new name may match an element already
			// passed. Example: if base B and "B (2)" both exist, pass one yields "B (2)", pass two
			// "B (3)", and pass three finds no clash. The first suffix is (2) because i starts at
			// 1 and is pre-incremented.
			String newElementNameBase = (viewerPane.getResourceString("COPY_OF") + " " + source.getName());
			String newElementName = newElementNameBase;
			boolean exists = true;
			int i = 1;
			search: while (exists) {
				Collection<ConfigurationElement> col = currentCategory.getConfigurationElements();
				Iterator<ConfigurationElement> iter = col.iterator();
				while (iter.hasNext()) {
					ConfigurationElement cfgE = iter.next();
					if (cfgE.getName().equals(newElementName)) {
						// The left operand is a String, so the chars are appended as characters
						// rather than added as numbers.
						newElementName = newElementNameBase + ' ' + '(' + ++i + ')';
						continue search;
					}
				}
				exists = false;
			}
			chooser.setName(newElementName);
			chooser.setCategory(source.getConfigurationElementCategory());
			chooser.setCopyHistory(true);
			// -1 means Cancel, Escape or a closed window; only OK with an unused name sets the
			// result to 1.
			if (chooser.showChooser() != -1) {
				ConfigurationElementCategory newCat = chooser.getCategory();
				String newName = chooser.getName();
				boolean copyHistory = chooser.getCopyHistory();

				// clone configuration element, set new category
				newCat.getConfigurationElements();
				ConfigurationElement newElement = ConfigurationElementHelper.cloneConfigurationElement(source, newName);
				newElement.setConfigurationElementCategory(newCat);

				// set version
				if (!copyHistory)
					newElement.setVersion(null);

				// insert in database
				newElement.getConfigurationElementContent().setConfigurationElementId(null);
				// The content's element id is cleared, and the history is passed only when
				// copyHistory is true; a null return becomes an exception so the catch block
				// reports it.
				newElement = factory.insertNewConfigurationElement(newElement, newElement.getConfigurationElementContent(), copyHistory ? newElement.getVersionHistory() : null);
				if (newElement == null)
					throw new DunesServerException("Unable to duplicate Policy Template");

				// add in GUI
				newCat.getConfigurationElements().add(newElement);
				// The new element is added to the category's client-side list before
				// didModifyObject, so the refreshed category shows it; then it becomes the
				// selection.
				viewerPane.didModifyObject(newCat);
				viewerPane.setSelection(new ViewerSelection(null, newElement, null));

			}
		} catch (Exception e) {
			viewerPane.errorHandler(e);
		}

	}

	/**
	 * Modal dialog whose showChooser returns 1 after an accepted OK and -1 otherwise.
	 */
	public static class DuplicationChooser extends JDialog {

		private PresentationInputView inputView;
		private ParameterPresentation presentation;
		private IVSOFactoryClient factory;

		/**
		 * Starts at -1 so a window closed without a button reads as cancelled.
		 */
		private int result = -1;
		/**
		 * Compares the entered name with a case-sensitive equals against each element of the
		 * currently chosen category. On a clash it shows the already-exists message and leaves the
		 * dialog open; otherwise it records 1 and disposes, which lets showChooser return.
		 */
		private Action actionAccept = new AbstractAction(_localizator.getResourceString("OK_BUTTON"), null) {
			public void actionPerformed(ActionEvent e) {
				boolean exists=false;
				ConfigurationElementCategory currentCategory = getCategory();
				String configElement = getName();
				Collection<ConfigurationElement> col = currentCategory.getConfigurationElements();
				Iterator<ConfigurationElement> iter = col.iterator();
				while (iter.hasNext()) {
					ConfigurationElement cfgE = iter.next();
					if (cfgE.getName().equals(configElement)) {
						exists = true;
						break;
					}
				}

				if(exists){
					DialogHelper.elementAlreadyExist(null);
				}else{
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
			setTitle(_localizator.getResourceString("DUPLICATE_CONFIGURATION_ELEMENT"));

			inputView = new PresentationInputView();
			inputView.setFactory(factory);

			// create fields:
			IParameter pName = new ScriptModuleParameter("name", "string");
			// These three names must match the PresentationParameter names below and the keys the
			// accessors use; the category field's type is given as the simple class name.
			IParameter pCategory = new ScriptModuleParameter("cat", ConfigurationElementCategory.class.getSimpleName());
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
			step.setTitle(_localizator.getResourceString("DUPLICATE_CONFIGURATION_ELEMENT"));
			presentation.addElement(step);

			// create group presentation
			PresentationGroup group = new PresentationGroup();
			group.setTitle(_localizator.getResourceString("INFORMATION"));
			group.setDescription(_localizator.getResourceString("INFORMATION_DESC"));
			step.addElement(group);

			PresentationParameter paramName = new PresentationParameter();
			paramName.setParameterName("name");
			paramName.setDescription(_localizator.getResourceString("NEW_CONFIGURATION_ELEMENT_NAME"));
			paramName.setParameter(pName);
			group.addElement(paramName);

			PresentationParameter paramCategory = new PresentationParameter();
			paramCategory.setParameterName("cat");
			paramCategory.setDescription(_localizator.getResourceString("CONFIGURATION_ELEMENT_CATEGORY"));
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

		public void setName(String val) {
			inputView.setValue("name", val);
		}

		/**
		 * Overrides Component.getName, so anything asking this dialog for its component name gets
		 * the entered element name.
		 */
		public String getName() {
			return (String) inputView.getValue("name");
		}

		public void setCategory(ConfigurationElementCategory cat) {
			inputView.setValue("cat", cat);
		}

		public ConfigurationElementCategory getCategory() {
			return (ConfigurationElementCategory) inputView.getValue("cat");
		}

		public void setCopyHistory(boolean val) {
			inputView.setValue("copyHistory", val);
		}

		/**
		 * Expects the field to hold a Boolean, which the caller's setCopyHistory before showing
		 * ensures.
		 */
		public boolean getCopyHistory() {
			return ((Boolean) inputView.getValue("copyHistory")).booleanValue();
		}

		/**
		 * Gives the button a compound border: the outer line border plus inner empty padding of 4
		 * pixels left and right.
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
		 * Places Cancel, then OK, in a one-row grid at the panel's east edge; GridLayout gives
		 * both cells the larger preferred width and height of the two buttons.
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
			// Binding on WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever component in the
			// dialog has focus.
			cancelButton.getActionMap().put("cancel", actionCancel);

			return fullPanel;
		}

		/**
		 * Blocks because the dialog is modal, returning once an action disposes it or the window
		 * is closed.
		 */
		public int showChooser() {
			setVisible(true);
			return result;
		}
	}
}

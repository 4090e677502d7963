/*
 * Lets the user create an authorization element tied to an LDAP group. The static entry method
 * opens a modal dialog that gathers a name, an LDAP group and a description through a
 * presentation-driven input form. It then queries the server for an existing element with that
 * name and stops with a message if one is found. Otherwise it inserts the element through the
 * factory, adds it to the server object's element list and selects it in the viewer. The dialog
 * reports the user's choice through a result field that stays -1 unless OK is pressed.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.presentation.input.PresentationInputViewChangedEvent;
import ch.dunes.gui.presentation.input.PresentationInputViewListener;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;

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

public class Action_NewAuthorizationElement {
	
	/**
	 * Resource strings for the dialog come from this bundle, loaded through the class loader of
	 * another class in the same package.
	 */
	private static Localizator _localizator = new Localizator(
			Action_DuplicateScriptModule.class.getClassLoader(),
		"ch/dunes/vso/app/controller/CreateAuthorizationElement"
);
	
	/**
	 * Run the AuthorizationElement creation/insertion
	 * @param viewerPane The ViewerPane
	 * @param serverObject The root/server DunesObject
	 */
	public static void addAuthorizationElement(ViewerPane viewerPane, ServerDunesObject serverObject){
		// This frame owns both the modal chooser and the name-clash dialog, so they appear over
		// the viewer's window.
		Frame f = UIUtils.getParentFrame(viewerPane);
		VSOFactoryClient factory = (VSOFactoryClient) serverObject.getFactory();
		try {
			// So we get the name
			AuthorizationCreationChooser chooser = new AuthorizationCreationChooser(f, factory);
			// The name is preset to an empty string and the group to null, so the form always
			// opens blank.
			chooser.setAuthorizationName("");
			chooser.setLdapElement(null);
			// Because the dialog is modal, this call blocks until it is disposed; -1 means Cancel,
			// Escape or closing the window, and in every such case nothing is created.
			int chooserResult = chooser.showChooser();
			if (chooserResult == -1){
				return;
			}
			LdapGroup group = chooser.getLdapGroup();
			String newName = chooser.getAuthorizationName();
			String desc = chooser.getDescription();
			// Any element returned by this name query counts as a clash; a null element list is
			// treated the same as an empty one.
			DunesQuery query = new DunesQuery(new QueryExpressionLike("name", newName), 1L);
			DunesQueryResult result = factory.findForQuery("AuthorizationElement", query);
			if (result.getElements() != null && result.getElements().size() > 0){
				String title = viewerPane.getResourceString("NAME_ALREADY_EXIST_TITLE");
				String text = viewerPane.getResourceString("ALREADY_EXIST_TEXT");
				String header = viewerPane.getResourceString("NAME_ALREADY_EXIST_HEADER");
				String returns[] = {viewerPane.getResourceString("OK_BUTTON")};
				// The single OK button maps to -1; the dialog's answer is not used, because the
				// method returns right after it.
				int rets[] = {-1};
				DunesDialog2.runQuestionDialog(f,
					title, 
					header,
					text,
					returns,
					rets);
				return;
			}
			// So we have the name, we just create the new object					
			AuthorizationElement authElement = new AuthorizationElement(null);
			authElement.setName(newName);
			// Only the group's distinguished name is stored on the element, not the group object
			// itself.
			authElement.setLdapDn(group.getDistinguishedName());
			authElement.setDescription(desc);
			
			// The variable is reassigned to the instance the server returns, so the list and the
			// selection below hold the inserted copy.
			authElement = factory.insertAuthorizationElement(authElement);			
			if (authElement != null){
				// The contains check keeps the cached list free of duplicates, relying on the
				// element's equals.
				if (!serverObject.getAllAuthorizationElements().contains(authElement)){
					serverObject.getAllAuthorizationElements().add(authElement);
				}
				viewerPane.insertObjectInSelection(authElement, true);
			}else{
				// A null result from the insert is turned into an exception so that it reaches the
				// same error handler as query and network failures.
				throw new DunesServerException("Unable to insert authorization element");
			}
			
		}catch(Exception e){
			// Every failure ends here; when it does, nothing has been added to the cached list or
			// the selection.
			viewerPane.errorHandler(e);
		}		
	}	// -----------------------------------------------------
	
	// -----------------------------------------------------
	public static class AuthorizationCreationChooser extends JDialog{
		private PresentationInputView inputView;
		private ParameterPresentation presentation;
		private IVSOFactoryClient factory;
		/**
		 * Only the OK action sets this to 1; Cancel, Escape and closing the window all leave it at
		 * -1.
		 */
		private int result = -1;
		// -----------------------------------------------------
		public AuthorizationCreationChooser(Frame parent, IVSOFactoryClient f){
			// The true flag makes the dialog modal, which is what lets showChooser return only
			// after the dialog closes.
			super(parent,true);
			this.factory = f;
			init();
		}
		
		// -----------------------------------------------------
		public AuthorizationCreationChooser(Dialog parent, IVSOFactoryClient f){
			super(parent,true);
			this.factory = f;
			init();
		}
		// -----------------------------------------------------
		@SuppressWarnings("serial")
		private void init(){
			this.setTitle(_localizator.getResourceString("CREATE_AUTHORIZATION_ELEMENT"));
			inputView = new PresentationInputView();
			inputView.setFactory(factory);
			// The names "name", "ldapGroup" and "description" are the keys shared by the
			// presentation parameters and by every setter and getter below, so they must stay in
			// step.
			IParameter pName        = new ScriptModuleParameter("name",        "string");
			IParameter pCategory    = new ScriptModuleParameter("ldapGroup",    "LdapGroup");
			IParameter pDescription = new ScriptModuleParameter("description", "string");
			Vector<IParameter> parameters = new Vector<IParameter>();
			parameters.add(pName);
			parameters.add(pCategory);
			parameters.add(pDescription);
			
			//Normally this empty vector contains the value of the previous
			//values if the object is being edited. Since in our case we
			//always create the object, this is always empty.
			Vector<Attribute>attributes = new Vector<Attribute>();
						
			presentation = new ParameterPresentation();
			PresentationStep step = new PresentationStep();	
			step.setTitle(_localizator.getResourceString("CREATE_AUTHORIZATION_ELEMENT"));
			presentation.addElement(step);
			PresentationGroup group = new PresentationGroup();
			group.setTitle(_localizator.getResourceString("INFORMATION"));
			group.setDescription(_localizator.getResourceString("INFORMATION_DESC"));
			step.addElement(group);
			
			PresentationParameter paramName = new PresentationParameter();
			paramName.setParameterName("name");
			paramName.setDescription(_localizator.getResourceString("AUTHORIZATION_ELEMENTE_NAME"));
			// A minimum length of 1 makes validation fail while the name field is empty.
			paramName.addTypeQualifierValue(
				TypeQualifierValue.createStaticTypeQualifierValue("minStringLength", "number", "1")
			);						
			paramName.setParameter(pName);
			group.addElement(paramName);
			
			PresentationParameter paramGroup = new PresentationParameter();
			paramGroup.setParameterName("ldapGroup");
			paramGroup.setDescription(_localizator.getResourceString("AUTHORIZATION_ELEMENTE_GROUP"));
			// The group field is mandatory, so validation fails until a group is chosen.
			paramGroup.addTypeQualifierValue(
				TypeQualifierValue.createStaticTypeQualifierValue("mandatory", "boolean", "true")
			);
			paramGroup.setParameter(pCategory);
			group.addElement(paramGroup);
			
			PresentationParameter paramDesc = new PresentationParameter();
			paramDesc.setParameterName("description");
			paramDesc.setDescription(_localizator.getResourceString("DESCRIPTION"));			
			paramDesc.setParameter(pDescription);
			group.addElement(paramDesc);
									
			// The form is revalidated on each change, and OK is enabled only while
			// validatePresentation returns null. The actionAccept field already exists at this
			// point, because field initializers run before the constructor body calls init.
			inputView.addPresentationInputViewListener(new PresentationInputViewListener(){
				// -----------------------------------------------------
				public void viewDidChange(PresentationInputViewChangedEvent event) {
					String errorString = inputView.validatePresentation();
					if (errorString != null){
						actionAccept.setEnabled(false);
					}else{
						actionAccept.setEnabled(true);
					}
					
				}
				// -----------------------------------------------------
				@Override
				public void viewValidationEnded(PresentationInputViewChangedEvent event) {}
				// -----------------------------------------------------
				@Override
				public void viewValidationStarted(PresentationInputViewChangedEvent event) {}
			});
			
			// The attribute vector is passed empty, so the form has no earlier values to show.
			inputView.setupPresentationInputView(presentation, parameters, attributes);
			inputView.setup();
						
			this.setLayout(new BorderLayout());
			this.add(inputView, BorderLayout.CENTER);
			this.add(this.createActionPanel(), BorderLayout.SOUTH);
			setSize(640, 480);
			pack();
			// The window is centred after pack, so it is placed using its final size.
			UIUtils.centerWindow(this);
		}
		// -----------------------------------------------------
		public void setAuthorizationName(String val){
			inputView.setValue("name", val);
		}
		// -----------------------------------------------------
		public String getAuthorizationName(){
			// The cast assumes the view holds a String, or null, under "name".
			return (String)inputView.getValue("name");
		}
		// -----------------------------------------------------
		public void setLdapElement(LdapGroup ldapElement) {
			inputView.setValue("ldapGroup", ldapElement);
		}
		// -----------------------------------------------------
		public LdapGroup getLdapGroup(){
			return (LdapGroup)inputView.getValue("ldapGroup");
		}
		// -----------------------------------------------------
		public void setDescription(String val){
			inputView.setValue("description", val);
		}
		// -----------------------------------------------------
		public String getDescription(){
			return (String)inputView.getValue("description");
		}
		// -----------------------------------------------------
		private JButton getCommonButton(Action a){
			// Builds a left-aligned button with no tooltip and a compound border: a SoloLineBorder
			// outside and 4 pixels of empty padding on the left and right.
			JButton result = UIUtils.getActionButton(a);		
			result.setToolTipText("");
			result.setHorizontalAlignment(SwingConstants.LEFT);
			result.setBorderPainted(true);
			Border outB = null;
			outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
			Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);
			Border fullBorder  = BorderFactory.createCompoundBorder(outB, intB);
			result.setBorder(fullBorder);
			return result;
		}
		// -----------------------------------------------------
		private Action actionAccept = new AbstractAction(_localizator.getResourceString("OK_BUTTON"), null){
			// -----------------------------------------------------
			public void actionPerformed(ActionEvent e) {
				// Setting the result before dispose matters: dispose unblocks showChooser, which
				// then reads this value.
				result = 1;
				dispose();
			}			
		};
		// -----------------------------------------------------
		private Action actionCancel = new AbstractAction(_localizator.getResourceString("CANCEL_BUTTON"), null){
			// -----------------------------------------------------
			public void actionPerformed(ActionEvent e) {
				result = -1;
				dispose();
			}			
		};
		// -----------------------------------------------------	
		private JPanel createActionPanel(){
			JPanel fullPanel = new JPanel(new BorderLayout());

			JPanel buttonPanel = new JPanel();
			GridLayout layout = new GridLayout(1,2);
			buttonPanel.setLayout(layout);
			buttonPanel.setOpaque(false);
			JButton oKButton = null;
			JButton cancelButton = null;
			cancelButton = getCommonButton(actionCancel);
			cancelButton.setPreferredSize(new Dimension(80,24));
			cancelButton.setDefaultCapable(false);
			buttonPanel.add(cancelButton);
			oKButton = getCommonButton(actionAccept);
			oKButton.setDefaultCapable(false);
			buttonPanel.add(oKButton);
			fullPanel.setOpaque(true);
			fullPanel.setBackground(UIUtils.dunesControlBackground);
			fullPanel.add(buttonPanel, BorderLayout.EAST);
			fullPanel.doLayout();
			// cancel button key
			cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			cancelButton.getActionMap().put("cancel", actionCancel);
			return fullPanel;
		}
		// -----------------------------------------------------
		public int showChooser(){
			// setVisible blocks on the modal dialog until an action disposes it; the value
			// returned is whatever the action stored.
			this.setVisible(true);
			return result;
		}
	}
}

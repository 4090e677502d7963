/*
 * Shows a modal dialog that collects the inputs for applying a policy template: name, description,
 * one field per object item of the template, and run-as credentials when start-as mode is on.
 * createMainPanel turns these into a presentation and parameter list for a PresentationInputView.
 * That view reports each change to viewDidChange, which enables OK only while validation returns
 * no message. showDialog blocks until submit or cancel, and createPolicyOnHolder then reads the
 * entered values to create, fill and save a new policy through the template's factory.
 */
package ch.dunes.gui.policy.input;

import ch.dunes.gui.ShadedPanel;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.presentation.input.PresentationInputViewChangedEvent;
import ch.dunes.gui.presentation.input.PresentationInputViewListener;
import ch.dunes.gui.workflow.input.WorkflowInputDialog;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IPolicyHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistoryHelper;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class PolicyApplyDialog extends JDialog implements ActionListener, PresentationInputViewListener {

	private static Localizator _localizator = new Localizator(WorkflowInputDialog.class.getClassLoader(), 
			"ch.dunes.gui.policy.input.PolicyDialogs");
	    
	
    /**
     * Holds 1 after submit and -1 otherwise; closing the window from its frame leaves the initial
     * -1, so callers see it as a cancel.
     */
    private int result = -1;
    private PolicyTemplate policyTemplateToApply;
    
    private PresentationInputView inputView;

    private JButton okButton;
    private JButton cancelButton;
    private JTextArea titleLabel;
    /**
     * When true, the dialog adds username and password fields, and the policy runs with those
     * credentials instead of the factory's user token.
     */
    private boolean isStartAs;
    /**
     * These colon-prefixed keys serve both as parameter names in the presentation and as keys for
     * reading values back from the input view.
     */
    private static final String USERNAME = ":Username";
    private static final String PASSWORD = ":Password";
    private static final String POLICY_NAME = ":PolicyName";
    private static final String POLICY_DESCRIPTION = ":PolicyDescription";
    private JLabel errorLabel;
    public PolicyApplyDialog(JFrame owner, PolicyTemplate policyTemplate, boolean startAs) {

        super(owner, _localizator.getResourceString("EXECUTE_WINDOW_TITLE"), true);
        policyTemplateToApply = policyTemplate;
        isStartAs = startAs;
        initialize();
    }


    public PolicyApplyDialog(JDialog owner, PolicyTemplate policyTemplate, boolean startAs) {

        super(owner, _localizator.getResourceString("EXECUTE_WINDOW_TITLE"), true);
        policyTemplateToApply = policyTemplate;
        isStartAs = startAs;
        initialize();
    }

    private void initialize() {

        // The view's setup runs again when the window opens, after the first call in
        // createMainPanel.
        this.addWindowListener(new WindowAdapter() {

            public void windowOpened(WindowEvent e) {

               inputView.setup();
            }
        });

        getContentPane().setLayout(new BorderLayout());
        // The action panel must be built first, because the final viewDidChange call uses okButton
        // and errorLabel, and createMainPanel must run before it too, because validation reads
        // inputView.
        getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
        
        getContentPane().add(createTitlePanel(), BorderLayout.NORTH);
        getContentPane().add(createMainPanel());
        
        getContentPane().setBackground(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1);
        // A null event runs the first validation, so OK starts disabled and the error shows if the
        // prefilled values fail.
        viewDidChange(null);
    }
    
    private Component createTitlePanel(){
	      ShadedPanel panel = new ShadedPanel( new BorderLayout());

	      panel.setShadeColor(UIUtils.dunesGrayBorder, UIUtils.dunesGrayBorder);
	      panel.setOpaque(false);
	      panel.setBorder( new SoloLineBorder(5,UIUtils.dunesGrayBorder));

	      titleLabel  = new JTextArea( _localizator.getResourceString("MAIN_TITLE"));
	      
	      

	      titleLabel.setOpaque(true);
	      titleLabel.setForeground(UIUtils.dunesGrayText);
	      
	      titleLabel.setBackground(UIUtils.dunesControlBackground);
	      titleLabel.setBorder(new EmptyBorder(8,6,8,6));
	      titleLabel.setLineWrap(true);
	      titleLabel.setWrapStyleWord(true);

	      titleLabel.setFont(UIUtils.getNormalTextFont());
	      titleLabel.setEditable(false);
	      titleLabel.setFocusable(false);

	      panel.add(titleLabel);
	      
	      ImageIcon ii= Application.getDefaultApplication().getLargeIcon(); 
	      new JLabel(ii);
	      
	      
	      return panel;
	  }

    @SuppressWarnings("serial")
	private JPanel createActionPanel(){
        JPanel fullPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);
        layout.setVgap(0);
        buttonPanel.setLayout(layout);
        buttonPanel.setOpaque(false);
        
        
        cancelButton  = getCommonButton(_localizator.getResourceString("CANCEL_BUTTON"), "cmd.cancel", JButton.CENTER);
        cancelButton.setDefaultCapable(false);
        // The Escape binding uses WHEN_IN_FOCUSED_WINDOW, so it cancels from any focused component
        // in the dialog, not only the button.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "escape");
        cancelButton.getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        
        buttonPanel.add(cancelButton);
        okButton = getCommonButton(_localizator.getResourceString("SUBMIT_BUTTON"), "cmd.ok", JButton.CENTER);
        // Neither button is default-capable, so pressing Enter in a field does not submit.
        okButton.setDefaultCapable(false);
        buttonPanel.add(okButton);        
        fullPanel.setOpaque(true);
        fullPanel.setBackground(UIUtils.dunesControlBackground);
        fullPanel.add(buttonPanel, BorderLayout.EAST);
        
        fullPanel.doLayout();
        
        Border outB = new SoloLineBorder(1,UIUtils.dunesGrayBorder,1);
        Border intB = BorderFactory.createEmptyBorder(8,4,0,4);
        Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
        fullPanel.setBorder(fullBorder);
        
        errorLabel = new JLabel("");
        errorLabel.setIcon(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
        errorLabel.setForeground(Color.red);
        errorLabel.setVerticalAlignment(JLabel.TOP);
        // The error label stays hidden until viewDidChange receives a validation message.
        errorLabel.setVisible(false);
        fullPanel.add(errorLabel, BorderLayout.WEST);
        
        
        return fullPanel;
    }
    private JButton getCommonButton(String name, String cmd, int pos){
        JButton result = UIUtils.getActionButton(name, cmd, null, this);
        // The mnemonic is the first character of the label, so an empty label makes charAt throw
        // StringIndexOutOfBoundsException.
        result.setMnemonic(name.charAt(0));


        result.setToolTipText("");
        result.setHorizontalAlignment(SwingConstants.LEFT);
        result.setBorderPainted(true);

        Border outB = null;
          outB = new SoloLineBorder(7,UIUtils.dunesGrayText, 1);

        Border intB = BorderFactory.createEmptyBorder(0,4, 8, 4);
        Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
        result.setBorder(fullBorder);

        // Clicks come back to actionPerformed, which picks the action by the command string given
        // here.
        result.addActionListener(this);
        return result;
    }


    public void actionPerformed(ActionEvent event) {

        String action = event.getActionCommand();
        if (action.equals("cmd.ok")) {
        	
            submit();
        }
        else if (action.equals("cmd.cancel")) {
            cancel();
        }
    }


    protected void submit() {
    	// Ending edition first commits any value still being typed, so the later getValue calls
    	// see it after dispose.
    	inputView.endEdition();
        result = 1;
        // Dispose ends the modal setVisible call in showDialog, which then returns result.
        dispose();
    }


    protected void cancel() {

        result = -1;
        dispose();
    }
    private Component createMainPanel() {

    	// Parameters and presentation entries are built in parallel and tied together only by
    	// parameter name.
    	Collection parameters = new Vector();
        ParameterPresentation presentation = new ParameterPresentation();
        
        if (isStartAs){
            
            PresentationGroup  mainGroup = new  PresentationGroup();
            mainGroup.setTitle(_localizator.getResourceString("MAIN_GROUP_TITLE"));
            mainGroup.setDescription(_localizator.getResourceString("MAIN_GROUP_DESC"));
            // Each group is added at position 0 of the presentation, the credential group before
            // the policy group.
            presentation.addElement(mainGroup, 0);
            ScriptModuleParameter userNameToken = new ScriptModuleParameter(0, USERNAME, "String");
            PresentationParameter pp2 = new PresentationParameter();
            pp2.setDescription(_localizator.getResourceString("USERNAME_DESC"));
            pp2.setParameterName(USERNAME);
            mainGroup.addElement(pp2);
            parameters.add(userNameToken);
            ScriptModuleParameter passwordParameter = new ScriptModuleParameter(0, PASSWORD, "SecureString");
            PresentationParameter pp3 = new PresentationParameter();
            pp3.setDescription(_localizator.getResourceString("PASSWORD_DESC"));
            pp3.setParameterName(PASSWORD);
            mainGroup.addElement(pp3);
            parameters.add(passwordParameter);
        }
        
        Collection<PolicyItem> policyItems = policyTemplateToApply.getPolicyItems();
        PresentationGroup policyGroup = new PresentationGroup();
        policyGroup.setTitle(_localizator.getResourceString("POLICY_GROUP_TITLE"));
        String desc = policyTemplateToApply.description;
        // A null or empty template description falls back to the localized default text.
        if (desc == null || desc.length() == 0) desc = _localizator.getResourceString("POLICY_GROUP_DESC"); 
        policyGroup.setDescription(desc);
        presentation.addElement(policyGroup, 0);
      
          ScriptModuleParameter nameParameter = new ScriptModuleParameter(0, POLICY_NAME, "string");
          PresentationParameter pp2 = new PresentationParameter();
          pp2.setDescription(_localizator.getResourceString("POLICY_NAME"));
          pp2.setParameterName(POLICY_NAME);
          policyGroup.addElement(pp2);
          parameters.add(nameParameter);
        
          ScriptModuleParameter descParameter = new ScriptModuleParameter(0, POLICY_DESCRIPTION, "string");
          PresentationParameter ppDesc = new PresentationParameter();
          ppDesc.setDescription(_localizator.getResourceString("POLICY_DESCRIPTION"));
          ppDesc.setParameterName(POLICY_DESCRIPTION);
          policyGroup.addElement(ppDesc);
          parameters.add(descParameter);
        
      // Schedule items leave the loop before a parameter is made, so they get no input field;
      // object items take their SDK type, and all other items are typed "Any".
      for (PolicyItem item : policyItems){
          String type = "Any";
             
          if (item instanceof PolicyItemObject) {
        	  type = ((PolicyItemObject)item).getSdkType();
          } else if (item instanceof PolicyItemSchedule) {
        	  type = "RecurencePattern";
        	  
        	  continue;
          }
          ScriptModuleParameter itemParameter = new ScriptModuleParameter(0, item.getTag(), type);
          PresentationParameter pp = new PresentationParameter();
          if (item.getDescription() != null && item.getDescription().length() > 0){
              pp.setDescription(item.getDescription());
          } else {
              // Without its own description an item is labelled with its type and display name,
              // e.g. type "Any" and name "Host" give "Any - [Host]".
              pp.setDescription(type + " - [" + item.getDisplayName() + "]");
          }
          pp.setParameterName(item.getTag());
          policyGroup.addElement(pp);
          parameters.add(itemParameter);
      }
        
        inputView = new PresentationInputView();
        // The template's attributes go to the view together with the presentation and parameters.
        inputView.setupPresentationInputView(presentation, parameters, policyTemplateToApply.getAttributes());
        inputView.setup();
        inputView.addPresentationInputViewListener(this);
        if(policyTemplateToApply != null)
        	inputView.setFactory((IVSOFactoryClient)policyTemplateToApply.getFactory());

        // Name and description are prefilled from the template after setup, so the user starts
        // from the template's values.
        inputView.setValue(POLICY_NAME, policyTemplateToApply.getName());
        inputView.setValue(POLICY_DESCRIPTION, policyTemplateToApply.getDescription());

        return inputView;
    }

    public int showDialog() {
        Dimension size = inputView.getPanelSize();
        // The input panel's preferred height grows by 100 pixels and is clamped to between 200 and
        // 70% of the screen height; only the width has an upper limit, 70% of the screen width.
        // Example: a 450-pixel panel on a 1000-pixel-high screen becomes 550, under the 700 limit.
        size.height += 100.;
        if (size.height < 200) size.height = 200;
        int mh = (int)Math.round(Toolkit.getDefaultToolkit().getScreenSize().height * 0.7);
        if (size.height > mh) size.height = mh;
        int mw = (int)Math.round(Toolkit.getDefaultToolkit().getScreenSize().width * 0.7);
        if (size.width > mw) size.width = mw;
        setSize(size);
        UIUtils.centerWindow(this);
    	// Because the dialog is modal, setVisible blocks here until submit or cancel disposes it.
    	setVisible(true);
        return result;
    }
    
    public Policy createPolicyOnHolder(IPolicyHolder holder) throws RemoteException, DunesServerException{
    	
    	IVSOFactoryClient factory = (IVSOFactoryClient)policyTemplateToApply.getFactory();
    	// The new policy takes its name and description from the dialog fields and its allowed
    	// operations from the template.
    	Policy policy = new Policy(null, null);
    	policy.setName(getPolicyName());
    	policy.setAllowedOperations(policyTemplateToApply.getAllowedOperations());
    	policy.setDescription(getPolicyDescription());
    	policy.holderId = "server";
    	// Object name is shortened until it fits in 50 characters
    	String pt="pt="+policyTemplateToApply.getName();
    	while (pt.length()>50) pt=pt.substring(0, pt.length()-2);
    	// With a 50-character template name the string starts at 53 characters and loses two per
    	// pass, 53 to 51 to 49, so it can end one below the limit.
    	policy.setObjectName(pt);
    	UserToken token = factory.getUserToken();
    	// In start-as mode the entered credentials replace the factory's token for both the
    	// running user and the version history entry.
    	if (isStartAs) token = getUserToken();
    	policy.setRunningUserName(token.getUserName());
    	String encoded = UserToken.encodePassword(new String(token.getPassword()));
    	policy.setRunningPassword(encoded);
    	// The stored policy returned by insertPolicy replaces the local object, and the template's
    	// content and item values are written to that one.
    	policy = factory.insertPolicy(policy);
		XmlPolicyContentWriter writer=new XmlPolicyContentWriter();
		String xml = writer.getXmlContentFromPolicyGeneric(policyTemplateToApply, true);
		policy.setXmlContent(xml);
		policy.getPolicyContent().setObfuscationOwner(policyTemplateToApply.getPolicyContent().getObfuscationOwner());
    	// Loading the content creates the policy's items from the template XML, and each object
    	// item then gets the value entered under its tag.
    	policy.loadContent();
    	for(PolicyItem item : policy.getPolicyItems()){
    		if (item instanceof PolicyItemObject){
    			try {
					Object val = inputView.getValue(item.getTag());
					((PolicyItemObject)item).setObject(val);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    		} else if (item instanceof PolicyItemSchedule){
    		}
    	}
    	// Content is saved only after every object item has been given its value.
    	policy.savePolicyContent();
    	// The policy's history starts at the template's last version number, or at "0.0.0" when
    	// the template has none.
    	VersionHistoryItem ptvh = VersionHistoryHelper.getLastVersion((IDunesObjectFactory)policy.getFactory(), policyTemplateToApply);
    	if (ptvh != null)
    		VersionHistoryHelper.setLastVersion((IDunesObjectFactory)policy.getFactory(), policy, ptvh.getVersion(), "Policy applied", token.getUserName());
    	else 
    		VersionHistoryHelper.setLastVersion((IDunesObjectFactory)policy.getFactory(), policy, "0.0.0", "Policy applied", token.getUserName());
    	return policy;
    }

	@Override
	public void viewDidChange(PresentationInputViewChangedEvent event) {
		// A null message from validation means all fields are valid.
		String errorString = validateFields();
		if (errorString != null){
			okButton.setEnabled(false);
			errorLabel.setVisible(true);
			errorLabel.setText(errorString);
		} else {
			okButton.setEnabled(true);
			errorLabel.setVisible(false);
			errorLabel.setText("");
		}
	}
	
	protected String validateFields(){
		return inputView.validatePresentation();
	}

	@Override
	public void viewValidationEnded(
			PresentationInputViewChangedEvent event) {
	}

	@Override
	public void viewValidationStarted(
			PresentationInputViewChangedEvent event) {
	}

	/**
	 * This override changes only the text in the title panel, not the window title bar; a null
	 * title hides that text.
	 */
	public void setTitle(String title){
          
          if (title != null){
              titleLabel.setVisible(true);
              titleLabel.setText(title);
          } else {
              titleLabel.setVisible(false);
              titleLabel.setText("");
          }
          
      }

	
	
	public String getPolicyName(){
		// The cast assumes the name field holds a String.
		return (String)inputView.getValue(POLICY_NAME);
	}
	
	public String getPolicyDescription(){
		return (String)inputView.getValue(POLICY_DESCRIPTION);
	}
	
	public UserToken getUserToken(){
		String uname = (String)inputView.getValue(USERNAME);
		String pwd = (String)inputView.getValue(PASSWORD);
		// If the password value is null, toCharArray throws NullPointerException.
		return new UserToken(uname, pwd.toCharArray());
	}
	/**
	 * Sets earlier values from workflow token attributes; a null collection changes nothing.
	 */
	public void setPreviousValues(Collection workflowTokenAttributes){     
        if(workflowTokenAttributes == null)
			return;
		Iterator iter = workflowTokenAttributes.iterator();
		while(iter.hasNext()){
		        WorkflowTokenAttribute att = (WorkflowTokenAttribute)iter.next();
		        String pName = att.getName();
		        String val = att.getStringValue();
		        String type = att.getType();
		        IVSOFactory factory = (IVSOFactory) policyTemplateToApply.getFactory();
		        Object objectVal = null;
		        if (val != null)
					try {
						// Each stored string becomes an object of the attribute's type; a failed
						// or unsupported conversion gives null, and that null is still applied.
						objectVal = TypeConverter.getSharedConverter().toObject(type, val, factory);
					} catch (UnsupportedTypeException e) {
						objectVal = null;
					} catch (ConvertorException e) {
						objectVal = null;
					}
		        // Fields filled from the caller's parameters are skipped, so an old value never
		        // replaces them.
		        if (isPreviousValueValid(pName)){
				    inputView.setPreviousValue(pName, objectVal);
		        }
        }
		// Checks the fields again, since the previous values can change whether OK is enabled.
		viewDidChange(null);
	}
    
    /**
     * Returns false only when the named presentation parameter has a TQCallerParameter qualifier;
     * a name with no presentation parameter counts as valid.
     */
    private boolean isPreviousValueValid(String pName){
        PresentationParameter pp = inputView.getPresentation().getPresentationParameterNamed(pName);

        if (pp != null){
            Collection<TypeQualifierValue> tqvs = pp.getTypeQualifierValues();
            for (TypeQualifierValue value : tqvs){
                if (value.getTypeQualifier() instanceof TQCallerParameter){
                    return false;
                }
            }
        }

        return true;
   }
}

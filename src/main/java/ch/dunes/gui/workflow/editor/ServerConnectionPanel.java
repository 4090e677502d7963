/*
 * Edits where a workflow sub-element runs and with which credentials, using two radio groups:
 * local or remote server, and inherited, dynamic (linked parameter) or static (user and password)
 * credentials. setWorkflowItemSubElement reads the element's server URI and credential fields to
 * choose both modes. Button and editor actions write values back to the element at once through
 * setServerValues and setCredentialValues. setupPanel brings the buttons and value widgets in line
 * with serverType, credentialType and editable after every change. endEdition must be called when
 * editing ends, because it clears the fields that do not belong to the chosen credential mode.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.CredentialEditor;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.IParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.IParameterListPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import layout.TableLayout;

public class ServerConnectionPanel extends JPanel
{
	public static enum ServerType { LOCAL, REMOTE };
	public static enum CredentialType { INHERITE, DYNAMIC, STATIC };
	/**
	 * Loaded once per class from the Editor resource bundle path and shared by all panels for
	 * their label texts.
	 */
	private static Localizator _localizator;

	static
	{
		_localizator=new Localizator(ServerConnectionPanel.class.getClassLoader(),"ch/dunes/gui/workflow/editor/Editor");		
	}

	/* widgets */
	private BindingMapEditor bindingMapEditor;
	private JToggleButton butServerLocal;
	private JToggleButton butServerRemote;
	private JButton urlButton;
	private JLabel localLabel;
	private JToggleButton butCredentialInherite;
	private JToggleButton butCredentialStatic;
	private JToggleButton butCredentialDynamic;
	private JLabel inheriteLabel;
	private JButton linkCredentialButton;
	private CredentialEditor staticCredentialEditor;
	
	private boolean editable;
	/**
	 * Kept apart from the button selection so setupPanel can reselect the matching button after
	 * the mode is changed in code.
	 */
	private ServerType serverType;
	private CredentialType credentialType;
	private String serverUrl;
	
	/**
	 * Element being edited. When it is null, the write-back helpers do nothing.
	 */
	private WorkflowItemSubElement subElement;

	public ServerConnectionPanel()
	{
		super();
		initialize();
	}
	
	private void initialize()
	{
		// TableLayout sizes: positive values are pixels. Columns are margin, radio buttons, gap, value
		// widgets, margin. Rows are margin, server title, local, remote, separator, credential
		// title, inherit, dynamic, static, filler, margin.
		double d4pl = 4L;
		double border[][] = {
				// col
				{d4pl, TableLayout.PREFERRED, d4pl, TableLayout.FILL, d4pl},
				// row
				{d4pl, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.MINIMUM, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, d4pl}};
		
		TableLayout layout = new TableLayout(border);
		this.setLayout(layout);
		this.setOpaque(false);
		
		ButtonGroup serverGroup = new ButtonGroup();
		JLabel serverLabel = new JLabel(getResourceString("SERVER_PART"));
		serverLabel.setUI(new VMOLabelUI());
		serverLabel.setFont(VCOFonts.SUBTITLEBOLD);
		serverLabel.setForeground(VCOColors.DARKTITLETEXT);
		serverLabel.setPreferredSize(new Dimension(24,24));
		serverLabel.setHorizontalAlignment(JLabel.LEFT);
		serverLabel.setBorder(new SoloLineBorder(5,UIUtils.dunesGraySeparation));
		// The constraint "1,1,3,1" spans columns 1 to 3 of row 1, so the title runs across both
		// the button column and the value column.
		this.add(serverLabel, "1,1,3,1");
				
		butServerLocal = createRadioButton(getResourceString("SERVER_LOCAL"));
		butServerLocal.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setServerType(ServerType.LOCAL);
				// Choosing local clears the server URI on the element. Remote writes nothing until
				// a name is picked with urlButton.
				setServerValues(null);
			}
		});
		serverGroup.add(butServerLocal);
		this.add(butServerLocal, "1,2");
		
		localLabel = new JLabel(getResourceString("SERVER_LOCAL_INFO"));
		localLabel.setForeground(UIUtils.dunesGrayText);
		this.add(localLabel, "3,2");
		
		butServerRemote = createRadioButton(getResourceString("SERVER_REMOTE"));
		butServerRemote.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setServerType(ServerType.REMOTE);
			}
		});
		serverGroup.add(butServerRemote);
		this.add(butServerRemote, "1,3");
		urlButton = UIUtils.getActionButton("Not set",null,null,null);
		urlButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Frame f = UIUtils.getParentFrame(urlButton);
				// A null result means the chooser was cancelled, and the old URI and label are
				// kept.
				String str = StringChooser.chooseString(f, "Server Name", "Name", urlButton.getText());
				if (str!=null)
				{
					setServerValues(str);
					urlButton.setText(str);
				}							
			}
		});
		this.add(urlButton, "3,3");
		
		JPanel separator = new JPanel();
		separator.setMinimumSize(new Dimension(2,2));
		separator.setOpaque(false);
		// The separator sits in the MINIMUM-sized row 4, so its 2x2 minimum size becomes a 2-pixel
		// gap between the two sections.
		this.add(separator, "2,4,3,4");
		
		ButtonGroup credentialGroup = new ButtonGroup();
		JLabel credentialLabel = new JLabel(getResourceString("CREDENTIAL_PART"));
		credentialLabel.setUI(new VMOLabelUI());
		credentialLabel.setFont(VCOFonts.SUBTITLEBOLD);
		credentialLabel.setForeground(VCOColors.DARKTITLETEXT);
		credentialLabel.setHorizontalAlignment(JLabel.LEFT);
		credentialLabel.setBorder(new SoloLineBorder(5,UIUtils.dunesGraySeparation));
		credentialLabel.setPreferredSize(new Dimension(24,24));
		this.add(credentialLabel, "1,5,3,5");
		
		butCredentialInherite = createRadioButton(getResourceString("INHERITE_CREDENTIAL"));
		butCredentialInherite.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The credential radio buttons only change the mode. Values belonging to the other
				// modes stay on the element until endEdition clears them.
				setCredentialType(CredentialType.INHERITE);
			}
		});
		credentialGroup.add(butCredentialInherite);
		this.add(butCredentialInherite, "1,6");
		
		inheriteLabel = new JLabel(getResourceString("INHERITE_CREDENTIAL_INFO"));
		inheriteLabel.setForeground(UIUtils.dunesGrayText);
		this.add(inheriteLabel, "3,6");
		
		butCredentialDynamic = createRadioButton(getResourceString("DYNAMIC_CREDENTIAL"));
		butCredentialDynamic.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setCredentialType(CredentialType.DYNAMIC);
			}
		});
		credentialGroup.add(butCredentialDynamic);
		this.add(butCredentialDynamic, "1,7");
		
		linkCredentialButton = UIUtils.getActionButton("Not set",null,null,null);
		linkCredentialButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				linkParameter();
			}
		});
		this.add(linkCredentialButton, "3,7");
		
		butCredentialStatic = createRadioButton(getResourceString("STATIC_CREDENTIAL"));
		butCredentialStatic.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setCredentialType(CredentialType.STATIC);
			}
		});
		credentialGroup.add(butCredentialStatic);
		this.add(butCredentialStatic, "1,8");
		
		staticCredentialEditor = new CredentialEditor();
		staticCredentialEditor.setBorder(new EmptyBorder(0,0,0,0));
		staticCredentialEditor.setButtonBorder(new EmptyBorder(0,0,0,0));
		staticCredentialEditor.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object ret = staticCredentialEditor.getEditorValue();
				if (ret instanceof UserToken)
				{
					UserToken ut = (UserToken)ret;
					// Static credentials replace any linked parameter. Passing null as the
					// parameter name clears it, and the next line resets the link button label to
					// match.
					setCredentialValues(ut.getUserName(), new String(ut.getPassword()), null);
					linkCredentialButton.setText("Not set");
				}
				else
				{
					// Any value that is not a UserToken, such as a cleared editor, removes the
					// user name, password and linked parameter.
					setCredentialValues(null, null, null);
				}
			}
		});
		this.add(staticCredentialEditor, "3,8");
		
		// This must run after every widget exists, because setupPanel reads them all. At this
		// point both modes are still null and no button is selected; the next two calls then
		// select INHERITE and LOCAL.
		setEditable(true);
		setCredentialType(CredentialType.INHERITE);
		setServerType(ServerType.LOCAL);
	}
	
	
	/**
	 * Sets all three credential fields together, so choosing one credential form always removes
	 * the other.
	 */
	private void setCredentialValues(String uname, String pwd, String parameter)
	{
		if (subElement!=null)
		{
			subElement.setRunningUserName(uname);
			subElement.setRunningPassword(pwd);
			subElement.setLinkedCredentialParameterName(parameter);
		}
	}
	
	
	private void setServerValues(String url)
	{
		if (subElement!=null)
		{
			subElement.setServerUri(url);
		}
	}
	
	
	private JRadioButton createRadioButton(String title)
	{
		JRadioButton button = new JRadioButton(title);
		button.setOpaque(false);
		button.setFont(VCOFonts.FIELD);
		button.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		// Puts the text to the left of the button and aligns right, so the buttons line up against
		// the value column.
		button.setHorizontalTextPosition(JRadioButton.LEFT);
		button.setHorizontalAlignment(JRadioButton.RIGHT);
		return button;
	}


	private String getResourceString(String value)
	{
		return _localizator.getResourceString(value);
	}
	
	
	/**
	 * Standalone preview. No sub-element is attached, so edits are not stored anywhere.
	 */
	public static void main(String[] args)
	{
		UIUtils.setDunesLookAndFeel();
		JFrame frame = new JFrame("Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new GridLayout(1,1));
		
		ServerConnectionPanel panel = new ServerConnectionPanel();
		frame.getContentPane().add(panel);
		frame.setBounds(100,100,640,480);
		frame.setVisible(true);
	}
	
	
	public boolean isEditable()
	{
		return editable;
	}
	
	
	/**
	 * Calls setupPanel at once, so the enabled state of every widget follows the new flag.
	 */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
		setupPanel();
	}
	
	
	public void setupPanel()
	{
		// A null mode selects nothing here. The ButtonGroup then keeps whatever button it last had
		// selected.
		if (serverType == ServerType.LOCAL)
		{
			butServerLocal.setSelected(true);
		}
		else if (serverType == ServerType.REMOTE)
		{
			butServerRemote.setSelected(true);
		}
		
		if (credentialType == CredentialType.DYNAMIC)
		{
			butCredentialDynamic.setSelected(true);
		}
		else if (credentialType == CredentialType.INHERITE)
		{
			butCredentialInherite.setSelected(true);
		}
		else if (credentialType == CredentialType.STATIC)
		{
			butCredentialStatic.setSelected(true);
		}
		
		butServerLocal.setEnabled(editable);
		butServerRemote.setEnabled(editable);
		butCredentialDynamic.setEnabled(editable);
		butCredentialInherite.setEnabled(editable);
		butCredentialStatic.setEnabled(editable);
		
		// The checks below read the actual button selection, which the branches above have just
		// brought in line with the mode fields. A value widget is enabled only if its button is
		// selected and the panel is editable; otherwise it is disabled and its info label is
		// grayed.
		if (butServerLocal.isSelected())
		{
			localLabel.setForeground(UIUtils.dunesGrayText);
		}
		else
		{
			localLabel.setForeground(UIUtils.dunesGray50);
		}
		
		if (butServerRemote.isSelected())
		{
			urlButton.setEnabled(editable);
		}
		else
		{
			urlButton.setEnabled(false);
		}
		
		if (butCredentialInherite.isSelected())
		{
			inheriteLabel.setForeground(UIUtils.dunesGrayText);
		}
		else
		{
			inheriteLabel.setForeground(UIUtils.dunesGray50);
		}
			
		if (butCredentialStatic.isSelected())
		{
			staticCredentialEditor.setEditable(editable);
		}
		else
		{
			staticCredentialEditor.setEditable(false);
		}
		
		if (butCredentialDynamic.isSelected())
		{
			linkCredentialButton.setEnabled(editable);
		}
		else
		{
			linkCredentialButton.setEnabled(false);
		}
	}
	
	
	public void setServerType(ServerType type)
	{
		serverType = type;
		setupPanel();
	}
	
	
	public void setCredentialType(CredentialType type)
	{
		credentialType = type;
		setupPanel();
	}


	/**
	 * Sets the mode fields directly rather than through setServerType and setCredentialType, so
	 * the single setupPanel call at the end refreshes the widgets once.
	 */
	public void setWorkflowItemSubElement(WorkflowItemSubElement element)
	{
		subElement = element;
		if (subElement != null)
		{
			// A null server URI means local, and any non-null URI means remote, with the URI shown
			// on the button.
			if (subElement.getServerUri() == null)
			{
				serverType = ServerType.LOCAL;
				urlButton.setText("Not set");
			}
			else
			{
				serverType = ServerType.REMOTE;
				urlButton.setText(element.getServerUri());
			}
			
			// Order matters: a user name wins over a linked parameter. If both are set the mode is
			// STATIC, and the link button still shows the parameter name.
			if ((subElement.getRunningUserName() == null) && (subElement.getLinkedCredentialParameterName() == null))
			{
				credentialType = CredentialType.INHERITE;
				staticCredentialEditor.setEditorValue(null);
				linkCredentialButton.setText("Not set");
			}
			else if (subElement.getRunningUserName() != null)
			{
				credentialType = CredentialType.STATIC;
				staticCredentialEditor.setEditorValue(new UserToken(subElement.getRunningUserName(), subElement.getRunningPassword()));
				linkCredentialButton.setText(subElement.getLinkedCredentialParameterName() != null ? subElement.getLinkedCredentialParameterName() : "Not set");
			}
			else if (subElement.getLinkedCredentialParameterName() != null)
			{
				credentialType = CredentialType.DYNAMIC;
				linkCredentialButton.setText(subElement.getLinkedCredentialParameterName());
				staticCredentialEditor.setEditorValue(null);
			}
		}
		else
		{
			// The mode fields and button labels keep their previous values when the element is
			// null.
			setServerValues(null);
			setCredentialValues(null, null, null);
		}
		
		setupPanel();
	}
	
	
	/**
	 * Offers workflow parameters and attributes whose type equals "Credential" (case ignored).
	 * With no sub-element the list is empty.
	 */
	private void linkParameter()
	{
		Vector<IParameter> possibleValues = new Vector<IParameter>();
		if (subElement!=null)
		{
			Workflow workflow = subElement.getWorkflow();
			Collection<? extends IParameter> all = workflow.getParameters();
			for (IParameter parameter : all)
			{
				if (parameter.getType().equalsIgnoreCase("Credential"))
				{
					possibleValues.add(parameter);
				}
			}
			all = workflow.getAttributes();
			for (IParameter parameter : all)
			{
				if (parameter.getType().equalsIgnoreCase("Credential"))
				{
					possibleValues.add(parameter);
				}
			}
		}
		
		Frame f = UIUtils.getParentFrame(linkCredentialButton);
		IParameterListPanel listPanel = new IParameterListPanel();
		listPanel.setElements(possibleValues);
		GenericChooser chooser = new GenericChooser(listPanel, false, getResourceString("CHOOSE_CREDENTIAL_PARAMETER"));
		Collection result = chooser.show(f);
		// Only the first selected item is used. A null or empty result means nothing was chosen
		// and nothing changes.
		if (result != null && result.size()>0)
		{
			IParameter param = (IParameter)result.iterator().next();
			subElement.setLinkedCredentialParameterName(param.getName());
			linkCredentialButton.setText(param.getName());
			staticCredentialEditor.setEditorValue(null);
			// Linking a parameter clears the static user name and password, so the element holds
			// only the parameter name.
			setCredentialValues(null, null, param.getName());
		}
	}


	/**
	 * Brings the stored fields in line with the chosen mode. INHERITE clears all three, and
	 * DYNAMIC clears the user and password but keeps the link. STATIC keeps the user and password
	 * and drops the link; if no user name was ever entered, for example when static was picked but
	 * the editor left empty, the user name becomes "Anonymous".
	 */
	public void endEdition()
	{
		if (subElement!=null)
		{
			if (credentialType == CredentialType.INHERITE)
			{
				subElement.setRunningUserName(null);
				subElement.setRunningPassword(null);
				subElement.setLinkedCredentialParameterName(null);
			}
			else if (credentialType == CredentialType.DYNAMIC)
			{
				subElement.setRunningUserName(null);
				subElement.setRunningPassword(null);
			}
			else if (credentialType == CredentialType.STATIC)
			{
				if (subElement.getRunningUserName()==null)
				{
					subElement.setRunningUserName("Anonymous");
				}
				subElement.setLinkedCredentialParameterName(null);
			}
		}
	}
}

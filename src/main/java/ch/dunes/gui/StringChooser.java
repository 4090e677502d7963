/*
 * Asks the user for one line of text in a modal dialog and returns it, or null when the dialog is
 * cancelled or closed. The static chooseString and choosePath helpers pick the owner type,
 * optionally set a regular expression, and call show, which blocks until OK, Enter, Cancel, Escape
 * or the close box disposes the dialog. The result field carries the outcome from the action
 * handlers back to show. The text field's document rejects any insertion that would make the whole
 * text miss the pattern, and a document listener keeps OK disabled while the field is empty.
 * Button labels come from a resource bundle loaded once and shared by all instances.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Handles its own buttons and Enter in the text field through actionPerformed.
 */
public class StringChooser extends JDialog implements ActionListener
{
	private JTextField	stringField	= null;
	private JLabel		titleLabel	= null;
	private JButton		okButton	= null;
	private JButton		cancelButton = null;
	
	/**
	 * Regular expression the whole text must match after each insertion; null means any text is
	 * accepted.
	 */
	private String		patternMatching = null;

	/**
	 * Set only on the OK path; every other way out leaves it null, and that is what show returns.
	 */
	private String		result		= null;
	private static ResourceBundle	_resourceBundle = null;
	
	/**
	 * Loaded on first call with the default locale and this class's loader. A missing bundle is
	 * printed and left null, so the next call tries again.
	 */
	public static ResourceBundle getResourceBundle()
	{
		if(_resourceBundle==null)
			try{
				_resourceBundle = PropertyResourceBundle.getBundle("ch/dunes/gui/resources/DialogPanel",  Locale.getDefault(), StringChooser.class.getClassLoader());
			}catch(MissingResourceException e)
			{
				e.printStackTrace();
			}
		return _resourceBundle;
	}

	/**
	 * Field initializers run before the constructor body, so the bundle is loaded before createUI.
	 * Escape triggers this action.
	 */
	private Action	actionCancel = new AbstractAction(getResourceBundle().getString("CANCEL_BUTTON"), null)
	{
		public void actionPerformed(ActionEvent e)
		{
			result = null;
			dispose();
		}
	};

	/**
	 * Each constructor builds the UI and, when the dialog opens, focuses the field and selects its
	 * text so that typing replaces the initial value.
	 */
	public StringChooser(Frame owner)
	{
		super(owner, true);
		createUI();
		addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					stringField.requestFocus();
					stringField.selectAll();
				}
			});
	}
	/**
	 * Replacing the document drops the RegExpDocument and the listener that createUI attached to
	 * it. With doc, no pattern is enforced and the OK state is refreshed only by show.
	 */
	public StringChooser(Frame owner, Document doc)
	{
		super(owner, true);
		createUI();
		stringField.setDocument(doc);
		addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					stringField.requestFocus();
					stringField.selectAll();
				}
			});
	}

	public StringChooser(Dialog owner)
	{
		super(owner, true);
		createUI();
		addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					stringField.requestFocus();
					stringField.selectAll();
				}
			});
	}
	public StringChooser(Dialog owner, Document doc)
	{
		super(owner, true);
		createUI();
		stringField.setDocument(doc);
		addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					stringField.requestFocus();
					stringField.selectAll();
				}
			});
	}

	/**
	 * Resets result, fills the field and sizes the dialog before showing it. The inherited show()
	 * blocks because the dialog is modal and returns once a handler has disposed it.
	 */
	public String show(String title, String label, String initialString)
	{
		result = null;

		setTitle(title);
		// A null initial value becomes an empty field. When a pattern is set, an initial value
		// that does not match is dropped by RegExpDocument, leaving the field empty.
		if(initialString!=null)
			stringField.setText(initialString);
		else
			stringField.setText("");
		// Called directly because setting empty text on an already empty field fires no document
		// event, so the listener would not update OK.
		checkEmptyString();
		titleLabel.setText(label + " : ");

        // Hardcoded dimension
            int h = 85;
		pack();
		// Width is the packed width plus 150 px at a fixed height of 85; e.g. a packed width of
		// 250 gives a 400x85 dialog.
		int w = getWidth() + 150;

		setSize(w, h);
		setResizable(false);
		UIUtils.centerWindow(this);

		show();

		return result;
	}

	/**
	 * Places the label and field in a padded center panel above the button bar, and wires Enter
	 * and Escape on the field.
	 */
	private void createUI()
	{
		JPanel mainPanel = new JPanel(new BorderLayout());

		//VERY IMPORTANT - this sets the right border for
		//the JPanel, because of the BorderLayout
		mainPanel.setOpaque(false);
		mainPanel.setBorder( new EmptyBorder( 8,8,8,8 ) );
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(ch.dunes.gui.graphics.VCOColors.DEFAULTBACKGROUND);

		stringField = new JTextField("");
		stringField.setUI( new VMOTextFieldUI() );		 
		
		
		//VERY IMPORTANT - this sets the right border for
	    //the text field
	    stringField.setBorder( 
	    	    new CompoundBorder(VCOBorders.FIELD_EDITABLE, new EmptyBorder(0,2,0,2) )	                
	          );
	    stringField.setFont(VCOFonts.FIELD);

	    // Enter in the field sends cmd.ok straight to actionPerformed. That accepts the text even
	    // while the OK button is disabled, so an empty string can be returned.
	    stringField.setActionCommand("cmd.ok");
		stringField.addActionListener(this);
		// Installed before the listener below, so that listener watches this document.
		stringField.setDocument(new RegExpDocument());

		// Every insertion or removal re-evaluates whether OK is enabled.
		stringField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e)
			{
				checkEmptyString();
			}
			public void changedUpdate(DocumentEvent e)
			{
				checkEmptyString();
			}
			public void removeUpdate(DocumentEvent e)
			{
				checkEmptyString();
			}
		});
		
		titleLabel = ControllerHelper.getCommonLabel("");
        titleLabel.setUI( new VMOLabelUI() );
	    
		mainPanel.add(titleLabel, BorderLayout.WEST);
		mainPanel.add(stringField, BorderLayout.CENTER);

		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Bound in the focused-window map, so Escape cancels wherever focus sits in the dialog.
		stringField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
				"cancel");
		stringField.getActionMap().put("cancel", actionCancel);
	}

	/**
	 * Builds a right-aligned bar with Cancel then OK in a one-row grid. The grid gives both cells
	 * the widest preferred width, so Cancel's 80 px also sets a floor for OK.
	 */
	private JPanel createActionPanel()
	{
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		
		GridLayout layout = new GridLayout(1, 2);
		buttonPanel.setLayout(layout);

		//VERY IMPORTANT - this sets the right border for
		//the JPanel, because of the BorderLayout
		buttonPanel.setOpaque(false);

		/** CancelButton - First Button  **/

		cancelButton = getCommonButton(getResourceBundle().getString("CANCEL_BUTTON"), "cmd.cancel", 0);
		cancelButton.setPreferredSize(new Dimension(80,24));
		cancelButton.setDefaultCapable(false);

		buttonPanel.add(cancelButton);

		/** OKButton - Second Button **/

		okButton = getCommonButton(getResourceBundle().getString("OK_BUTTON"), "cmd.ok", 0);
		okButton.setDefaultCapable(false);

		buttonPanel.add(okButton);



		//VERY IMPORTANT : this sets the color of the panel
		//which holds the OK and Cancel Buttons
		fullPanel.setOpaque(true);
		fullPanel.setBackground( ch.dunes.gui.graphics.VCOColors.BUTTONAREA.BACKGROUND );
		
		fullPanel.add(buttonPanel, BorderLayout.EAST);

		fullPanel.doLayout();

		return fullPanel;

	}

	/**
	 * Wraps UIUtils.getActionButton. name must be non-empty because its first character becomes
	 * the mnemonic. The border is a SoloLineBorder outside 4 px of side padding.
	 */
	private JButton getCommonButton(String name, String cmd, int pos)
	{
		JButton result = UIUtils.getActionButton(name, cmd, null, this);
		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");  
		result.setHorizontalAlignment(SwingConstants.LEFT);
		
	    result.setBorderPainted(true);
	    
	    Border outB = null;
	    
        outB = new SoloLineBorder(7,ch.dunes.gui.graphics.VCOColors.BUTTONAREA.BORDER );
        
        Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);
	    
	    Border fullBorder = BorderFactory.createCompoundBorder( outB, intB );
	    result.setBorder( fullBorder );
		
		result.addActionListener(this);

		return result;
	}

	/**
	 * Other commands are ignored. dispose ends the modal show, which then returns result.
	 */
	public void actionPerformed(ActionEvent event)
	{
		String action = event.getActionCommand();
		if (action.equals("cmd.ok"))
		{
			result = stringField.getText();
			dispose();
		} else if (action.equals("cmd.cancel"))
		{
			result = null;
			dispose();
		}
	}

	/** Document that rejects insertions making the whole text miss the pattern. */
	private class RegExpDocument extends PlainDocument
	{
		/**
		 * Builds the text as it would read after the insertion and applies Pattern.matches, which
		 * requires the whole string to match; a failing insertion is dropped without notice. For
		 * example, with [A-Za-z0-9_]* and text ab, typing - gives ab-, which fails, so nothing
		 * changes. Removals are not checked, and an invalid pattern surfaces here as a
		 * PatternSyntaxException.
		 */
		public void insertString(int offs, String text, AttributeSet attributes)
				throws BadLocationException
		{
			if ((text != null) && (patternMatching != null))
			{
				StringBuffer toCheck = new StringBuffer(getText(0, getLength()));
				toCheck.insert(offs, text);

				if (Pattern.matches(patternMatching, toCheck))
				{
					super.insertString(offs, text, attributes);
				}
			} else
			{
				super.insertString(offs, text, attributes);
			}
		}
	}

	public String getPatternMatching()
	{
		return patternMatching;
	}

	/**
	 * The new pattern applies from the next insertion on; text already in the field is not
	 * re-checked.
	 */
	public void setPatternMatching(String pattern)
	{
		patternMatching = pattern;
		stringField.enableInputMethods(false);
	}

	/**
	 * Only length counts, so a field holding only spaces still enables OK.
	 */
	public void checkEmptyString()
	{
		if (stringField.getText().length() == 0)
		{
			okButton.setEnabled(false);
		} else
		{
			okButton.setEnabled(true);
		}

	}

	/**
	 * A null regexpPattern leaves input unrestricted.
	 */
	public static String chooseString(Window owner, String title, String label, String initialString,
			String regexpPattern)
	{
		StringChooser chooser = null;
		// An owner that is neither a Frame nor a Dialog gives an ownerless dialog.
		if(owner instanceof Frame)
			chooser = new StringChooser((Frame)owner);
		else
			chooser = new StringChooser((Dialog)(owner instanceof Dialog ? owner : null));

		chooser.setPatternMatching(regexpPattern);

		return chooser.show(title, label, initialString);

	}

	/**
	 * Same as the five-argument form without a pattern.
	 */
	public static String chooseString(Window owner, String title, String label, String initialString)
	{
		StringChooser chooser = null;
		if(owner instanceof Frame)
			chooser = new StringChooser((Frame)owner);
		else
			chooser = new StringChooser((Dialog)(owner instanceof Dialog ? owner : null));
		return chooser.show(title, label, initialString);
	}

	/**
	 * Behaves exactly like the four-argument chooseString; no path check is applied.
	 */
	public static String choosePath(Window owner, String title, String label, String initialString)
	{
		StringChooser chooser = null;
		if(owner instanceof Frame)
			chooser = new StringChooser((Frame)owner);
		else
			chooser = new StringChooser((Dialog)(owner instanceof Dialog ? owner : null));
		return chooser.show(title, label, initialString);
	}

	/**
	 * The initial value D:/test contains a colon and a slash, which the pattern rejects. The field
	 * therefore opens empty with OK disabled until something is typed.
	 */
	public static void main(String[] args)
	{

		JFrame frame = new JFrame();
		frame.setBounds(100, 100, 300, 300);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.show();

		String result = StringChooser.chooseString(frame, "Title test",
				"THE String", "D:/test", "[A-Za-z0-9_]*");
		System.out.println("Result : " + result);
	}
}

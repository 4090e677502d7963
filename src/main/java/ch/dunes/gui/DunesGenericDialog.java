package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * This is the Dunes generic dialog useful for creating complex dialog
 * in which we want have some specific behaviour for some components.
 *
 * <p>This dialog, through his constructor, obtain the actions name and the
 * return values for <code>show(...)</code> function.</p>
 *
 */
public class DunesGenericDialog extends JDialog
{
  /**
   * Use this attribute to get the result value of show
   * This value is always set to DEFAULT_RESULT_VALUE after creation.
   */
  public int resultValue = DEFAULT_RESULT_VALUE ;


  /**
   * Constructs a new <code>DunesGenericDialog</code> with the specified initial values.
   *
   * @param parent the parent frame for this dialog.
   * @param modal the modal behaviour.
   * @param component the main component.
   * @param names the list of the component names.
   * @param values the list of result values.
   *
   * @throws IllegalArgumentException if length of <code>names</code> and <code>values></code>
   *                                  arrays are not equal.
   *
   */
  public DunesGenericDialog(Frame parent,boolean modal,Component component,String[] names,int[] values)
  {
    // Public constructors validate and build the whole dialog. The protected ones leave that to a
    // subclass.
    this(parent,modal);
    initialize(component,names,values);
  }

  public DunesGenericDialog(Dialog dialog,boolean modal,Component component,String[] names,int[] values)
  {
    this(dialog,modal);
    initialize(component,names,values);
  }

  /**
   * Create a dialog without modifying the default behaviour.
   *
   * @param dialog the parent dialog.
   * @param modal the modal behaviour.
   */
  protected DunesGenericDialog(Dialog dialog,boolean modal)
  {
    // Builds no components. Any use of the header or buttons before initialize() fails because
    // those fields are still null.
    super(dialog,modal);
  }

  /**
   * Create a dialog without modifying the default behaviour.
   *
   * @param f the parent frame.
   * @param modal the modal behaviour.
   */
  protected DunesGenericDialog(Frame f,boolean modal)
  {
    super(f,modal);
  }

  /**
   * Initialize the dialog values. This method must be call immediately
   * after having construct this dialog.
   *
   * @param component the main component.
   * @param names the list of the component names.
   * @param values the list of result values.
   *
   * @throws IllegalArgumentException if length of <code>names</code> and <code>values></code>
   *                                  arrays are not equal.
   */
  protected void initialize(Component component, String[] names, int[] values)
  {

    // Validation runs before any field is set, so a rejected call leaves the dialog without
    // content or buttons.
    if( ( names == null ) || ( values == null ) )
    {
      throw new IllegalArgumentException("Names or values cannot be null !!!");
    }
    if( names.length != values.length )
    {
      throw new IllegalArgumentException("Names and values array must have the same length !!!");
    }
    if( names.length == 0 )
    {
      throw new IllegalArgumentException("Names or values length == 0");
    }
    // Must be assigned before initComponents, which adds it to the center panel.
    mainComponent = component ;
    setButtonNames(names);
    setButtonValues(values);
    initComponents();
    pack();
  }

  /**
   * Pack this dialog to the optimized size.
   */
  public void pack()
  {
    // super.pack() restores the preferred size first, so the extra 20 px width never accumulates
    // across calls.
    super.pack();
    int w = getWidth();
    int h = getHeight();
    setSize(w + 20,h);
  }

  /**
   * Set the button of this list label.
   * @param names the new button names
   */
  private void setButtonNames(String[] names)
  {
    this.names = names;
    buttons = new JButton[names.length];
    for(int t = 0 ;t < names.length; t++)
    {
      buttons[t] = getCommonButton(names[t],t);
    }
  }

  /**
   * Set the position values.
   * @param values item values array
   */
  private void setButtonValues(int[] values)
  {
    this.returnValues = values;
  }

  /**
   * Set the headers text.
   *
   * @param value the headers value
   */
  public void setHeaderText(String value)
  {
    if(value!=null)
    {
      // The header is made visible again because initComponents hides it. Call pack() afterwards,
      // since the hidden header took no space when the dialog was last packed.
      headerLabel.setVisible(true);
      headerLabel.setText(value);
    }
    else
    {
      // BorderLayout skips invisible components, so a null header removes its space from the
      // layout on the next pack.
      headerLabel.setVisible(false);
    }
  }

  /**
   * Return a initialized JButton.
   * @param name the buttons name
   * @param pos the button position into the parent
   * @return a JButton
   */
  private JButton getCommonButton(String name,int pos)
  {
    String cmd = "cmd.pos." + pos ;
    JButton result = UIUtils.getActionButton(name,cmd,null,this);
    // An empty name throws here, and duplicate first letters give duplicate mnemonics.
    result.setMnemonic(name.charAt(0));
    result.setToolTipText("");
    result.setHorizontalAlignment(SwingConstants.LEFT);
    result.setBorderPainted(true);
    Border outB = null ;
    if(pos != -1)
    {
      outB = new SoloLineBorder(7,UIUtils.dunesGrayBorder,1);
    }
    else
    {
      outB = new EmptyBorder(0,1,0,0);
    }
    Border intB = BorderFactory.createEmptyBorder(8,4,0,12);
    Border fullBorder = BorderFactory.createCompoundBorder(outB,intB);
    result.setBorder(fullBorder);
    result.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event)
        {
          windowAction(event);
        }
      });
    return result;
  }

  /**
   * Build the dialog components: main component, header and buttons.
   */
  private void initComponents()
  {
    Container mainC = getContentPane();
    mainC.setLayout(new BorderLayout());
    this.setTitle("Dunes");
    this.getAccessibleContext().setAccessibleDescription("Dunes dialog frame");
    addWindowListener(new WindowAdapter()
    {
      /**
       * When opening, set the focused component.
       */
      public void windowOpened( WindowEvent event )
      {
        if (initialFocusOwner != null)
        {
          initialFocusOwner.requestFocus();
          initialFocusOwner = null;
        }
      }

      /**
       * Detect the closing for a window.
       * @param event the event listener.
       */
      public void windowClosing(WindowEvent event)
      {
         Window w = event.getWindow();
         // With DO_NOTHING_ON_CLOSE the close button is ignored. Otherwise the close is handled
         // like the default action and yields -1.
         if(DunesGenericDialog.this.getDefaultCloseOperation() != DO_NOTHING_ON_CLOSE)
         {
           ActionEvent e = new ActionEvent(w,10,DEFAULT_ACTION);
           windowAction(e);
         }
        }

    });

    JPanel centerPanel = new JPanel(new GridLayout(1,1));
    // The one-cell grid makes the supplied component fill the whole center area.
    centerPanel.add (mainComponent);
    mainC.add(centerPanel,BorderLayout.CENTER);

    headerLabel = new JLabel();
    headerLabel.setText("header");
    headerLabel.setBackground(UIUtils.dunesGrayBorder);
    headerLabel.setFont(UIUtils.getTitleTextFont());
    headerLabel.setForeground(UIUtils.dunesControlBorder);
    headerLabel.setOpaque(false);
    Border outB = new SoloLineBorder(5,UIUtils.dunesGrayBorder);
    Border intB = new EmptyBorder(4,4,4,4);
    Border headerB = new CompoundBorder(outB,intB);
    headerLabel.setBorder(headerB);
    mainC.add(headerLabel,BorderLayout.NORTH);

    JPanel buttonPanel = new JPanel(new BorderLayout());
    outB = new SoloLineBorder(1,UIUtils.dunesGrayBorder);
    intB = new EmptyBorder(0,0,8,0) ;
    Border buttonBorder = new CompoundBorder(outB,intB);
    buttonPanel.setOpaque(false);
    buttonPanel.setBackground(Color.red);
    buttonPanel.setBorder(buttonBorder);
    FlowLayout flow = new FlowLayout(FlowLayout.RIGHT);
    flow.setVgap(0);
    JPanel layoutPanel = new JPanel(flow);
    layoutPanel.setOpaque(false);
    layoutPanel.setBorder(null);
    for(int t = 0 ;t < buttons.length; t++)
    {
      layoutPanel.add(buttons[t]);
      if(t < buttons.length-1)
      {
      }
    }
    buttonPanel.add(layoutPanel,BorderLayout.EAST);

    JPanel test = new JPanel();
    test.setBackground(Color.red);
    test.setOpaque(true);

    mainC.add(buttonPanel,BorderLayout.SOUTH);


    // add the focused component
    if(buttons.length > 0)
    {
      // The first button gets focus once, on the first windowOpened.
      initialFocusOwner = buttons[0];
    }

    // close this dialog when the escape key is pressed.
    buttonPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"cancel");
    buttonPanel.getActionMap().put("cancel",
        new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Escape bypasses windowAction, so resultValue keeps its current value, -1 unless a button
        // already set it.
        DunesGenericDialog.this.dispose();
      }
    });
    // The header starts hidden until setHeaderText is called with a non-null value.
    setHeaderText(null);
  }

  /**
   * Return the index of a specified button.
   *
   * @param button the button to find.
   *
   * @return the index of the given button contains in this dialog
   * or -1.
   */
  private int getIndexOfButton(JButton button)
  {
    for(int t = 0 ; t < buttons.length; t++)
    {
      if(buttons[t] == button)
      return t ;
    }
    return -1 ;
  }

  /**
   * Manage button actions.
   *
   * @param event the action event.
   */
  private void windowAction(ActionEvent event)
  {
    String cmd = event.getActionCommand();
    Object src = event.getSource();
    // Checked first, so a window close always yields -1. A non-button source with another command
    // leaves resultValue as it was.
    if(cmd.equals(DEFAULT_ACTION))
    {
      resultValue = DEFAULT_RESULT_VALUE ;
    }
    else if(src instanceof JButton)
    {
      int index = getIndexOfButton((JButton)src);
      if(index != -1)
      {
        resultValue = returnValues[index] ;
      }
      else
      {
        resultValue = DEFAULT_RESULT_VALUE ;
      }
    }
    // Hiding the window lets a blocked modal show() return before the dialog is disposed.
    setVisible(false);
    dispose();
  }

  /**
   * Return the result code after having show the dialog. Similar
   * to the field <code>resultValue</code> but methodologic compliant.
   *
   * @return the result code after having show the dialog.
   */
  public int getResultCode()
  {
    return resultValue ;
  }

  //************************************************************************************
  //          I N S T A N C E
  //************************************************************************************
  private Component mainComponent;
  private Component initialFocusOwner = null;
  private JButton[] buttons = null ;
  private String[] names = null ;
  private int[] returnValues  = null ;
  private JLabel headerLabel ;

  /**
   * Button commands are "cmd.pos.N", so only the window-closing event carries this command.
   */
  private static String DEFAULT_ACTION = "cmd.action.cancel" ;
  private static int DEFAULT_RESULT_VALUE = -1 ;
}

package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Dunes dialog with an image, a header, a body text and action buttons.
 */
public class DunesDialog2 extends JDialog
{
  private static final long serialVersionUID = 1 ;

  /**
   * Use this attribute to get the result value of show
   * This value is always set to DEFAULT_RESULT_VALUE after creation.
   */
  public int resultValue = DEFAULT_RESULT_VALUE ;

  private Component initialFocusOwner = null;
  private JButton[] buttons = null ;
  private String[] names = null ;
  private int[] returnValues  = null ;
  private JLabel imageLabel = null ;
  private JLabel headerLabel = null ;
  private JTextArea contentTextArea = null ;


  /**
   * Button commands have the form "cmd.pos.N", so they never equal this command. Only the
   * window-closing path in windowAction uses it.
   */
  private static String DEFAULT_ACTION = "cmd.action.cancel" ;
  private static int DEFAULT_RESULT_VALUE = -1 ;
  private JPanel rightC;
  private JPanel centerPanel;

  /**
   * Creates a new dialog.
   *
   * @param parent the parent frame of this dialog.
   * @param modal is the dialog modal ?
   * @param names action names
   * @param values action values for resultValue
   */
  public DunesDialog2(Frame parent, boolean modal,String[] names,int[] values)
  {
    // Unlike the Dialog-owner constructor, this one accepts zero-length arrays. That gives a
    // dialog with no buttons that can only close through the window, returning -1.
    super(parent, modal);
    if( ( names == null ) || ( values == null ) )
    {
      throw new IllegalArgumentException("Names or values cannot be null !!!");
    }
    if( names.length != values.length )
    {
      throw new IllegalArgumentException("Names and values array must have the same length !!!");
    }
    // Buttons must exist before initComponents, because it adds every entry of buttons to the
    // layout and gives focus to buttons[0].
    setButtonNames(names);
    setButtonValues(values);
    initComponents();
    // pack() is the overridden version, so the width already includes the 20 px margin here.
    pack();
  }

  /**
   *
   * @param dialog the dialog.
   * @param modal the modal property.
   * @param names the name of button.
   * @param values the int values.
   */
  public DunesDialog2(Dialog dialog, boolean modal,String[] names,int[] values)
  {
    // The Dialog-owner path is the only constructor that also rejects empty arrays.
    super(dialog,modal);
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
    setButtonNames(names);
    setButtonValues(values);
    initComponents();
    pack();
  }

  /**
   * make a pack on the optimal size.
   */
  public void pack()
  {
    // super.pack() resets the size to the preferred size first, so repeated calls do not add up. A
    // preferred size of 300x150 always becomes 320x150, however often pack is called.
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
   * Sets the dialog image file.
   *
   * @param path the path to the image file.
   */
  public void setImage(String path)
  {
    // imageLabel is created in initComponents, so this method and setText only work after
    // construction has finished.
    if(path!=null)
    {
      Icon i = UIUtils.getIconImage(this,path);
      // The if covers only the fallback assignment. setIcon below runs for both a found icon and
      // the fallback.
      if(i == null)
        i = UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/images/msgQuestion_104x104.png");
       imageLabel.setIcon(i);
    }
    else
    {
      imageLabel.setIcon(null);
    }
  }

  /**
   * Set the text values.
   *
   * @param title the dialog title.
   * @param header  the dialog header.
   * @param bodyText the dialog body message.
   */
  public void setText(String title,String header,String bodyText)
  {
    setTitle(title);
    headerLabel.setText(header);
    contentTextArea.setText(bodyText);
  }

  /**
   * Sets the headers text message.
   *
   * @param value the header text.
   */
  public void setHeaderText(String value)
  {
    headerLabel.setText(value);
  }

  /**
   * Return a initialized JButton.
   * @param name the buttons name
   * @param pos the button position into the parent
   * @return a JButton
   */
  private JButton getCommonButton(String name,int pos)
  {
    // pos is the index into names and returnValues, e.g. "cmd.pos.1" for the second button.
    // windowAction maps the button back by identity, not by this command.
    String cmd = "cmd.pos." + pos ;
    JButton result = UIUtils.getActionButton(name,cmd,null,this);
    // Throws on an empty name. Two names with the same first letter share one mnemonic, e.g.
    // "Cancel Panel" gives 'C'.
    result.setMnemonic(name.charAt(0));
    result.setToolTipText("");
    result.setHorizontalAlignment(SwingConstants.LEFT);
    result.setBorderPainted(true);
    Border outB = null ;
    if(pos != -1)
    {
      outB = new SoloLineBorder(7,VCOColors.POPUP.BORDER,1);
    }
    else
    {
      outB = new EmptyBorder(0,1,0,0);
    }
    Border intB = BorderFactory.createEmptyBorder(8,4,0,12);
    Border fullBorder = BorderFactory.createCompoundBorder(outB,intB);
    result.setBorder(fullBorder);
    // This listener is what sets resultValue and closes the dialog for a button press.
    result.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event)
        {
          windowAction(event);
        }
      });
    return result;
  }

  /**
   * Clear all dialog in the application when the dialog is shown.
   */
  public void show()
  {
    // Runs before super.show(), because for a modal dialog super.show() blocks until windowAction
    // hides it.
    ProcessDialog.clearDialogs();
    super.show();
  }

  /**
   * Build the dialog components: image, header, body text and buttons.
   */
  private void initComponents()
  {
    setResizable(false);
    Container mainC = getContentPane();
    mainC.setLayout(new BorderLayout());

    JPanel contents = new JPanel(new BorderLayout());
    contents.setBackground(VCOColors.POPUP.BACKGROUND);
    contents.setOpaque(true);
    contents.setBorder(BorderFactory.createLineBorder(VCOColors.POPUP.BORDER,1));
    mainC.add(contents);

    rightC = new JPanel(new BorderLayout());
    rightC.setOpaque(false);
    contents.add(rightC,BorderLayout.CENTER);

    // Keeps the platform title bar, which is what fires windowClosing below.
    setUndecorated(false);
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
          // The owner is cleared after the first request, so getInitialFocusOwner returns null
          // once the dialog has been opened.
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
         // do nothing if default close operation is "never closes" !

         if(DunesDialog2.this.getDefaultCloseOperation() != DO_NOTHING_ON_CLOSE)
         {
           ActionEvent e = new ActionEvent(w,10,DEFAULT_ACTION);
           windowAction(e);
         }
        }
      });

    imageLabel = new JLabel();
    imageLabel.setIcon(null);
    imageLabel.getAccessibleContext().setAccessibleName("Dialog image");
    imageLabel.setOpaque(false);
    imageLabel.setVerticalAlignment(SwingConstants.CENTER);
    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    JPanel iconPanel = new JPanel(new BorderLayout());
    // NORTH keeps the image at the top of the side panel, whatever the height of the text.
    iconPanel.add(imageLabel,BorderLayout.NORTH);
    iconPanel.setBorder(BorderFactory.createMatteBorder(0,0,0,1,VCOColors.POPUP.BORDER));
    iconPanel.setBackground(VCOColors.POPUP.ICONBACKGROUND);
    contents.add(iconPanel,BorderLayout.WEST);

    headerLabel = new JLabel();
    headerLabel.setText("header");
    headerLabel.setUI(new VMOLabelUI());
    headerLabel.setFont(VCOFonts.TITLEBOLD);
    headerLabel.setForeground(VCOColors.POPUP.TITLE);
    headerLabel.setOpaque(false);
    Border headerB = BorderFactory.createEmptyBorder(4,10,10,10);
    headerLabel.setBorder(headerB);
    rightC.add(headerLabel,BorderLayout.NORTH);

    contentTextArea = new JTextArea();
    contentTextArea.setUI(new VMOTextAreaUI());
    contentTextArea.setEditable(false);
    contentTextArea.setText("content area");
    // The text area, scroll pane and viewport are all non-opaque, so the popup background of
    // contents shows through the body text.
    contentTextArea.setOpaque(false);
    contentTextArea.setFont(UIUtils.getNormalTextFont());
    contentTextArea.setForeground(VCOColors.POPUP.DESCRIPTION);
    contentTextArea.getAccessibleContext().setAccessibleName("Main body text");

    Border outB = new EmptyBorder(0,0,0,0);
    Border intB = BorderFactory.createEmptyBorder(0,10,10,10);
    Border textBorder = BorderFactory.createCompoundBorder(outB,intB);
    JScrollPane scroll = new JScrollPane(contentTextArea);
    scroll.setBorder(textBorder);
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false) ;
    // GridLayout(1,1) makes the single child fill the panel. setContentComponent relies on this to
    // swap the body.
    centerPanel = new JPanel(new GridLayout(1,1));
    centerPanel.setOpaque(false);
    centerPanel.add(scroll);
    rightC.add(centerPanel,BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new BorderLayout());
    outB = new SoloLineBorder(1,VCOColors.POPUP.BORDER);
    intB = new EmptyBorder(0,0,8,0) ;
    Border buttonBorder = new CompoundBorder(outB,intB);
    buttonPanel.setOpaque(false);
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
    rightC.add(buttonPanel,BorderLayout.SOUTH);

    // add the focused component
    if(buttons.length > 0)
    {
      // The first button receives focus when the window opens. With no buttons, nothing is
      // focused.
      initialFocusOwner = buttons[0];
    }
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
      // Identity comparison, so only the button instances created in setButtonNames match.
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
    // The default command is checked first, so a window close always gives -1. A non-button source
    // with any other command leaves resultValue unchanged.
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
    // Hiding the window releases the blocked show() call in the run methods. dispose() then frees
    // the native resources, so the same instance is not meant to be shown again.
    setVisible(false);
    dispose();
  }

  /**
   * Set the content component.
   *
   * <p>The given component replaces the body text area; the header and buttons are kept.</p>
   */
  public void setContentComponent(Component cmp)
  {
    // No revalidate happens here. A later pack() lays out and sizes the new component.
    centerPanel.removeAll();
    centerPanel.add(cmp);
  }
  //************************************************************************************
  //          C L A S S   M E T H O D
  //************************************************************************************

  /**
   * Show a dialog for displaying success.
   *
   * @param parent the parent window.
   * @param title the dialog title.
   * @param header the dialog header
   * @param body the content text
   * @param bNames the name of buttons.
   * @param values the return values for each buttons.
   *
   * @return the return value from action button.
   */
  public static int runSuccessDialog(Window parent,String title,String header,String body,String[] bNames,int[] values)
  {
    DunesDialog2 dialog = null ;

    // The cast selects the constructor overload. A null parent or any other Window gives an
    // ownerless dialog through the Frame constructor, which accepts empty arrays.
    if(parent instanceof Frame)
    {
      dialog = new DunesDialog2((Frame)parent,true,bNames,values);
    }
    else if(parent instanceof Dialog)
    {
      dialog = new DunesDialog2((Dialog)parent,true,bNames,values);
    }
    else
    {
      dialog = new DunesDialog2((Frame)null,true,bNames,values);
    }
    dialog.setText(title,header,body);
    dialog.setImage("/ch/dunes/gui/graphics/images/msgOk_104x104.png");
    // Packs again because setText and setImage changed the preferred size after the constructor's
    // pack.
    dialog.pack();
    UIUtils.centerWindow(dialog);
    dialog.show();
    // Read after show() returns: the mapped value of the pressed button, or -1 when the window was
    // closed.
    return dialog.resultValue ;
  }

  /**
   * Display a dunes dialog for question.
   *
   * @param parent the parent window for the dialog.
   * @param title the title text in the internal frame.
   * @param header the text title.
   * @param body the main content text.
   * @param bNames the button names.
   * @param values the return values.
   *
   * @return the return value.
   */
  public static int runQuestionDialog(Window parent,String title,String header,String body,String[] bNames,int[] values)
  {
    DunesDialog2 dialog = null ;

    if(parent instanceof Frame)
    {
      dialog = new DunesDialog2((Frame)parent,true,bNames,values);
    }
    else if(parent instanceof Dialog)
    {
      dialog = new DunesDialog2((Dialog)parent,true,bNames,values);
    }
    else
    {
      dialog = new DunesDialog2((Frame)null,true,bNames,values);
    }
    dialog.setText(title,header,body);
    dialog.setImage("/ch/dunes/gui/graphics/images/msgQuestion_104x104.png");
    dialog.pack();
    UIUtils.centerWindow(dialog);
    dialog.show();
    return dialog.resultValue ;
  }

  /**
   * Show a dialog for displaying an error.
   *
   * @param parent the parent window.
   * @param title the dialog title.
   * @param header the dialog header
   * @param body the content text
   * @param bNames the name of buttons.
   * @param values the return values for each buttons.
   *
   * @return the return value from action button.
   */
  public static int runErrorDialog(Window parent,String title,String header,String body,String[] bNames,int[] values)
  {
    DunesDialog2 dialog = null ;

    if(parent instanceof Frame)
    {
      dialog = new DunesDialog2((Frame)parent,true,bNames,values);
    }
    else if(parent instanceof Dialog)
    {
      dialog = new DunesDialog2((Dialog)parent,true,bNames,values);
    }
    else
    {
      dialog = new DunesDialog2((Frame)null,true,bNames,values);
    }
    dialog.setText(title,header,body);
    dialog.setImage("/ch/dunes/gui/graphics/images/msgPrompt_104x104.png");
    dialog.pack();
    UIUtils.centerWindow(dialog);
    dialog.show();
    return dialog.resultValue ;
  }

  /**
   * Show a dialog for displaying a warning.
   *
   * @param parent the parent window.
   * @param title the dialog title.
   * @param header the dialog header
   * @param body the content text
   * @param bNames the name of buttons.
   * @param values the return values for each buttons.
   *
   * @return the return value from action button.
   */
  public static int runWarningDialog(Window parent,String title,String header,String body,String[] bNames,int[] values)
  {
    DunesDialog2 dialog = null ;

    if(parent instanceof Frame)
    {
      dialog = new DunesDialog2((Frame)parent,true,bNames,values);
    }
    else if(parent instanceof Dialog)
    {
      dialog = new DunesDialog2((Dialog)parent,true,bNames,values);
    }
    else
    {
      dialog = new DunesDialog2((Frame)null,true,bNames,values);
    }
    dialog.setText(title,header,body);
    dialog.setImage("/ch/dunes/gui/graphics/images/msgWarning_104x104.png");
    dialog.pack();
    UIUtils.centerWindow(dialog);
    dialog.show();
    return dialog.resultValue ;
  }

  public static void main(String[] args)
  {
    JFrame frame = new JFrame()
    {
      /**
       * Return a fixed preferred size for the debugging frame.
       * @return a fixed preferred size.
       */
      public Dimension getPreferredSize()
      {
        return new Dimension(200,100);
      }
    };
    frame.setTitle("Debugging frame");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.show();

    String[] names = {"Cancel Panel", "Do it"};
    int[] values = {1,2};

    // With values {1,2}, the printed result is 1 for "Cancel Panel", 2 for "Do it", and -1 when
    // the window is closed.
    DunesDialog2 dialog = new DunesDialog2(frame,true,names,values);
    dialog.setText("title test","header test","Simple text body with a lot of " +
        "text to check pack method\nSimple text body with a lot of " +
        "text to check pack method\nSimple text body with a lot of "+
        "text to check pack method\nSimple text body with a lot of "+
        "text to check pack method\nSimple text body with a lot of "+
        "text to check pack method\nSimple text body with a lot of "+
        "text to check pack method\nSimple text body with a lot of "+
        "text to check pack method");
    dialog.setImage("/ch/dunes/gui/graphics/images/msgQuestion_104x104.png");
    dialog.setLocation(100,100);
    dialog.pack();
    dialog.show();
    System.out.println("Finish");
    System.out.println("RESULT : " + dialog.resultValue);
    System.exit(0);
  }

  /**
   * Display a dunes dialog for information.
   *
   * @param parent the parent window for the dialog.
   * @param title the title text in the internal frame.
   * @param header the text title.
   * @param body the main content text.
   * @param actions the button names.
   * @param options the return values.
   *
   * @return the return value.
   */
  public static int runInfoDialogDialog(Window parent,String title,String header,String body,String[] actions,int[] options)
  {
    DunesDialog2 dialog = null ;

    if(parent instanceof Frame)
    {
      dialog = new DunesDialog2((Frame) parent,true,actions,options) ;
    }
    else if(parent instanceof Dialog)
    {
      dialog = new DunesDialog2((Dialog)parent,true,actions,options) ;
    }
    else
    {
      // The (Dialog)null cast routes a missing parent through the Dialog constructor, so empty
      // arrays are rejected here, unlike in the other run methods.
      dialog = new DunesDialog2((Dialog)null,true,actions,options) ;
    }

    dialog.setText(title,header,body);
    dialog.setImage("/ch/dunes/gui/graphics/images/msgInfo_104x104.png");
    dialog.pack();
    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d = dialog.getSize();
    // Each half is truncated separately. On a 1920x1080 screen, a 421x300 dialog gets x = 960 -
    // 210 = 750 and y = 540 - 150 = 390.
    int x = (int)(s.getWidth() / 2.0) - (int)(d.getWidth() / 2.0);
    int y = (int)(s.getHeight() / 2.0) - (int)(d.getHeight() / 2.0);
    dialog.setLocation(x,y);
    dialog.show();
    return dialog.resultValue ;
  }

  /**
   * @return Returns the initialFocusOwner.
   */
  public Component getInitialFocusOwner()
  {
    return initialFocusOwner;
  }
  /**
   * @param initialFocusOwner The initialFocusOwner to set.
   */
  public void setInitialFocusOwner(Component initialFocusOwner)
  {
    // Only takes effect if set before the window is first opened, because windowOpened reads and
    // then clears it.
    this.initialFocusOwner = initialFocusOwner;
  }
}

/*
 * Builds a pill-shaped selector from three parts in a BorderLayout: an info button on the west,
 * the element button in the centre showing the current text, and a clear button on the east.
 * Clicking the element or clear button notifies the registered ElementComponentListeners. Clicking
 * the info button opens a StickerWindow showing the error, the info object, or nothing. The error
 * and notFound fields are shared with the inner ElementUI: they block selection and turn the
 * painted outline red. While loading, a label with an animated icon takes the centre slot in place
 * of the element button.
 */
package ch.dunes.gui.widget;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.StickerWindow;
import ch.dunes.gui.UIUtils;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * A graphic component representing a complex element. It consists of three
 * parts, one on the left, one on the right, and a center. It is meant for
 * selecting complex values, as ComboBox or MenuButton do.
 * <p>
 * The left part is the info button. The center is the selection button which
 * shows the name of the element. The right is the clear button.
 */
public class ElementComponent extends JPanel
{
  /**
   * Sits in the BorderLayout centre, except while loading.
   */
  private JButton elementButton;
  private JButton infoButton;
  private JButton clearButton;

  /**
   * Content for the info window: a Hashtable (Properties included) becomes a key/value view, a
   * Component is embedded, anything else is shown through toString().
   */
  private Object infoElement;

  private JPanel leftPanel;
  private JPanel rightPanel;

  private String infoTitle;
  private JLabel loadingLabel;
  /**
   * Non-null blocks selection. It also forces the enabled state to false and makes showInfo
   * display its message.
   */
  private Exception error;
  private boolean notFound;

  /**
   * Stores pairs of listener class and listener, the layout the fire methods walk through two
   * entries at a time.
   */
  protected EventListenerList listenerList = new EventListenerList();

  public ElementComponent()
  {
    init();
  }

  public void setText(String text)
  {
    // validate and repaint make the layout and outline follow the new text length.
    elementButton.setText(text);
    validate();
    repaint();
  }

  public String getText()
  {
    return elementButton.getText();
  }

  public void setEnabled(boolean e)
  {
    // With an error set, the component stays disabled whatever e is.
    boolean enabled = (error == null) && e;
    clearButton.setEnabled(enabled);
    elementButton.setEnabled(enabled);
    // The info button stays enabled, so the info or error text can still be opened while the rest
    // is disabled.
    infoButton.setEnabled(true);
    super.setEnabled(enabled);
    validate();
  }

  public void setElementToolTip(String value)
  {
    elementButton.setToolTipText(value);
  }

  public void setInfoObject(String title, Object value)
  {
    infoTitle = title;
    infoElement = value;
    // leftPanel uses a 1x1 GridLayout, so it holds exactly one child: the button or a spacer.
    leftPanel.removeAll();

    if (infoElement != null)
    {
      leftPanel.add(infoButton);
    }
    else
    {
      // The 8-pixel strut keeps the element text away from the rounded left end when there is no
      // info button.
      leftPanel.add(Box.createHorizontalStrut(8));
    }

    validate();
    repaint();
  }

  public void setInfoObject(Object value)
  {
    setInfoObject(null, value);
  }


  public void setLoading(boolean b)
  {
    // Loading disables the component. Ending the load re-enables it unless an error is set.
    setEnabled(!b);
    // Both are removed first, so neither is ever added twice. Plain add() puts the chosen one in
    // the BorderLayout centre.
    remove(loadingLabel);
    remove(elementButton);

    if (b)
    {
      add(loadingLabel);
    }
    else
    {
      add(elementButton);
    }

    revalidate();
  }

  public void addElementComponentListener(ElementComponentListener l)
  {
    listenerList.add(ElementComponentListener.class, l);
  }

  public void removeElementComponentListener(ElementComponentListener l)
  {
    listenerList.remove(ElementComponentListener.class, l);
  }

  protected void fireElementSelected()
  {
    // With an error, the user gets an error dialog carrying the message, and no listener is told
    // about the selection.
    if (error != null)
    {
      Window win = UIUtils.getParentWindow(this);
      String title = "Field setup error";
      String header = "Setup error";
      String text = error.getMessage();
      String[] actions = {"continue"};
      int[] options = {-1};
      DunesDialog2.runErrorDialog(win, title, header, text, actions, options);
      return;
    }

    Object[] listeners = listenerList.getListenerList();
    // The walk runs from the end of the pair array, so the listener added last is called first.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (listeners[i] == ElementComponentListener.class)
        ((ElementComponentListener) listeners[i + 1]).elementComponentSelected(this);
    }
  }

  protected void fireClearSelected()
  {
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (listeners[i] == ElementComponentListener.class)
        ((ElementComponentListener) listeners[i + 1]).elementComponentClearing(this);
    }
    

    // Revalidation comes after the listeners, so any text or state they change is laid out and
    // painted.
    validate();
    repaint();
  }


  public void setClearEnabled(boolean b)
  {
    // Same 1x1 slot rule as the left panel: the clear button or an 8-pixel spacer.
    rightPanel.removeAll();

    if (b)
    {
      rightPanel.add(clearButton);
    }
    else
    {
      rightPanel.add(Box.createHorizontalStrut(8));
    }

    validate();
    repaint();
  }

  protected void showInfo()
  {
    // The second argument is true only when a title was given.
    StickerWindow win = new StickerWindow(this, infoTitle != null);
    // The window's top-left corner is placed the component's height right of and below its
    // top-left corner, converted to screen coordinates.
    Point p = new Point(getHeight(), getHeight());
    SwingUtilities.convertPointToScreen(p, this);

    win.getContentPane().setBackground(Color.black);
    String txt = "";

    // Branch order: error message, then Hashtable, then Component, then toString(). The first
    // match wins, so an error hides any info object.
    if (error != null)
    {
      txt = error.getMessage();
    }
    else
      if ((infoElement instanceof Hashtable))
      {
        Hashtable table = (Hashtable) infoElement;
        SimpleAttributeView view = new SimpleAttributeView();
        // Keys and values are copied into parallel arrays in the Hashtable's enumeration order,
        // which has no defined sequence.
        String[] keys = new String[table.size()];
        String[] values = new String[table.size()];
        Enumeration enumeration = table.keys();
        int pos = 0;

        while (enumeration.hasMoreElements())
        {
          Object k = enumeration.nextElement();
          keys[pos] = k.toString().toString();
          values[pos] = table.get(k).toString();
          pos++;
        }

        view.setAttributes(keys, values);
        view.setPreferredSize(new Dimension(300, 150));

        if (!UIUtils.isMacOs())
          view.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

        win.getContentPane().add(view, BorderLayout.CENTER);
        win.pack();
      }
      else
        if (infoElement instanceof Component)
        {
          // Adding the component to the window removes it from any container it was in before.
          win.getContentPane().add((Component) infoElement, BorderLayout.CENTER);
          win.pack();
        }
        else
          if (infoElement != null)
          {
            txt = infoElement.toString();
          }

    // txt stays empty when the content was placed into the window directly, or when there is
    // nothing to show.
    win.show(p.x, p.y, infoTitle, txt);
  }

  protected void init()
  {
    setLayout(new BorderLayout());
    setOpaque(false);
    // Installs the custom UI before the child buttons exist. ElementUI reads elementButton only
    // when asked for sizes or painting.
    setUI(new ElementUI());

    elementButton = UIUtils.getActionButton("", "middle", null, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        fireElementSelected();
      }
    });

    // No border, so only the ElementUI pill outline frames the text.
    elementButton.setBorder(null);
    elementButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    elementButton.setFocusPainted(false);
   // Added without a constraint, which BorderLayout treats as the centre.
   add(elementButton);

    // The "i" text is not painted by RoundedButtonUI, which draws its own glyph chosen by type.
    infoButton = new JButton("i");
    infoButton.setRolloverEnabled(true);
    infoButton.setUI(new RoundedButtonUI(RoundedButtonUI.I));
    infoButton.setBorder(null);
    infoButton.setOpaque(false);
    infoButton.setToolTipText("info");
    infoButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showInfo();
      }
    });

    clearButton = new JButton("c");
    clearButton.setRolloverEnabled(true);
    clearButton.setUI(new RoundedButtonUI(RoundedButtonUI.CLEAR));
    clearButton.setBorder(null);
    clearButton.setOpaque(false);
    clearButton.setToolTipText("clear");
    clearButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        fireClearSelected();
      }
    });

    leftPanel = new JPanel(new GridLayout(1, 1)); 
    leftPanel.add(infoButton);
    leftPanel.setOpaque(false);
    add(leftPanel, BorderLayout.WEST);

    rightPanel = new JPanel(new GridLayout(1, 1)); 
    rightPanel.add(clearButton);
    rightPanel.setOpaque(false);
    add(rightPanel, BorderLayout.EAST);

    // Runs after leftPanel exists. It swaps the info button just added for the spacer, so a new
    // component starts with no info button.
    setInfoObject(null);

    loadingLabel = new JLabel("loading...");
    // The label is only shown once setLoading(true) puts it in the centre.
    loadingLabel.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/images/workingBar.gif"));

    setBackground(new Color(200, 215, 240));
  }

  /**
   * Paints an 18x18 round button whose glyph, an "i" or a cross, depends on the type passed in. It
   * never draws the button's text and paints nothing when the model is disabled.
   */
  private class RoundedButtonUI extends BasicButtonUI
  {
    /**
     * Reused on every paint to avoid allocating a rectangle each time.
     */
    private Rectangle viewRect = new Rectangle();
    private int type = 0;

    public final static int I = 1;
    public final static int CLEAR = 2;
    
    private Color baseColor = new Color(175,175,175);
    private Color backColor= ColorHelper.colorAddingBrightness(baseColor, -0.1f);
    private Color highColor= ColorHelper.colorAddingBrightness(baseColor,0.2f); 

    public RoundedButtonUI(int t)
    {
      type = t;
    }

    public void paint(Graphics g, JComponent c)
    {
      AbstractButton b = (AbstractButton) c;
      ButtonModel model = b.getModel();

      if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
      {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      }

      Insets i = c.getInsets();
      // Example: 18x18 with zero insets gives x = 2, y = 2, width = 18 - 2 - 3 = 13, height = 13.
      viewRect.x = i.left + 2;
      viewRect.y = i.top + 2;
      viewRect.width = c.getWidth() - (i.right + viewRect.x) - 3;
      viewRect.height = c.getHeight() - (i.bottom + viewRect.y) - 3;

      if (model.isEnabled())
      {
        // Pressed fills with the lighter colour; otherwise the fill is slightly darker than
        // baseColor.
        if (model.isPressed())
        {
          g.setColor(highColor);
          g.fillOval(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
        }
        else
        {
          
          g.setColor(backColor);
          g.fillOval(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
        }

        // The rollover ring is drawn with a 1.5 stroke, then the stroke goes back to 1 for the
        // glyph.
        if (model.isRollover())
        {
          ((Graphics2D) g).setStroke(new BasicStroke(1.5f));
          g.setColor(highColor);
          g.drawOval(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
          ((Graphics2D) g).setStroke(new BasicStroke(1f));
        }

        if (type == I)
        {
         
          // The glyph colour is the reverse of the fill, so it stays visible on both fills.
          if (model.isPressed())
          {
            g.setColor(baseColor);
          }
          else
          {
            g.setColor(highColor);
          }

          int s = 3;
          // Off macOS with the 2-pixel origin: x = 8, y = 4, so the dot covers y 4 to 5, the stem
          // y 8 to 11, and the serifs lie at y 8 and y 12.
          int x = viewRect.x + (UIUtils.isMacOs() ? 7 : 6);
          int y = viewRect.y + (UIUtils.isMacOs() ? 2 : 2);
          ((Graphics2D) g).setStroke(new BasicStroke(2.5f));
          ((Graphics2D) g).drawLine(x, y, x, y + 1);
          ((Graphics2D) g).setStroke(new BasicStroke(2f));
          ((Graphics2D) g).drawLine(x, y + 4, x, y + 4 + s);
          ((Graphics2D) g).setStroke(new BasicStroke(1f));
          ((Graphics2D) g).drawLine(x - 1, y + 4, x + 1, y + 4);
          ((Graphics2D) g).drawLine(x - 1, y + 5 + s, x + 1, y + 5 + s);
        }

        if (type == CLEAR)
        {
          if (model.isPressed())
          {
            g.setColor(baseColor);
          }
          else
          {
            g.setColor(highColor);
          }

          // Off macOS the cross spans s = 5 from (6,5): one line to (11,10), the other from (6,10)
          // to (11,5).
          int s = UIUtils.isMacOs() ? 4 : 5;
          int x = viewRect.x + (UIUtils.isMacOs() ? 5 : 4);
          int y = viewRect.y + (UIUtils.isMacOs() ? 4 : 3);
          ((Graphics2D) g).setStroke(new BasicStroke(2f));
          ((Graphics2D) g).drawLine(x, y, x + s, y + s);
          g.drawLine(x, y + s, x + s, y);
          ((Graphics2D) g).setStroke(new BasicStroke(1f));
        }
      }

      // Puts the antialiasing hint back to default for later painting on the same Graphics.
      if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
      {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      }
    }

    public Dimension getPreferredSize(JComponent c)
    {
      return new Dimension(18, 18);
    }
  }

  /**
   * Paints the panel as a pill whose fill and outline reflect the enabled, error and notFound
   * state of the enclosing ElementComponent.
   */
  private class ElementUI extends BasicPanelUI
  {
    private Rectangle viewRect = new Rectangle();

    public void paintBackground(Graphics g, JComponent c, Rectangle bounds)
    {
      if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
      {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      }

      // An arc equal to the height rounds both ends into half-circles.
      int arc = bounds.height;

      // The state comes from the enclosing ElementComponent, whose setEnabled folds in the error,
      // not from c.
      if (ElementComponent.this.isEnabled())
      {
        g.setColor(c.getBackground());

        // Error or notFound tints the fill reddish while the component is still enabled.
        if ((ElementComponent.this.error != null) || ElementComponent.this.notFound)
          g.setColor(new Color(240,215,200));
        
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, arc, arc);
       // Enabled outline: the background colour run through colorAddingBrightness with -0.2.
       g.setColor( ColorHelper.colorAddingBrightness(c.getBackground(),-0.2f));
      }
      else
      {
        // Disabled: there is no fill, only a gray outline.
        g.setColor(UIUtils.dunesGrayBorder);
      }

      // Red outline overrides both the enabled and disabled outline colours.
      if ((ElementComponent.this.error != null) || ElementComponent.this.notFound)
        g.setColor(Color.red.darker());

      g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, arc, arc);

      if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
      {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      }
    }

    public void paint(Graphics g, JComponent c)
    {
      Insets i = c.getInsets();
      viewRect.x = i.left;
      viewRect.y = i.top;
      // One pixel less than the inner size, because drawRoundRect covers width + 1 pixels and
      // would otherwise clip the right and bottom edges.
      viewRect.width = c.getWidth() - (i.right + viewRect.x) - 1;
      viewRect.height = c.getHeight() - (i.bottom + viewRect.y) - 1;

      paintBackground(g, c, viewRect);
      super.paint(g, c);
    }

    public Dimension getPreferredSize(JComponent c)
    {
      // The width grows with the element button's text and icon, and each visible side button adds
      // a square slot the height of that size.
      Dimension d = BasicGraphicsUtils.getPreferredButtonSize(elementButton,
        elementButton.getIconTextGap());

      // Example: a button preference of 80x20 gives 80 + 6 + 20 + 20 = 126 wide, with the height
      // then fixed at 18.
      d.width += 6;

      if (infoButton.isVisible())
        d.width += d.getHeight();

      if (clearButton.isVisible())
        d.width += d.getHeight();

      d.height += 2;
      d.height = 18;

      return d;
    }
  }

  /** for testing purpose only */
  public static void main(String[] args)
  {
    // Set before any painting, so every Boolean.getBoolean check in this class turns antialiasing
    // on.
    System.setProperty("ch.dunes.gui.antialiasing", "true");
    VSOUIUtils.setVSOLookAndFeel();

    JFrame f = new JFrame("TEST P");
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.getContentPane().setLayout(new BorderLayout());

    JPanel top = new JPanel(new FlowLayout());

    final ElementComponent button = new ElementComponent();

    button.setText("This is a example");
    // Properties is a Hashtable, so the info window shows these pairs in the key/value view.
    Properties info = new Properties();
    info.setProperty("A", "et alors");
    info.setProperty("Boo", "des petites choses...");

    button.setInfoObject(info);
    top.add(button);

    f.getContentPane().add(top, BorderLayout.NORTH);
    f.setBounds(100, 100, 640, 480);

    JCheckBox enabled = new JCheckBox("eanbled");
    enabled.setSelected(true);
    enabled.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        button.setEnabled(((JCheckBox) e.getSource()).isSelected());
      }
    });
    top.add(enabled);

    JCheckBox hasInfo = new JCheckBox("info");
    hasInfo.setSelected(true);
    hasInfo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (((JCheckBox) e.getSource()).isSelected())
        {
          Properties info = new Properties();
          info.setProperty("A", "et alors");
          info.setProperty("Boo", "des petites choses...");

          button.setInfoObject(info);
        }
        else
        {
          button.setInfoObject(null);
        }
      }
    });
    top.add(hasInfo);

    JCheckBox canClear = new JCheckBox("can clear");
    canClear.setSelected(true);
    canClear.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        button.setClearEnabled(((JCheckBox) e.getSource()).isSelected());
      }
    });
    top.add(canClear);

    JCheckBox loading = new JCheckBox("loading");
    loading.setSelected(false);
    loading.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        button.setLoading(((JCheckBox) e.getSource()).isSelected());
      }
    });
    top.add(loading);

    f.setVisible(true);
  }


  public Exception getError()
  {
    return error;
  }

  public void setError(Exception error)
  {
    // Only the field, texts and the two buttons are changed here; the enabled state of the panel
    // itself is left as it was.
    this.error = error;
    if (error != null)
    {
      // Only the text changes to "e". The round button still draws its glyph from its type.
      infoButton.setText("e");
      // The error message replaces the element text, so setText must be called again after
      // clearing the error.
      elementButton.setText(error.getMessage());
      clearButton.setEnabled(false);
      elementButton.setEnabled(false);
    }
    else
      infoButton.setText("i");
  }

  public boolean isNotFound()
  {
    return notFound;
  }

  public void setNotFound(boolean notFound)
  {
    // The flag only affects painting: a reddish fill and a red outline in ElementUI.
    this.notFound = notFound;
    // The element's icon is cleared whether the flag is set or cleared.
    elementButton.setIcon(null);
  }

}

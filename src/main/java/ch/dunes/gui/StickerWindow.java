/*
 * A small undecorated window that shows a title bar with a close button above a read-only styled
 * text area of "name:value" lines. show fills in the title and text, sizes the window to fit,
 * pulls it back onto the screen if it overflows, and focuses the text. The window disposes itself
 * when that text loses focus or when the close button is pressed. setText splits the input into
 * names and values, and setTextLines writes them into the document, names in titleStyle and values
 * in normalStyle.
 */
package ch.dunes.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * StickerWindow :
 * This is intended to be used as a little sticker with a list of
 * parameters. The call of this class is made with a static reference, getCommonSticker.
 * Once the sticker has been created the call is made by show(x,y,name,content). The title is put
 * to the top of the sticker and the content lines are separated with \n.
 * The window is closed when its text loses the focus.
 *
 */

public class StickerWindow extends JWindow  {

   private JLabel title = null;
   private JTextPane text = null;
   private DefaultStyledDocument document = null;
   private Style titleStyle = null;
   private Style normalStyle = null;
   private static StickerWindow _shared = null;

   /**
    * Used by getCommonSticker, whose caller already supplies a Window owner.
    */
   private StickerWindow(Window parent) {
      super(parent);
      createUI(true);
   }

   /**
    * @param  parent
    */
   public StickerWindow(Component parent) {
      // The owner is the window that contains parent; it is cast to Frame, or otherwise to Dialog,
      // so it must be one of the two.
      super((UIUtils.getParentWindow(parent) instanceof Frame) ? (Window) (Frame)UIUtils.getParentWindow(parent) :(Window) (Dialog)UIUtils.getParentWindow(parent));
      createUI(true);
   }

   /**
    *
    * @param  headerOn if true enable the header.
    * @param  parent
    */
   public StickerWindow(Component parent, boolean headerOn) {
      super((UIUtils.getParentWindow(parent) instanceof Frame) ? (Window) (Frame)UIUtils.getParentWindow(parent):(Window) (Dialog)UIUtils.getParentWindow(parent));
      createUI(headerOn);
   }

   /**
    * Builds the content pane: an optional header panel at the top and the text pane filling the
    * centre.
    */
   public void createUI( boolean headerOn) {
      Color titleColor      = UIUtils.dunesControlBorder;

      // The selection highlight is the shared selection color passed through ColorHelper with a
      // factor of 0.8.
      Color selectionColor  = ColorHelper.colorAddingBrightness(UIUtils.dunesSelectionColor, (float) 0.8);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().setBackground(UIUtils.dunesControlBackground);

      JPanel titlePanel = new JPanel(new BorderLayout());
      titlePanel.setOpaque(true);
      titlePanel.setBackground(ColorHelper.colorAddingBrightness(UIUtils.dunesToolTipColor,0));


      title = new JLabel();
      title.setFont(UIUtils.getNormalTextFont());
      title.setOpaque(false);
      title.setForeground(titleColor);
      title.setBorder(new EmptyBorder(2,4,2,4));

      titlePanel.add(title,BorderLayout.CENTER);
      titlePanel.setBorder( new LineBorder(UIUtils.dunesGrayBorder) );

      JButton closeButton = new JButton("");
      closeButton.setOpaque(false);
      closeButton.setBorder( new EmptyBorder(2,2,2,2));
      closeButton.setIcon( new CloseButtonIcon() );
      closeButton.setRolloverEnabled(true);
      closeButton.setForeground(ColorHelper.colorAddingBrightness(UIUtils.dunesSelectionColor,-0.2f));
      closeButton.setFocusPainted(false);
      // Closing disposes the window rather than hiding it.
      closeButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e) {
            dispose();
         }
      });
      titlePanel.add(closeButton,BorderLayout.EAST);


      // With headerOn false the header panel is built but never added, so setTitle still updates a
      // label that is not shown.
      if(headerOn) {
         getContentPane().add(titlePanel,BorderLayout.NORTH);
      }

      Color textColor = UIUtils.dunesGrayText;


      StyleContext sc = new StyleContext();
      document = new DefaultStyledDocument(sc);
      text = new JTextPane(document);
      // Creates titleStyle and normalStyle from the context that backs the document; setTextLines
      // needs both before it inserts any text.
      setupSyles(sc);
      EmptyBorder emptyBorder = new EmptyBorder(2,4,4,4);
      LineBorder line = new LineBorder(UIUtils.dunesGrayBorder);
      text.setBorder( new CompoundBorder(line,emptyBorder));

      text.setFont(UIUtils.getNormalTextFont());
      text.setForeground(textColor);

      text.setSelectedTextColor(textColor);
      text.setSelectionColor(selectionColor);

      // The text is read-only but stays enabled, so it can take focus and selection, which the
      // focus-loss listener below relies on.
      text.setEditable(false);
      text.setEnabled(true);
      text.setOpaque(true);
      text.setBackground(UIUtils.dunesControlBackground);
      text.addFocusListener(new FocusAdapter() {
         public void focusGained(FocusEvent evt) { }
         // Losing focus, for example by clicking elsewhere, disposes the window; show requests
         // focus for the text so that this can happen.
         public void focusLost(FocusEvent evt) {
            dispose();
         }
      });
      getContentPane().add(text,BorderLayout.CENTER);

   }

   /**
    * Draws a 12x12 square with an X inset 4 pixels, in the selection color while the button is
    * under the pointer and in the button's foreground otherwise.
    */
   private class CloseButtonIcon implements Icon {
      private int WIDTH = 12;
      private int HEIGHT = 12;

      public int getIconHeight() {
         return HEIGHT;
      }

      public int getIconWidth() {
         return WIDTH;
      }

      public void paintIcon( Component c, Graphics g, int x, int y) {
         if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         }

         // The component is expected to be an AbstractButton, as it is when this icon is set on
         // the close button.
         boolean tbModelRoll = ((AbstractButton)c).getModel().isRollover();
         if(tbModelRoll) {
            g.setColor(UIUtils.dunesSelectionColor);
         } else {
            g.setColor(c.getForeground());
         }

         int fromX = x+4;
         int fromY = y+4;
         int witdh = WIDTH-8;
         int height = HEIGHT-8;
         BasicStroke s1 = new BasicStroke(1.2f);
         ((Graphics2D)g).setStroke(s1);
         g.drawLine(fromX,fromY,fromX+witdh, fromY+witdh);
         g.drawLine(fromX,fromY+height,fromX+witdh, fromY);
         // drawRect covers width+1 by height+1 pixels, so the square is 13 pixels across.
         g.drawRect(x,y, WIDTH,HEIGHT);

         if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
         }
      }
   }

   private void setupSyles(StyleContext sc) {
      titleStyle = sc.addStyle("title", null);
      titleStyle.addAttribute(StyleConstants.Foreground,UIUtils.dunesControlBorder);
      // Both styles use size 11, bold and the same font family; they differ only in foreground
      // color.
      titleStyle.addAttribute(StyleConstants.FontSize, new Integer(11));
      titleStyle.addAttribute(StyleConstants.FontFamily,UIUtils.getFontFamilyName());
      titleStyle.addAttribute(StyleConstants.Bold, new Boolean(true));

      normalStyle = sc.addStyle("normal", null);
      normalStyle.addAttribute(StyleConstants.Foreground,UIUtils.dunesGrayText);
      normalStyle.addAttribute(StyleConstants.FontSize, new Integer(11));
      normalStyle.addAttribute(StyleConstants.FontFamily,UIUtils.getFontFamilyName());
      normalStyle.addAttribute(StyleConstants.Bold, new Boolean(true));
   }

   /**
    * titles and lines are parallel arrays. For each index, a non-empty title is written in
    * titleStyle followed by ":" in normalStyle, then the value is written; newlines go only
    * between entries. offset tracks the end of the document so each insert appends. Example:
    * titles {"A",""} and lines {"1","x"} produce "A:1\nx".
    */
   public void setTextLines(String[] titles, String[] lines) {
      // Clears the previous content so that offsets start at 0.
      text.setText("");

      int offset = 0;
      try {
         for(int counter=0; counter < titles.length; counter++) {
            String aTitle = titles[counter];
            String aValue = lines[counter];
            if(aTitle.length()>0) {
               document.insertString(offset, aTitle, titleStyle);
               offset += aTitle.length();

               document.insertString(offset, ":", normalStyle);
               offset += ":".length();
            }
            document.insertString(offset, aValue , normalStyle);
            offset += aValue.length();

            if(counter < titles.length-1) {
               document.insertString(offset,"\n", normalStyle);
               offset++;
            }
         }
      } catch(BadLocationException ble) {}

   }

   /**
    * @param  text
    */
   public void setText(String text) {
      // StringTokenizer skips empty tokens, so blank lines vanish and the arrays are sized to the
      // non-empty lines.
      StringTokenizer st = new StringTokenizer(text, "\n");
      String[] titles = new String[st.countTokens()];
      String[] values = new String[titles.length];
      int i=0 ;
      while(st.hasMoreElements()){
         String aLine = st.nextToken();
         // Splits at the first colon only, so "a:b:c" gives title "a" and value "b:c"; spaces
         // around the colon are kept.
         int pos = aLine.indexOf(":");
         if(pos != -1) {
            titles[i] = aLine.substring(0, pos);
            values[i] = aLine.substring(pos+1, aLine.length());
         }else{
            titles[i] = "";
            values[i] = aLine;
         }i++;
      }
      setTextLines(titles, values);
   }

   /**
    * @param  s
    */
   public void setTitle(String s) {
      title.setText(s);
   }

   /**
    *
    * @param  parent
    * @return        StickWindow shared
    */
   public static StickerWindow getCommonSticker(Window parent) {
      // Each call builds a new window and overwrites _shared.
      _shared = new StickerWindow(parent);
      return _shared;
   }

   /**
    * Sticker  with title and content
    *
    * @param  x       coordinate
    * @param  y       coordinate
    * @param  title
    * @param  text
    */
   public void show(int x,int y,String title, String text) {
      // Content is set before pack so the window size fits the new text.
      setTitle(title);
      setText(text);
      setLocation(x,y);
      pack();
      Rectangle bounds = getBounds();
      Dimension sizeScreen = Toolkit.getDefaultToolkit().getScreenSize();

      // Shifts the window left or up by the overflow so it ends at the screen edge. Example: on a
      // screen 1280 wide, a 200-wide window at x 1200 moves to x 1080. Only the right and bottom
      // edges are checked.
      if(bounds.getMaxX() > sizeScreen.width) {
         bounds.x = sizeScreen.width - bounds.width;
      }
      if(bounds.getMaxY() > sizeScreen.height) {
         bounds.y = sizeScreen.height - bounds.height;
      }
      setBounds(bounds);
      show();
      toFront();
      // Focus goes to the text so that the focus-loss listener closes the window when the user
      // moves elsewhere.
      this.text.requestFocus();
   }

   public static void main (String[] args) {
      JFrame f = new JFrame();
      f.setBounds(100, 100, 300, 300);
      f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
      f.show();

      JMenuBar mb = new JMenuBar();
      JMenu m1 = new JMenu("Menu 1");
      m1.setToolTipText("Menu 1 toolTipe");
      JMenu m1a = new JMenu("Menu 2");
      m1a.setToolTipText("Menu 2 toolTipe");
      m1.add(m1a);
      JMenuItem mi1 = new JMenuItem("Menu item 1");
      mi1.setToolTipText("Menu item tool tip");
      m1a.add(mi1);
      mb.add(m1);
      JButton button = new JButton("MENU >");
      f.setJMenuBar(mb);
      StickerWindow sw = StickerWindow.getCommonSticker(f);
      // Sample text that mixes titled lines with one plain line.
      sw.show(150,150,"Common title 2222", "TITLE : this is a value\nANOTHER : this is a sample text\nyo:To Ilustrate the wraping !\nA simple line now");
   }
}

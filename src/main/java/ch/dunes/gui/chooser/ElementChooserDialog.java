/*
 * Wraps an ElementChooserView in a modal dialog with Cancel and Select buttons and returns the
 * element the user picked. showShooser builds the dialog, loads the elements into the view, then
 * blocks in show() until dispose() runs. The dialog registers itself as the view's delegate, so a
 * Select click, or Enter or a double-click on a selected row, sets chooserResult to 1 before
 * closing. Cancel or closing the window leaves it at -1, which the static method turns into null.
 */
package ch.dunes.gui.chooser;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ElementChooserDialog extends JDialog
  implements ActionListener, ElementChooserDelegate {
  private static Localizator _localizator =
    new Localizator(
      ElementChooserDialog.class.getClassLoader(),
      "ch/dunes/gui/chooser/ElementChooser");
  /**
   * Result code read by showShooser once show() returns: -1 means nothing chosen, 1 means a
   * selection was confirmed; only Select, didSelectElement or Cancel change it.
   */
  private int chooserResult = -1;
  private ElementChooserView moduleView;
  private JButton okButton;
  private JButton cancelButton;

  public ElementChooserDialog(Frame parent, ElementChooserView view) {
    // The modal flag is true so show() blocks the caller until dispose() is called.
    super(parent, "", true);
    initialize(view);
    setSize(600, 400);
    UIUtils.centerWindow(this);
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        // Deferred to the first windowOpened event because a proportional divider location only
        // takes effect on a realized split pane, and a focus request needs a visible window.
        moduleView.startup();
      }
    });
    setTitle(_localizator.getResourceString("CHOOSER_TITLE"));
  }

  private void initialize(ElementChooserView view) {
    moduleView = view;
    // Routes the view's didSelectElement callback back here, so Enter or a double-click in the
    // table closes the dialog with a result.
    moduleView.setDelegate(this);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(moduleView, BorderLayout.CENTER);
    GridLayout gl = new GridLayout(1, 2);
    gl.setHgap(8);
    JPanel buttonPanel = new JPanel(gl);
    cancelButton =
      UIUtils.getActionButton(
        _localizator.getResourceString("CANCEL_BUTTON"),
        "cmd.cancel",
        null,
        this);
    buttonPanel.add(cancelButton);
    okButton =
      UIUtils.getActionButton(
        _localizator.getResourceString("SELECT_BUTTON"),
        "cmd.ok",
        null,
        this);
    buttonPanel.add(okButton);
    JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.add(buttonPanel, BorderLayout.EAST);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Shows a modal chooser and returns the selected element,
   * or null if the dialog was cancelled.
   * @param parent
   * @param view
   * @param allElements
   * @return Object
   */
  public static Object showShooser(
    Frame parent,
    ElementChooserView view,
    Vector allElements) {
    ElementChooserDialog chooser = new ElementChooserDialog(parent, view);
    // Loading the elements runs refilter, which selects the first row, so Select works without any
    // click when at least one element exists.
    chooser.moduleView.setAllElements(allElements);
    // Blocks here until actionPerformed or didSelectElement disposes the dialog, or the window is
    // closed.
    chooser.show();
    int ret = chooser.chooserResult;
    if (ret != -1) {
      // The view keeps its table selection after dispose, so the chosen element can still be read
      // here.
      return chooser.getSelectedElement();
    } else {
      return null;
    }
  }

  private Object getSelectedElement() {
    return moduleView.getSelectedElement();
  }

  public void actionPerformed(ActionEvent e) {
    // Compares the event source with the button references; the command strings passed to
    // getActionButton are not consulted.
    if (e.getSource() == okButton) {
      chooserResult = 1;
      dispose();
    } else if (e.getSource() == cancelButton) {
      chooserResult = -1;
      dispose();
    }
  }

  public void didSelectElement(ElementChooserView view) {
    chooserResult = 1;
    dispose();
  }

  public void selectedElementChanged(ElementChooserView view) {
    // nothing to do
  }

  /** 
   * For Test only ..................
   */
  static class TESTElement implements ChooserElement {
    String title;
    String header;
    String description;

    TESTElement(String t, String h, String d) {
      title = t;
      header = h;
      description = d;
    }
    public String getTitle() {
      return title;
    }
    public String getHeader() {
      return header;
    }
    public String getDescription() {
      return description;
    }
    public boolean matching(String text) {
      // Case-insensitive substring test: the text "ir" matches both "first" and "third".
      return title.toUpperCase().indexOf(text.toUpperCase()) != -1;
    }
    public int compareTo(Object o) {
      // Casts the argument, so comparing with any other ChooserElement type throws
      // ClassCastException.
      return title.compareTo(((TESTElement) o).title);
    }
  }

  public static void main(String[] args) {
    UIUtils.setDunesLookAndFeel();
    Vector elements = new Vector();
    elements.add(
      new TESTElement(
        "first",
        "My First Object",
        "Simple first object description"));
    elements.add(
      new TESTElement(
        "second",
        "My second Object",
        "Simple second object description"));
    elements.add(
      new TESTElement(
        "third",
        "My third Object",
        "Simple third object description"));
    elements.add(
      new TESTElement(
        "fourth",
        "My fourth Object",
        "Simple fourth object description"));

    DefaultChooserView view = new DefaultChooserView();
    // A null parent frame is accepted; the demo view is filled with the four sample elements and
    // the choice is printed.
    Object sel = showShooser(null, view, elements);

    System.out.println("SEL : " + sel);

    System.exit(0);
  }

}

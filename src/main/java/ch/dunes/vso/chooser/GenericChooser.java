/*
 * Lets the user pick elements from a GenericListPanel inside a ChooserDialog whose cancel and
 * accept buttons are worth -1 and 1. The constructor registers this object as the panel's
 * listener. Each call to show builds a new modal dialog, keeps accept disabled until the panel
 * reports a valid selection, and blocks until the dialog closes. Accept, a listPanelDidSelect
 * event or accept() return the panel's selected elements; cancel, ESC or the close box return
 * null.
 */
package ch.dunes.vso.chooser;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.FinderGenericListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;

public class GenericChooser implements ListPanelListener, Chooser{
  private static Localizator _localizator = new Localizator(GenericChooser.class.getClassLoader(), "ch/dunes/vso/chooser/resources/GenericChooser");

  private GenericListPanel listPanel;
  private ChooserDialog chooser;
  private String[] actions = new String[] {};
  private int[] options;
  private String header;

  public GenericChooser(GenericListPanel panel, boolean multi, String title){
    listPanel = panel;
    listPanel.setAllowsMultiselection(multi);
    listPanel.addListPanelListener(this);
    header = title;

    actions = new String[]{_localizator.getResourceString("CANCEL"), _localizator.getResourceString("ACCEPT")};
    // Paired by index with actions: index 0 is cancel (-1) and index 1 is accept (1); -1 also
    // matches the dialog's close value.
    options = new int[] {-1, 1};
  }

  public Collection show(Window main){
    // main must be a Frame or a Dialog, or chooser keeps its previous value.
    if(main instanceof Frame){
      chooser = new ChooserDialog((Frame)main, true, actions, options);
    }else if(main instanceof Dialog){
      chooser = new ChooserDialog((Dialog)main, true, actions, options);
    }

    chooser.setTitle(_localizator.getResourceString("CHOOSER"));
    chooser.setContent(listPanel);
    chooser.setSize(640, 480);
    chooser.setHeaderText(header);
    // Accept starts disabled until listPanelSelectionChanged sees a valid selection.
    chooser.setActionEnabled(1, false);
    chooser.addWindowListener(
      new WindowAdapter()
      {
        public void windowOpened(WindowEvent e)
        {
          // The panel is started only once the window is open.
          listPanel.startup();
          if(listPanel instanceof FinderGenericListPanel){
          }
        }
      }
    );

    UIUtils.centerWindow(chooser);
    // Overrides the fixed size set by ChooserDialog.
    chooser.setResizable(true);
    int option = chooser.showChooser();
    // Any value other than -1 counts as accept.
    if(option != -1){
      return listPanel.getSelectedElements();
    }
    return null;
  }

  public void listPanelSelectionChanged(ListPanelEvent e)
  {
    // Events that arrive before the first show are ignored, since no dialog exists yet.
    if(chooser != null){
      if(e.getListPanel().isSelectionValid()){
        chooser.setActionEnabled(1, true);
      }else{
        chooser.setActionEnabled(1, false);
      }
    }
  }

  public void listPanelDidSelect(ListPanelEvent e)
  {
    // Closes as if accept had been pressed, so show returns the selection.
    chooser.disposeWithValue(1);
  }

  public void cancel()
  {
    chooser.disposeWithValue(-1);
  }

  public void accept()
  {
    chooser.disposeWithValue(1);
  }

}

package ch.dunes.gui.viewer.table;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Provides the information required to initialize and edit a
 * ViewerViewTable.
 */
public interface ViewerViewTableAdapter
{

   /**
    * Returns columns info.
    */
   ViewerViewTableColumnInfo[] getColumnInfo();


   /**
    *
    * @return a List of all "objects" in the table.
    */
   List getRowValues();


   /**
    * Returns value contained in the column specified by index.
    */
   Object getColumnValue(Object value, int columnIndex);

   /**
    * Returns the contextual menu for the given value.
    */
   JPopupMenu getContextualMenu(Object value);

   /**
    * Returns an accessory component for the table (If required)
    */
   JComponent getAccessroyComponent();

   //---- Automatic integration of menu and toolbar items
   JComponent[] getViewerMenuItems();
   /**
    * Together with getViewerMenuItems, supplies the items merged into the viewer's menu and
    * toolbar.
    */
   JComponent getViewerToolBar();

   /**
    * Returns nothing, so any change shows only through the actions' own state.
    */
   void validateActions();

}

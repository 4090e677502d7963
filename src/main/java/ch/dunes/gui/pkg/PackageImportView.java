/*
 * Shows a sortable Swing table of package import rows, one per PackageImportElement, with a legend
 * of status icons below it. Each row compares an element from the package file with its
 * counterpart on the server. setEntries wraps each element in an ImportRow, fetches its server
 * object, sorts the list and refreshes the table. LocalTableModel reads every cell straight from
 * the shared importElements list, so the list order is the display order. Clicking a header
 * changes columnSort and sortMode and re-sorts through compare; the first column's checkbox sets a
 * row's import flag, and the last column's button opens a diff of the file and server version
 * histories.
 */
package ch.dunes.gui.pkg;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell2;
import ch.dunes.vso.list.VersionHistoryDiffListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.cert.X509Certificate;
import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class PackageImportView extends JPanel implements ListSelectionListener, Comparator{
    /**
     * Supplies the localized column titles and legend texts by resource key.
     */
    private static final Localizator _localizator = new Localizator(PackageImportView.class.getClassLoader(), "ch/dunes/gui/pkg/PackageImportView");

    private JTable importTable;
    /**
     * Shared by the table model, the sorting and createList; createList and doFilterAndSort hold
     * its monitor while they clear, fill or reorder it.
     */
    private List<ImportRow> importElements = new Vector<ImportRow>();
    /**
     * Combined with each row's isModifiable in isCellEditable to decide whether the import
     * checkbox can be changed.
     */
    private boolean editable = true;  
    
    /**
     * Model column index that compare switches on; 0 sorts by the import flag.
     */
    protected int columnSort = 0;
    /**
     * 1 means ascending and -1 descending, because compare multiplies its result by this. Starting
     * at -1 on column 0, an importing row against a non-importing one gives cmp 1, times -1 is -1,
     * so rows marked for import come first.
     */
    protected int sortMode = -1;
    
    
    public PackageImportView(){
        super(new BorderLayout());
        initialize();
    }
    
    /**
     * Rows are built and their server objects fetched before sorting, since compare reads server
     * names and categories. doFilterAndSort already fires a data change; reloadData then fires a
     * second one.
     */
    public void setEntries(IVSOFactoryClient factory, List<PackageImportElement> entries, X509Certificate owner){
        createList(factory, entries, owner);
        doFilterAndSort();

        reloadData();
    }

    
    /**
     * Returns a new Vector holding the same ImportRow objects: callers may reorder or shrink the
     * copy without touching the table, but changes made to a row, such as its import flag, are
     * seen by the view.
     */
    public List<ImportRow> getEntries() {
        return new Vector(importElements);
    }
    
    /**
     * Replaces all rows while holding the list's monitor. Each ImportRow fetches its server
     * counterpart through the factory before setup runs; if either throws, the list keeps only the
     * rows added so far.
     */
    private void createList(IVSOFactoryClient factory, List<PackageImportElement> entries, X509Certificate owner){
        synchronized(importElements){
            importElements.clear();

            for(Iterator iter = entries.iterator(); iter.hasNext();){
                PackageImportElement element = (PackageImportElement)iter.next();
                ImportRow row = new ImportRow(element);
                row.fetchServerObject(factory);
                row.setup();
                importElements.add(row);
            }
        }
    }
    
    private void initialize(){
        // Table Init
        int size = 20;
        int size2 = 90;

        
        
        // The model's fixed count of 8 columns defines the indexes used below; columns 0, 1, 4 and
        // 7 hold a checkbox, icon-sized value or button and are pinned to 20 pixels.
        importTable = new JTable( new LocalTableModel(this));
        importTable.getTableHeader().setDefaultRenderer( new VMASortableTableHeader( ));
        importTable.getColumnModel().getColumn(0).setMaxWidth(size);
        importTable.getColumnModel().getColumn(0).setMinWidth(size);
        importTable.getColumnModel().getColumn(1).setMaxWidth(size);
        importTable.getColumnModel().getColumn(1).setMinWidth(size);
        importTable.getColumnModel().getColumn(4).setMaxWidth(size);
        importTable.getColumnModel().getColumn(4).setMinWidth(size);
        importTable.getColumnModel().getColumn(7).setMaxWidth(size);
        importTable.getColumnModel().getColumn(7).setMinWidth(size);
        
        //CheckBox
        JCheckBox cb = new JCheckBox();
        cb.setOpaque(false);
        // Fires an update for the selected row after each checkbox click, so the table re-reads
        // and repaints that row.
        cb.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              int row = importTable.getSelectedRow();   
              ((LocalTableModel)importTable.getModel()).fireTableRowsUpdated(row, row);
           }
        });
        DefaultCellEditor checkEditor = new DefaultCellEditor(cb);
        importTable.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxRenderer());
        importTable.getColumnModel().getColumn(0).setCellEditor(checkEditor);
        
        //default renderers  
        importTable.getColumnModel().getColumn(1).setCellRenderer(new VMATableCell2());
        importTable.getColumnModel().getColumn(2).setCellRenderer(new VMATableCell2());
        importTable.getColumnModel().getColumn(3).setCellRenderer(new VMATableCell2());
        importTable.getColumnModel().getColumn(4).setCellRenderer(new VMATableCell2());
        importTable.getColumnModel().getColumn(5).setCellRenderer(new VMATableCell2());
        importTable.getColumnModel().getColumn(6).setCellRenderer(new VMATableCell2());
        
        //JButton
        importTable.getColumnModel().getColumn(7).setCellRenderer(new ButtonRenderer());
        importTable.getColumnModel().getColumn(7).setCellEditor(new ButtonEditor(new JCheckBox()));
        
        importTable.setRowHeight(20);
        importTable.setOpaque(false);
        importTable.setShowGrid(false);
        importTable.setShowHorizontalLines(true);
        importTable.setIntercellSpacing(new Dimension(0, 0));
        // Single selection only; valueChanged does nothing with selection events.
        importTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        importTable.getSelectionModel().addListSelectionListener(this);      
        
        JScrollPane scroll = new JScrollPane(importTable);
        scroll.setBorder(new SoloLineBorder(1, UIUtils.dunesGrayBorder));
        scroll.setBackground(UIUtils.dunesControlBackground);
        scroll.getViewport().setOpaque(false);
        scroll.setMinimumSize( new Dimension( 150, 40 ));
        scroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        
        add(scroll, BorderLayout.CENTER);
        add(createLegendPanel(), BorderLayout.SOUTH);
        
        // Installed after the table and its columns exist, since the header listener reads and
        // updates columns by index.
        setupTableHeader();
    }
    
    protected void setupTableHeader(){
        importTable.getTableHeader().setDefaultRenderer( new VMASortableTableHeader( ));
        
        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked( MouseEvent evt){
                if ( evt.isConsumed()){
                    return;
                }
                
                // Converts the clicked view column to a model index, because compare switches on
                // model indexes. Example: clicking column 2 while columnSort is 0 sets columnSort
                // 2 and sortMode 1 (ascending by file name); a second click on column 2 sets
                // sortMode to -1.
                int col     = importTable.convertColumnIndexToModel( importTable.columnAtPoint( evt.getPoint()));
                int oldColumn = -1;
                
                if ( col == columnSort ){
                    sortMode = -sortMode;
                } else {
                    oldColumn = columnSort;
                    columnSort = col;
                    sortMode   = 1;
                }
                
                ListSelectionEvent lsE = new ListSelectionEvent( this, col, col, true );
                String newTitle = importTable.getModel().getColumnName(col);
                // The headers of the new sort column and, if the column changed, the previous one
                // are set back to their model titles.
                importTable.getColumnModel().getColumn(importTable.convertColumnIndexToView(col)).setHeaderValue( newTitle );
                
                if ( oldColumn != -1 ){
                    newTitle = importTable.getModel().getColumnName(oldColumn);
                    importTable.getColumnModel().getColumn(importTable.convertColumnIndexToView(oldColumn)).setHeaderValue( newTitle );
                }
                
                doFilterAndSort();
              }
            };
            importTable.getTableHeader().addMouseListener( mouseListener );  
            
            MouseListener mouseListenerTable = new MouseAdapter() {
                public void mousePressed( MouseEvent evt){
                 
                    int col = importTable.columnAtPoint( evt.getPoint());

                    Object value = null;
                    int row = importTable.rowAtPoint( evt.getPoint());
                    if ( row != -1 ){
                        value = importElements.get(row);
                    }
                }
            };
            importTable.addMouseListener(mouseListenerTable);
    }
     
    /**
     * Sorts in place by compare under the list's monitor, then tells the table that all data
     * changed. Collections.sort is stable, so rows that compare equal, such as every row when the
     * sort column is 7 (no case in compare), keep their relative order.
     */
    protected void doFilterAndSort(){
         synchronized(importElements){
             Collections.sort( importElements, this );
             reloadData();
         }
    }
    
    /**
     * A full data change makes the table re-read the row count and every cell from importElements.
     */
    public void reloadData(){
        ((LocalTableModel)importTable.getModel()).fireTableDataChanged();
    }
    
    public boolean isEditable() {
        return editable;
    }
    
    public void valueChanged(ListSelectionEvent e) {}
    
    public void startup() {
        importTable.grabFocus();
    }    
    
    // legend stuff
    public JPanel createLegendPanel(){
        // Six grid rows, one for each legend entry added below; each pairs a localized text with
        // the icon ImportRow uses for that state.
        JPanel panel = new JPanel(new GridLayout(6, 1));
        panel.setOpaque(false);
        panel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

        panel.add( getLegendLabel( _localizator.getResourceString("IMPORT_ENABLE"), ImportRow._importEnable));
        panel.add( getLegendLabel( _localizator.getResourceString("IMPORT_DISABLE"), ImportRow._importDisable));
        panel.add( getLegendLabel( _localizator.getResourceString("IMPORT_SMALLER"), ImportRow._importSmaller));
        panel.add( getLegendLabel( _localizator.getResourceString("IMPORT_OBFUSCATED"), ImportRow._importObfuscated));
        panel.add( getLegendLabel( _localizator.getResourceString("IMPORT_LOCKED"), ImportRow._importLocked));
        panel.add( getLegendLabel( _localizator.getResourceString("ELEMENT_LOCALLY_MODIFIED"), ImportRow._locallyModified));
        
        return panel;
    }
    
    /**
     * The label gets VMOLabelUI for its look, then the text beside the icon, left-aligned with a
     * 2-pixel margin.
     */
    private JComponent getLegendLabel( String txt, Icon icon){
        JLabel label = new JLabel(icon);
        label.setUI( new VMOLabelUI());
        label.setText( txt );

        label.setHorizontalAlignment( SwingConstants.LEFT );
        label.setBorder( new EmptyBorder( 2, 2, 2, 2 ));
        return label;
    }
    
    /**
     * Reads and writes cells directly on the enclosing view's importElements instead of
     * DefaultTableModel's own data vector, so the table sees list changes only through events such
     * as reloadData. comp is the view, passed on to HistoryAction to find the dialog's parent
     * frame.
     */
    private class LocalTableModel extends DefaultTableModel {
        Component comp;
        
        public LocalTableModel(Component comp){
            this.comp = comp;
        }

        public int getColumnCount() {
            return 8;
        }
        
        /**
         * Columns 0, 1, 4 and 7 carry no text title; the others take localized titles.
         */
        public String getColumnName(int column) {
            switch(column){
                case 0:
                    return " ";
                case 1:
                    return " ";
                case 2:
                    return _localizator.getResourceString("COLUMN_FILE");
                case 3:
                    return _localizator.getResourceString("PATH_FILE");
                case 4:
                    return "";
                case 5:
                    return _localizator.getResourceString("COLUMN_SERVER");
                case 6:
                    return _localizator.getResourceString("PATH_SERVER");
                case 7:
                    return "";
            }
            return "";
        }
        
        /**
         * Both locally-modified flags are worked out for every cell before the switch; any
         * exception while doing so, such as a missing or non-versionable object, leaves that flag
         * false.
         */
        public Object getValueAt(int row, int column) {
            if (PackageImportView.this != null){
                ImportRow object = importElements.get(row);
                Boolean fileLocallyModified = false;
                Boolean serverLocallyModified = false;
                
                try{
                    fileLocallyModified = isLocallyModified( object );                
                } catch (Exception e){}
                
                try{
                    serverLocallyModified = VersionableHelper.isLocallyModified((IVersionable)object.getServerObject());                
                } catch (Exception e){}
                
                switch(column){
                    case 0:
                        return object.isImporting() ? Boolean.TRUE : Boolean.FALSE;
                    case 1:  
                        try{
                            // The file display value is expected as an array whose first element
                            // feeds column 1 and whose second element is a " / "-separated path;
                            // any other value is returned unchanged by the catch.
                            Object[] val = (Object[])object.getFileDisplayValue();
                            return val[0];
                        }
                        catch(Exception e){return object.getFileDisplayValue();}
                    case 2: 
                        try{
                            Object[] val = (Object[])object.getFileDisplayValue();
                            // Only the last path segment is shown: "A / B / C" gives "C". When the
                            // file is locally modified, the cell becomes an array of the
                            // locally-modified icon, that text and a marker string, which the
                            // column's VMATableCell2 renderer receives.
                            String[] vals = ((String)val[1]).split(" / ");
                            if (fileLocallyModified) {
                                return new Object[] {UIUtils.getIconImage(this, VCOIcons.LOCALLYMODIFIED), vals[vals.length - 1], "locally modified"};
                            }                            
                            return vals[vals.length - 1];
                        }
                        catch(Exception e){
                            return object.getFileDisplayValue();}     
                    case 3:
                        if (fileLocallyModified){
                            // Same array shape as column 2, but with no icon.
                            return new Object[]{null, object.getFileCategoryDisplayName(), "locally modified"};
                        }
                        else {
                            return object.getFileCategoryDisplayName();
                        }


 
                    case 4:
                        return object.getComparisonValue();
                    case 5:     
                        try{
                            // Mirrors columns 2 and 3 for the server side, using the server
                            // display value and the flag from VersionableHelper.
                            Object[] val = (Object[])object.getServerDisplayValue();
                             String[] vals = ((String)val[1]).split(" / ");
                            if (serverLocallyModified) {
                                return new Object[] {UIUtils.getIconImage(this, VCOIcons.LOCALLYMODIFIED), vals[vals.length - 1], "locally modified"};
                            } 
                            return vals[vals.length - 1];
                        }
                        catch(Exception e){
                            return object.getServerDisplayValue();                            
                        }
                    case 6:
                        if (serverLocallyModified){
                            return new Object[]{null, object.getServerCategoryDisplayName(), "locally modified"};
                        }
                        else {
                            return object.getServerCategoryDisplayName();
                        }                       

                        
                    case 7: 
                        // A new button and HistoryAction are created on each call, bound to this
                        // row's ImportRow and to the view.
                        JButton historyButton = UIUtils.getActionButton( new HistoryAction(object, comp) );
                        historyButton.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_16x16.png"));
                        return historyButton;    
                }
            }
            return "";
        }
        
        /**
         * Only column 0 is written back, by setting the row's import flag; the cast expects the
         * Boolean produced by the checkbox editor.
         */
        public void setValueAt(Object aValue, int row, int column) {
            if (PackageImportView.this != null) {
                ImportRow object = importElements.get(row);
                if (column == 0){
                    boolean b = ((Boolean)aValue).booleanValue();
                    object.setImporting(b);
                }
            }
        }
        
        /**
         * Returns false unless the JVM system property named here is set to "true"
         * (Boolean.getBoolean). Otherwise a file version of "0.0.0" or empty counts as modified. A
         * version with no recorded content signature counts as unmodified. Anything else is
         * modified when the row's current file signature differs byte for byte from the last
         * content signature in the file object's version history.
         */
        public boolean isLocallyModified(ImportRow object){
            if (!Boolean.getBoolean("com.vmware.vmo.islocallymodified")){
                return false;
            }

            byte[] currentSignature = object.getFileSignature();

            byte[] lastContentSignature = ((IVersionable)object.getFileObject()).getVersionHistory().getLastContentSignature();

            if (object.getVersionFile().equals("0.0.0") || object.getVersionFile().equals("")){
                return true;
            }
            else {
                if (lastContentSignature == null && !object.getVersionFile().equals("0.0.0") ){
                    return false;
                }
                else{
                    return !Arrays.equals(currentSignature, lastContentSignature);
                }
            }
        }        
        
        /**
         * The row count tracks importElements directly.
         */
        public int getRowCount() {
            if (PackageImportView.this != null){
                return importElements.size();
            }
            return 0;
        }
        
        
        /**
         * Column 7 is always editable, so a click passes to ButtonEditor and on to the history
         * button. The checkbox column is editable only when the view is editable and the row is
         * modifiable; CheckBoxRenderer uses this same check to enable or grey out the box.
         */
        public boolean isCellEditable(int row, int column) {
            if (column == 7){
                return true;
            }
            if (column == 0) {
                ImportRow object = importElements.get(row);
                return PackageImportView.this.isEditable() && object.isModifiable();
            }
            return false;
        }

    }
    
    //HistoryAction to display diff History
    public static class HistoryAction extends AbstractAction {
        private ImportRow object; 
        private Component comp;
       
        public HistoryAction(ImportRow object, Component comp) {
            this.object = object;
            this.comp = comp;
        }
        
            /**
             * Pairs file and server version history items. A missing file history is replaced by
             * an empty VersionHistory; the server list stays null when there is no server object
             * or no server history. generateDiffVersionHistoryItems receives both, and the result
             * is shown in a dialog over the frame containing comp.
             */
            public void actionPerformed(ActionEvent e) {
            if (object == null) return;
            // get list of the elements' changes
            VersionHistory vhFile = ((IVersionable)object.getFileObject()).getVersionHistory();
            if (vhFile == null) vhFile = new VersionHistory(null, null);
            ArrayList<VersionHistoryItem> versionHistoryItemsServer = null;
            
            if(object.getServerObject() != null && ((IVersionable)object.getServerObject()).getVersionHistory() != null) {
                versionHistoryItemsServer = ((IVersionable)object.getServerObject()).getVersionHistory().getVersionHistoryItems();
            }
            
            ArrayList<VersionHistoryItem[]> vhis = vhFile.generateDiffVersionHistoryItems(versionHistoryItemsServer);
            VersionHistoryDiffListPanel historyPanel = new VersionHistoryDiffListPanel();            
            historyPanel.setElements(vhis);
            historyPanel.showMeInDialog(UIUtils.getParentFrame(comp));

            
        }
    }


    //Button Renderer
    public static class ButtonRenderer implements TableCellRenderer {

      public ButtonRenderer() {}

      /**
       * Ignores the value argument and asks the model again, which returns the JButton built for
       * column 7; a model value of "" yields no component.
       */
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
          Object o = table.getModel().getValueAt(row,column);
          if ( o.equals("") ){
              return null;
          }
          return (JButton)o;
      }
    }

    //Button Editor
    public static class ButtonEditor extends DefaultCellEditor {

        public ButtonEditor(JCheckBox checkBox) {
            super(checkBox);
        }
        
        public Component getTableCellEditorComponent(JTable table, Object value,
                     boolean isSelected, int row, int column) {
        // Like the renderer, the editor component is the model's button, so the click lands on a
        // button whose HistoryAction opens the history.
        Object o = table.getModel().getValueAt(row, column);   
        if ( o.equals("") ){
            return null;
        }
        return (JButton)o;
        
        
        }
    }

    //CheckBox Renderer
    public static class CheckBoxRenderer
      extends JCheckBox
      implements TableCellRenderer
    {
      public CheckBoxRenderer() {
        setOpaque(false);
      }

      public Component getTableCellRendererComponent(
         JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column)
      {
            // One instance is reused for each painted cell; only Boolean values set its checked
            // state, and its enabled state follows the model's isCellEditable for that cell.
            if (value instanceof Boolean){
                setSelected(((Boolean)value).booleanValue());
                if ( ((LocalTableModel)table.getModel()).isCellEditable( row, column ) ){
                    setEnabled( true );
                } else {
                    setEnabled( false );
                }
            } 
        return this;
      }
      
    }

    /**
    * Compares two ImportRows by the current sort column and sort mode
    */
    public int compare( Object o1, Object o2 ){
          // Both arguments must be ImportRow instances, or the casts throw ClassCastException.
          ImportRow row1 = (ImportRow)o1;
          ImportRow row2 = (ImportRow)o2;
          
          int cmp = 0;
          // Each case compares the value its column shows or sorts by. Column 4 compares the
          // integer version comparison rather than its displayed value, and column 7 has no case,
          // so cmp stays 0.
          switch ( columnSort ){
                case 0:
                    cmp = row1.isImporting() == row2.isImporting() ? 0 : 
                             row1.isImporting() ==  true ? 1 : -1;
                    break;        
                case 1:
                    cmp = ObjectCompare.compare( row1.getFileComparisonType(), row2.getFileComparisonType() );
                    break;
                case 2:
                    cmp = ObjectCompare.compare( row1.getFileComparisonName(), row2.getFileComparisonName() );
                    break;
                case 3:
                    cmp = ObjectCompare.compare( row1.getFileCategoryDisplayName(), row2.getFileCategoryDisplayName() );
                    break;
                case 4:
                    cmp = ObjectCompare.compare( new Integer(row1.getVersionComparison()), new Integer(row2.getVersionComparison()) );
                    break;
                case 5:
                    cmp = ObjectCompare.compare( row1.getServerComparisonName(), row2.getServerComparisonName() );
                    break;
                case 6:
                    cmp = ObjectCompare.compare( row1.getServerCategoryDisplayName(), row2.getServerCategoryDisplayName() );
                    break;
          }
          
          // Applies the direction: for rows a and b with cmp 1, sortMode 1 returns 1 and puts b
          // first, while sortMode -1 returns -1 and puts a first.
          return cmp * sortMode;
    }     
  
}

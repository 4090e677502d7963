/*
 * Shows the type qualifier values of one presentation element in a two-column table and lets the
 * user add, delete, copy and paste them through a toolbar, a right-click menu and key bindings.
 * setPresentationElement loads a working copy of the element's values into qualifierValues, which
 * LocalTableModel reads row by row. The column-1 cell editor calls back through the
 * PresentationQualifiersCellDelegate methods to reach the element, the presentation, the
 * expression map and the factory. Edits stay in the working copy until saveEdition writes a new
 * list back to the element; addQualifierValue calls saveEdition right away. setupActions must run
 * whenever the element, the editable flag, the selection or the clipboard changes, because it
 * decides which actions are enabled.
 */
package ch.dunes.gui.presentation.editor;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.policy.editor.PolicyTemplateEditorPanel;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationClipboard;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierDynamic;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class PresentationQualifiersView
  extends JPanel
  implements PresentationQualifiersCellDelegate
{
  /**
   * All labels and titles come from the PresentationView resource bundle, which is looked up
   * through the class loader of PolicyTemplateEditorPanel.
   */
  private static Localizator _localizator = new Localizator(PolicyTemplateEditorPanel.class
    .getClassLoader(), "ch/dunes/gui/presentation/editor/PresentationView");
  private PresentationElement presentationElement;
  private Presentation presentation;
  /**
   * Working copy of the element's qualifier values, where row i of the table is element i of this
   * list. Several mutators lock on this list while they replace or extend it.
   */
  private Vector<TypeQualifierValue> qualifierValues = new Vector();
  private JTable mainTable;
  private JPopupMenu contextualMenu;
  /**
   * When false, add, delete and paste are disabled, column 1 is read-only and the right-click menu
   * is not shown. Copying stays available.
   */
  private boolean editable = true;
  /**
   * Copy of the expression map passed to setPresentationElement, without the current parameter's
   * own name. It is null when no map was given.
   */
  private Map<String, ?> ognlMap;
  
  private PresentationQualifiersViewDelegate delegate;
  
  private Icon iconProperty = UIUtils.getIconImage(
    getClass(), VCOIcons.WORKFLOWS.PROPERTY);
  private Icon iconAddProperty = UIUtils.getIconImage(
    getClass(), "/ch/dunes/gui/graphics/buttons/addProperty_16x16.png");
  private Action actionAddQualifier = new AbstractAction(
    _localizator.getResourceString("ADD_QUALIFIER"), 
    UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addProperty_16x16.png"))
  {
    public void actionPerformed(ActionEvent e)
    {
      PresentationQualifiersView.this.addQualifier();
    }
  };
  private Action actionDeleteSelected = new AbstractAction(
    _localizator.getResourceString("DELETE_QUALIFIER"), 
    UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png"))
  {
    public void actionPerformed(ActionEvent e)
    {
      PresentationQualifiersView.this.deleteSelectedQualifier();
    }
  };
  
  private Action actionCopyQualifierValues = new AbstractAction(
    _localizator
    .getResourceString("COPY_SELECTED_QUALIFIERS"), 
    UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/copy_16x16.png"))
  {
    // setupActions runs after copying so the paste action turns on now that the shared clipboard
    // holds values.
    public void actionPerformed(ActionEvent e)
    {
      PresentationQualifiersView.this.copySelectedQualifierValues();
      PresentationQualifiersView.this.setupActions();
    }
  };
  
  private Action actionCopyAllQualifierValues = new AbstractAction(
    _localizator
    .getResourceString("COPY_ALL_QUALIFIERS"), 
    UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/copyAll_16x16.png"))
  {
    public void actionPerformed(ActionEvent e)
    {
      PresentationQualifiersView.this.copyAllQualifierValues();
      PresentationQualifiersView.this.setupActions();
    }
  };
  private Action actionPasteQualifierValues = new AbstractAction(
    _localizator
    .getResourceString("PASTE_QUALIFIERS"), 
    UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/paste_16x16.png"))
  {
    public void actionPerformed(ActionEvent e)
    {
      PresentationQualifiersView.this.pasteQualifierValues();
    }
  };
  
  /**
   * The delegate supplies the factory returned by getFactory and may be null.
   */
  public PresentationQualifiersView(PresentationQualifiersViewDelegate del)
  {
    super(new BorderLayout());
    setUI(new VMOLightPanelUI());
    this.delegate = del;
    initialize();
  }
  
  private void initialize()
  {
    // When an edit ends, focus goes back to the table so its key bindings keep working.
    this.mainTable = new JTable(new LocalTableModel())
    {
      public void editingStopped(ChangeEvent e)
      {
        super.editingStopped(e);
        requestFocusInWindow();
      }
    };
    this.mainTable.setOpaque(false);
    this.mainTable.setRowHeight(UIUtils.getDefaultRowHeight());
    this.mainTable.getTableHeader().setDefaultRenderer(
      new VMASortableTableHeader());
    this.mainTable.getTableHeader().setPreferredSize(
      VSOUIUtils.TABLE_HEADER_PREFERRED_SIZE);
    this.mainTable.setCellEditor(null);
    
    // Column 1 gets two separate instances, one for editing and one for rendering, so painting
    // other rows does not reuse the component of the cell being edited.
    PresentationQualifiersCellEditor editor = new PresentationQualifiersCellEditor(
      this);
    PresentationQualifiersCellEditor renderer = new PresentationQualifiersCellEditor(
      this);
    
    this.mainTable.getColumnModel().getColumn(1).setCellEditor(editor);
    this.mainTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    
    // Column 0 holds the qualifier label and is never editable; isCellEditable enforces this as
    // well.
    this.mainTable.getColumnModel().getColumn(0).setCellEditor(null);
    this.mainTable.getColumnModel().getColumn(0).setCellRenderer(
      new VMATableCell());
    this.mainTable.setShowGrid(false);
    
    JScrollPane scroll = new JScrollPane(this.mainTable);
    scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    add(scroll);
    createMenu();
    
    this.mainTable.getInputMap().put(
      KeyStroke.getKeyStroke("control N"), "add-qualifier");
    this.mainTable.getActionMap().put("add-qualifier",
      this.actionAddQualifier);
    
    // Delete with no modifiers removes the selected rows the same way the
    // toolbar button does.
    this.mainTable.getInputMap().put(
      KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-qualifier");
    this.mainTable.getActionMap().put("delete-qualifier",
      this.actionDeleteSelected);
    
    this.mainTable.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent evt)
      {
        PresentationQualifiersView.this.viewMousePressed(evt);
      }
    });
    // Listening on the scroll pane as well lets a right-click in the empty space under the last
    // row open the menu.
    scroll.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent evt)
      {
        PresentationQualifiersView.this.viewMousePressed(evt);
      }
    });
    // Drops the Enter binding from the table's focused input map.
    this.mainTable.getInputMap().remove(
      KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    
    JToolBar toolbarPanel = new JToolBar();
    toolbarPanel.setBorderPainted(true);
    Border b = new CompoundBorder(new SoloLineBorder(
      1, 
      ColorHelper.colorAddingBrightness(UIUtils.dunesGray50, -0.2F)), new SoloLineBorder(
      1, UIUtils.dunesControlBackground));
    
    toolbarPanel.setBorder(b);
    toolbarPanel.setRollover(true);
    toolbarPanel.setFloatable(false);
    add(toolbarPanel, "North");
    
    // Each toolbar button keeps the action's label only as its tooltip and shows an icon alone.
    // Delete uses a cut icon because it also copies what it removes.
    JButton addButton = new RolloverButton(this.actionAddQualifier);
    addButton.setPreferredSize(new Dimension(22, 22));
    addButton.setToolTipText(addButton.getText());
    addButton.setFont(UIUtils.getMiniTextFont());
    addButton.setIconTextGap(0);
    addButton.setText("");
    addButton.setIcon(this.iconAddProperty);
    JButton deleteButton = new RolloverButton(this.actionDeleteSelected);
    deleteButton.setToolTipText(deleteButton.getText());
    deleteButton.setText("");
    deleteButton.setIcon(UIUtils.getIconImage(getClass(), 
      "/ch/dunes/gui/graphics/buttons/cut_16x16.png"));
    JButton copySelectedButton = new RolloverButton(
      this.actionCopyQualifierValues);
    copySelectedButton.setToolTipText(copySelectedButton.getText());
    copySelectedButton.setText("");
    copySelectedButton.setIcon(UIUtils.getIconImage(getClass(), 
      "/ch/dunes/gui/graphics/buttons/copy_16x16.png"));
    JButton pasteSelectedButton = new RolloverButton(
      this.actionPasteQualifierValues);
    pasteSelectedButton.setToolTipText(pasteSelectedButton.getText());
    pasteSelectedButton.setText("");
    pasteSelectedButton.setIcon(UIUtils.getIconImage(getClass(), 
      "/ch/dunes/gui/graphics/buttons/paste_16x16.png"));
    
    toolbarPanel.add(addButton);
    toolbarPanel.add(deleteButton);
    toolbarPanel.add(copySelectedButton);
    toolbarPanel.add(pasteSelectedButton);
    // Delete depends on a row being selected, so every selection change re-evaluates the actions.
    this.mainTable.getSelectionModel()
      .addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent e)
        {
          PresentationQualifiersView.this.setupActions();
        }
      });
  }
  
  private void createMenu()
  {
    this.contextualMenu = UIUtils.getContextualMenu();
    
    JMenuItem createGroupMenu = UIUtils.getMenuItem(
      this.actionAddQualifier, null);
    this.contextualMenu.add(createGroupMenu);
    
    this.contextualMenu.add(UIUtils.getMenuSeparator());
    
    JMenuItem deleteMenu = UIUtils.getMenuItem(
      this.actionDeleteSelected, null);
    this.contextualMenu.add(deleteMenu);
    
    this.contextualMenu.add(UIUtils.getMenuSeparator());
    
    JMenuItem copyMenu = UIUtils.getMenuItem(
      this.actionCopyQualifierValues, null);
    this.contextualMenu.add(copyMenu);
    JMenuItem copyAllMenu = UIUtils.getMenuItem(
      this.actionCopyAllQualifierValues, null);
    this.contextualMenu.add(copyAllMenu);
    JMenuItem pasteMenu = UIUtils.getMenuItem(
      this.actionPasteQualifierValues, null);
    this.contextualMenu.add(pasteMenu);
  }
  
  /**
   * Right-clicks and platform popup triggers on the table or the scroll pane open the menu at the
   * click point. In read-only mode nothing happens.
   */
  private void viewMousePressed(MouseEvent evt)
  {
    if (!isEditable()) {
      return;
    }
    if ((evt.getSource() instanceof Component) && 
      ((evt.isPopupTrigger()) || 
      (SwingUtilities.isRightMouseButton(evt)))) {
      showContextualMenu((Component)evt.getSource(), evt.getX(), evt.getY());
    }
  }
  
  private void showContextualMenu(Component select, int posx, int posy)
  {
    setupMenu();
    this.contextualMenu.show(select, posx, posy);
  }
  
  /**
   * Only paste is refreshed here, because the shared clipboard may have changed since setupActions
   * last ran.
   */
  private void setupMenu()
  {
    if (PresentationClipboard.getSharedClipboard()
      .hasQualifierValuesInClipboard()) {
      this.actionPasteQualifierValues.setEnabled(true);
    } else {
      this.actionPasteQualifierValues.setEnabled(false);
    }
  }
  
  private LocalTableModel getTableModel()
  {
    return (LocalTableModel)this.mainTable.getModel();
  }
  
  public boolean isEditable()
  {
    return this.editable;
  }
  
  public void setEditable(boolean flag)
  {
    this.editable = flag;
    setupActions();
  }
  
  /**
   * Replaces everything the view shows. The map is copied, so later changes to the caller's table
   * are not seen, and for a PresentationParameter the entry under its own parameter name is
   * removed. The element's current values are copied into qualifierValues. A null element or a
   * null value list leaves the table empty, and with a null element setupActions then disables
   * every action.
   */
  public void setPresentationElement(Presentation pres, PresentationElement pe, Hashtable<String, ?> ognlMap) {
    this.presentation = pres;
    if (ognlMap != null) {
      this.ognlMap = new Hashtable(ognlMap);
      if ((pe instanceof PresentationParameter)) {
        this.ognlMap.remove(((PresentationParameter)pe).getParameterName());
      }
    } else {
      this.ognlMap = null;
    }
    synchronized (this.qualifierValues) {
      this.presentationElement = pe;
      
      this.qualifierValues.clear();
      if (pe != null) {
        Collection<TypeQualifierValue> list = pe.getTypeQualifierValues();
        if (list != null) {
          this.qualifierValues.addAll(list);
        }
      }
    }
    setupActions();
    getTableModel().fireTableDataChanged();
  }
  
  /**
   * With no element, every action is off. Otherwise add needs the view to be editable, delete
   * needs editable plus a selected row, and paste needs editable plus values on the clipboard.
   * Both copy actions stay on even in read-only mode.
   */
  private void setupActions() {
    if (this.presentationElement != null) {
      this.actionAddQualifier.setEnabled(isEditable());
      this.actionDeleteSelected.setEnabled(
        (isEditable()) && (this.mainTable.getSelectedRow() != -1));
      this.actionCopyAllQualifierValues.setEnabled(true);
      this.actionCopyQualifierValues.setEnabled(true);
      this.actionPasteQualifierValues.setEnabled((isEditable()) && 
        (PresentationClipboard.getSharedClipboard()
        .hasQualifierValuesInClipboard()));
    } else {
      this.actionAddQualifier.setEnabled(false);
      this.actionDeleteSelected.setEnabled(false);
      this.actionCopyAllQualifierValues.setEnabled(false);
      this.actionCopyQualifierValues.setEnabled(false);
      this.actionPasteQualifierValues.setEnabled(false);
    }
  }
  
  /**
   * Stopping an active cell edit first pushes its value through LocalTableModel.setValueAt, so the
   * value is not lost from the copy. The element receives a new Vector, so later changes to
   * qualifierValues do not reach it until the next call.
   */
  public void saveEdition()
  {
    if (this.mainTable.isEditing()) {
      this.mainTable.getCellEditor().stopCellEditing();
    }
    if (this.presentationElement != null) {
      this.presentationElement.setTypeQualifierValues(
        new Vector(this.qualifierValues));
    }
  }
  
  /**
   * Offers only the qualifiers that are available for the element's presentation type and not
   * already present by name, compared ignoring case. Cancelling the chooser returns null and adds
   * nothing. The new value gets the qualifier's editor type for this presentation type, or the
   * presentation type itself when that is null.
   */
  public void addQualifier() {
    if (this.presentationElement != null) {
      String qType = this.presentationElement.getPresentationType();
      TypeQualifier[] tqs = TypeConverter.getSharedConverter()
        .getAvailableTypeQualifierForType(qType);
      
      Vector<String> displays = new Vector();
      Vector<TypeQualifier> qualifier = new Vector();
      for (int i = 0; i < tqs.length; i++) {
        TypeQualifier tq = tqs[i];
        if (!containsQualifierNamed(tq.getName())) {
          displays.add(tq.getDisplayName());
          qualifier.add(tq);
        }
      }
      
      Frame f = UIUtils.getParentFrame(this);
      String ret = StringListChooser.chooseString(
        f, 
        _localizator.getResourceString("QUALIFIER_CHOOSER_TITLE"), 
        _localizator.getResourceString("QUALIFIER_CHOOSER_LABEL"), 
        displays);
      if (ret != null) {
        String qName = null;
        TypeQualifier tq = null;
        // The chosen display string is mapped back by position. If the chooser lists A and B and
        // the user picks B, index 1 selects qualifier.get(1). When two display names are equal,
        // the first one wins.
        for (int i = 0; i < displays.size(); i++) {
          String d = displays.get(i);
          if (d.equals(ret)) {
            tq = qualifier.get(i);
            break;
          }
        }
        
        if (tq != null) {
          TypeQualifierValue qValue = tq.createDefaultValue();
          String realQType = tq.getEditorType(qType);
          if (realQType == null) {
            realQType = qType;
          }
          qValue.setType(realQType);
          addQualifierValue(qValue);
        }
      }
    }
  }
  
  /**
   * Matches names ignoring case, so "Size" and "size" count as the same qualifier.
   */
  private boolean containsQualifierNamed(String name) {
    for (TypeQualifierValue tqv : this.qualifierValues) {
      if (tqv.getName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * A dynamic qualifier on a PresentationParameter gets a "type" property taken from the
   * parameter's type. The value is appended, written to the element through saveEdition and then
   * selected. For example, with three rows already present it lands at index 3, and that row
   * becomes the selection.
   */
  public void addQualifierValue(TypeQualifierValue qValue) {
    synchronized (this.qualifierValues) {
      if ((qValue.getTypeQualifier() instanceof TypeQualifierDynamic)) {
        if ((this.presentationElement instanceof PresentationParameter)) {
          qValue.setProperty("type", ((PresentationParameter)this.presentationElement).getParameter().getType());
        }
      }
      this.qualifierValues.add(qValue);
      saveEdition();
      getTableModel().fireTableDataChanged();
      int pos = this.qualifierValues.size() - 1;
      this.mainTable.getSelectionModel().setSelectionInterval(pos, pos);
    }
  }
  
  /**
   * Works like cut: the selected values go to the shared clipboard before they are removed. With
   * nothing selected, copySelectedQualifierValues copies every value and no row is removed. All
   * values are gathered before any removal, so the indices read in the loop stay valid. The
   * element keeps its old list until saveEdition runs.
   */
  public void deleteSelectedQualifier() {
    synchronized (this.qualifierValues) {
      copySelectedQualifierValues();
      int[] sel = this.mainTable.getSelectedRows();
      Collection toRemove = new Vector();
      for (int i = 0; i < sel.length; i++) {
        int r = sel[i];
        toRemove.add(this.qualifierValues.get(r));
      }
      this.qualifierValues.removeAll(toRemove);
      
      getTableModel().fireTableDataChanged();
    }
  }
  
  /**
   * Selects the row, scrolls its value cell into view and focuses the table. An index of -1 is
   * ignored, and an edit starts in column 1 only when edit is true and the view is editable.
   */
  public void setSelectedIndex(int index, boolean edit) {
    if (index != -1) {
      this.mainTable.getSelectionModel().setSelectionInterval(index, index);
      Rectangle r = this.mainTable.getCellRect(index, 1, true);
      this.mainTable.scrollRectToVisible(r);
      this.mainTable.setFocusable(true);
      this.mainTable.requestFocusInWindow();
      if ((edit) && (isEditable())) {
        this.mainTable.editCellAt(index, 1);
      }
    }
  }
  
  /**
   * Table model backed directly by qualifierValues instead of DefaultTableModel's own row storage,
   * so fireTableDataChanged must be called after every change to that list.
   */
  class LocalTableModel
    extends DefaultTableModel
  {
    LocalTableModel() {}
    
    public int getColumnCount()
    {
      return 2;
    }
    
    public boolean isCellEditable(int row, int column)
    {
      // Only the value column can be edited, and only while the view is editable.
      if (column == 1) {
        return PresentationQualifiersView.this.isEditable();
      }
      return false;
    }
    
    public int getRowCount()
    {
      if ((PresentationQualifiersView.this != null) && 
        (PresentationQualifiersView.this.qualifierValues != null)) {
        return PresentationQualifiersView.this.qualifierValues.size();
      }
      return 0;
    }
    
    /**
     * Column 0 yields an icon and label pair for its renderer. The label is the qualifier's
     * display name when the value has a qualifier and the value's raw name otherwise. Column 1
     * yields the value object itself, which the qualifier cell editor and renderer receive.
     */
    public Object getValueAt(int row, int column)
    {
      TypeQualifierValue object = 
        PresentationQualifiersView.this.qualifierValues.get(row);
      switch (column) {
      case 0: 
        String name = null;
        if (object.getTypeQualifier() != null) {
          name = object.getTypeQualifier().getDisplayName();
        } else {
          name = object.getName();
        }
        return new Object[] { PresentationQualifiersView.this.iconProperty, 
          name };
      case 1: 
        return object;
      }
      return null;
    }
    
    /**
     * The edited value is copied into the existing row object with fillFrom, so the list keeps the
     * same instance. Calls made with no element, with a row past the end of the list or with any
     * column other than 1 are ignored.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
      if ((PresentationQualifiersView.this.presentationElement == null) || 
        (rowIndex >= PresentationQualifiersView.this.qualifierValues.size())) {
        return;
      }
      
      TypeQualifierValue tqv = PresentationQualifiersView.this.qualifierValues.get(rowIndex);
      
      switch (columnIndex) {
      case 1: 
        tqv.fillFrom((TypeQualifierValue)aValue);
        PresentationQualifiersView.this.setSelectedIndex(rowIndex, false);
        break;
      }
    }
    
    public String getColumnName(int column)
    {
      switch (column) {
      case 0: 
        return PresentationQualifiersView._localizator.getResourceString("QUALIFIER_KEY_COLUMN");
      case 1: 
        return PresentationQualifiersView._localizator.getResourceString("QUALIFIER_VALUE_COLUMN");
      }
      
      return "";
    }
  }
  
  /**
   * Forwarded to the delegate with this view as the argument. Without a delegate the result is
   * null.
   */
  public IVSOFactoryClient getFactory()
  {
    if (this.delegate != null) {
      return this.delegate.getFactory(this);
    }
    return null;
  }
  
  public boolean useFactory()
  {
    return true;
  }
  
  public PresentationElement getEditingPresentationElement()
  {
    return this.presentationElement;
  }
  
  public Presentation getEditingPresentation()
  {
    return this.presentation;
  }
  
  public Map<String, ?> getOgnlMap()
  {
    return this.ognlMap;
  }
  
  /**
   * Returns the values for the selected rows in selection order. An empty selection gives an empty
   * collection, never null.
   */
  public Collection<TypeQualifierValue> getSelectedQualifiers()
  {
    int[] indexes = this.mainTable.getSelectedRows();
    
    Vector<TypeQualifierValue> result = new Vector(indexes.length);
    for (int i = 0; i < indexes.length; i++) {
      TypeQualifierValue tqv = this.qualifierValues.get(indexes[i]);
      result.add(tqv);
    }
    return result;
  }
  
  /**
   * With no row selected, this falls back to copying every value, so a copy with no selection acts
   * as copy all.
   */
  protected void copySelectedQualifierValues() {
    Collection<TypeQualifierValue> values = getSelectedQualifiers();
    if ((values != null) && (values.size() > 0)) {
      PresentationClipboard.getSharedClipboard()
        .setQualifierValuesToClipboard(values);
    }
    else {
      copyAllQualifierValues();
    }
  }
  
  /**
   * Reads from the element, not from qualifierValues, so the clipboard gets the values last
   * written by saveEdition, addQualifierValue or a paste.
   */
  protected void copyAllQualifierValues()
  {
    Collection<TypeQualifierValue> values = this.presentationElement
      .getTypeQualifierValues();
    if (values != null) {
      PresentationClipboard.getSharedClipboard()
        .setQualifierValuesToClipboard(values);
    }
  }
  /**
   * Each clipboard value whose qualifier is available for the element's presentation type either
   * updates an existing value with the same qualifier or becomes a new value added to the element.
   * Other clipboard values are skipped. The content is copied over, and the type is set to the
   * qualifier's editor type for this presentation type, or the presentation type itself when that
   * is null. Unlike adding, paste writes straight to
   * the element and then reloads the working copy from it.
   */
  protected void pasteQualifierValues() {
    List<TypeQualifierValue> values = PresentationClipboard.getSharedClipboard()
      .getQualifierValuesFromClipboard();
    if (values != null) {
      saveEdition();
      String qType = this.presentationElement.getPresentationType();
      TypeQualifier[] quals = TypeConverter.getSharedConverter()
        .getAvailableTypeQualifierForType(qType);
      for (TypeQualifierValue value : values) {
        boolean good = false;
        for (TypeQualifier qualifier : quals) {
          if (qualifier.equals(value.getTypeQualifier())) {
            good = true;
            break;
          }
        }
        if (good)
        {
          TypeQualifierValue found = null;
          Collection<TypeQualifierValue> already = this.presentationElement
            .getTypeQualifierValues();
          // The loop has no break, so when several existing values share the qualifier, the last
          // one is updated.
          for (TypeQualifierValue value2 : already) {
            if (value.getTypeQualifier().equals(value2.getTypeQualifier())) {
              found = value2;
            }
          }
          if (found == null) {
            found = new TypeQualifierValue(value.getName());
            found.fillFrom(value);
            this.presentationElement.addTypeQualifierValue(found);
          }
          found.setContentValue(value.getContentValue());
          String valueType = found.getTypeQualifier().getEditorType(qType);
          if (valueType == null) {
            valueType = qType;
          }
          found.setType(valueType);
        }
      }
      // Rebuilds the working copy from the element so the table shows the merged result.
      this.qualifierValues.clear();
      this.qualifierValues.addAll(this.presentationElement
        .getTypeQualifierValues());
      getTableModel().fireTableDataChanged();
    }
  }
}

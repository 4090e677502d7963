/*
 * Shows and edits a list of bindings in a four-column table, each binding linking a local name to
 * a workflow variable, and this panel is itself the table's model. Rows live in m_bindings.
 * fireTableDataChanged sorts that vector in place with compare and restores the selection, so
 * table row indexes are also vector indexes. The required delegate supplies the variables,
 * proposed names and the factory, registers new parameters and attributes, and is told about table
 * edits, additions and deletions. Binding a row opens a chooser that lists the delegate's
 * variables, optionally with a NULL entry first and a button that creates a new parameter or
 * attribute and binds to it.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.TypeEditor;
import ch.dunes.gui.editor.TypeTableCellEditor;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Bindable;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Acts as its own TableModel, so the JTable built in initialize reads rows straight from
 * m_bindings. It is also its own Comparator, so fireTableDataChanged can sort those rows with
 * Collections.sort(m_bindings, this).
 */
public class BindingMapEditor extends JPanel
    implements TableModel, ActionListener, InOutElementCreatorDelegate, Comparator
{
    // Class -----------------------------------------------------------------

    public static final String ALLOWED_CHARS = "A-Za-z0-9_";
    /**
     * Matches each run of characters outside A-Za-z0-9_. ArgumentDocument deletes such runs, so
     * typing "my-var 1" into a local name cell leaves "myvar1".
     */
    public static final String ARG_EXPRESSION = "[^" + ALLOWED_CHARS + "]+";

    // In/Out description
    private boolean editable;
    /**
     * When false, only the binding column is editable and the contextual menu never opens; see
     * isCellEditable and showContextualMenu.
     */
    private boolean allowParameterEdition = false;
    private String knownType[];

    // Elements
    protected EventListenerList  listenerList;
    /**
     * Rows of the table, one Bindable per row, in display order. Sorting rewrites this order, so a
     * table row index is also an index into this vector. Most accesses lock on the vector itself.
     */
    private Vector  m_bindings;

    // Internal strings
    private static Localizator      _localizator = null;

    // GUI Elements
    private String                      columns[] = { "LOCAL_NAME", "EXPORT_NAME", "TYPE", "DESCRIPTION" };
    private JTable                      table;
    private JButton                     showMenuButton=null;
    private JButton                     addButton;
    private JPopupMenu                  menu=null;
    /**
     * Time in milliseconds at which the contextual menu last closed or was cancelled, read by
     * shouldOpenMenu.
     */
    private long                        oldMenuCloseTime=0;
    private JMenuItem                   addItem=null;
    private JMenuItem                   addNewItem=null;
    private JMenuItem                   deleteItem=null;
    private JMenuItem                   moveUpItem=null;
    private JMenuItem                   moveDownItem=null;
    private BindingMapEditorDelegate    delegate;
    /**
     * Set only while chooseExportValueToElement shows its chooser and reset to null afterwards, so
     * the create button can accept the chooser that is open.
     */
    private GenericChooser              m_currentChooser;

    /**
     * Passed to InOutElementCreator as a bit mask. 7 has the bits 1, 2 and 4 set, and
     * bindNewInOutElement keeps only bits 2 and 4 by masking with 6.
     */
    private int         m_creationMask = 7;

    private boolean     m_isInputBinding = true;
    private boolean     m_allowCreation = true;
    /**
     * When true, the chooser list starts with BindingVariable.NULL_BINDING, so a row can be marked
     * as explicitly not bound.
     */
    private boolean     m_allowExplicitNoBinding = true;

    /**
     * Prefix placed before the chooser title; setOriginTitle stores it with every '&' replaced by
     * "&amp;".
     */
    private String      originTitle;

    private boolean     allowBindingChanges=true;
    private JToolBar    toolBar;

    /**
     * Model index of the column the rows are sorted by, or -1 before any header click.
     */
    private int     sortedColumn = -1;
    /**
     * Multiplier applied in compare: 1 for ascending, -1 for descending. It is 0 until a header is
     * clicked, which makes every comparison equal, so the stable Collections.sort keeps the
     * insertion order.
     */
    private int     sortedMode = 0;

    // Constructors ----------------------------------------------------------

    static {
        // Runs once when the class loads, before any instance field initializer, so the Action
        // fields can take their names from _localizator.
        _localizator = new Localizator( BindingMapEditor.class.getClassLoader(), "ch/dunes/gui/workflow/editor/Editor" );
    }

    public BindingMapEditor(
        BindingMapEditorDelegate    delegate,
        boolean                     isInput )
    {
        super( new BorderLayout() );

        // listenerList and m_bindings must exist before initialize, because building a JTable on
        // this model registers the table through addTableModelListener and reads the model.
        this.editable = true;
        this.listenerList = new EventListenerList();
        this.m_bindings = new Vector();

        // Checked after the fields above are set but before initialize, so no widgets are built
        // for a null delegate.
        if( delegate == null )
            throw new IllegalArgumentException( "delegate cannot be null" );

        // This flag chooses input or output behaviour in three places: which delegate method
        // registers new parameters, the mode of the type editor, and the direction given to the
        // chooser.
        m_isInputBinding = isInput;

        this.delegate = delegate;

        this.initialize();
    }

    public boolean isInputBinding() {
        return m_isInputBinding;
    }

    // GUI Setup -------------------------------------------------------------

    private void initialize()
    {
        this.setBorder( null );
        this.setBackground( UIUtils.dunesControlBackground );
        this.setOpaque( false );

        // Initialize Table
        this.table = new JTable( this );
        this.table.getTableHeader().setPreferredSize( VSOUIUtils.TABLE_HEADER_PREFERRED_SIZE );
        this.table.getTableHeader().setDefaultRenderer( new VMASortableTableHeader() );

        // Renderers are assigned by model index. Column 1 uses a ButtonEditor so the bound
        // variable shows as a button. setKnownType below replaces the renderer of column 2 again.
        this.table.getColumnModel().getColumn( 0 ).setCellRenderer( new VMATableCellToolTip() );
        this.table.getColumnModel().getColumn( 1 ).setCellRenderer( new ButtonEditor() );
        this.table.getColumnModel().getColumn( 2 ).setCellRenderer( new VMATableCell() );
        this.table.getColumnModel().getColumn( 3 ).setCellRenderer( new VMATableCell() );

        this.table.setOpaque( false );
    	this.table.setShowGrid( false );
        // Single selection keeps the popup and the delete action about one row, although
        // deleteSelectedParameter and fireTableDataChanged still handle several selected rows.
        this.table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // Clicking a header sorts by that column, clicking it again reverses the order
        MouseListener headerListener = new MouseAdapter() {
        	@Override
			public void mouseClicked( MouseEvent evt ) {
        		if( evt.isConsumed() ) return;
        		// columnAtPoint gives a view index. Converting it to the model index keeps sorting
        		// correct after the user drags columns into another order.
        		int col = BindingMapEditor.this.table.convertColumnIndexToModel( BindingMapEditor.this.table.columnAtPoint( evt.getPoint() ) );
        		int oldColumn = -1;
        		// Example: clicking column 2 twice gives sortedColumn 2 with mode 1, then mode -1.
        		// Clicking column 0 next sets mode 1 on column 0 and keeps 2 as oldColumn, so the
        		// header of column 2 loses its marker.
        		if( col == BindingMapEditor.this.sortedColumn )
        			BindingMapEditor.this.sortedMode = - BindingMapEditor.this.sortedMode;
        		else {
        			oldColumn = BindingMapEditor.this.sortedColumn;
        			BindingMapEditor.this.sortedColumn = col;
        			BindingMapEditor.this.sortedMode = 1;
        		}

        		ListSelectionEvent changed = new ListSelectionEvent( this, col, col, true );

                String newTitle = BindingMapEditor.this.table.getModel().getColumnName( col );
        		// Header labels are stored on the TableColumn, so the new text from getColumnName,
        		// which ends in "+" or "-" for the sorted column, has to be written back
        		// explicitly.
        		BindingMapEditor.this.table.getColumnModel().getColumn( BindingMapEditor.this.table.convertColumnIndexToView( col ) ).setHeaderValue( newTitle );

        		if( oldColumn != -1 ) {
	                newTitle = BindingMapEditor.this.table.getModel().getColumnName( oldColumn );
	        		BindingMapEditor.this.table.getColumnModel().getColumn( BindingMapEditor.this.table.convertColumnIndexToView( oldColumn ) ).setHeaderValue( newTitle );
        		}

        		// Re-sorts m_bindings with compare and refreshes the table while keeping the
        		// selected row.
        		BindingMapEditor.this.fireTableDataChanged();
        	};
		};

		this.table.getTableHeader().addMouseListener( headerListener );

        // tooltip management
        ToolTipManager.sharedInstance().registerComponent( this.table );

        // Add Table in a ScrollPane
        JScrollPane scroll = new JScrollPane( this.table );
        // Keeping the vertical bar always shown keeps room in the upper-right corner, where the
        // menu button is placed below.
        scroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
        this.add( scroll, BorderLayout.CENTER );

        scroll.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        scroll.setOpaque( false );
        scroll.getViewport().setOpaque( false );

        // Setup Editors
        this.setupEditors();

        // Called after setupEditors and after the renderers above, so the type column ends with
        // TypeTableCellEditor as both its editor and its renderer.
        this.setKnownType( TypeConverter.getSharedConverter().getAvailableInputTypes() );

        this.toolBar = new JToolBar();
        this.toolBar.setOpaque( false );
        this.toolBar.setFloatable( false );
        this.toolBar.setBorder( new EmptyBorder( 4, 0, 0, 0 ) );

        // The button takes the action's name and handler. The tooltip is read from that name
        // before setText replaces the text with "+" and an icon is added.
        this.addButton = new RolloverButton( this.actionBindParameter );
        this.addButton.setPreferredSize( new Dimension( 22, 22 ) );
        this.addButton.setToolTipText( this.addButton.getText() );
        this.addButton.setFont( UIUtils.getMiniTextFont() );
        this.addButton.setIconTextGap( 0 );
        this.addButton.setText( "+" );
        this.addButton.setIcon( UIUtils.getIconImage( this.getClass(), "/ch/dunes/gui/graphics/buttons/bindToWorkflowParameter_16x16.png" ) );

        // As with the add button, the tooltip is copied from the action's name before the text is
        // cleared, leaving only the icon.
        JButton deleteButton = new RolloverButton( this.actionDeleteSelected );
        deleteButton.setToolTipText( deleteButton.getText() );
        deleteButton.setText( "" );
        deleteButton.setIcon( UIUtils.getIconImage( this.getClass(), "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png" ) );

        FlowLayout layout = new FlowLayout( FlowLayout.RIGHT );
        layout.setHgap( 8 );

        JPanel cont = new JPanel( layout );

        this.toolBar.add( this.addButton );
        this.toolBar.add( deleteButton );
        this.add( this.toolBar, BorderLayout.NORTH );

        // Popup button to access context menu
        this.showMenuButton=this.getMenuButton();
        scroll.setCorner( ScrollPaneConstants.UPPER_RIGHT_CORNER, this.showMenuButton );

        // Listener for the scroll pane or the table
        MouseListener    tableListener = new MouseAdapter(){
            @Override
			public void mousePressed( MouseEvent evt )
            {
                BindingMapEditor.this.tableMousePressed( evt );
            }
        };

        // Registered on the scroll pane too, so a right press on the empty area below the rows
        // also reaches tableMousePressed.
        scroll.addMouseListener( tableListener );
        this.table.addMouseListener( tableListener );

        // Popup menu
        this.createContextualMenu();

        // Disabled until a row is selected; the selection listener below enables it.
        this.actionDeleteSelected.setEnabled( false );

        this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
			public void valueChanged( ListSelectionEvent e )
            {
                // Reacts only to the final event of a selection change. fireTableDataChanged wraps
                // its restore in an adjusting block, so a restore causes one such event.
                if( ! e.getValueIsAdjusting())
                {
                    if( BindingMapEditor.this.table.getSelectedRow() == -1 )
                    {
                        BindingMapEditor.this.actionDeleteSelected.setEnabled( false );
                    }
                    else
                    {
                        // Deleting needs a selected row, an editable editor and allowed binding
                        // changes. setEditable and setAllowBindingsChange apply the same rule.
                        BindingMapEditor.this.actionDeleteSelected.setEnabled( BindingMapEditor.this.editable && BindingMapEditor.this.allowBindingChanges );
                    }
                }
            }
        });
    }

    private void createContextualMenu()
    {
        this.menu=UIUtils.getContextualMenu();

        this.menu.addPopupMenuListener( new PopupMenuListener()
        {
            @Override
			public void popupMenuWillBecomeVisible( PopupMenuEvent    e )
            {}

            @Override
			public void popupMenuWillBecomeInvisible( PopupMenuEvent    e )
            {
                // Stamped on both ways the menu can close, so shouldOpenMenu can measure the time
                // since.
                BindingMapEditor.this.oldMenuCloseTime=System.currentTimeMillis();
            }

            @Override
			public void popupMenuCanceled( PopupMenuEvent    e )
            {
                BindingMapEditor.this.oldMenuCloseTime=System.currentTimeMillis();
            }
        });

        this.addItem=UIUtils.getMenuItem( this.actionBindParameter, null );
        // The accelerator is set on the menu item, which triggers actionBindParameter, the same
        // action as the toolbar add button.
        this.addItem.setAccelerator( KeyStroke.getKeyStroke( "control B" ));

        this.menu.add( this.addItem );

        this.deleteItem=UIUtils.getMenuItem( this.actionDeleteSelected, null );
        this.deleteItem.setAccelerator( KeyStroke.getKeyStroke( "control X" ));

        this.menu.add( this.deleteItem );
    }

    private void tableMousePressed( MouseEvent    evt )
    {
        // isPopupTrigger is true on press only on some platforms, so the right-button check makes
        // a right press open the menu everywhere.
        if( evt.isPopupTrigger() || SwingUtilities.isRightMouseButton( evt ))
        {
            // select is false, so a right click does not move the selection. x and y stay in the
            // coordinates of the component that got the event.
            this.showContextualMenu( false, evt.getSource(), evt.getX(), evt.getY() );

            // Consuming the event keeps other mouse listeners that check isConsumed from acting on
            // the same press.
            evt.consume();
        }
    }

    private void showContextualMenu( boolean    select, Object    source, int    posx, int    posy )
    {
        // Nothing opens unless the editor is editable and parameter edition is allowed. Both are
        // checked before any selection change.
        if( ! this.editable ) {
            return;
        }

        // Check if edition is allowed
        if( ! allowParameterEdition)
            return;

        int     index = 0;

        if( select )
        {
            // Used only when select is true. A click below the last row gives -1 and leaves the
            // selection as it is.
            index = this.table.rowAtPoint( new Point( posx, posy ));

            if( index != -1 ) {
                this.setSelectedIndex( index, false );
            }
        }

        if( this.menu != null && source instanceof Component )
        {
            // The menu is shown first so that its real width is known for the screen edge test
            // below.
            this.menu.show( (Component)source, posx, posy );

            int       sw = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth();
            Point    ps = new Point( posx, posy );

            SwingUtilities.convertPointToScreen( ps, (Component)source );

            // Shift the menu left when it would run past the right edge of the screen
            if( ps.getX() + this.menu.getComponent().getWidth() > sw )
            {
                // Example: a menu 180 pixels wide and a 16 pixel menu button move the menu 164
                // pixels to the left.
                posx -= (this.menu.getWidth() - this.showMenuButton.getWidth());

                this.menu.show((Component)source,posx,posy);
            }
        }
    }

    private JButton getMenuButton()
    {
        Icon                icon = UIUtils.getIconImage( this, "/ch/dunes/gui/graphics/buttons/tableButton_16x22.png" );
        JButton             result = new JButton( icon );

        result.setBorderPainted(true);
        result.setFocusPainted( false );
        result.setOpaque( false );
        result.setBorder(new EmptyBorder( 1, 0, 0, 0 ));

        result.addActionListener( new ActionListener()
        {
            @Override
			public void actionPerformed( ActionEvent    e )
            {
                // The menu opens at the button's left edge, directly below it. Because this panel
                // is passed as the source, the position is read relative to this panel.
                int       w = 0;
                int       h = BindingMapEditor.this.showMenuButton.getHeight();

                if( BindingMapEditor.this.shouldOpenMenu())
                {
                    BindingMapEditor.this.showContextualMenu(false, BindingMapEditor.this,
                          BindingMapEditor.this.showMenuButton.getX() - w, BindingMapEditor.this.showMenuButton.getY() + h);
                }
            }
        });

        return result;
    }

    // Delegate Management ---------------------------------------------------
    // ask delegate for parameters

    protected void askDelegateToAddInputParameter( ScriptModuleParameter parameter ) {

        // The parameter is only handed to the delegate; this editor keeps no list of workflow
        // parameters itself.
        if( this.delegate != null ) {
            this.delegate.doAddInputParameter( this, parameter );
        }
    }

    protected void askDelegateToAddOutputParameter( ScriptModuleParameter parameter ) {

        if( this.delegate != null ) {
            this.delegate.doAddOutputParameter( this, parameter );
        }
    }

    protected void askDelegateToAddAttribute( Attribute    att )
    {
        if( this.delegate != null )
        {
            this.delegate.doAddAttribute( this, att );
        }
    }

    /**
     * getParameterWithName passes null here. chooseExportValueToElement passes the row's type,
     * which is null when there is no row. Returns null when there is no delegate.
     */
    protected Collection askDelegateBindingVariable( String type )
    {
        if( this.delegate != null )
        {
            return this.delegate.getBindingVariables( this, type );
        }

        return null;
    }

    /**
     * Returns null without a delegate; getNextWorkflowVariable then falls back to "variable".
     */
    protected String askDelegateNextVariableName( String    base )
    {
        if( this.delegate != null )
        {
            return this.delegate.getNextVariableName( this, base );
        }

        return null;
    }

    /**
     * Called after table edits, additions and deletions. bindElementExternaly and
     * bindNewInOutElement do not call it.
     */
    private void notifyDelegateBindingsChanged()
    {
        if( this.delegate != null )
        {
            this.delegate.didModifyBindings( this );
        }
    }

    protected IVSOFactoryClient getFactory()
    {
        if( this.delegate != null )
        {
            return this.delegate.getFactory( this );
        }

        return null;
    }

    // Generic Menu Management -----------------------------------------------

    public boolean shouldOpenMenu()
    {
        // Avoid reopening the menu right after it was closed by the same click
        if( Math.abs( System.currentTimeMillis() - this.oldMenuCloseTime) > 150 )
        {
            // Example: a close at 1000 ms and a click handled at 1100 ms differ by 100, so the
            // result is false. At 1200 ms the difference is 200 and the menu opens.
            return true;
        }

        return false;
    }

    public void setSelectedIndex( int index, boolean edit )
    {
        // -1 leaves selection and editing untouched. This value comes, for example, from
        // rowAtPoint below the last row or from indexOf for a missing element.
        if( index != -1 )
        {
            this.table.getSelectionModel().setSelectionInterval( index, index );

            // Scrolls to the binding column, which is the same cell that is edited when edit is
            // true.
            Rectangle    r = this.table.getCellRect( index, 1, true );

            this.table.scrollRectToVisible( r );
            this.table.requestFocusInWindow();

             // Starting an edit on column 1 shows the ButtonEditor, whose button opens the
             // variable chooser when pressed.
             if( edit && this.editable ) {
                this.table.editCellAt( index, 1 );
             }
        }
    }

    // Bind management -------------------------------------------------------
    public void setBinding( Collection    bindings )
    {
        // The given collection's elements are copied into m_bindings under its lock, so later
        // changes to that collection do not change the rows, though the elements themselves are
        // shared. A null collection leaves the table empty.
        synchronized( this.m_bindings )
        {
            this.m_bindings.clear();

            if( bindings != null )
                this.m_bindings.addAll( bindings );
        }

        // setKnownType rebuilds the editor and renderer of column 2 each time the bindings are
        // replaced.
        this.setKnownType( TypeConverter.getSharedConverter().getAvailableInputTypes() );

        // Sorts the new rows by the current sort column before the table repaints.
        this.fireTableDataChanged();
    }

    // Access ----------------------------------------------------------------
    public boolean isEditable() {
        return this.editable;
    }

    public String[] getKnownType() {
        return this.knownType;
    }

    // Mutator ---------------------------------------------------------------
    public void setEditable( boolean    enabled )
    {
        this.editable = enabled;
        // Hiding the menu stops an open menu from acting on an editor that has just become
        // read-only.
        this.menu.setVisible( false );
        // Binding is allowed only when the editor is editable and binding changes are allowed;
        // deleting also needs a selected row.
        this.actionBindParameter.setEnabled( enabled && allowBindingChanges);

        if( this.table.getSelectedRow() == -1 )
        {
            this.actionDeleteSelected.setEnabled( false );
        }
        else
        {
            this.actionDeleteSelected.setEnabled( enabled && allowBindingChanges);
        }
    }

    private void setupEditors()
    {
        JTextField        nameField = new JTextField();

        nameField.setFont( VCOFonts.TABLECELL );
        nameField.setForeground( UIUtils.dunesGrayText );
        nameField.setBorder( new LineBorder( UIUtils.dunesGrayBorder ));
        // The document filters every insertion, so characters outside A-Za-z0-9_ are dropped from
        // typed and pasted local names alike.
        nameField.setDocument( new ArgumentDocument());

        // A DefaultCellEditor built on a text field starts editing on a double click.
        DefaultCellEditor    nameEditor = new DefaultCellEditor( nameField );
        this.table.getColumnModel().getColumn( 0 ).setCellEditor( nameEditor );

        JTextField        descriptionField = new JTextField();

        descriptionField.setFont( VCOFonts.TABLECELL );
        descriptionField.setForeground( VCOColors.TABLECELLTEXT_UNSELECTED );
        descriptionField.setUI( new VMOTextFieldUI() );
        descriptionField.setBorder( new LineBorder(UIUtils.dunesGrayBorder));

        DefaultCellEditor    descriptionEditor = new DefaultCellEditor( descriptionField );
        this.table.getColumnModel().getColumn(3).setCellEditor( descriptionEditor );

        // This is a separate ButtonEditor instance from the renderer, because the editor keeps the
        // chosen value in its internalValue between the button click and getCellEditorValue.
        ButtonEditor            exportEditor = new ButtonEditor();
        this.table.getColumnModel().getColumn(1).setCellEditor( exportEditor );
    }

    public void setKnownType( String types[] )
    {
        this.knownType = types;

        TypeEditor.TypeEditorMode mode;
        // The mode depends only on isInputBinding. The new editor and renderer replace whatever
        // column 2 had before.
        mode = isInputBinding() ? TypeEditor.TypeEditorMode.MODE_INPUT : TypeEditor.TypeEditorMode.MODE_OUTPUT;

        TypeTableCellEditor    typeCellEditor = new TypeTableCellEditor( mode );
        this.table.getColumnModel().getColumn( 2 ).setCellEditor( typeCellEditor );

        TypeTableCellEditor    typeCellRenderer = new TypeTableCellEditor( mode );
        this.table.getColumnModel().getColumn( 2 ).setCellRenderer( typeCellRenderer );
    }

    // Model Methods ---------------------------------------------------------
    public String[] getColumns()
    {
        return this.columns;
    }

    @Override
	public Object getValueAt( int    rowIndex, int    columnIndex )
    {
        Bindable        be = null;

        synchronized( this.m_bindings )
        {
            // Row indexes come straight from the table. Because sorting happens inside m_bindings,
            // the view row and the model row are the same.
            be = (Bindable)this.m_bindings.get( rowIndex );
        }

        switch( columnIndex )
        {
            case 0 :
                return be.getBindName();
            case 1 :
                // NULL_BINDING makes the ButtonEditor show "NULL". Otherwise the row's bind
                // variable name is looked up among the delegate's variables, and a name that
                // matches none gives null, shown as "not set".
                if( be.isExplicitlyNotBound() ) {
                    return BindingVariable.NULL_BINDING;
                }
                return this.getParameterWithName( be.getBindVariable() );
           case 2 :
                return be.getType();
            case 3 :
                // The description of a bound variable takes precedence over the row's own; with
                // neither, an empty string is shown. Example: a row bound to a variable described
                // "Host name" shows "Host name" even if the row has its own description.
                BindingVariable    param = this.getParameterWithName( be.getBindVariable() );
                if( param != null ) {
                    return param.getDescription();
                }
                else if( be.getDescription() != null ) {
                    return be.getDescription();
                }
                else {
                    return "";
                }
            default :
                return null;
        }
    }

    /**
     * The column is ignored: the tooltip is always the row's own description, even when column 3
     * shows the bound variable's description.
     */
    public String getToolTipValue( int    rowIndex, int    columnIndex )
    {
        Bindable        be = null;

        synchronized( this.m_bindings )
        {
            be = (Bindable)this.m_bindings.get( rowIndex );
        }

        return be.getDescription();
    }

    @Override
	public void setValueAt( Object    aValue, int    rowIndex, int    columnIndex )
    {
        Bindable    be = null;

        synchronized( this.m_bindings )
        {
            // An index past the end is ignored, and nothing is reported to the delegate.
            if( rowIndex >= this.m_bindings.size())
            {
                return;
            }

            be = (Bindable)this.m_bindings.get( rowIndex );
        }

        boolean        edited = false;

        switch( columnIndex )
        {
            case 0 :
                // Names are compared ignoring case, so renaming a row to "Host" fails when another
                // row is called "host". The table then blinks with the localized DUPLICATE_NAME
                // message and the old name is kept.
                if( ! this.checkDuplicateName( be, (String)aValue ))
                {
                    be.setBindName( (String)aValue );
                    edited = true;
                }
                else {
                    ComponentBlinker.doBlinking( this.table, _localizator.getResourceString("DUPLICATE_NAME") );
                }
                break;
            case 1 :
                // aValue is the ButtonEditor's value: the chosen variable, NULL_BINDING, or null,
                // which clears the binding. The delegate is told only when tryToSetExportName
                // returns true.
                edited = this.tryToSetExportName( be, (BindingVariable)aValue );
                break;
            case 2 :
                be.setType( ((String)aValue));
                edited = true;
                break;
            case 3 :
                BindingVariable        param = this.getParameterWithName( be.getBindVariable() );
                // A row bound to an existing variable shows that variable's description, so typed
                // text is stored only for unbound rows. The delegate is notified in both cases.
                if( param == null ) {
                    be.setDescription( aValue.toString());
                }
                edited = true;
                break;
            default :
                break;
        }

        if( edited )
        {
            this.notifyDelegateBindingsChanged();
        }
    }

    // Binding Methods -------------------------------------------------------

    public boolean bindElementExternaly( Bindable    be )
    {
        // Opens the chooser for an element that need not be in this table. Cancelling gives null
        // here, and the element is left unchanged.
        BindingVariable    bv = this.chooseExportValueToElement( be, null, this.m_isInputBinding );

        if( bv != null )
        {
            return this.tryToSetExportName( be, bv );
        }

        return false;
    }

    private boolean tryToSetExportName( Bindable be, BindingVariable    param )
    {
        // A null variable removes the binding and counts as a change.
        if( param == null )
        {
            be.setBindVariable( null );
            return true;
        }

        String    exportType = param.getType();
        String     localType = be.getType();

        // The explicit-not-bound flag follows the chosen variable: picking NULL_BINDING sets it,
        // and picking any real variable clears it.
        if( param.isExplicitlyNotBound() ) {
            be.setExplicitlyNotBound( true );
        }
        else {
            be.setExplicitlyNotBound( false );
        }

        // A row with no type yet takes the variable's type before the check below.
        if( localType == null )
        {
            localType = param.getType();
            be.setType( param.getType() );
        }

        // On a type mismatch the bind variable stays as it was and false is returned. The flag and
        // any adopted type set above stay set.
        if( WorkflowVariablesHelper.isTypeMatching( localType, exportType ))
        {
            be.setBindVariable( param.getName() );

            return true;
        }

        return false;
    }

    private boolean checkDuplicateName( Bindable be, String    bindName )
    {
        synchronized( this.m_bindings )
        {
            Iterator        iter = this.m_bindings.iterator();
            Bindable        p;

            while( iter.hasNext())
            {
                p = (Bindable)iter.next();

                // The identity test skips the row being renamed, so keeping a row's own name, even
                // in another letter case, is not a duplicate.
                if( be != p && p.getBindName().equalsIgnoreCase( bindName ))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
	public String getColumnName( int    columnIndex )
    {
    	// Example: with column 0 sorted descending, the header reads the localized LOCAL_NAME text
    	// followed by "-".
    	if( columnIndex == this.sortedColumn )
    		return _localizator.getResourceString( this.getColumns()[ columnIndex ] ) + ( this.sortedMode > 0 ? "+" : "-" );
        return _localizator.getResourceString( this.getColumns()[ columnIndex ] );
    }

    public void fireTableStructureChanged() {

        // HEADER_ROW tells a JTable that the structure changed. With automatic column creation,
        // the default for a JTable built on a model, the table rebuilds its columns, dropping the
        // renderers and editors set in initialize and setKnownType.
        this.fireTableChanged( new TableModelEvent( this, TableModelEvent.HEADER_ROW ));
    }

    public void fireTableDataChanged() {

		// save selection
		int[]	oldSel = this.table.getSelectedRows();
		// Rows are saved as objects, not indexes, because sorting moves them and JTable clears its
		// selection on a whole-table change event.
		Object[] oldSelObject = new Object[ oldSel.length ];

		if( oldSel.length > 0 ) {
			for( int	i = 0 ; i < oldSel.length ; i++ ) {
				// An index past the end leaves a null slot, which the restore loop skips.
				if( oldSel[ i ] < this.m_bindings.size() ) {
					oldSelObject[ i ] = this.m_bindings.get( oldSel[ i ] );
				}
			}
		}

		// Collections.sort is stable, so rows that compare equal keep their relative order, and
		// while sortedMode is 0 every row does.
		Collections.sort( this.m_bindings, this );

		this.fireTableChanged( new TableModelEvent( this ) );

        // restore selections
        if( oldSelObject.length > 0 ) {
        	try {
            	// Batching the re-selection as one adjusting change means that listeners which
            	// skip adjusting events, such as the one enabling the delete action, react once
            	// when adjusting is switched off.
            	this.table.getSelectionModel().setValueIsAdjusting( true );

				for( int	i = 0 ; i < oldSelObject.length ; i++ ) {
					if( oldSelObject[ i ] != null ) {
						// indexOf finds the row by equals after the sort. A row that is gone gives
						// -1 and stays unselected.
						int	index = this.m_bindings.indexOf( oldSelObject[ i ] );
						if( index != -1 ) {
            				this.table.getSelectionModel().addSelectionInterval( index, index );
						}
					}
				}
        	}
        	finally {
            	// Placed in finally so the selection model never stays in adjusting mode if a
            	// listener throws.
            	this.table.getSelectionModel().setValueIsAdjusting( false );
        	}
        }
    }

    public void fireTableChanged( TableModelEvent    e )
    {
        Object[]     listeners = this.listenerList.getListenerList();

        // EventListenerList stores class and listener in alternating slots, so the walk steps by
        // two from the end and notifies the most recently added listener first.
        for( int    i = listeners.length - 2 ; i >= 0 ; i -= 2 )
        {
            if( listeners[ i ] == TableModelListener.class )
            {
                ((TableModelListener)listeners[ i + 1 ]).tableChanged( e );
            }
        }
    }

    @Override
	public int getColumnCount()
    {
        return this.getColumns().length;
    }

    @Override
	public int getRowCount()
    {
        synchronized( this.m_bindings )
        {
            return this.m_bindings.size();
        }
    }

    @Override
	public Class getColumnClass( int    columnIndex )
    {
        // Every column reports String. The per-column renderers and editors take precedence over
        // class-based defaults, so the BindingVariable values of column 1 still render as buttons.
        return String.class;
    }

    @Override
	public boolean isCellEditable( int rowIndex, int    columnIndex )
    {
        BindingElement    be = null;

        synchronized( this.m_bindings )
        {
            be = (BindingElement)this.m_bindings.get( rowIndex );
        }

        // A read-only editor edits nothing. Without parameter edition, only column 1, the binding,
        // can change.
        if( this.editable )
        {
            if( this.allowParameterEdition )
            {
                // type and description are not editable when bound to an existing variable
                if( columnIndex == 2 || columnIndex == 3 )
                {
                    // The lookup compares the row's export name, ignoring case, against every
                    // variable the delegate knows.
                    BindingVariable    param = this.getParameterWithName( be.getExportName());

                    if( param != null) {
                        return false;
                    }
                }

                return true;
            }
            else if( columnIndex == 1 ) // only able to change a binding
            {
                return true;
            }
        }

        return false;
    }

    @Override
	public void addTableModelListener( TableModelListener    l )
    {
        this.listenerList.add( TableModelListener.class, l );
    }

    @Override
	public void removeTableModelListener( TableModelListener    l )
    {
        this.listenerList.remove( TableModelListener.class, l );
    }

    // Element creation ------------------------------------------------------
    public void addNewInOutElement()
    {
        // The dialog is parented to whichever window has focus at that moment.
        Window        win = FocusManager.getCurrentManager().getFocusedWindow();
        // The proposed name comes from the delegate, starting from "att", or is "variable" when
        // the delegate gives none.
        String        name = this.getNextWorkflowVariable( "att" );

        String        title = null;
        // Unlike in bindNewInOutElement, the mask is not narrowed here. Result mode 0 is handled
        // by adding a row with no export name.
        InOutElementCreator.Result result = InOutElementCreator.chooseElement( win, this, name, null, title, this.m_creationMask, this.m_isInputBinding, this.getFactory() );

        if( result != null )
        {
            // Mode 2 creates a parameter and mode 1 an attribute, each with a matching new row;
            // mode 0 only adds a row.
            if( result.mode == 2 )
            {
                this.addNewParameter( result.type, result.name, result.description, true );
            }
            else if( result.mode == 1 )
            {
                this.addNewAttribute( result.type, result.name, result.description, result.value, true );
            }
            else if( result.mode == 0 ) {
                this.addNewBindingElement( result.type, result.name, null, result.description );
            }
        }
    }

    public BindingVariable bindNewInOutElement( Bindable    bindingElement, boolean    isInput ) {

        Window          win = FocusManager.getCurrentManager().getFocusedWindow();
        String          oldName = null;

        // Without an element, the starting name is the next free local parameter name, which the
        // delegate then turns into a free workflow variable name.
        if( bindingElement != null ) {
            oldName = bindingElement.getBindName();
        }
        else {
            oldName = this.getNextParameter( "parameter" );
        }

        String          name = this.getNextWorkflowVariable( oldName );
        String          title = null;
        BindingVariable     bv = null;
        InOutElementCreator.Result result;
        // only parameters and attributes can be created here
        int     mask = this.m_creationMask & 6;

        // With the default mask 7 the dialog gets 6. Here isInput comes from the caller, not from
        // m_isInputBinding.
        result = InOutElementCreator.chooseElement( win, this, name, bindingElement, title, mask, isInput, getFactory() );

        if( result != null )
        {
            if( result.mode == 2 )
            {
                // createBinding is false because the element being bound, not a new row, takes the
                // new parameter's name.
                ScriptModuleParameter     param = this.addNewParameter( result.type, result.name, result.description, false );
                bindingElement.setBindVariable( param.getName());

                if( isInput ) {
                    // The returned wrapper is an input or output binding according to isInput.
                    bv = BindingVariable.createInputParameterBinding( param );
                }
                else {
                    bv = BindingVariable.createOutputParameterBinding( param );
                }

                // Refreshes the table so a row already shown picks up its new binding.
                this.fireTableDataChanged();
            }
            else if( result.mode == 1 )
            {
                Attribute    att = this.addNewAttribute( result.type, result.name, result.description, result.value, false );
                bindingElement.setBindVariable( att.getName());

                bv = new BindingVariable( att );

                this.fireTableDataChanged();
            }
        }

        return bv;
    }

    /**
     * Example: creating parameter "host" when a row already has the local name "host" registers
     * "host" with the delegate, but the new row is named "param1", or the next free "paramN".
     */
    private ScriptModuleParameter addNewParameter( String type, String name, String description, boolean createBinding ) {

        ScriptModuleParameter param = new ScriptModuleParameter( 0, name, type );
        param.setDescription( description );

        // The direction is taken from this editor, not from a caller argument as in
        // bindNewInOutElement.
        if( this.m_isInputBinding ) {
            this.askDelegateToAddInputParameter( param );
        }
        else {
            this.askDelegateToAddOutputParameter( param );
        }

        // add binding into editor
        String    lName = this.getNextParameter( name );

        if( createBinding ) {
            this.addNewBindingElement( type, lName, name, description );
        }

        return param;
    }

    private Attribute addNewAttribute( String type, String name, String description, String value, boolean createBinding )
    {
        Attribute    att = null;

        att = new Attribute( name, type );
        att.setDescription( description );
        // The value arrives from the creation dialog as a string and is stored with
        // setValueAsString.
        att.setValueAsString( value );

        this.askDelegateToAddAttribute( att );

        // add binding into editor
        String    lName = this.getNextParameter( name );

        if( createBinding ) {
            this.addNewBindingElement( type, lName, name, description );
        }

        return att;
    }

    private void addNewBindingElement( String type, String lName, String name, String description ) {

        BindingElement    newOne = new BindingElement( lName, name, type );
        newOne.setDescription( description );

        int    row = -1;

        synchronized( this.m_bindings )
        {
            this.m_bindings.add( newOne );
        }

        // The row is located with indexOf only after the sort, because sorting can move it away
        // from the end.
        this.fireTableDataChanged();
        row = this.m_bindings.indexOf( newOne );
        // The new row is selected without opening its editor, unlike in addParameter.
        this.setSelectedIndex( row, false );

        this.notifyDelegateBindingsChanged();
    }

    /**
     * Create a new entry into the table. The user choose the external binding by opening the binding chooser.
     */
    public void addParameter()
    {
        // The element is built before the chooser opens so the chooser has an element to describe.
        // It joins the table only if a variable is picked.
        BindingElement        newOne = new BindingElement( null );
        newOne.setLocalName( "param" );

        BindingVariable     ret = this.chooseExportValueToElement( newOne, null, this.m_isInputBinding );

        if( ret != null )
        {
            // The local name copies the chosen variable's name unless a row already uses it, in
            // which case it becomes "paramN".
            newOne.setLocalName( this.getNextParameter( ret.getName()) );

             // Choosing NULL_BINDING adds a row marked explicitly not bound, with no export name.
             if( ret.isExplicitlyNotBound() ) {
                newOne.setExportName( null );
                newOne.setExplicitlyNotBound( true );
            }
            else {
                newOne.setExplicitlyNotBound( false );
               newOne.setExportName( ret.getName());
            }

             // The row takes the chosen variable's type, including when NULL_BINDING was chosen.
             newOne.setType( ret.getType() );

            // notify changes
            int     row = -1;

            synchronized( this.m_bindings )
            {
                this.m_bindings.add( newOne );
            }

            this.fireTableDataChanged();
            
            row = this.m_bindings.indexOf( newOne );
            // edit is true, so the binding cell of the new row goes straight into editing.
            this.setSelectedIndex( row, true );

            this.notifyDelegateBindingsChanged();
        }
    }

    // Returns init, or "param<n>" when a binding with that local name already exists
    private String getNextParameter( String    init )
    {
        String        base = "param";
        String        arg = init;

        synchronized( this.m_bindings )
        {
            int        i = 0;
            boolean    ok = true;

            // Trace: init "host" with rows named "host" and "param1". The first pass fails and
            // tries "param1", the second fails and tries "param2", and the third finds no match
            // and returns "param2". Comparisons ignore case.
            do
            {
                ok = true;
                Iterator    iter = this.m_bindings.iterator();
                while( iter.hasNext())
                {
                    BindingElement    param = (BindingElement)iter.next();

                    if( arg.equalsIgnoreCase( param.getLocalName()))
                    {
                        ok = false;
                        break;
                    }
                }

                // i counts finished passes, so the first replacement is "param1", never "param0".
                i ++;

                if( !ok )
                {
                    arg = base + i;
                }
            }
            while( !ok );

            return arg;
        }
    }

    private String getNextWorkflowVariable( String    baseName )
    {
        String    name = this.askDelegateNextVariableName( baseName );

        if( name == null ) {
            name = "variable";
        }

        return name;
    }

    public void deleteSelectedParameter()
    {
        synchronized( this.m_bindings )
        {
            Vector            toRemove = new Vector();
            // Rows are collected first and removed together, so removing one row cannot shift the
            // index of another still to be read. removeAll drops every element equal to a
            // collected one.
            int[]            index = this.table.getSelectedRows();
            BindingElement    param;

            for( int    i = 0 ; i < index.length ; i++ )
            {
                int ind=index[i];
                param = (BindingElement)this.m_bindings.get( ind );
                toRemove.add( param );
            }

            this.m_bindings.removeAll( toRemove );
        }

        // This also runs when nothing was selected, so the delegate is notified then too.
        this.fireTableDataChanged();
        this.notifyDelegateBindingsChanged();
    }

    // Class TitleTableCellRenderer ------------------------------------------

    public class TitleTableCellRenderer extends DefaultTableCellRenderer
    {
        // Internal env
        private Font        nFont = null;
        private Border     border = new EmptyBorder( 0, 2, 0, 2 );

        public TitleTableCellRenderer()
        {
            this.nFont = UIUtils.getNormalTextFont();
        }

        @Override
		public Component getTableCellRendererComponent( JTable    table, Object    value, boolean    sel, boolean    hasFocus, int    row, int    column )
        {
            super.getTableCellRendererComponent( table, value, sel, hasFocus, row, column );

            // These settings are reapplied on each render because the superclass call resets the
            // single reused component.
            this.setBorder( this.border );
            this.setOpaque( false );
            this.setForeground( UIUtils.dunesGrayText );

            String    display = (String)value;

            this.setToolTipText( display );
            this.setText( display );
            this.setIcon( null );

            if( sel )
            {
               this.setForeground( UIUtils.dunesSelectionColor );
           }

            // Editable cells get an opaque white background, while read-only cells stay
            // transparent.
            if( table.getModel().isCellEditable( row, column ))
            {
                this.setOpaque( true );
                this.setBackground( Color.white );
            }

            return this;
       }
   }

    // Types and Bindings Management -----------------------------------------

    private BindingVariable chooseExportValueToElement( Bindable    be, BindingVariable    oldValue, boolean    isInput )
    {
        // When chosen, the shared NULL_BINDING instance itself is returned, and callers check it
        // with isExplicitlyNotBound.
        BindingVariable     undefine = BindingVariable.NULL_BINDING;
        String              desiredType = null;
        String              chooserTitle = null;

        if( be != null )
        {
            // When formatting yields null, the localized NO_DESCRIPTION text is used instead.
            String desc=HyperTextArea.formatText(be.getDescription());
            if(desc==null)
                desc=_localizator.getResourceString("NO_DESCRIPTION");

            desiredType = be.getType();
            // The title uses simple markup: the bind name in bold and quotes, a line break, then
            // the description in italics.
            chooserTitle = "<B>'" + be.getBindName() + "'</b>\n"+"<i>"+desc+"</i>";
            
            if( this.originTitle != null ) {
                chooserTitle = this.originTitle + " " + chooserTitle;
            }
        }

        // With no element, the title is the localized CHOOSE_PARAMETER text in bold, still
        // prefixed by originTitle when set.
        if( chooserTitle == null )
        {
            chooserTitle = "<B>"+_localizator.getResourceString( "CHOOSE_PARAMETER" )+"</B>";
            if( this.originTitle != null ) {
                chooserTitle = this.originTitle + " " + chooserTitle;
            }
        }

        Vector  matching = new Vector();

        // When allowed, the NULL entry is the first item of the list.
        if( this.m_allowExplicitNoBinding ) {
            matching.add( undefine );
        }

        // Ask delegate to get matching elements
        Collection  export = this.askDelegateBindingVariable( desiredType );

        // A null answer from the delegate leaves only the NULL entry, or an empty list.
        if( export != null ) {
            matching.addAll( export );
        }

        Window                  win = UIUtils.getFocusedWindow();
        BindingVariableListPanel    list = new BindingVariableListPanel();

        JPanel comboPanel = new JPanel( new GridLayout( 1, 1 ) );
        comboPanel.setOpaque( false );
        comboPanel.setBorder( new EmptyBorder( 0, 8, 0, 0 ) );

        // The create button sits in the list's accessory area and appears only when creation is
        // allowed.
        if( this.m_allowCreation ) {
            JButton createInWorkflowButton = this.getCreateInWorkflowButton(list, be, isInput);
            comboPanel.add( createInWorkflowButton );

            list.setAccesoryComponent( comboPanel );
        }
        list.setElements( matching );

        this.m_currentChooser = new GenericChooser( list, false, chooserTitle );

        // do choosing
        Collection result = this.m_currentChooser.show( win );

        // Cleared once the chooser has returned, so the create button cannot accept a chooser that
        // is no longer shown.
        this.m_currentChooser = null;

        // Only the first chosen element counts. An empty or null result, such as from a cancelled
        // chooser, returns oldValue unchanged.
        if( result != null && result.size() != 0 )
        {
            BindingVariable    bv = (BindingVariable) result.iterator().next();
            if( bv.equals( undefine )) {
                return undefine;
            }
            else {
                return bv;
            }
        }

        return oldValue;
    }

    private JButton    getCreateInWorkflowButton( final GenericListPanel        listPanel, final Bindable    bindingElement, final boolean    isInput )
    {
        JButton        button = UIUtils.getActionButton( _localizator.getResourceString( "CREATE_IN_WORKFLOW" ), "cmd.add", null, null );

        button.setBorderPainted(false);
        button.addActionListener( new ActionListener()
        {
            @Override
			public void actionPerformed( ActionEvent    e )
            {
                // Creates the parameter or attribute through the delegate and binds the element to
                // it.
                BindingVariable    bv = BindingMapEditor.this.bindNewInOutElement( bindingElement, isInput );

                // The new variable is added to the open list and selected there. The chooser is
                // then accepted so that it returns this variable to chooseExportValueToElement.
                listPanel.addElement(bv);
                listPanel.setSelectedElement(bv);

                // When creation was cancelled, bv is null and the chooser stays open.
                if( BindingMapEditor.this.m_currentChooser != null && bv != null ) {
                    BindingMapEditor.this.m_currentChooser.accept();
                }
            }
        });

        return button;
    }

    // Class HeaderTableCellRenderer -----------------------------------------

    public class HeaderTableCellRenderer extends DefaultTableCellRenderer
    {
        // Internal env
        private Font        nFont = null;
        private Icon        iconUp = null;
        private Icon        iconDown = null;
        private Border     fullBorder = null;

        public HeaderTableCellRenderer()
        {
            this.nFont = UIUtils.getNormalTextFont();

            Border outBorder = new SoloLineBorder( 3, UIUtils.dunesGray50, 1 );
            Border inBorder = new EmptyBorder( 0, 3, 0, 0 );

            // An outer line border plus a 3 pixel left inset, built once and reused for every
            // header cell.
            this.fullBorder = new CompoundBorder( outBorder, inBorder );
        }

        @Override
		public Component getTableCellRendererComponent( JTable    table, Object    value, boolean    sel, boolean    hasFocus, int    row, int    column )
        {
            super.getTableCellRendererComponent( table, value, sel, hasFocus, row, column );

            // Only String values are restyled; anything else keeps the default look.
            if( value instanceof String )
            {
                String    display = (String)value;

                this.setText( display );
                this.setOpaque( true );

                this.setHorizontalAlignment( SwingConstants.LEFT );
                this.setBackground( UIUtils.dunesGrayBorder );
                this.setBorder( this.fullBorder );
                this.setForeground( UIUtils.dunesControlBorder );
            }

            return this;
        }
    }

    // Class ArgumentDocument ------------------------------------------------

    // Strips every character that is not allowed in a local name
    private class ArgumentDocument extends PlainDocument
    {
        @Override
		public void insertString( int    offs, String    text, AttributeSet    attributes ) throws BadLocationException
        {
            // null text passes through untouched. Input made only of disallowed characters becomes
            // an empty insertion.
            if( text != null )
                text = text.replaceAll( ARG_EXPRESSION, "" );

            super.insertString( offs, text, attributes );
        }
    }

    private BindingVariable getParameterWithName( String    val )
    {
        BindingVariable parameter;
        if( this.delegate != null )
        {
            // Each call fetches every variable from the delegate, and getValueAt calls this for
            // columns 1 and 3 of each row it paints.
            Collection export = this.askDelegateBindingVariable( null );

            if( export != null )
            {
                Iterator iter = export.iterator();

                while( iter.hasNext() )
                {
                    parameter = (BindingVariable)iter.next();

                    // Matching ignores case and returns the first hit. A null name matches
                    // nothing, so the result is null.
                    if( parameter.getName().equalsIgnoreCase( val ) )
                    {
                        return parameter;
                    }
                }
            }
        }

        return null;
    }

    // Action management -----------------------------------------------------
    @Override
	public void actionPerformed( ActionEvent    e )
    {
        String        action = e.getActionCommand();
        // "cmd.add" adds a bound row, "cmd.add.new" creates a new workflow element, and "cmd.del"
        // deletes the selected rows. Any other command is ignored.
        if( action.equals( "cmd.add" ))
        {
            this.addParameter();
        }
        else if( "cmd.add.new".equals( action ))
        {
            this.addNewInOutElement();
        }
        else if( "cmd.del".equals( action ))
        {
            this.deleteSelectedParameter();
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this action exists when
     * initialize attaches it to the add button and the menu.
     */
    public Action    actionBindParameter = new AbstractAction( _localizator.getResourceString( "BIND_PARAMETER" ))
    {
        @Override
		public void actionPerformed( ActionEvent    e )
        {
            BindingMapEditor.this.addParameter();
       }
    };

    /**
     * Its enabled state is managed by the selection listener, setEditable and
     * setAllowBindingsChange.
     */
    public Action    actionDeleteSelected = new AbstractAction( _localizator.getResourceString( "DELETE_PARAMETER" ))
    {
        @Override
		public void actionPerformed( ActionEvent    e )
        {
            BindingMapEditor.this.deleteSelectedParameter();
        }
    };


    // Class ButtonEditor ----------------------------------------------------

    public class ButtonEditor extends AbstractCellEditor implements ActionListener, TableCellEditor, TableCellRenderer
    {
        /**
         * The table that asked for the editor component. It is needed to find the editing row when
         * the button is pressed.
         */
        private JTable                 tableOwner;
        /**
         * The value returned by getCellEditorValue, and therefore the value passed to setValueAt
         * for column 1.
         */
        private BindingVariable        internalValue;
        private JButton                button;
        private boolean                editionMode = false;

        public ButtonEditor()
        {
            // One button is reused for every cell this instance renders or edits, and
            // setEditorValue restyles it each time.
            this.button = UIUtils.getActionButton( "", "select", null, this );
            this.button.setBorder( new EmptyBorder( 0, 4, 0, 4 ));
            this.button.setBorderPainted( true );
        }

        public void setEditorValue( Object    val, boolean sel, boolean focus )
        {
            if( val instanceof BindingVariable )
            {
                this.internalValue = (BindingVariable)val;

                 // A bound cell shows the variable's name followed by its origin in brackets;
                 // NULL_BINDING shows "NULL" instead.
                 String    display = this.internalValue.getName() + " [" + this.internalValue.getOrigin() + "]";

                if( this.internalValue.isExplicitlyNotBound() ) {
                    display = "NULL";
                }

                this.button.setText( display );
                this.button.setHorizontalAlignment( SwingConstants.LEFT);
            }
            else
            {
                // Any value that is not a variable, including the null given for a name that
                // matches no variable, shows a centered "not set", and getCellEditorValue then
                // returns null.
                this.internalValue = null;

                String         display = "not set" ;
                this.button.setText( display );
                this.button.setHorizontalAlignment( SwingConstants.CENTER);
            }

            this.button.setForeground( UIUtils.dunesControlBorder );
            this . button . setBorder( VMATableCell.noSelectionBorder );

            // A focused selection and an unfocused selection each get their own background and
            // border from VMATableCell.
            if( sel )
            {
                this.button.setOpaque( true );

                if( focus )
                {
                    this.button.setBackground(UIUtils.dunesBlueSelection);
                    this.button.setBorder( VMATableCell.focusSelectionBorder );
                }
                else
                {
                    this.button.setBackground( VMATableCell.nonFocusSelectionColor );
                    this.button.setBorder( VMATableCell.nonFocusSelectionBorder );
                }
            }
            else
            {
                this.button.setOpaque( false );
            }

            // The button is disabled in a read-only editor, so the chooser cannot open.
            this.button.setEnabled( isEditable());
       }

        public JComponent getComponent( boolean    editableMode, JTable    table )
        {
            this.tableOwner = table;

            return this.button;
        }

        @Override
		public void actionPerformed( ActionEvent    e )
        {
            // The editing row is used directly as an index into m_bindings. This works because
            // sorting reorders the vector itself.
            int         sel = this.tableOwner.getEditingRow();

            BindingElement    be = null;

            synchronized( BindingMapEditor.this.m_bindings )
            {
                be = (BindingElement)BindingMapEditor.this.m_bindings.get( sel );
            }

            if( be != null )
            {
                // ask value
                this.internalValue = BindingMapEditor.this.chooseExportValueToElement( be, this.internalValue, BindingMapEditor.this.m_isInputBinding );
                // Stopping the edit makes the table call getCellEditorValue and store the value
                // through setValueAt. After a cancelled chooser, that is the previous value.
                this.endEdition();
           }
        }

        public void endEdition()
        {
            this.fireEditingStopped();
            BindingMapEditor.this.table.repaint();
        }

        public int clickCount()
        {
            return 1;
        }

        @Override
		public Object getCellEditorValue()
        {
            return this.internalValue;
        }

        @Override
		public Component getTableCellEditorComponent( JTable    table, Object    value, boolean    isSelected, int    row, int    column )
        {
            // While editing, the cell is always drawn as selected and focused.
            this.setEditorValue( value, isSelected, true );

            boolean        edit = ((BindingMapEditor)table.getModel()).isEditable();

            return this.getComponent( edit, table );
        }

        @Override
		public Component getTableCellRendererComponent( JTable    table, Object    value, boolean    isSelected, boolean    hasFocus, int    row, int    column )
        {
            // Uses the table's own focus, so the focused selection style appears only while the
            // table has focus.
            this.setEditorValue( value, isSelected, table.hasFocus());

            boolean        edit = ((BindingMapEditor)table.getModel()).isEditable();

            return this.getComponent( edit, table );
        }
    }

    // TableCellRenderer with Tooltip ----------------------------------------
    private class VMATableCellToolTip extends VMATableCell
    {
        @Override
		public Component getTableCellRendererComponent( JTable    table, Object    value, boolean    isSelected, boolean    hasFocus, int    row, int    column )
        {
            JComponent        cmp = (JComponent)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

            // The tooltip is the binding's own description, set each time a cell of column 0 is
            // rendered.
            cmp.setToolTipText( BindingMapEditor.this.getToolTipValue( row, column ));

            return cmp;
        }
    }

    public void endEdition() {

        // Commits a running edit so its value reaches setValueAt, for example before getBindings
        // is read.
        if( this.table.isEditing() ) {
            this.table.getCellEditor().stopCellEditing();
        }
    }

    public Vector    getBindings() {

        synchronized( this.m_bindings ) {
            // A copy taken under the lock, so callers can iterate over it or change it without
            // affecting the table; the row objects themselves are shared.
            return new Vector( this.m_bindings );
        }
    }

    public boolean allowParameterEdition()
    {
        return this.allowParameterEdition;
    }

    public void setAllowParameterEdition( boolean    allowParameterEdition )
    {
        // Applies to later isCellEditable checks and menu requests; the table is not refreshed
        // here.
        this.allowParameterEdition = allowParameterEdition;
    }

    public void setAllowBindingsChange(boolean    allow) {

        this.allowBindingChanges = allow;
        // Also hides the add and delete buttons. The menu remains, but its items follow the same
        // two actions.
        this.toolBar.setVisible( allow );

        this.actionBindParameter.setEnabled( this.isEditable() && this.allowBindingChanges);

        if( this.table.getSelectedRow() != -1 ) { 
            this.actionDeleteSelected.setEnabled( this.isEditable() && this.allowBindingChanges );
        }
        else {
            this.actionDeleteSelected.setEnabled( false );
        }
    }

    public int getCreationMask() {
        return this.m_creationMask;
    }

    public void setCreationMask( int    creationMask ) {
        this.m_creationMask = creationMask;
    }

    public void setAllowExplicitNoBinding( boolean    flag ) {
        this.m_allowExplicitNoBinding = flag;
    }

    public String getOriginTitle() {
        return this.originTitle;
    }

    public void setOriginTitle( String    originTitle ) {
        if( originTitle != null ) {
            // The title is shown with markup, so '&' is escaped: "A&B" becomes "A&amp;B".
            this.originTitle = originTitle.replaceAll( "&", "&amp;" );
        }
        else {
            this.originTitle = null;
        }
    }

    public boolean getAllowCreation() {
        return this.m_allowCreation;
    }

    public void setAllowCreation( boolean    creation ) {
        this.m_allowCreation = creation;
    }

    @Override
	public boolean isElementNameValid(InOutElementCreator creator, String name) {
        // Without a delegate, every name is accepted.
        if( this.delegate != null ) {
            return this.delegate.isElementNameValid( this, name );
        }

        return true;
    }

    @Override
	public int compare( Object o1, Object o2 ) {
    	int result = 0;
    	// Elements that are not BindingElement compare as equal.
    	if( ( o1 instanceof BindingElement ) && ( o2 instanceof BindingElement ) ) {
    		BindingElement b1 = ( BindingElement ) o1;
    		BindingElement b2 = ( BindingElement ) o2;

    		// Column 0 compares local names, 1 export names, 2 types and 3 descriptions. With no
    		// sort column the result stays 0.
    		switch( this.sortedColumn ) {
    			case 0 :
    	    		result = ObjectCompare.compare( b1.getLocalName(), b2.getLocalName() );
    				break;
    			case 1 :
    	    		result = ObjectCompare.compare( b1.getExportName(), b2.getExportName() );
    				break;
    			case 2 :
    	    		result = ObjectCompare.compare( b1.getType(), b2.getType() );
    				break;
    			case 3 :
    	    		result = ObjectCompare.compare( b1.getDescription(), b2.getDescription() );
    				break;
				default :
					break;
    		}
    	}
    	// Multiplying by sortedMode keeps the comparison for 1, reverses it for -1, and makes
    	// everything equal for 0.
    	return this.sortedMode * result;
    }
}

/*
 * Shows workflow palette groups as an accordion of selector bars around one table of draggable
 * palette elements. Groups are registered in order, and each contributes a selector component
 * wired to a listener that selects it. layoutPanelGroups then puts the selectors up to and
 * including the selected group above the table and the rest below it, and installs the selected
 * group as the table model. The view also acts as the drag delegate, turning the row under the
 * pointer into a figure prototype plus image, and as the search adaptor, matching titles across
 * every non-search group.
 */
package ch.dunes.gui.workflow.editor.palette;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.workflow.editor.dnd.FigureDragSelection;
import ch.dunes.gui.workflow.editor.dnd.FigureDragSource;
import ch.dunes.gui.workflow.editor.dnd.FigureDragSourceDelegate;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMATableHeader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class WorkflowPaletteView extends JScrollPane implements 
	FigureDragSourceDelegate, PaletteGroupSearchAdaptor
{
	private FigureDragSource dragSource;

	private static Localizator _localizator = new Localizator( PaletteGroupFactory.class.getClassLoader(), "ch/dunes/gui/workflow/editor/palette/PaletteView");   //$NON-NLS-1$
	private ImageIcon workflowIcon = UIUtils.getIconImage( this, VCOIcons.WORKFLOWS.ELEMENT );

	/**
	 * Registration order is display order; the first entry becomes the default selection when
	 * nothing is selected.
	 */
	private List groups = new Vector();
	private PaletteGroup selectedGroup;
	
	
    private JTable mainTable;
    

    private JPanel topPanel;
    private JPanel bottomPanel;
    
    private JPanel rootPanel;
    private boolean userMode;

	/**
	 * Class constructor
	 */
	public WorkflowPaletteView()
	{
		super( new JPanel() );
		
		// The panel passed to super is the viewport view, so it is fetched back here and used as
		// the root for the table and both selector panels.
		this.rootPanel = (JPanel)this.getViewport().getView();
		rootPanel.setOpaque(true);
		
		rootPanel.setLayout(new BorderLayout());
		this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		initialize();
	}
	
	private void initialize()
	{
		setOpaque( true );
		fillMainPanel( rootPanel );

		VMATableHeader cell = new VMATableHeader();
		cell.setPreferredSize( new Dimension( 0, 24 ) );
		cell.setFont( UIUtils.getNormalTextFont() );
		cell.setText( _localizator.getResourceString("PALETTE_TITLE") );//$NON-NLS-1$
		
		// Must run after fillMainPanel, since adding groups puts selectors into topPanel and sets
		// models on mainTable. The search group is added first, so it becomes the default
		// selection.
		setupDefaults();
		setPreferredSize( new Dimension( 200, 20 ) );
		setMinimumSize( new Dimension( 100, 100 ) );
	}
    
	/**
     * Fill the editor panel and configure the table.
     */
    private JPanel fillMainPanel( JPanel main )
    {
        main.setOpaque( false );
        
        mainTable = createTable();
		JScrollPane scroll = new JScrollPane( mainTable );
		scroll.getViewport().setBackground( VCOColors.TABLECELLBACKGROUND_UNSELECTED );
		scroll.setBorder( new SoloLineBorder(5, UIUtils.dunesGrayBorder ) );
		scroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		scroll.setMinimumSize( new Dimension( 58, 116 ) );
		scroll.setPreferredSize( new Dimension( 58, 116 ) );
		
        main.add( scroll, BorderLayout.CENTER );

		// The drag source is bound to the table and asks this view, as its delegate, what to drag
		// at a given point.
		dragSource = new FigureDragSource( this, mainTable );
		
        topPanel = new JPanel( new GridLayout( 1, 1 ) );
        main.add( topPanel, BorderLayout.NORTH);
        topPanel.setBorder(new SoloLineBorder(1, UIUtils.dunesControlBackground ) );

        bottomPanel = new JPanel( new GridLayout( 1, 1 ) );
        main.add( bottomPanel, BorderLayout.SOUTH);
        
        return main;
    }

	public void setupDefaults()
	{
		addPaletteGroup( PaletteGroupFactory.createSearchPaletteGroup(this) );
		addPaletteGroup( PaletteGroupFactory.createGenericPaletteGroup() );
		addPaletteGroups( PaletteGroupFactory.createAdvancedPaletteGroups() );
		addPaletteGroups( PaletteGroupFactory.createCustomPaletteGroups() );
	}
    
	public void addPaletteGroup(PaletteGroup pg) 
	{
		if (groups.contains(pg))
			return;
		
		// Each group gets its own listener holding that group, set through an instance
		// initializer, so every selector targets the right group.
		ActionListener selector = new ActionListener()
		{
		    public PaletteGroup pGroup;
		    
		    {
		        pGroup = pg;
		    }
		    
			public void actionPerformed(ActionEvent e)
			{
				selectPaletteGroup(pGroup);
			}
		};
		
		// Passing the listener lets the group hook its own selector controls to selection; for the
		// search group these are the focus listener and the magnifier button.
		JComponent button = pg.getSelectorComponent(selector);
		
		groups.add(pg);
		// layoutPanelGroups right after this removes and re-adds every selector, placing this one
		// above or below the table.
		topPanel.add(button);
		layoutPanelGroups();
	}

	public void addPaletteGroups(Collection c)
	{
		Iterator iter = c.iterator();
		while (iter.hasNext())
		{
			PaletteGroup pg = (PaletteGroup) iter.next();
			addPaletteGroup(pg);
		}
	}

	private void selectPaletteGroup(PaletteGroup pg)
	{
		// Reselecting the current group does nothing, so both panels are not rebuilt needlessly.
		if (pg != selectedGroup)
		{
			selectedGroup = pg;
			layoutPanelGroups();
		}
	}
	
	
	private void layoutPanelGroups()
	{
		// With no selection yet the first group is chosen, so after the first addPaletteGroup the
		// table shows some group.
		if (selectedGroup == null && groups != null && groups.size() > 0)
		{
			selectedGroup = (PaletteGroup) groups.get(0);
		}
		
		topPanel.removeAll();
		bottomPanel.removeAll();
		boolean found = false;
		
		Iterator iter = groups.iterator();
		while (iter.hasNext())
		{
			PaletteGroup palette = (PaletteGroup) iter.next();
			JComponent selector = palette.getSelectorComponent(null);
			// The selected group and those before it go to the top panel; later groups go to the
			// bottom. With Search, Generic and Advanced and Generic selected, the top holds Search
			// and Generic and the bottom holds Advanced.
			if (!found)
				topPanel.add(selector);
			else
				bottomPanel.add(selector);
			
			if (palette == selectedGroup)
			{
				found = true;
				setSelectorState(selector, true);
				// The group itself is the table model, so the table shows its elements directly,
				// and later changes such as new search results refresh it.
				mainTable.setModel(selectedGroup);
			}
			else
			{
				setSelectorState(selector, false);
			}
		}
		
		relayout();
	}

	private void setSelectorState(JComponent b, boolean state)
	{
		if (state)
		{
			b.setBackground( UIUtils.dunesBlueSelection );
			b.setForeground( UIUtils.dunesControlBackground );			
		}
		else
		{			
			b.setBackground( UIUtils.dunesGray50 );
			b.setForeground( UIUtils.dunesBlackColor );			
		}
	}

	public void relayout()
	{
		// Row count follows the current component count so each selector gets one full-width row;
		// with zero components the GridLayout gets zero rows, which it accepts.
		topPanel.setLayout(new GridLayout(topPanel.getComponentCount(), 1));
		bottomPanel.setLayout(new GridLayout(bottomPanel.getComponentCount(), 1));
		revalidate();
	}

    /**
     * Configure the table/ Specific settings with PaletteElement cell renderer, tooltip handling, etc...
     */
    private JTable createTable()
    {
        // Starts with an empty DefaultTableModel until layoutPanelGroups installs the selected
        // group.
        JTable table = new JTable( new DefaultTableModel());
		table.setRowHeight(28);
        table.setTableHeader( null );

        // Used for columns whose class the model reports as PaletteElement.
        table.setDefaultRenderer( PaletteElement.class, new PaletteElementCellRendere() );

        table.setOpaque( false );
        table.setShowGrid( false );

        table.setIntercellSpacing( new Dimension( 2, 2 ));

        table.setFocusable( false );
        
        table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        
        return table;
    }

	   /**
	    * Create the JLabel used to render the palette elements.
	    */
	    private class PaletteElementCellRendere extends JLabel implements TableCellRenderer
	    {
	    	Border in;
	        Border out_selected;
	        Border out_unselected;
	        Border full_selected;
	        Border full_unselected;
	    	
	        public PaletteElementCellRendere()
	        {
	        	in = new EmptyBorder( 1, 1, 1, 1 );
	            out_selected = new LineBorder( VCOColors.TABLECELLBORDER_SELECTED );
	            out_unselected = new LineBorder( VCOColors.TABLECELLBORDER_UNSELECTED );
	            full_selected = new CompoundBorder ( out_selected, in ); 
	            full_unselected = new CompoundBorder( out_unselected, in ); 

	            this.setBorder( full_unselected );
	        	
				this.setFont( VCOFonts.TABLECELL );
	            
	            this.setForeground( VCOColors.TABLECELLTEXT_UNSELECTED );
	            this.setUI( new VMOLabelUI() );
	            this.setVerticalAlignment( SwingConstants.CENTER );
	            this.setVerticalTextPosition( SwingConstants.CENTER );
	        }

	        /**
	         * One label is reused for every cell, so each call resets border, opacity and colors
	         * for the selection state; unselected cells are transparent so the viewport background
	         * shows through.
	         */
	        public Component getTableCellRendererComponent( JTable table, 
	                                                        Object value, 
	                                                        boolean isSelected, 
	                                                        boolean hasFocus, 
	                                                        int row, 
	                                                        int column)
	        {
	            if( isSelected )
	            {	            	
	                setBorder( full_selected );	            	
	            	setOpaque( true );
	                setBackground( VCOColors.TABLECELLBACKGROUND_SELECTED );
	                setForeground( VCOColors.TABLECELLTEXT_SELECTED );
	            }
	            else
	            {
	            	setOpaque( false );
	            	setBorder( full_unselected );	            	
		            setForeground( VCOColors.TABLECELLTEXT_UNSELECTED );
	            }
            if( value instanceof PaletteElement )
            {
                PaletteElement element = (PaletteElement)value;
                setText( element.getTitle());
                setToolTipText( element.getDescription());
                setIcon( element.getIcon());
            }	            
	            return this;
	        }
	    }



    /**
     * Returns the palette element at the given table location, or null.
     */
    public PaletteElement getPaletteElementToDrag(Point location)
    {
        // rowAtPoint returns -1 below the last row, which yields null and so no drag.
        int row = mainTable.rowAtPoint(location);
        if(row != -1)
        {
            Object element = mainTable.getModel().getValueAt(row,0);
            if(element instanceof PaletteElement)
                return (PaletteElement)element;
        }
        return null;
    }


	/**
     * @see ch.dunes.gui.workflow.editor.dnd.FigureDragSourceDelegate#getDragableObject(ch.dunes.gui.workflow.editor.dnd.FigureDragSource, java.awt.Point, int)
     */
    public FigureDragSelection getDragableObject(FigureDragSource source , Point location, int modifiers )
    {
        PaletteElement element = getPaletteElementToDrag(location);
        if ( element != null )
        {
			// Icons that are not ImageIcon instances get a 1x1 transparent image, so the drag
			// selection always carries an image.
			Image img = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
			Icon i = element.getIcon();
            if ( i instanceof ImageIcon ) 
            {
                img = ((ImageIcon)i).getImage();
            }
            else 
                img = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);

        	return new FigureDragSelection(
                    element.getFigurePrototype(),
                    img
            );
        }
    	return null;
    }


    /**
     * @see ch.dunes.gui.workflow.editor.dnd.FigureDragSourceDelegate#dragEnd(ch.dunes.gui.workflow.editor.dnd.FigureDragSource, boolean, int)
     */
    public void dragEnd(FigureDragSource source, boolean success, int dropAction) 
    {
    }

    
    public void setUserMode(boolean b)
    {
        this.userMode = b;
    }
    
    public boolean isUserMode()
    {
        return this.userMode;
    }


	/**
	 * Matching is a case-insensitive substring test on titles, in group order, and empty text
	 * matches every element. Search groups are skipped so results never include themselves, and an
	 * element present in two groups is added twice. For example, "msg" becomes "MSG" and matches a
	 * title "Send Msg" through "SEND MSG".
	 */
	public List<PaletteElement> findElementMatchingText(String text)
	{
		Vector<PaletteElement> found = new Vector<PaletteElement>();
		
	    for (PaletteGroup pg : (List<PaletteGroup>)groups)
		{
	    	if ( pg instanceof PaletteGroupSearch ) continue;
			
			List<PaletteElement> elms = pg.getElements();

			for (PaletteElement element : elms) 
			{
				String name = element.getTitle();
				
				if ( name.toUpperCase().contains( text.toUpperCase() ) )
					found.add( element );				
			}
		}
		return found;
	}
}

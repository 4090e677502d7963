/*
 * Provides a palette group whose selector is a search bar and whose table rows are the results of
 * a text query. The owning view supplies an adaptor. Pressing Enter or the arrow button runs
 * doSearch, which replaces the inherited element list with the adaptor's matches and notifies the
 * table. Focusing the text field or pressing the magnifier button fires the selector listener, so
 * the owning view makes this group current. The bar is built lazily on the first call to
 * getSelectorComponent and reused after that.
 */
package ch.dunes.gui.workflow.editor.palette;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PaletteGroupSearch extends PaletteGroup 
{
	/**
	 * Uses the PaletteView resource bundle, so the SEARCH and INITIAL_SEARCH_VALUE keys read below
	 * must exist there.
	 */
	private static Localizator _localizator = new Localizator( PaletteGroupFactory.class.getClassLoader(), "ch/dunes/gui/workflow/editor/palette/PaletteView");   //$NON-NLS-1$
	
	private JTextField searchField;
	private JPanel topPanel;
	private JButton searchButton;
	private PaletteGroupSearchAdaptor adaptor;

	/**
	 * Shared by the text field's Enter key and the arrow button, so both paths run the same
	 * search.
	 */
	private Action actionSearch = new AbstractAction( _localizator.getResourceString("SEARCH") )
	{
	    public void actionPerformed(ActionEvent e)
	    {
	    	doSearch();
	    }
	};


	public PaletteGroupSearch(PaletteGroupSearchAdaptor a)
	{
		super( _localizator.getResourceString("SEARCH") );
		this.adaptor = a;
	}
	
	/**
	 * Returns the component used to represent this group of elements.
	 * 
	 * @param selector The ActionListener used to trigger the selection of this PaletteGroup.
	 */
	public JComponent getSelectorComponent(final ActionListener selector)
	{
		// Later calls, such as the view's layout pass with a null selector, return the same panel
		// without rebuilding it, which keeps any typed text.
		if (topPanel == null)
			createTopPanel(); 
		
		// Listeners are attached only when a selector is given; the view's layout passes null, so
		// re-laying out does not stack extra listeners on the field or button.
		if (selector != null)
		{
			// Add a FocusListener to the search text field. This will notify the ActionListener
			// when this PaletteGroup is selected.
			searchField.addFocusListener(new FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					selector.actionPerformed(null);
					// Deferred so the placeholder is cleared and the text selected after the
					// selection triggered above has been handled; the text is cleared only while
					// it still equals the localized default exactly.
					SwingUtilities.invokeLater(	new Runnable()
					{						
						public void run() 
						{
							// Reset the initial value.
							if (searchField.getText().equals(_localizator.getResourceString("INITIAL_SEARCH_VALUE")))  
								searchField.setText("");//$NON-NLS-1$
							searchField.selectAll();
							searchField.requestFocus();
						}
					});
				}
			});

			searchButton.addActionListener(selector);
		}

		
		return topPanel;
	}
	
	private void createTopPanel()
	{		
		// Create the top panel, add a JTextField and a JButton.
		topPanel = new JPanel(new BorderLayout());
		topPanel.setBackground( UIUtils.dunesGray50 );
		topPanel.setOpaque( true );
		
		Border in = new EmptyBorder( 2, 4, 2, 4 );
		Border out = new SoloLineBorder( 5, UIUtils.dunesGrayBorder );
		Border full = new CompoundBorder( out, in );
		topPanel.setBorder( full );
		
		searchField = new JTextField();
		searchField.setUI( new VMOTextFieldUI() );
		searchField.setFont( VCOFonts.FIELD );
		searchField.setText( _localizator.getResourceString("INITIAL_SEARCH_VALUE") );
		
		searchField.addActionListener( new ActionListener() 
		{
		    public void actionPerformed(ActionEvent e)
		    {
		    	actionSearch.actionPerformed( null );
		    }
		});
		
		in = new LineBorder( UIUtils.dunesGrayBorder );
		out = new LineBorder( UIUtils.dunesGray50, 2 );
		searchField.setBorder( VCOBorders.FIELD_EDITABLE );
		
		topPanel.add( searchField );
		topPanel.setPreferredSize( new Dimension( 20, 20 ) );
		
		searchButton = new JButton( UIUtils.getIconImage( this, "/ch/dunes/gui/graphics/buttons/magnify_12x12.png" ) );//$NON-NLS-1$
		searchButton.setPreferredSize( new Dimension( 16, 16 ) );
		searchButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		searchButton.setBorderPainted( false );
		searchButton.setOpaque( false );

		JButton doSearchButton = UIUtils.getActionButton( actionSearch );
		doSearchButton.setText( null );
		doSearchButton.setIcon( UIUtils.getIconImage( this, "/ch/dunes/gui/graphics/buttons/searchfieldArrow_12x12.png" ) );//$NON-NLS-1$
		doSearchButton.setBorder( new EmptyBorder( 2, 2, 1, 0 ) );
		topPanel.add( doSearchButton, BorderLayout.EAST );

		topPanel.add( searchButton, BorderLayout.WEST );
	}
	
	/**
	 * The previous results are cleared first, so a search that matches nothing leaves an empty
	 * table rather than stale rows from the last query.
	 */
	protected void doSearch()
	{
		// Clear the elements.
		elements.clear();
		
		// Find.
		List<PaletteElement> elms = adaptor.findElementMatchingText(searchField.getText());
		
		// Add the found elements to this table model.
		elements.addAll( elms );
		
		// Update the model.
		fireTableDataChanged();
	}
}

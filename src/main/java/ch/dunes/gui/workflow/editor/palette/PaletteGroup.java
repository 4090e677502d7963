/*
 * A named group of palette elements that also acts as a one-column Swing table model, so a table
 * can show each PaletteElement as a row. Adding, removing or replacing elements fires a
 * table-changed event so attached views refresh. The group also owns a lazily built selector
 * button that shows its title and icon and forwards clicks to the listener passed to
 * getSelectorComponent.
 */
package ch.dunes.gui.workflow.editor.palette;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class PaletteGroup extends DefaultTableModel
{
	private static final int      ICON_SIZE   = 16 ;
	private static Icon          _groupIcon  = UIUtils.getIconImage( PaletteGroup.class, "/ch/dunes/gui/graphics/images/workflow-palette-16x16.png" ) ;
 	private String                title;
	private String                description;
	protected List                elements = new Vector() ;
	private transient Vector      listeners = new Vector() ;
	private transient JButton     m_button ;
	private Icon                  icon = _groupIcon ;
	
	public PaletteGroup(String aTitle)
	{
		this.title = aTitle ;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * Recreates an empty list if elements was set to null, so callers never receive null.
	 */
	public List getElements() {
		if ( elements == null )
		  elements = new Vector() ;
		  
		return elements;
	}

	public void setElements(List elements) {
		this.elements = elements;
		fireTableDataChanged() ;
	}
	
	public void addElement( PaletteElement element )
	{
		// PaletteElement does not override equals, so only the very same instance counts as a
		// duplicate.
		if ( !getElements().contains(element))
		{
			getElements().add(element) ;
			fireTableDataChanged() ;
		}
	}

	public void removeElement( PaletteElement element )
	{
		// Reads the field directly, so removing from a null list does nothing instead of creating
		// an empty one first.
		if ( elements!=null && elements.contains( element ))
		{
			getElements().remove(element) ;
			fireTableDataChanged() ;
		}
	}
	
	
	protected JButton createButton() 
	{
		JButton result = new JButton(getTitle());
		result = UIUtils.getActionButton( getTitle(), null, null, null ) ;
		result.setFocusable(false);
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setFont( UIUtils.getNormalTextFont()) ; 
	    result.setIcon( this.icon ) ;
		// The compound border puts the gray line outside and this padding inside: 2 pixels top and
		// bottom, 4 left and right.
		Border in = new EmptyBorder (2, 4, 2, 4);			
		Border out = new SoloLineBorder ( 5 , UIUtils.dunesGrayBorder ) ;
			
		Border full = new CompoundBorder (out, in);
		
		result.setBorder ( full ) ;
		result.setPreferredSize ( new Dimension ( 50, 20 ) ) ;
		result.setBorderPainted ( true ) ;
		return result;
	} 
  
	public JComponent getSelectorComponent(ActionListener selector) 
	{
		// Built on the first call and cached; each later call with a non-null selector registers
		// that listener again, so a listener passed twice fires twice per click.
		if (m_button == null) 
		  m_button = createButton();
		
		if ( selector != null )
		 m_button.addActionListener (selector);
		
		return m_button;
	}

	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	
	public int getColumnCount()
	{
		return 1;
	}
	public int getRowCount()
	{
		if ( elements == null )
		  return 0 ;
		else
		  return elements.size();
	}
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}
	public Class getColumnClass(int columnIndex)
	{
		return PaletteElement.class;
	}
	/**
	 * The column index is ignored because there is only one column; rowIndex must lie in
	 * 0..getRowCount()-1 or the list throws.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return ((PaletteElement)getElements().get(rowIndex)) ;
	}
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	}
	public String getColumnName(int columnIndex)
	{
		return null;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public void setIcon(Icon icon)
	{
		this.icon = icon;
		// Keeps a button that already exists in step with the new icon.
		if ( m_button != null )
		  m_button.setIcon( this.icon ) ;
	}
}

/*
 * Shows a list of objects in a read-only, single-selection JTable. Each column's value comes from
 * evaluating that column's expression string on the row object through Reflector. Titles,
 * expressions and elements live in the outer panel, and BasicModel reads them live, so an update
 * only has to change them and fire the matching table event. Each column has a sort state in
 * m_sorters (0 none, 1 ascending, -1 descending) that header clicks cycle through, and
 * InternalComparator orders the elements by the columns from left to right. BasicModel appends
 * each state as a trailing character to the column name, which HeaderTableCellRenderer strips and
 * shows as an arrow icon.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.reflection.Reflector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class BasicTable extends JPanel {
	private JTable m_table = null ;
	private BasicModel m_model = null ;
	/**
	 * Column titles; their count is the model's column count.
	 */
	private String[] m_columns = null ;
	/**
	 * One expression per column index; columns past its end show the element's toString().
	 */
	private String[] m_methods = null ;
	/**
	 * Copied into a Vector by setDatas and setElements, and sorted in place.
	 */
	private List m_elements = null ;
	/**
	 * Sort state per column, recreated by setupSorters with the same length as m_columns.
	 */
	private int[] m_sorters = null ;

	public BasicTable(  ) {
		this( new String[]{"first"}, new String[] { "toString()" } ) ;
	}

	public BasicTable( String[] columns ) {
		this( columns, new String[] { "toString()" } ) ;
	}

	/**
	 * columns must be non-null, and sorters must exist before createUI because getColumnName
	 * indexes m_sorters.
	 */
	public BasicTable( String [] columns, String [] meth ) {
		super( new GridLayout( 1, 1 ) ) ;
		m_columns = columns ;
		m_methods = meth ;
		setupSorters() ;
		createUI() ;
	}

	public void setDatas( String[] cols, String[] meth ) {
		m_columns = cols ;
		m_methods = meth ;
		// The new all-zero sorters are built before the structure event, so the header reads an
		// array sized for the new columns.
		setupSorters() ;
		m_model.fireTableStructureChanged() ;
		setupSorters() ;
	}

	public void setDatas( String [] cols, String [] meth, List vec ) {
		m_columns = cols ;
		m_methods = meth ;
		setupSorters() ;
		// Not sorted here, because every column has just been reset to unsorted.
		m_elements = new Vector( vec ) ;
		m_model.fireTableStructureChanged() ;
		setupSorters() ;
	}
	public void setElements( Vector v ) {
		if ( v != null ) m_elements = new Vector( v ) ;
		else m_elements = null ;
		// A null list empties the table; otherwise rows are ordered by the current column sort
		// states before the data event.
		doSortElements() ;
		m_model.fireTableDataChanged() ;
	}

	private void setupSorters() {
		int max = m_columns.length ;
		// A new int array is all zeros, so every column starts unsorted.
		m_sorters = new int[max] ;
	}

	private void createUI() {

		m_model = new BasicModel() ;
		m_table = new JTable( m_model ) ;
		JScrollPane scroll = new JScrollPane( m_table ) ;
		m_table.getTableHeader().setDefaultRenderer( new HeaderTableCellRenderer() ) ;
		m_table.setCellSelectionEnabled( false ) ;
		m_table.setColumnSelectionAllowed( false ) ;
		m_table.setShowGrid( false ) ;
		m_table.setShowVerticalLines( false ) ;
		m_table.setShowHorizontalLines( false ) ;
		m_table.setGridColor( UIUtils.dunesGrayBorder ) ;
		m_table.setRowHeight( 20 ) ;
		m_table.setIntercellSpacing( new Dimension( 0, 0 ) ) ;
		m_table.setOpaque( false ) ;

		m_table.setForeground( UIUtils.dunesGrayText ) ;
		m_table.setBackground( UIUtils.dunesGray50 ) ;
		
		m_table.setFont( UIUtils.getNormalTextFont() ) ;
		m_table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION ) ;
		// getColumnClass returns Object for every column, so this renderer draws every cell.
		m_table.setDefaultRenderer( Object.class, new TitleTableCellRenderer() ) ;

		Border inBorder = new LineBorder( UIUtils.dunesGrayBorder, 1 ) ;
		Border outBorder = new EmptyBorder( 1, 1, 1, 1 ) ;
		Border fullBorder = new CompoundBorder( outBorder, inBorder ) ;
		scroll.setBackground( UIUtils.dunesGray50 ) ;
		scroll.getViewport().setBackground( UIUtils.dunesGray50 ) ;
		scroll.setBorder( outBorder ) ;
		scroll.setOpaque( true ) ;
		m_table.setBorder( null ) ;
		add( scroll ) ;

		// clicking a header cycles the column's sort order: none, ascending, descending
		MouseListener headerMouseListener = new MouseAdapter() {
			public void mouseClicked( MouseEvent evt ) {
				if ( SwingUtilities.isLeftMouseButton( evt ) ) {
					// The view index is mapped to the model index so that reordered columns still
					// update the correct sort state.
					int col = m_table.convertColumnIndexToModel( m_table.columnAtPoint( new Point( evt.getX(), evt.getY() ) ) ) ;
					if ( col < m_columns.length ) {
						m_sorters[col]++ ;
						// The state cycles 0 to 1, then 1 becomes 2 and wraps to -1, then -1
						// returns to 0: none, ascending, descending, none.
						if ( m_sorters[col] > 1 ) m_sorters[col] = -1 ;
						doSortElements() ;
						// A structure event, not just a data event, makes the header re-read the
						// column names carrying the new sort suffix.
						m_model.fireTableStructureChanged() ;
					}

				}
			}
		} ;
		m_table.getTableHeader().addMouseListener( headerMouseListener ) ;
	}

	protected void doSortElements() {
		if ( m_elements != null ) {
			Collections.sort( m_elements, createComparator() ) ;
		}
	}

	/**
	 * Factory used by doSortElements for the element ordering.
	 */
	public Comparator createComparator() {
		return new InternalComparator() ;
	}

	public class InternalComparator implements Comparator {
		public int compare( Object o1, Object o2 ) {
			int ret = 0 ;
			// Columns are compared from left to right, and the first non-zero result decides. With
			// sorters {0, -1}, column 0 multiplies to 0 and is skipped. In column 1, values 3
			// versus 5 compare to a negative number, which flips to positive, so the higher value
			// comes first.
			for ( int i = 0; i < m_model.getColumnCount(); i++ ) {
				Object ret1 = getObjectValue( o1, i ) ;
				Object ret2 = getObjectValue( o2, i ) ;

				int val = 0 ;
				// Values that are null, not Comparable, or whose second class is not assignable to
				// the first count as equal.
				if ( ( ret1 != null ) && ( ret2 != null ) && ( ret1.getClass().isAssignableFrom( ret2.getClass() ) )
						&& ( ret1 instanceof Comparable ) )
					val = ( ( Comparable ) ret1 ).compareTo( ret2 ) ;
				val *= m_sorters[i] ;
				if ( val != 0 ) return val ;
			}
			return 0 ;
		}
	}

	public Object getObjectValue( Object o, int col ) {
		Object ret = null ;
		if ( col < m_methods.length ) {
			try {
				ret = Reflector.invokeExpressionOnTarget( m_methods[col], o ) ;
			} catch ( Exception ex ) {
				// A failed expression shows the exception's text as the cell value rather than
				// aborting rendering or sorting.
				ret = "" + ex ;
			}
		} else ret = o.toString() ;
		return ret ;
	}

	public class BasicModel extends DefaultTableModel {
		private boolean init = true ;

		BasicModel(  ) {
		}

		public int getColumnCount() {
			if ( m_columns != null ) return m_columns.length ;
			return 0 ;
		}

		// the trailing character encodes the sort order for the header renderer
		public String getColumnName( int column ) {
			if ( m_columns != null ) {
				if ( column < m_columns.length ) {
					String base = m_columns[column] ;
					// Example: title "Name" sorted ascending becomes "Name+", descending "Name-",
					// unsorted "Name " — always exactly one extra character.
					switch ( m_sorters[column] ) {
						case -1 :
							return base + "-" ;
						case 1 :
							return base + "+" ;
						default :
							return base + " " ;
					}
				}
				// Columns beyond the titles get a bare space, which the header renderer leaves
				// unstripped.
				return " " ;
			}
			return " " ;
		}

		public Class getColumnClass( int columnIndex ) {
			return Object.class ;
		}

		public boolean isCellEditable( int row, int column ) {
			return false ;
		}

		public int getRowCount() {
			if ( !init ) return 0 ;
			if ( m_elements != null ) return m_elements.size() ;
			return 0 ;
		}

		public Object getValueAt( int row, int column ) {
			if ( m_elements != null ) {
				Object o = m_elements.get( row ) ;
				// Without expressions, or for a null element, the cell shows an empty string.
				if ( ( o != null ) && ( m_methods != null ) ) {
					return getObjectValue( o, column ) ;
				}
			}
			return "" ;
		}
	}

	public class HeaderTableCellRenderer extends DefaultTableCellRenderer {
		private Font nFont = null ;
		private Icon iconUp = null ;
		private Icon iconDown = null ;
		private Border fullBorder = null ;
	
		public HeaderTableCellRenderer(  ) {
			super() ;
			nFont = UIUtils.getNormalTextFont() ;
			iconUp = UIUtils.getIconImage( this,
					"/ch/dunes/gui/resources/images/ArrowUp_12.gif" ) ;
			iconDown = UIUtils.getIconImage( this,
					"/ch/dunes/gui/resources/images/ArrowDown_12.gif" ) ;
			Border outBorder = new SoloLineBorder( 3, UIUtils.dunesGray50, 1 );
			Border inBorder = new EmptyBorder( 0, 3, 0, 0 );
			fullBorder = new CompoundBorder( outBorder, inBorder );
		
		}
		public Component getTableCellRendererComponent( JTable table, Object value, boolean sel,
				boolean hasFocus, int row, int column ) {
			super.getTableCellRendererComponent( table, value, sel, hasFocus, row, column ) ;
			// Only String header values are restyled; any other value keeps the default renderer's
			// look.
			if ( value instanceof String ) {
				String display = ( String ) value ;
				setIcon( null ) ;
				// Length over 1 keeps the bare " " of an untitled column intact, while "Name+"
				// becomes "Name" with the down-arrow image.
				if ( display != null && display.length() > 1 ) {

					switch ( display.charAt( display.length() - 1 ) ) {
						case '+' :
							setIcon( iconDown ) ;
							break ;
						case '-' :
							setIcon( iconUp ) ;
							break ;
						default :
							setIcon( null ) ;
							break ;
					}
					display = display.substring( 0, display.length() - 1 ) ;
				}
				setText( display ) ;
				setOpaque( true ) ;
				setHorizontalAlignment( SwingConstants.LEFT ) ;
				setBackground( UIUtils.dunesGrayBorder );
				setForeground( UIUtils.dunesControlBorder ) ;
				setBorder( fullBorder ) ;

			}
			return this ;
		}

	}
	public class TitleTableCellRenderer extends DefaultTableCellRenderer {
		private Font nFont = null ;
		private Icon iconYes = null ;
		private Icon iconNo = null ;

		public TitleTableCellRenderer(  ) {
			super() ;
			nFont = UIUtils.getNormalTextFont() ;
			iconYes = UIUtils.getIconImage( this, VCOIcons.CHECKED ) ;
			iconNo = UIUtils.getIconImage( this, VCOIcons.UNCHECKED ) ;
		}

		public Component getTableCellRendererComponent( JTable table, Object value, boolean sel,
				boolean hasFocus, int row, int column ) {
			super.getTableCellRendererComponent( table, value, sel, hasFocus, row, column ) ;
			setBorder( null ) ;
			// Every column except the last gets a separator border on its right side.
			if ( column < table.getColumnCount() - 1 ) {
				setBorder( new SoloLineBorder( 3, UIUtils.dunesGrayBorder , 1 ) ) ;
			}
			setOpaque( false ) ;
			setHorizontalAlignment( SwingConstants.LEFT ) ;
			setIcon( null ) ;
			// Strings get a leading space, numbers are right-aligned with a trailing space, and
			// booleans are centred as check icons with no text. Other types keep the text set by
			// the superclass.
			if ( value instanceof String ) {
				String display = ( String ) value ;
				setText( " " + display ) ;
				setIcon( null ) ;
			} else if ( value instanceof Number ) {
				setHorizontalAlignment( SwingConstants.RIGHT ) ;
				setText( value + " " ) ;
				setIcon( null ) ;
			} else if ( value instanceof Boolean ) {
				setHorizontalAlignment( SwingConstants.CENTER ) ;
				setText( null ) ;
				Icon i = ( ( ( Boolean ) value ).booleanValue() ) ? iconYes : iconNo ;
				setIcon( i ) ;
			}
			return this ;
		}

	}

}

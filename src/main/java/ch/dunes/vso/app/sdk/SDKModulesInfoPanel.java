/*
 * Read-only three-column table listing SDK modules by name, version and description on the control
 * background colour. The inner model holds no rows of its own and reads straight from the array
 * given to setModuleInfos; reloadData makes the table reread it. Escape while the table or a child
 * has focus disposes the enclosing window.
 */
package ch.dunes.vso.app.sdk;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMATableCell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class SDKModulesInfoPanel extends JPanel {
	Localizator 		_localizator = new Localizator( getClass().getClassLoader(), "ch/dunes/vso/app/resources/VSO");
	
	/**
	 * Null until setModuleInfos is called; the model then reports zero rows.
	 */
	private ModuleInfo[] 	m_moduleInfos;
	private boolean			editable;
	
	private LocalTableModel tableModel;
	private JTable 			table;
	
	
	public SDKModulesInfoPanel() {
		super(new BorderLayout());
		initialize();
	}
	
	
	private void initialize() {
		
		tableModel = new LocalTableModel();
		table = new JTable(tableModel);
		// Column order is fixed so the model's column indexes always match the displayed columns.
		table.getTableHeader().setReorderingAllowed(false);
		
		JScrollPane scroll = new JScrollPane(table);
		scroll.setBorder(new EmptyBorder(0,0,0,0));
		scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
		
		table.setBackground(UIUtils.dunesControlBackground);
		table.setForeground(Color.black);
		table.setRowHeight(19);
		
		setBackground(UIUtils.dunesControlBackground);
		
		add(scroll, BorderLayout.CENTER);

		Action closeAction = new AbstractAction() {
	        public void actionPerformed( ActionEvent evt ) {
	        	// Closes whichever window contains the table, not just this panel.
	        	UIUtils.getParentWindow(table).dispose();
	        }
		};
	
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "escape");
		table.getActionMap().put("escape", closeAction);
	}


	private class LocalTableModel extends DefaultTableModel {
		
		/**
		 * Fixed columns: 0 is icon plus name, 1 is version, 2 is description.
		 */
		public int getColumnCount() {
			return 3;
		}
		

		public boolean isCellEditable(int row, int column) {
			return false;
		}
		

		/**
		 * Columns outside 0 to 2 get an empty header.
		 */
		public String getColumnName(int column) {
			String colName = "";
			
			switch(column) {
				case 0:
					colName = _localizator.getResourceString("NAME_COLUMN");
					break;
					
				case 1:
					colName = _localizator.getResourceString("VERSION_COLUMN");
					break;
				
				case 2:
					colName = _localizator.getResourceString("DESCRIPTION_COLUMN");
					break;
			}
			
			return colName;
		}
		

		public int getRowCount() {
			if(SDKModulesInfoPanel.this == null || SDKModulesInfoPanel.this.m_moduleInfos == null) {
				return 0;
			} else {
				return SDKModulesInfoPanel.this.m_moduleInfos.length;
			}
		}
		

		/**
		 * Row indexes the array directly, so it must be below getRowCount. Column 0 returns a
		 * two-element array of the module icon and name rather than a single value.
		 */
		public Object getValueAt(int row, int column) {
			ModuleInfo mi = SDKModulesInfoPanel.this.m_moduleInfos[row];
			
			switch(column) {
				case 0:
					Icon icon = ModuleInfoHelper.getModuleIcon(mi);

					if(icon instanceof ImageIcon) {
					}
					
					return new Object[] {
							icon,
							mi.getModuleName()
						   };
					
				case 1:
					return mi.getModuleVersion();
					
				case 2:
					return mi.getModuleDescription();
			}
			
			return "";
		}
	}
	
	
	public void setHeaderCellRenderer(TableCellRenderer renderer) {
		table.getTableHeader().setDefaultRenderer(renderer);
	}
	
	
	/**
	 * Column 0 gets its own VMATableCell for the icon and name pair, while the given renderer
	 * draws version and description; the data is then reloaded so the new renderers paint.
	 */
	public void setCellRenderer(TableCellRenderer renderer) {
		VMATableCell cell = new VMATableCell();
		
		table.getColumnModel().getColumn(0).setCellRenderer(cell);
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		table.getColumnModel().getColumn(2).setCellRenderer(renderer);
		
		reloadData();
	}
	
	
	public void reloadData() {
		tableModel.fireTableDataChanged();
	}
	

	/**
	 * The array reference is kept, not copied, so later edits to it appear after the next
	 * reloadData; null becomes an empty array, giving zero rows.
	 */
	public void setModuleInfos( ModuleInfo[] mi ) {
		m_moduleInfos = mi;
		
		if ( m_moduleInfos == null ) {
			m_moduleInfos = new ModuleInfo[] { };
		}
		
		reloadData();
	}
}

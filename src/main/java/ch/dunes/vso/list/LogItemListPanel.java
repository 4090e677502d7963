/*
 * Lists log items with their text, a severity cell and a timestamp, and shows the long-form date
 * and time as the selected item's information. The icons the cells use are loaded in initialize,
 * so rendering depends on that having run first. A main method builds a demo frame with four
 * sample items of different severities.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.LogItem;
import ch.dunes.model.dunes.Policy;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.gui.VMATableCell;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

public class LogItemListPanel extends GenericListPanel {

	private Icon logIcon;
	private Icon emptyIcon;
	private Icon infoIcon;
	private Icon warningIcon;
	private Icon errorIcon;
	
	/**
	 * Shared by all instances; formats the information-pane time in long date and long time style,
	 * while column 2 uses TimeHelper.formatDate instead.
	 */
	private static DateFormat _timeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG);

	
	protected void initialize()
	{
		super.initialize();

		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Column 1, the severity cell, is rendered left-aligned.
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
		
		//log and severity icons...
		this.emptyIcon= UIUtils.getIconImage(this, VCOIcons.EMPTY);		
		// Every row shows this same event icon in column 0; the other four icons are picked per
		// severity by getPolicyInfoCell.
		this.logIcon= UIUtils.getIconImage(this, VCOIcons.POLICIES.EVENT);		
		this.infoIcon=UIUtils.getIconImage(this, VCOIcons.EVENTLOG.INFO); 
		this.warningIcon = UIUtils.getIconImage(this, VCOIcons.EVENTLOG.WARNING);
		this.errorIcon= UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR);
	}

	
	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationKeys(Object)
	 */
	protected String[] getInformationKeys(Object value) {
		String[] keys= {_localizator.getResourceString("TIME")}; 
		return keys;
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationValues(Object)
	 */
	protected String[] getInformationValues(Object value) 
	{
		LogItem li=(LogItem)value;
		String time=_timeFormat.format(li.getWhen().getTime());
		String[] values={time};
	
		return values;
	}

	protected Comparable getComparisonValue(int column,Object object)
	{
		LogItem li=(LogItem)object;
		switch(column)
		{
		case 0:
			return li.getText();
		case 1:
			// Severity sorts by its integer value, boxed to be Comparable, not by the localized
			// label shown in the cell.
			return new Integer(li.getSeverity());
		case 2:
			return li.getWhen().getTime();
		default:
			return "";
	
		}

	}
	protected String[] getColumnsTitle() {
		String[] values={_localizator.getResourceString("DESCRIPTION"),_localizator.getResourceString("INFO_COLUMN"),_localizator.getResourceString("TIME")}; 
		
		return values;
	}

	/**
	 * Returns the icon and localized label for the item's severity as a two-element pair; debug
	 * uses the blank icon, and any unlisted severity gives a null icon with empty text.
	 */
	private Object[] getPolicyInfoCell(LogItem item)
	{
		Icon i=null;
		String text="";
		
		// determine icon to show based on the log item severity
		switch(item.getSeverity())
		{
			case LogItem.SEVERITY_DEBUG:
				i=emptyIcon;
				text = _localizator.getResourceString("SEVERITY_DEBUG");
				break;

			case LogItem.SEVERITY_INFO:
				i=infoIcon;
				text = _localizator.getResourceString("SEVERITY_INFO");
				break;

			case LogItem.SEVERITY_WARNING:
				i=warningIcon;
				text = _localizator.getResourceString("SEVERITY_WARNING");
				break;

			case LogItem.SEVERITY_ERROR:
				i=errorIcon;
				text = _localizator.getResourceString("SEVERITY_ERROR");
				break;

			default:
				i=null;
				text = "";
		}
		return new Object[]{i,text};
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getObjectValue(Object, int)
	 */
	protected Object getObjectValue(Object value, int column) 
	{
		LogItem li=(LogItem)value;
		switch (column)
		{
			case 0:
				return new Object[]{logIcon,li.getText()};

			case 1:
				return getPolicyInfoCell(li);

			case 2:
				return TimeHelper.formatDate(li.getWhen().getTime());
		}
		return "";
	}

	/**
	 * Searches in the log item text.
	 * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
	 */
	protected boolean matchSearch(Object value, String search) {
		LogItem li=(LogItem)value;
		// Unlike the other list panels this match is case-sensitive: searching for "warning" does
		// not find "Warning one".
		if(li.getText().indexOf(search)!=-1)
			return true;
		
		return false;
	}
	
	public static void main(String[] args)
	{
		UIUtils.setDunesLookAndFeel();
		
		JFrame f=new JFrame("Policies"); /*$NON-NLS-1$*/ 
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().setLayout(new BorderLayout());
		LogItemListPanel view=new LogItemListPanel();
		// In the demo only the item with id "3" is selectable.
		view.setGenericListPanelAdaptor(new GenericListPanelAdaptor()
		{
		
			public boolean isElementSelectable( GenericListPanel panel,Object element)
			{
				if(((LogItem)element).getId().equals("3"))
					return true;
	
				return false;
			}
		});
		Policy pol=new Policy(null,"1");
		pol.setName("host-2.test.example");
		
		
		Vector vms=new Vector();
		
		LogItem li=new LogItem(null,"2");
		li.setText("Information one");
		// Timestamps are now plus 10, 100, 200 and 1000 ms in turn, so sorting by time keeps the
		// order in which items are added.
		li.setTimestampe(System.currentTimeMillis()+10);
		li.setSeverity(LogItem.SEVERITY_INFO);
		
		vms.add(li);
		
		li=new LogItem(null,"3");
		li.setText("Warning one");
		li.setTimestampe(System.currentTimeMillis()+100);
		li.setSeverity(LogItem.SEVERITY_WARNING);
		
		vms.add(li);
		
		li=new LogItem(null,"4");
		li.setText("Error super bestial");
		li.setTimestampe(System.currentTimeMillis()+200);
		li.setSeverity(LogItem.SEVERITY_ERROR);
		
		vms.add(li);
		
		li=new LogItem(null,"5");
		li.setText("Simple debug text");
		li.setTimestampe(System.currentTimeMillis()+1000);
		li.setSeverity(LogItem.SEVERITY_DEBUG);
		
		vms.add(li);
		
		// Elements are set after the adaptor, then the panel fills the centre of a 640 by 480
		// frame.
		view.setElements(vms);
		
		f.getContentPane().add(view,BorderLayout.CENTER);
		f.setBounds(100,100,640,480);
		
		f.setVisible(true);	
	}
	
}

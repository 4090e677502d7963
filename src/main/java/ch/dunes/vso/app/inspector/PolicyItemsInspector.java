/*
 * Shows policy items as a three-column table of tag, display name and description. setEditorValue
 * passes a List straight to the panel, or null for any other value. The panel then asks the inner
 * subclass for column titles, cell values and sort values for each item. Both value methods go
 * through getDisplayName, so the name column sorts by the same text it shows.
 */
package ch.dunes.vso.app.inspector;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.Inspector;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PolicyItemsInspector implements Inspector {
	/**
	 * Shared by all instances; the column titles are read from this bundle.
	 */
	private static Localizator _localizator = new Localizator(PolicyItemsInspector.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");  //$NON-NLS-1$

	private PolicyItemListPanel listPanel = new PolicyItemListPanel();
	
	public PolicyItemsInspector() {
		// Filter and info panels are hidden; matchSearch matches nothing and the information
		// methods return empty arrays.
		listPanel.setFilterPanelVisible(false);
		listPanel.setInfoPanelVisible(false);
		listPanel.setMinimumSize(new Dimension(100, 100));

		Border inBorder = new LineBorder(UIUtils.dunesGrayBorder);
		Border outBorder = new EmptyBorder(4, 0, 4, 0);
		listPanel.setBorder(new CompoundBorder(outBorder, inBorder));
	}
	
	public void setEditorValue(Object val){
		if(val instanceof List){
			List elements = (List)val;
			listPanel.setElements(elements);
		} else {
			listPanel.setElements((List)null);
		}
	}
	
	public JComponent getComponent(boolean editableMode, boolean isSelected){		
		return listPanel;
	}
	
	class PolicyItemListPanel extends GenericListPanel{
		protected String[] getInformationKeys(Object value){
			return new String[0];	
		}
		protected String[] getInformationValues(Object value){
			return new String[0];	
		}
		protected Comparable getComparisonValue(int column, Object object){
			PolicyItem item = (PolicyItem)object;
			switch(column){
			case 0: return item.getTag();
			case 1: return getDisplayName(item);
			case 2: return item.getDescription();
			// Columns past 2 sort as an empty string.
			default: return "";
			}
		}
		protected String[] getColumnsTitle(){
			return new String[]{
					_localizator.getResourceString("TAG"),
					_localizator.getResourceString("NAME"),
					_localizator.getResourceString("DESCRIPTION")
			};
		}
		protected Object getObjectValue(Object value, int column){
			PolicyItem item = (PolicyItem)value;
			switch(column){
			case 0: return item.getTag();
			case 1: return getDisplayName(item);
			case 2: return item.getDescription();
			default: return "";
			}
		}
		
		protected boolean matchSearch(Object value, String string){
			return false;	
		}
	}
	
	/**
	 * An object item with an object reads as that object's best matching type and display value
	 * joined by a dash. An object item with no object and TYPE_ANY reads as a fixed not-set text,
	 * and a schedule item reads as Timer. Every other item, including an object item with no
	 * object and another type, falls back to its own display name.
	 */
	private String getDisplayName(PolicyItem item){
		if(item instanceof PolicyItemObject){
			PolicyItemObject pio = (PolicyItemObject)item;
			Object obj = pio.getObject();
			if(obj != null){
				String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(obj);
				String name = TypeConverter.getSharedConverter().toDisplayValue(obj);
				return type + " - " + name;
			} else if(pio.getType() == PolicyItemObject.TYPE_ANY){
				return "Any - Not set ";
			}
		} else if(item instanceof PolicyItemSchedule){
			PolicyItemSchedule pis = (PolicyItemSchedule)item;
			return "Timer";
		}
		return item.getDisplayName();
	}
}

/*
 * Presents a read-only attributes view for an inspected value. setEditorValue keeps the given List
 * and reloads the view. The inspector registers itself as the view's delegate, so getAttributes
 * hands that same list back to the view. getComponent returns the one view built in the
 * constructor whatever flags it gets.
 */
package ch.dunes.vso.app.inspector;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.Inspector;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.vso.attributes.editor.AttributesView;
import ch.dunes.vso.attributes.editor.AttributesViewDelegate;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class AttributesInspector implements Inspector, AttributesViewDelegate {
	private AttributesView attributesView = new AttributesView(false);
	private List elements;
	
	public AttributesInspector() {
		attributesView.setOpaque(false);
		attributesView.setMinimumSize(new Dimension(100, 100));
		attributesView.setEditable(false);
		attributesView.setDelegate(this);

		Border inBorder = new LineBorder(UIUtils.dunesGrayBorder);
		Border outBorder = new EmptyBorder(4, 0, 4, 0);
		// An empty 4-pixel band above and below surrounds the gray line border.
		attributesView.setBorder(new CompoundBorder(outBorder, inBorder));
	}
	
	public void setEditorValue(Object val){
		// Values that are not a List are ignored, so the last list stays shown.
		if(val instanceof List){
			elements = (List)val;
			attributesView.reloadAll();
		}
	}
	
	public JComponent getComponent(boolean editableMode, boolean isSelected){		
		return attributesView;
	}
	
	public IVSOFactoryClient getFactory(AttributesView view) {
		return null;
	}
	
	public List<Attribute> getAttributes(AttributesView view) {
		return elements;
	}
	
	public boolean isAttributeNameValid(IParameter original, String newName){
		return true;
	}
	
	public boolean navigateConfigurationElement(AttributesView view, ConfigurationElement element, String key){
		return false;
	}
}

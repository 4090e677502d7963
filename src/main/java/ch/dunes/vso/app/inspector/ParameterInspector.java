/*
 * Presents a read-only function parameter view for an inspected value. setEditorValue keeps the
 * given List and reloads the view, and the inspector, as the view's delegate, returns that list
 * from getParameters. The add, remove and modify callbacks are empty, so nothing from the view is
 * written back.
 */
package ch.dunes.vso.app.inspector;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.Inspector;
import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.vso.param.editor.FunctionParameterView;
import ch.dunes.vso.param.editor.FunctionParameterViewDelegate;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ParameterInspector implements Inspector, FunctionParameterViewDelegate{
	private FunctionParameterView parameterView = new FunctionParameterView(false, false);
	private List elements;
	
	public ParameterInspector() {
		parameterView.setMinimumSize(new Dimension(100, 100));
		parameterView.setEditable(false);
		parameterView.setDelegate(this);
		
		Border inBorder = new LineBorder(UIUtils.dunesGrayBorder);
		Border outBorder = new EmptyBorder(4, 0, 4, 0);
		// A 4-pixel empty margin above and below sits outside a gray line border.
		parameterView.setBorder(new CompoundBorder(outBorder, inBorder));
	}

	public void setEditorValue(Object val){
		// A non-List value leaves the previous list in place.
		if(val instanceof List){
			elements = (List)val;
			parameterView.reloadAll();
		}
	}

	public JComponent getComponent(boolean editableMode, boolean isSelected){		
		return parameterView;
	}

	public void didAddParameter(FunctionParameterView view, ScriptModuleParameter parameter){}
	public void didRemoveParameter(FunctionParameterView view, Collection parameters){}
	public void didModifyParameter(FunctionParameterView view, ScriptModuleParameter parameter, ScriptModuleParameter oldValue){}
	/**
	 * The raw list is returned unchecked; it is null until a List has been set.
	 */
	public List<ScriptModuleParameter> getParameters(FunctionParameterView view){
		return elements;
	}

	public boolean isParameterNameValid(IParameter original, String newName){
		return true;
	}
}

/*
 * Carries a selection change from a GenericListPanel: the newly selected elements, an optional
 * previous selection and a column index. getListPanel casts the source back, so the source must be
 * a GenericListPanel.
 */
package ch.dunes.vso.list;

import java.util.EventObject;

/**
 * Event for GenericListPanel.
 */
public class ListPanelEvent extends EventObject {

	private Object[]  targetNew;
	private Object[]  targetOld;
	private int       column;
	
	public ListPanelEvent(Object source, int column, Object[] targetNew, Object[] targetOld){
		super(source);
		this.targetOld = targetOld;
		this.targetNew = targetNew;
		this.column = column;
	}

	public ListPanelEvent(Object source, int column, Object[] targetNew){
		this(source,column,targetNew,null);
	}
	
	public Object getElement(){
		// Returns the first newly selected element, or null when the new selection is null or
		// empty.
		if (targetNew!=null && targetNew.length>0) return targetNew[0];
		return null;
	}

	public Object[] getNewSelectedElements(){
		return targetNew;
	}

	public Object[] getOldSelectedElements(){
		return targetOld;
	}

	public GenericListPanel getListPanel(){
		return (GenericListPanel)getSource();
	}
}

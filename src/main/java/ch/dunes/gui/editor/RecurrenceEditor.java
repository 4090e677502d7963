/*
 * Adapts a recurrence pattern panel to the factory editor contract: setEditorValue loads a
 * RecurrencePattern into the panel, and endEdition or any change in the panel saves the panel's
 * pattern back. Each panel change also fires an ActionEvent, carrying the configured action
 * command, to the registered action listeners. The factory, OGNL map and not-set text are only
 * stored.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.date.recurrence.RecurrencePatternEditorPanel;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.RecurrencePattern;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

public class RecurrenceEditor extends RecurrencePatternEditorPanel implements FactoryEditor{

    private RecurrencePattern internalValue;
    
    private IVSOFactoryClient factory;

    private String noSetText;
    
    private Map<String, ?> ognlMap;
    
    public RecurrenceEditor(){
    	super();
    	this.setMinimumSize(new Dimension(200,200));
        setOpaque(false);
        setShowTitle(false);
    }
    
	public void setEditorValue(Object val) {
		this.internalValue=(RecurrencePattern)val;
		
		// A null value is replaced by an empty one-time pattern so the panel has a pattern to
		// show; if building it throws ParseException, the trace is printed and internalValue stays
		// null.
		if (internalValue==null){
			try{
				internalValue=new RecurrencePattern("", "one-time");
			}catch( ParseException pe){
				pe.printStackTrace();
			}
		}
		setRecurrencePattern(this.internalValue,null);
	}

	public Object getEditorValue() {
		return this.internalValue;
	}

	/**
	 * Zero lets ParameterTableCellEditor.isCellEditable accept any mouse event, since every click
	 * count is at least zero.
	 */
	public int clickCount() {
		return 0;
	}

	public void endEdition() {
		
		try{
			// A ParseException from saving is only printed, so the call returns normally whether
			// or not the save succeeded.
			saveRecurrencePattern();
		}catch(ParseException e){
			e.printStackTrace();
		}
	}

	/**
	 * isSelected is ignored; the panel itself is returned with editing switched on or off.
	 */
	public JComponent getComponent(boolean editableMode, boolean isSelected) {
		setEditable(editableMode);
		return this;
	}

	protected EventListenerList listenerList=new EventListenerList();
	
	protected String actionCommand;
	
	public void setActionCommand(String val){
		this.actionCommand=val;
	}
	
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }
    
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }
    
    /**
     * notify all listeners that have registered interest for
     * notification on this event type.
     *
     * @see EventListenerList
     */
    public void fireActionPerformed() {
        ActionEvent ae=new ActionEvent(this,ActionEvent.ACTION_PERFORMED,this.actionCommand);
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // The listener list stores class and listener pairs, so even indices hold the class
            // and the next index holds its listener, which is why the loop steps by two.
            if (listeners[i]==ActionListener.class) {
                ((ActionListener)listeners[i+1]).actionPerformed(ae);
            }
        }
    }
    
	protected void valueChanged() {
		super.valueChanged();
		try{
			saveRecurrencePattern();
		}catch(ParseException e){
			e.printStackTrace();
		}
		// listenerList is set by a field initializer, which runs only after the superclass
		// constructor, so a call made during that constructor finds it null and fires nothing.
		if (listenerList != null ){
			fireActionPerformed();
		}
	}

	public void revalidateEditor() {
	}

	public void selectAll() {
	}

	public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
		this.ognlMap = ognlMap;
		
	}

	public void setFactory(IVSOFactoryClient factory) {
		this.factory = factory;
	}

	public String getNotSetText() {
		return this.noSetText;
	}

	public void setNotSetText(String txt) {
		this.noSetText = txt;
	}
}

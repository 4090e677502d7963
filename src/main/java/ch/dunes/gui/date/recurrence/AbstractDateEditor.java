/*
 * A base panel for recurrence editors that hold a variable-length list of date/time fields, each
 * row paired with its own remove button. Two vectors, timeField and removeButtons, are kept the
 * same length and aligned by index. addNewField, removeSelectedField and setPattern always change
 * both together, and refreshPanel rebuilds the visible grid from them. Subclasses supply the field
 * type and a mode number. getPattern hands clones of the fields' calendars, with that mode, to
 * RecurrencePattern.formatPattern, and setPattern parses a string back into rows. Changes reach
 * the owning RecurrencePatternEditorPanel through notifyValueChanged.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.date.DateTimeField;
import ch.dunes.util.Localizator;
import ch.dunes.util.RecurrencePattern;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * Base recurrence editor built from a list of date/time fields.
 * 
 */
public abstract class AbstractDateEditor extends JPanel implements RecurrenceEditor, ActionListener {
    /**
     * Uses the same class loader and resource path as RecurrencePatternEditorPanel, so both read
     * their labels from one bundle.
     */
    private static Localizator _localizator = new Localizator(RecurrencePatternEditorPanel.class.getClassLoader(),
			"ch/dunes/gui/date/recurrence/RecurrenceEditor");

	/**
	 * Index i here and index i in removeButtons make up one row; every iteration below walks both
	 * in step.
	 */
	private Vector<DateTimeField> timeField = new Vector<DateTimeField>();
    private Vector<JButton> removeButtons = new Vector<JButton>();
	
    private JPanel fieldPanel;
        
    /**
     * setupFields applies this to every row, so rows created later pick it up at the next refresh.
     */
    private boolean editable = true; 

    private RecurrencePatternEditorPanel editorPanel;
    
    private JToolBar toolBar;
    
	/**
	 * Appends a new field and rebuilds the grid.
	 */
	private Action actionCreateNewField = new AbstractAction(_localizator.getResourceString("ADD_ENTRY")) {
		public void actionPerformed(ActionEvent e) {
			addNewField();
			refreshPanel();
		}
	}; 
	
	/**
	 * The button that fired is the event source, and removeSelectedField uses it to find which row
	 * to drop.
	 */
	private Action actionRemoveSelectedField = new AbstractAction(_localizator.getResourceString("DELETE_ENTRY")) {
		public void actionPerformed(ActionEvent e) {
			removeSelectedField((JButton)e.getSource());
		}
	};
	
    /**
     * initialize runs before editorPanel is set; with no rows yet, refreshPanel only hides
     * fieldPanel and needs no owner.
     */
    public AbstractDateEditor(RecurrencePatternEditorPanel ep) {
    	super(new BorderLayout());
    	initialize();  
    	editorPanel = ep;    	
    }
    
    private void initialize() {   
    	setOpaque(false);
    	fieldPanel = new JPanel();
    	fieldPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
    	fieldPanel.setOpaque(false);
    	JScrollPane scroll = new JScrollPane(fieldPanel);
		scroll.getViewport().setOpaque(false);
    	scroll.setOpaque(false);   	
    	scroll.setBorder(new EmptyBorder(4,4,4,4));
    	add(scroll, BorderLayout.CENTER);
    	
    	JButton addButton =  UIUtils.getActionButton(actionCreateNewField);	    		    
    	addButton.setBorder(new EmptyBorder(1, 1, 1, 1));
    	
    	toolBar = new JToolBar();
    	toolBar.setRollover(true);
    	toolBar.setFloatable(false);
    	toolBar.add(addButton);
    	add(toolBar, BorderLayout.NORTH);
    	    	
    	refreshPanel();
    }
    
    private void refreshPanel() {
    	// With no rows, the panel is hidden instead of being laid out, and setupFields is skipped.
    	if (timeField.size()>0) {    		
    		fieldPanel.setVisible(true);
    		GridBagLayout layout = new GridBagLayout();
    		GridBagConstraints c = new GridBagConstraints();
    		c.fill = GridBagConstraints.HORIZONTAL;
    		c.anchor = GridBagConstraints.NORTH;
    		c.weightx = 1;    		
    		int pos = 0;
    		// Each refresh discards the wrapper panels and builds new ones around the same field
    		// and button objects.
    		fieldPanel.removeAll();	       		
    		fieldPanel.setLayout(layout);    		
	    	for (int i=0; i<timeField.size(); i++) {	    			    		
	    		JPanel panel = new JPanel(new BorderLayout());	    		
	    		panel.setOpaque(false);
	    		JButton remove = removeButtons.get(i);
	    		DateTimeField field = timeField.get(i); 	    		
		    	panel.add(field);		    		
		    	panel.add(remove, BorderLayout.EAST);
		    	panel.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
		    	// pos follows i, so three rows take grid rows 0, 1 and 2, and the filler takes row
		    	// 3.
		    	c.gridy = pos;	    		
		    	layout.setConstraints(panel, c);
		    	fieldPanel.add(panel);		    	
		    	pos++;
	    	}
	    	// Filler taking the remaining vertical space
	    	c.gridy = pos;    		    	
	    	c.fill = GridBagConstraints.BOTH;
	    	// Only the filler has a nonzero weighty, so the rows keep their preferred height and
	    	// stay packed at the top.
	    	c.weighty = 1;
	    	JComponent south = Box.createVerticalBox();	    		
	    	south.setOpaque(false);
	    	layout.setConstraints(south, c);
	    	fieldPanel.add(south);

	    	revalidate();
			repaint();
	    	// Reapplies the editable flag so that rows added after setEditable(false) are locked
	    	// as well.
	    	setupFields();
    	} else {
    		fieldPanel.setVisible(false);    		
    	}
    }
    
    private JButton createRemoveButton() {
    	JButton remove = new RolloverButton(actionRemoveSelectedField);
    	remove.setIcon(UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/delete_12x12.png"));
    	remove.setToolTipText(_localizator.getResourceString("DELETE_ENTRY"));    	
    	// The text is cleared because the shared action would otherwise show its DELETE_ENTRY name
    	// beside the icon.
    	remove.setText(null);
    	remove.setPreferredSize(new Dimension(18, 18));
    	remove.setFocusable(false);
    	return remove;
    }
    
    /**
     * Does not refresh the panel; every caller runs refreshPanel after adding.
     */
    private DateTimeField addNewField() {
    	DateTimeField newField = createTimeField();
    	JButton remove = createRemoveButton();
    	timeField.add(newField);
    	removeButtons.add(remove);
    	return newField;
    }
    
    /**
     * Compares by identity while walking both iterators in step; each button comes from one
     * addNewField call, so at most one row matches.
     */
    private void removeSelectedField(JButton source) {    	 
    	Iterator<JButton> cbIter = removeButtons.iterator();
    	Iterator<DateTimeField> fieldIter = timeField.iterator();
    	while (cbIter.hasNext()) {
    		JButton but = cbIter.next();
    		DateTimeField field = fieldIter.next();
    		if (but==source) {    			
    			cbIter.remove();
    			fieldIter.remove();    				
    		}
    	}
    	refreshPanel();
    }
            
    /**
     * Called once per row, so each call must return a new component, because a Swing component can
     * have only one parent.
     */
    protected abstract DateTimeField createTimeField();
    /**
     * The mode passed to RecurrencePattern when formatting and parsing this editor's rows.
     */
    protected abstract int getMode();
	    
	/**
	 * Reapplies the editable state and tells the owning panel that the value changed.
	 */
	public void actionPerformed(ActionEvent e) {
		setupFields();
		notifyValueChanged();
	}
    
    /**
     * Relies on both vectors having equal length; if there were fewer fields than buttons,
     * fieldIter.next() would throw.
     */
    private void setupFields () {
    	Iterator<JButton> cbIter = removeButtons.iterator();
    	Iterator<DateTimeField> fieldIter = timeField.iterator(); 	  
    	while (cbIter.hasNext()) {
    		JButton but = cbIter.next();
    		DateTimeField field = fieldIter.next();
   			field.setEditable(editable);   					
   			but.setEnabled(editable);    		    			
    	}
    }
    
	/**
	 * @see ch.dunes.gui.date.recurrence.RecurrenceEditor#getPattern()
	 */
	public String getPattern() {
		List<Calendar> calendars = new Vector<Calendar>();
		for (int i=0; i<timeField.size(); i++) {
			// Clones, so formatPattern works on copies rather than on the calendars the fields
			// hold; with no rows the list is empty.
			Calendar cal = (Calendar)timeField.get(i).getCalendar().clone();
			calendars.add(cal);
		}
		return RecurrencePattern.formatPattern(calendars, getMode());
	}

	/**
	 * @see ch.dunes.gui.date.recurrence.RecurrenceEditor#setPattern(java.lang.String, java.util.Date)
	 */
	public void setPattern(String value, Date referenceDate) {
		try {
			// If parsing fails, the clears below never run, so the existing rows stay and only the
			// stack trace is printed.
			List calendars = RecurrencePattern.parsePattern(value, getMode(), null);
			int i=0;
			// Both vectors are cleared together to keep rows aligned.
			timeField.clear();
			removeButtons.clear();
			for (Iterator iter = calendars.iterator(); iter.hasNext();) {
				DateTimeField field = addNewField();
				Calendar cal = (Calendar)iter.next();
				field.setCalendar(cal);
				i++;
			}	
			refreshPanel();
		} catch (ParseException e) {
			e.printStackTrace();			
		}
		// Whether parsing failed on an empty editor or returned nothing, at least one row exists
		// afterwards.
		if (timeField.size()==0) {
		    DateTimeField field = addNewField();
		    Calendar cal = Calendar.getInstance();
		    // Example: called at 14:37, the new field holds today at 00:00:00.000.
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    cal.set(Calendar.MILLISECOND, 0);
		    field.setCalendar(cal);	
		    refreshPanel();
		}
	}
   
	/**
	 * @see ch.dunes.gui.date.recurrence.RecurrenceEditor#initDefaults()
	 */
	public void initDefaults() {		
		// Rows already present are kept, so an editor keeps its entries when the user switches
		// mode away and back.
		if (timeField.size()==0) {
		    DateTimeField field = addNewField();
		    Calendar cal = Calendar.getInstance();		    
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    cal.set(Calendar.MILLISECOND, 0);
		    field.setCalendar(cal);		    
		    refreshPanel();
		}		
	}
	
	/**
	 * @see ch.dunes.gui.date.recurrence.RecurrenceEditor#setEditable(boolean)
	 */
	public void setEditable(boolean value) {
		// The flag is stored first because setupFields and later refreshes read it; hiding the
		// toolbar and disabling the action both block adding rows.
		this.editable = value;
		toolBar.setVisible(value);
		actionCreateNewField.setEnabled(value);
		setupFields();
	}
	
	public JComponent getEditorComponent() {
		return this;
	}
	
	protected void notifyValueChanged() {
		// The owner is null only if the editor was built without one.
		if (editorPanel!=null) {
			editorPanel.valueChanged();
		}
	}
}

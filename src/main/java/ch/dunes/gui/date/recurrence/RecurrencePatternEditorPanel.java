/*
 * A panel that pairs a combo box of recurrence modes with a zone showing the editor for the
 * selected mode, and moves a RecurrencePattern in and out of those editors. One editor per mode is
 * built up front and reused, and modeDidChanged swaps the matching one into the zone only when the
 * selection changes. setRecurrencePattern selects the pattern's mode and loads its string into
 * that editor. saveRecurrencePattern writes the combo index and the current editor's string back
 * into the same pattern object. Because the combo index doubles as the mode number, the entry
 * order from getRecurrenceModes must follow the RecurrencePattern mode values.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.util.Localizator;
import ch.dunes.util.RecurrencePattern;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Generic recurrence editor which delegates the display for each recurrence cycle to an
 * editor which understands the given pattern.
 * 
 */
public class RecurrencePatternEditorPanel extends JPanel {

    private static Localizator _localizator = new Localizator(RecurrencePatternEditorPanel.class.getClassLoader(),
			"ch/dunes/gui/date/recurrence/RecurrenceEditor");

	protected JComboBox cbRecurrenceType;
	protected JPanel m_recurrenceZone;
	protected JLabel m_label;
    protected RecurrencePattern m_recurrencePatern;
    protected Date m_referenceDate;            
    protected RecurrenceEditor m_currentEditor;
    protected boolean m_editable = true;
	
    /**
     * The editors are created once, as fields, and kept for the panel's lifetime; the mode editors
     * receive this panel as their owner.
     */
    protected RecurrenceEditor _emptyEditor = new EmptyEditor();
	protected RecurrenceEditor _weekEditor = new WeekEditor(this);
	protected RecurrenceEditor _dayEditor = new DayEditor(this);
	protected RecurrenceEditor _hourEditor = new HourEditor(this);
	protected RecurrenceEditor _minuteEditor = new MinuteEditor(this);
	protected RecurrenceEditor _monthEditor = new MonthEditor(this);
	
	/**
	 * Default constructor.
	 */
	public RecurrencePatternEditorPanel() {
	    super(new BorderLayout());
	    m_recurrencePatern = new RecurrencePattern();
	    initialize();
	}    
		
	/**
	 * Set the recurrence pattern to edit
	 * 
	 * @param pat the original recurrence pattern
	 * @param referenceDate the reference date of the recurrence
	 */
	public void setRecurrencePattern(RecurrencePattern pat, Date referenceDate) {
		m_recurrencePatern = pat;
		// A null pattern is rejected with IllegalArgumentException.
		if (m_recurrencePatern==null) {
		    throw new IllegalArgumentException("RecurrencePattern == null");
		}
		cbRecurrenceType.setSelectedIndex(m_recurrencePatern.getMode());
		// This is also called directly; running it again costs nothing, because modeDidChanged
		// returns early when the mode's editor is already current.
		modeDidChanged(m_recurrencePatern.getMode());
		// Stored before the revert, which passes it on to the editor.
		m_referenceDate = referenceDate;
		revertRecurrencePattern();
	}	      
	
	/**
	 * @return the modified recurrence pattern
	 */
	public RecurrencePattern saveRecurrencePattern() throws ParseException {
	    // The selected index is taken as the mode number, and the object returned is the one held
	    // in m_recurrencePatern, updated in place.
	    int mode = cbRecurrenceType.getSelectedIndex();
	    String pat = m_currentEditor.getPattern();
		m_recurrencePatern.setRecurrencePattern(mode, pat);
	    return m_recurrencePatern;
	}
	
	public void revertRecurrencePattern() {
	    cbRecurrenceType.setSelectedIndex(m_recurrencePatern.getMode());
	    modeDidChanged(m_recurrencePatern.getMode());	    
	    // For editors built on AbstractDateEditor, a string that fails to parse leaves their
	    // current rows; an editor with no rows gets one row at today's midnight.
	    m_currentEditor.setPattern(m_recurrencePatern.getPattern(), m_referenceDate);
	}
	
	private void initialize() {
	    JPanel toPanel = new JPanel(new BorderLayout());
	    toPanel.setOpaque(false);
	    // Entry i is labelled for mode i, which ties index and mode together.
	    cbRecurrenceType = new JComboBox(getRecurrenceModes());	    
	    cbRecurrenceType.setUI(new VCOComboBoxUI());
		cbRecurrenceType.setRenderer(new VCOComboBoxRenderer());
		cbRecurrenceType.setEditor(new VCOComboBoxEditor());
		cbRecurrenceType.setFont(VCOFonts.FIELD);
		// The explicit line border is applied everywhere except macOS.
		if (!UIUtils.isMacOs()) {
			cbRecurrenceType.setBorder(new LineBorder(VCOColors.FIELDBORDER_EDITABLE));
		} 
	    toPanel.add(cbRecurrenceType);
	    m_label = new JLabel(_localizator.getResourceString("RECURRENCE") + " : ");	    
	    m_label.setUI(new VMOLabelUI());
		m_label.setFont(VCOFonts.FIELDLABEL);
		m_label.setForeground(VCOColors.FIELDLABEL);
		m_label.setBorder(new EmptyBorder(3, 3, 3, 4));
		toPanel.add(m_label, BorderLayout.WEST);
	    toPanel.setBorder(new EmptyBorder(0, 0, 4, 0));
		add(toPanel, BorderLayout.NORTH);    
	    cbRecurrenceType.addActionListener(new ActionListener() {			
	        public void actionPerformed(ActionEvent e) {
	            // A user's choice swaps the editor right away.
	            int mode = cbRecurrenceType.getSelectedIndex();
	            modeDidChanged(mode);   
	        }
	    });
	    
	    // A single-cell grid, so the one installed editor fills the whole zone.
	    m_recurrenceZone = new JPanel(new GridLayout(1, 1));
	    
	   	Border in = new EmptyBorder(4,4,4,4);
		Border out = new LineBorder(VCOColors.FIELDBORDER_EDITABLE);
		Border full = new CompoundBorder(out, in);
	    m_recurrenceZone.setOpaque(false);
	    m_recurrenceZone.setBorder(full);
	    add(m_recurrenceZone);
	    // Because m_currentEditor starts null and getEditorForMode never returns null, this call
	    // makes the current editor non-null before any save or revert.
	    modeDidChanged(RecurrencePattern.MODE_ONE_TIME);
	}
	
	public JComboBox getCbRecurrenceType() {
	    return cbRecurrenceType;
	}
	
	private String[] getRecurrenceModes() {
		// Six entries, indices 0 to 5, each label found by using getCycleAsString(i) as a resource
		// key.
		int modeMax = 6;
		String[] result = new String[modeMax];
		for (int i=0; i<modeMax; i++) {
			result[i] = _localizator.getResourceString(RecurrencePattern.getCycleAsString(i));
		}
		return result;
	}
	
	private void modeDidChanged(int mode) {
	    // The stored pattern is left untouched; it is only updated by saveRecurrencePattern.
	    RecurrenceEditor editor = getEditorForMode(mode);
	    // Reselecting the same mode does nothing, so the shown editor is not reset.
	    if (m_currentEditor!=editor) {
	        m_currentEditor = editor;
	        // Each editor keeps its own editable flag, so the panel's flag is pushed to each one
	        // as it is shown.
	        m_currentEditor.setEditable(m_editable);	
	        // For AbstractDateEditor-based editors this adds a midnight row only when the editor
	        // has none.
	        m_currentEditor.initDefaults();
			m_recurrenceZone.removeAll();
			m_recurrenceZone.add(editor.getEditorComponent());
			m_recurrenceZone.revalidate();
			m_recurrenceZone.repaint();
			valueChanged();
	    }		
	}
	
	/**
	 * Empty hook, called after every editor swap and by the editors' notifyValueChanged;
	 * subclasses override it to react to edits.
	 */
	protected void valueChanged() {
	}
	
	// Modes: 1 minutes, 2 hours, 3 days, 4 weeks, 5 months, anything else none
	private RecurrenceEditor getEditorForMode(int mode) {		
		// Any mode not matched below falls back to the empty editor.
		RecurrenceEditor editor = _emptyEditor;
		if (mode==RecurrencePattern.MODE_EVERY_MINUTES) {
			editor = _minuteEditor;
		} else if (mode==RecurrencePattern.MODE_EVERY_HOURS) {
			editor = _hourEditor;
		} else if (mode==RecurrencePattern.MODE_EVERY_DAYS) {
			editor = _dayEditor;
		} else if (mode==RecurrencePattern.MODE_EVERY_WEEKS) {
			editor = _weekEditor;
		} else if (mode==RecurrencePattern.MODE_EVERY_MONTHS) {
			editor = _monthEditor;
		}
		return editor;
	}
		
    /**
     * Enable or disable the recurrence pattern editor
     * 
     */
	public void setEditable(boolean flag) {        
        m_editable = flag;
        UIUtils.setComponentState(cbRecurrenceType, flag);
        // Only the current editor is updated; the others receive the flag from modeDidChanged when
        // they become current.
        if (m_currentEditor!=null) {
            m_currentEditor.setEditable(m_editable);
        }
	}
	
	public void setShowTitle(boolean value) {
		// Shows or hides the localized "RECURRENCE : " label to the left of the combo box.
		m_label.setVisible(value);
	}
	
	/**
	 * A placeholder for modes with no options: it yields an empty pattern string and ignores
	 * loading and the editable flag.
	 */
	private class EmptyEditor extends JPanel implements RecurrenceEditor {
    	private EmptyEditor() {
    		super();
    		setOpaque(false);
    	}
		public String getPattern() {
	        return "";
	    }
	    public void setPattern(String value, Date referenceDate) {
	    }
	    public void setEditable(boolean value) {
	    }
		/**
		 * @see ch.dunes.gui.date.recurrence.RecurrenceEditor#getEditorComponent()
		 */
		public JComponent getEditorComponent() {
			return this;
		}
		/**
		 * @see ch.dunes.gui.date.recurrence.RecurrenceEditor#initDefaults()
		 */
		public void initDefaults() {
			
		}
	}
	
	/**
	 * Manual harness: the TEST button saves the pattern, prints it, and prints the next execution
	 * after today at 16:15:00.
	 */
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final RecurrencePatternEditorPanel editor = new RecurrencePatternEditorPanel();
		RecurrencePattern pattern = null;
		try {
			pattern = new RecurrencePattern("Sun 17:00:00", "every-weeks");
			// This hourly pattern is the one loaded into the editor.
			pattern = new RecurrencePattern("10:00,20:00,30:00", "every-hours");
			frame.getContentPane().setLayout(new BorderLayout());
			frame.getContentPane().setBackground(Color.white);		
			frame.getContentPane().add(editor);
			editor.setOpaque(false);
			JButton button = new JButton("TEST");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
			        try {
						RecurrencePattern pattern = editor.saveRecurrencePattern();
						System.out.println("Pattern : " + pattern.getPattern());
				        Calendar cal = Calendar.getInstance();			        
				        
				        cal.set(Calendar.HOUR_OF_DAY, 16);			        
				        cal.set(Calendar.MINUTE, 15);
				        cal.set(Calendar.SECOND, 0);
				        
				        long next = pattern.computeNextExecution(cal.getTimeInMillis());
				        System.out.println("Next : " + new Date(next));

					} catch (ParseException e1) {
						e1.printStackTrace();
					}
			        
				}
			});
			frame.getContentPane().add(button, BorderLayout.SOUTH);
			
			frame.setBounds(100, 100, 200, 200);
			frame.show();
			// The pattern is loaded after the frame is shown, with no reference date.
			editor.setRecurrencePattern(pattern, null);	
		} catch (ParseException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}

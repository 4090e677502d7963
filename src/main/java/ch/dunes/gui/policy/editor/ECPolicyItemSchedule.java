/*
 * Builds a general tab with name, recurrence and description rows and copies the schedule item's
 * pattern, cycle mode and time zone into the recurrence editor. On save it writes the recurrence
 * back only when the mode or the pattern text differs. Tag and description are created here but
 * read and written by the base item editor through tfTag and taDescription. The triggers offered
 * are the scheduled events.
 */
package ch.dunes.gui.policy.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.date.recurrence.RecurrencePatternEditorPanel;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.util.RecurrencePattern;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Editor of a periodic item of a policy: tag, description and the recurrence it runs on.
 */
public class ECPolicyItemSchedule extends ECPolicyItem {

	private Icon icon = UIUtils.getIconImage(this, VCOIcons.PERIODICTASK);
	private RecurrencePatternEditorPanel patternEditor;

	public PolicyItemSchedule getPolicyItemSchedule() {
		return (PolicyItemSchedule) getEditedObject();
	}

	protected void initizlize() {
		super.initizlize();
		JPanel panel = new JPanel();
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		panel.setOpaque(true);
		panel.setBackground(UIUtils.dunesControlBackground);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		// n is the next grid row: name 0, recurrence 1, description 2, which leaves n at 3 for the
		// spacer.
		int n = 0;
		tfTag = ControllerHelper.createTextField(panel, n++, getResourceString("NAME_FIELD"), gbl, c, null);
		registerComponentEdition(tfTag);
		patternEditor = new RecurrencePatternEditorPanel();
		// A width of 0 lets the editor shrink sideways, while 110 is the least height it keeps.
		patternEditor.setMinimumSize(new Dimension(0, 110));
		patternEditor.setOpaque(false);
		patternEditor.setShowTitle(false);
		ControllerHelper.placeSpecialComponent(panel, n++, getResourceString("RECURRENCE"), gbl, c, patternEditor);
		taDescription = ControllerHelper.createTextArea(panel, n++, getResourceString("DESCRIPTION"), gbl, c, null);
		registerComponentEdition(taDescription);
		// the last row takes the spare height so the fields stay at the top
		JSeparator space = new JSeparator();
		c.weightx = 1;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 1;
		c.gridy = n++;
		gbl.setConstraints(space, c);
		panel.add(space);
		addTab(getResourceString("GENERAL_TAB"), panel);
	}

	public Icon getTreeIcon() {
		return icon;
	}

	protected Collection<FinderEvent> getPossibleTriggers() {
		return EventsHelper.getScheduledEvents();
	}

	public void updateField() {
		super.updateField();
		PolicyItemSchedule item = getPolicyItemSchedule();
		try {
			patternEditor.setRecurrencePattern(new RecurrencePattern(item.getPattern(),
					RecurrencePattern.getCycleAsString(item.getMode()), item.getTimezoneID()), null);
		} catch (ParseException e) {
			// A stored recurrence that fails to parse is shown as a fresh default pattern.
			patternEditor.setRecurrencePattern(new RecurrencePattern(), null);
		}
	}

	/**
	 * A recurrence that does not parse is left as it was.
	 */
	public Object updateObject() {
		// The base editor writes tag and description first and marks the policy touched if either
		// changed.
		super.updateObject();
		try {
			RecurrencePattern pattern = patternEditor.saveRecurrencePattern();
			PolicyItemSchedule item = getPolicyItemSchedule();
			// String.valueOf turns a null pattern into the text "null" on either side, so two null
			// patterns count as equal and no exception is thrown.
			if (pattern.getMode() != item.getMode() || !String.valueOf(pattern.getPattern()).equals(String.valueOf(item.getPattern()))) {
				item.setRecurrentPattern(pattern);
			}
		} catch (ParseException e) {
			// The item keeps its old recurrence, and the editor goes back to showing it.
			patternEditor.revertRecurrencePattern();
		}
		return getEditedObject();
	}

	public void setEditable(boolean b) {
		super.setEditable(b);
		// The recurrence editor was never passed to registerComponentEdition, so it gets the
		// editable state here.
		patternEditor.setEditable(b);
	}
}

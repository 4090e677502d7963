package ch.dunes.gui.date;

/**
 * A component or dialog in which the user picks a day; SelectionDoneListeners are told which one
 * finished a selection.
 */
public interface ICalendarChooser {
}

/*
 * Callbacks for a presentation input view: one when the view changes, and a pair around the start
 * and end of its validation.
 */
package ch.dunes.gui.presentation.input;

import java.util.EventListener;

/**
 * Listener to listen for view changed events.
 *
 *
 */
public interface PresentationInputViewListener extends EventListener {

    void viewDidChange(PresentationInputViewChangedEvent event);

    void viewValidationStarted(PresentationInputViewChangedEvent event);

    void viewValidationEnded(PresentationInputViewChangedEvent event);
}

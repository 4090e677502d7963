package ch.dunes.gui.presentation.input;

import ch.dunes.gui.editor.Editor;
import ch.dunes.model.IParameter;

import java.util.EventObject;

/**
 * Event class used to inform PresentationInputViews have changed over in the editor.
 *
 *
 */
public class PresentationInputViewChangedEvent extends EventObject {

    /**
     * Both fields stay null when the single-argument constructor is used.
     */
    private Editor editor;
    private IParameter parameter;

    /**
     * Carries only the source; editor and parameter are left null.
     */
    public PresentationInputViewChangedEvent(Object source) {
        super(source);
    }

    public PresentationInputViewChangedEvent(Object source, Editor editor, IParameter parameter) {
        super(source);
        this.editor = editor;
        this.parameter = parameter;
    }

}

package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.web.webview.WebviewPage;

import java.util.ArrayList;

import org.apache.tapestry.annotations.Persist;

/**
 * The page ("vco:ChooserArray") where the values of an array parameter of a web form are built
 * one by one with the choosers; its state is kept for the session.
 */
public abstract class ChooserArray extends WebviewPage {

	/** The values of the array. */
	@Persist("session")
	public abstract ArrayList<Object> getArrayValues();
	public abstract void setArrayValues(ArrayList<Object> arrayValues);

	/** The number of values. */
	@Persist("session")
	public abstract int getArrayCounter();
	public abstract void setArrayCounter(int arrayCounter);

	/** The object chosen last. */
	@Persist("session")
	public abstract Object getSelectedLink();
	public abstract void setSelectedLink(Object selectedLink);

	/** The value being edited. */
	@Persist("session")
	public abstract Object getEditorValue();
	public abstract void setEditorValue(Object editorValue);

	@Persist("session")
	public abstract boolean isChanged();
	public abstract void setChanged(boolean changed);

	/** The value edited has not the format of the array's type. */
	@Persist("session")
	public abstract boolean isNotRightFormat();
	public abstract void setNotRightFormat(boolean notRightFormat);

	/** The value chosen is already in the array. */
	@Persist("session")
	public abstract boolean isAlreadyInArray();
	public abstract void setAlreadyInArray(boolean alreadyInArray);
}

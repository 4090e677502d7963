package ch.dunes.gui.editor;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.awt.LayoutManager;
import java.util.Map;

import javax.swing.JPanel;

/**
 * BaseEditor extends JPanel and provides basic support shared by
 * editors, it is advised to use it as a base-class for new editors.
 * 
 */
public abstract class BaseEditor extends JPanel
{
	public static Localizator _local = new Localizator(BaseEditor.class.getClassLoader(), "ch/dunes/gui/editor/Editors");
	private String notSetText;
	private Map<String, ?> ognlMap;
	/**
	 * Starts empty rather than null, so getQualifierValues never returns null.
	 */
	private TypeQualifierValue[] qualifierValues = new TypeQualifierValue[0];
	
	public BaseEditor(LayoutManager lm) {
		super(lm);
	}
	
	/**
	 * If no value has been set (or the value was null),
	 * display txt instead of the current value.
	 * @param txt the alternative value
	 */
	public void setNotSetText(String txt) {
		notSetText = txt;
		// Refreshes the title so the new text shows at once.
		invalidateTitle();
	}
    
	/**
	 * Gets the text that has been set to be displayed when
	 * no value for the editor has been set (or is Null).
	 * @return the text that will be displayed or null if it is not set.
	 * @see #setNotSetText(String)
	 */
	public String getNotSetText() {
		return notSetText;
	}
	
	/**
	 * returns the Text Value to display by default
	 * is equal to notSetText if it's not null or "Not set" if not
	 * @return The default String value
	 */
	protected String getNotSetDisplayText() {
		// Falls back to a fixed label when no text was set.
		if (notSetText != null) return notSetText;
		else return "Not set";
	}

	/**
	 * To Invalidate the Title of the Editor when something as changed.
	 */
	public abstract void invalidateTitle();

	/**
	 * Retrieve the Map to be used to convert Qualified values.
	 * @return The Map to use.
	 */
	public Map<String, ?> getOgnlMap() { return ognlMap; }

	/**
	 * Set the Map to be used to convert Qualified values.
	 * @param ognlMap
	 */
	public void setOgnlMap(Map<String, ?> ognlMap) {
		this.ognlMap = ognlMap;
	}

	/**
	 * Gets the current TypeQualifierValue Set
	 * @return The current TypeQualifierValue Set
	 */
	public TypeQualifierValue[] getQualifierValues() { return qualifierValues; }
	
	/**
	 * Set the TypeQualifierValue array to being used by the current
	 * Editor.
	 * @param tqv
	 */
	public void setQualifierValues(TypeQualifierValue[] tqv) {
		// The array is copied, so later changes to the caller's array do not reach the editor.
		// Null becomes an empty array.
		if (tqv != null) {
			qualifierValues = new TypeQualifierValue[ tqv.length ];
			System.arraycopy(tqv, 0, qualifierValues, 0, qualifierValues.length);
		} else {
			qualifierValues = new TypeQualifierValue[0];
		}
	}
}

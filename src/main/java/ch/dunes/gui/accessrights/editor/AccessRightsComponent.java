package ch.dunes.gui.accessrights.editor;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.util.Localizator;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** 
 * This class provides the basic element for modifying the access rights.
 */
public class AccessRightsComponent extends JPanel {
	protected static Localizator _localizator = new Localizator(AccessRightsEditor.class.getClassLoader(), "ch/dunes/gui/accessrights/editor/AccessRightsEditor");

	protected static String[] m_displayValue;
	protected static String[] m_storedValues;
	
	/**
	 * Sized for five rights. initialize and setEnabled assume AccessRights.RIGHTS has exactly five
	 * entries, otherwise indexing overflows or setEnabled reaches an unfilled slot.
	 */
	private JCheckBox[]	 m_checkBoxes = new JCheckBox[5];
	
	public AccessRightsComponent() {
		
		initialize();
	}
	
	protected void initialize() {
		GridLayout gl = new GridLayout(3, 3);
		setLayout (gl);
		
		for(int i=0; i<AccessRights.RIGHTS.length; i++) {
			m_checkBoxes[i] = new JCheckBox();
			m_checkBoxes[i].setFont(VCOFonts.FIELD);
			// The label key is "ACCESS_RIGHTS_" plus the right's character, the same key
			// getReadableDescription looks up.
			m_checkBoxes[i].setText(_localizator.getResourceString("ACCESS_RIGHTS_"+AccessRights.RIGHTS[i]));
			m_checkBoxes[i].setOpaque(false);
			add(m_checkBoxes[i]);
		}
		setOpaque(false);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		for(int i=0; i<m_checkBoxes.length; i++) {
			m_checkBoxes[i].setEnabled(enabled);
		}
	}
	
	
	// Set the check boxes from an access rights string
	public void setAccessRights(String value) {
		for(int i=0; i<AccessRights.RIGHTS.length; i++) {
			// Check if the access right is in the string
			boolean ok = false;
			// Only presence counts, so order and repeated characters in value are ignored. value
			// must not be null.
			if (value.indexOf(AccessRights.RIGHTS[i]) != -1) {
				ok = true;
			}
			
			m_checkBoxes[i].setSelected(ok);
		}
	}
	
	// Get the access rights string from the check boxes
	public String getAccessRights() {
		// The string has to be built up from the checked check boxes
		
		StringBuffer buffer = new StringBuffer();
		// Run over all check boxes and add the associated characters
		for(int i=0; i<AccessRights.RIGHTS.length; i++) {
			if (m_checkBoxes[i].isSelected()) {
				char c = indexToChar(i);
				buffer.append(c);
			}
		}
		
		// Characters come out in RIGHTS order whatever order they were set in. With nothing
		// checked the result is an empty string.
		return buffer.toString();
	}


	public void doBlink() {
		ComponentBlinker cb = new ComponentBlinker(ComponentBlinker.MODE_BACKGROUND, this, "", UIUtils.dunesBlueColor);
		cb.blink();
	}
	
	private int charToIndex(char c) {
		for(int i=0; i<AccessRights.RIGHTS.length; i++) {
			if (AccessRights.RIGHTS[i] == c) {
				return i;
			}
		}
		
		return -1;
	}
	
	private char indexToChar(int index) {
		if (index < AccessRights.RIGHTS.length) {
			return AccessRights.RIGHTS[index];
		}
		throw new IndexOutOfBoundsException("AccessRights index unknown");
	}

	
	public static String getReadableDescription(String ar) {
		StringBuffer bf = new StringBuffer();
		
		for(int i=0; i<ar.length(); i++) {
			char c = ar.charAt(i);
			String value = _localizator.getResourceString("ACCESS_RIGHTS_"+c);
			// The separator precedes every label but the first, so two characters give "label1,
			// label2" and an empty string gives an empty result.
			if (bf.length() > 0) bf.append(", ");
			bf.append(value);
		}
		
		return bf.toString();
	}
}

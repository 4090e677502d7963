/*
 * Single-line text field for entering a regular expression, which is compiled with Pattern.compile
 * after every document change and on each setEditorValue or getComponent call, with a red error
 * border whenever compilation fails. Action events fire when focus is lost, and on each edit only
 * while the field sits in a container other than a JTable. The editor value is the raw text, even
 * when it does not compile.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.vso.attributes.editor.AttributesCellEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The <code>RegexpEditor</code> class allows regular expression edition.
 * 
 */
public class RegexpEditor extends JTextField implements FactoryEditor {

	private static Border normalBorder=AttributesCellEditor.getFieldBorder(true);
	private static Border errorBorder=new CompoundBorder(new LineBorder(Color.red),new EmptyBorder(0,3,0,3));
	
	private IVSOFactoryClient factory;
	
	private String noSetText;
	
	private Map<String, ?> ognlMap;
	
	
	public RegexpEditor() {
		super();
		setBorder(null);
		setPreferredSize(new Dimension(150,18));
		setFont(UIUtils.getNormalTextFont());
		setBorder(AttributesCellEditor.getFieldBorder(false));
		setForeground(UIUtils.dunesGrayText);
		addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e){
				RegexpEditor.this.fireActionPerformed();
			}
		});
		getDocument().addDocumentListener(new DocumentListener(){
			public void insertUpdate(DocumentEvent e){
				validateRegexp();
				// getParent() is null before the field is added to a container, so no event fires
				// then; inside a JTable, edits fire nothing per keystroke and are reported only by
				// the focus-lost listener.
				if (getParent()!=null &&!(getParent() instanceof JTable)) fireActionPerformed();
			}
			public void removeUpdate(DocumentEvent e){
				validateRegexp();
				if (getParent()!=null && !(getParent() instanceof JTable)) fireActionPerformed();
			}
			public void changedUpdate(DocumentEvent e){
				validateRegexp();
				if (getParent()!=null && !(getParent() instanceof JTable)) fireActionPerformed();
			}
		});
	}
	
	/**
	 * Checks that the pattern entered by user is a valid regular expression
	 *
	 */
	private void validateRegexp(){
		boolean error=false;
		try{
			// Any exception counts as invalid; for example, the text "a(" has an unclosed group
			// and gets the red border, while empty text compiles and keeps the normal border.
			Pattern.compile(getText());
		}catch(Exception e){
			error=true;
		}
		
		if (error){
			setBorder(errorBorder);
		}else{
			setBorder(normalBorder);
		}
	}

	public void endEdition() {
		repaint();
	}

	public JComponent getComponent(boolean editableMode, boolean isSelected) {
		if (!editableMode){
			setOpaque(false);
			setBorder(AttributesCellEditor.getNormalFieldBorder());
		}else{
			setOpaque(true);
			setBorder(AttributesCellEditor.getFieldBorder(true));
		}
		if (isSelected){
			setOpaque(true);
			setBackground(UIUtils.dunesBlueSelection);
		}else{
			setBackground(UIUtils.dunesControlBackground);
		}
		
		// Validation runs after the mode and selection styling, so an invalid pattern shows the
		// error border in both modes; the check below restores the read-only border only when the
		// pattern compiled.
		validateRegexp();
		if (!editableMode && getBorder()!=errorBorder){
			setBorder(AttributesCellEditor.getNormalFieldBorder());
		}
		
		return this;
	}

	public void setEditorValue(Object val) {
		setText((String)val);
		validateRegexp();
	}

	public Object getEditorValue() {
		return getText();
	}

	/**
	 * Two means ParameterTableCellEditor.isCellEditable starts editing only on a mouse event with
	 * a click count of two or more.
	 */
	public int clickCount() {
		return 2;
	}

	public void revalidateEditor() {
	}

	/**
	 * The type qualifiers are ignored; only the map is kept.
	 */
	public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap){
		this.ognlMap = ognlMap;		
	}
	
	public void setFactory(IVSOFactoryClient factory) {
		this.factory=factory;
	}
	
	public String getNotSetText(){
		return this.noSetText;
	}
	
	public void setNotSetText(String txt){
		this.noSetText=txt;
	}
}

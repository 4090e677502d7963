package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;

import java.awt.Dimension;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Editor used to edit Boolean values.
 * The default value can be set using a type qualifier.
 */
public class BooleanEditor extends JCheckBox implements Editor
{
	private Object defaultValue;
	Icon yesIcon = UIUtils.getIconImage(UIUtils.class, VCOIcons.CHECKED);
	Icon noIcon = UIUtils.getIconImage(UIUtils.class, VCOIcons.UNCHECKED);
	/**
	 * Read-only renderer; the check box itself is returned only in editable mode.
	 */
	JLabel renderer;
	private Map<String, ?> ognlMap;

	public BooleanEditor()
	{
		setPreferredSize(new Dimension(150, 18));
		setFont(UIUtils.getNormalTextFont());
		renderer = new JLabel( noIcon );
		renderer.setBorder( new EmptyBorder(0,2,0,2));
		renderer.setHorizontalAlignment(JLabel.LEFT);
		setBackground(UIUtils.dunesControlBackground);
	}

	public void endEdition() {	}

	/**
	 * Get the component to be displayed. if editableMode is on the check-box is
	 * returned, else a JLabel display an icon
	 */
	public JComponent getComponent(boolean editableMode, boolean isSelected) {
		if (editableMode) {
			if (isSelected) setBackground(UIUtils.dunesBlueSelection);
			else setBackground(UIUtils.dunesControlBackground);
			return this;
		} else {
			// isSelected() is the check box state, while the isSelected parameter is row
			// selection.
			Icon i = isSelected()?yesIcon:noIcon;
			renderer.setIcon( i );
			if(isSelected)
			{
				renderer.setOpaque(true);
				renderer.setBackground(UIUtils.dunesBlueSelection);
			}
			else
			{
				renderer.setOpaque(false);
			}
			return renderer;
		}
	}

	public void setEditorValue(Object o) {
		// Null falls back to the qualifier default. Anything that is not a Boolean, including a
		// missing default, unchecks the box.
		if( o == null) o = defaultValue;
		if( !(o instanceof Boolean)) setSelected(false);
		else setSelected( ((Boolean)o).booleanValue() );
	}
	/**
	 * Never null; an untouched box reads as false.
	 */
	public Object getEditorValue() { return new Boolean( isSelected() ); }

	public int clickCount() { return 1; }

	public void setEditable(boolean editable) { UIUtils.setComponentState( this, editable ); }

	/**
	 * Configure the editor according to the type qualifiers
	 * it uses to define the DEFAULT_VALUE qualifier
	 * @param tqvs array of TypeQualifierValue
	 */
	public void setupEditor(TypeQualifierValue[] tqvs, Map<String, ?> ognlMap)
	{
		this.ognlMap = ognlMap;
		if (tqvs != null) {
			// The last TQDefaultValue wins, and a conversion failure is printed while the earlier
			// default is kept. defaultValue is not reset here, so a default from an earlier call
			// survives.
			for (TypeQualifierValue tqv : tqvs) {
				try {
					if (tqv.getTypeQualifier() instanceof TQDefaultValue)
					{					
						defaultValue = tqv.getValue(null,this.ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					}
				} catch (ValueConvertionException e) {
					e.printStackTrace();
				}
			}
		}
		// Without a default, the current check state is left unchanged.
		if(defaultValue != null) setEditorValue(defaultValue);
	}	
	public void revalidateEditor() { }
	public void selectAll() { }
	
}

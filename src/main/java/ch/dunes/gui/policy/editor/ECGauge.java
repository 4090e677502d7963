/*
 * Edits one gauge event of a policy: a key shown as a read-only label, an optional minimum and
 * maximum bound each switched on by a check box, and a script tab. updateField copies the
 * descriptor's bounds and key into the widgets, and updateObject writes the bounds back.
 * setEditable, updateMinMax and actionPerformed keep each bound's text field enabled only while
 * its check box is selected. The static key helpers pair short keys with display labels by
 * position in two arrays, so both arrays must stay in the same order and length.
 */
package ch.dunes.gui.policy.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.util.Localizator;
import ch.dunes.vso.script.editor.ScriptEditorView;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ECGauge extends ECEvent
{
	private static final long	serialVersionUID	= 1L;
	private static Localizator	localizator			= new Localizator(EditorComponent.class.getClassLoader(),
															"ch/dunes/gui/policy/editor/Editor");
	public Icon					icon				= UIUtils.getIconImage(this, VCOIcons.GAUGE);
	private JCheckBox			cbMin;
	private JTextField			tfMin;
	private JCheckBox			cbMax;
	private JTextField			tfMax;
	private JLabel				labelKey;

	public PolicyGaugeEventDescriptor getPolicyGaugeEventDescriptor()
	{
		return (PolicyGaugeEventDescriptor) getEditedObject();
	}

	protected void initizlize()
	{
		super.initizlize();
		// The six grid cells are filled left to right in add order: key caption, key value,
		// minimum check box, minimum field, maximum check box, maximum field.
		JPanel topPanel = new JPanel(new GridLayout(1, 6));
		topPanel.setBorder(new EmptyBorder(2, 0, 2, 0));
		JLabel label = createLabel(getResourceString("GAUGE_KEY") + ": ");
		label.setBorder(null);
		label.setHorizontalAlignment(JLabel.RIGHT);
		label.setUI(new VMOLabelUI());
		label.setFont(VCOFonts.FIELDLABEL);
		label.setForeground(VCOColors.FIELDLABEL);
		topPanel.add(label);
		// Starts empty; updateField fills it with the display label for the descriptor's key.
		labelKey = createLabel("");
		labelKey.setBorder(null);
		labelKey.setFont(VCOFonts.FIELDLABEL);
		labelKey.setForeground(VCOColors.FIELDLABEL);
		labelKey.setUI(new VMOLabelUI());
		topPanel.add(labelKey);
		cbMin = createCheckBox("Minimum : ");
		cbMin.setActionCommand("use.min");
		// Check box events come back to this class's actionPerformed, which tells them apart by
		// source, not by action command.
		cbMin.addActionListener(this);
		topPanel.add(cbMin);
		tfMin = createTextField();
		this.registerComponentEdition(tfMin);
		topPanel.add(tfMin);
		cbMax = createCheckBox("Maximum : ");
		cbMax.setActionCommand("use.max");
		cbMax.addActionListener(this);
		topPanel.add(cbMax);
		tfMax = createTextField();
		this.registerComponentEdition(tfMax);
		topPanel.add(tfMax);
		// scriptEditor is not declared here, so this sets the inherited field before it is added
		// as a tab.
		scriptEditor = new ScriptEditorView();
		scriptEditor.setEditable(true);
		this.registerComponentEdition(scriptEditor);
		add(topPanel, BorderLayout.NORTH);
		addTab(getResourceString("SCRIPTING_TAB"), scriptEditor);
	}

	private JCheckBox createCheckBox(String title)
	{
		JCheckBox cb = new JCheckBox(title);
		cb.setForeground(UIUtils.dunesGrayText);
		cb.setHorizontalAlignment(JCheckBox.RIGHT);
		return cb;
	}

	private JTextField createTextField()
	{
		JTextField tf = new JTextField();
		tf.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		return tf;
	}

	private JLabel createLabel(String title)
	{
		JLabel l = new JLabel(title);
		l.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		return l;
	}

	public static String[] getAvailableKeys()
	{
		String[] keys = { "cpu",
				"mem",
				"net-io",
				"sto-io",
				"sto-size"
		};
		return keys;
	}

	public static String[] getAvailableKeysValues()
	{
		String[] keys = { "CPU [%]",
				"MEM [%]",
				"Network [b/s]",
				"Disk IO {B/s]",
				"Disk Size [%]"
		};
		return keys;
	}

	/**
	 * Reverse lookup by index, for example "MEM [%]" matches index 1 and returns "mem"; any text
	 * not in the label list, or null, returns null.
	 */
	public static String getKeyForGaugeValue(String val)
	{
		String[] aval = getAvailableKeysValues();
		for (int i = 0; i < aval.length; i++)
		{
			String key = aval[i];
			if (key.equals(val)) return getAvailableKeys()[i];
		}
		return null;
	}

	/**
	 * Forward lookup by index, for example "net-io" matches index 2 and returns "Network [b/s]";
	 * an unknown key returns null, which then leaves the key label blank.
	 */
	public static String getGaugeValueForKey(String val)
	{
		String[] aval = getAvailableKeys();
		for (int i = 0; i < aval.length; i++)
		{
			String key = aval[i];
			if (key.equals(val)) return getAvailableKeysValues()[i];
		}
		return null;
	}

	public Icon getTreeIcon()
	{
		return icon;
	}

	@Override
	public String getTreeTitle()
	{
		return getPolicyGaugeEventDescriptor().getName();
	}

	@Override
	public void setTreeTitle(String value)
	{
		// cannot change title
	}

	public void updateField()
	{
		super.updateField();
		Double min = getPolicyGaugeEventDescriptor().getMinValue();
		// A missing bound clears and disables its field, but a present bound does not re-enable
		// it; enabling is left to updateMinMax.
		if (min != null)
		{
			tfMin.setText(min.toString());
		} else
		{
			tfMin.setText("");
			UIUtils.setComponentState(tfMin, false);
		}
		Double max = getPolicyGaugeEventDescriptor().getMaxValue();
		if (max != null)
		{
			tfMax.setText(max.toString());
		} else
		{
			tfMax.setText("");
			UIUtils.setComponentState(tfMax, false);
		}
		String k = getPolicyGaugeEventDescriptor().getKey();
		String keyName = getGaugeValueForKey(k);
		labelKey.setText(keyName);
	}

	/**
	 * Sets each check box from whether the descriptor has that bound, and enables the matching
	 * field only if the bound exists and the panel is editable.
	 */
	private void updateMinMax()
	{
		Double min = getPolicyGaugeEventDescriptor().getMinValue();
		if (min != null)
		{
			cbMin.setSelected(true);
			UIUtils.setComponentState(tfMin, isEditable());
		} else
		{
			cbMin.setSelected(false);
			UIUtils.setComponentState(tfMin, false);
		}
		Double max = getPolicyGaugeEventDescriptor().getMaxValue();
		if (max != null)
		{
			cbMax.setSelected(true);
			UIUtils.setComponentState(tfMax, isEditable());
		} else
		{
			cbMax.setSelected(false);
			UIUtils.setComponentState(tfMax, false);
		}
	}

	public Object updateObject()
	{
		super.updateObject();
		// A selected box with text that is not a number, including empty text, stores 0.0; for
		// example "abc" becomes 0.0. An unselected box stores null, meaning no bound.
		if (cbMin.isSelected())
		{
			try
			{
				Double d = new Double(tfMin.getText());
				getPolicyGaugeEventDescriptor().setMinValue(d);
			} catch (NumberFormatException e)
			{
				getPolicyGaugeEventDescriptor().setMinValue(new Double(0.0));
			}
		} else
		{
			getPolicyGaugeEventDescriptor().setMinValue(null);
		}
		if (cbMax.isSelected())
		{
			try
			{
				Double d = new Double(tfMax.getText());
				getPolicyGaugeEventDescriptor().setMaxValue(d);
			} catch (NumberFormatException e)
			{
				getPolicyGaugeEventDescriptor().setMaxValue(new Double(0.0));
			}
		} else
		{
			getPolicyGaugeEventDescriptor().setMaxValue(null);
		}
		String k = getPolicyGaugeEventDescriptor().getKey();
		return getEditedObject();
	}

	public void setEditable(boolean b)
	{
		super.setEditable(b);
		cbMax.setEnabled(b);
		UIUtils.setComponentState(tfMax, b);
		cbMin.setEnabled(b);
		UIUtils.setComponentState(tfMin, b);
		// Must run after the blanket enabling above, so that fields whose bound is unset end up
		// disabled again.
		updateMinMax();
	}

	/**
	 * Toggling a check box only enables or disables its field; the descriptor changes only on the
	 * next updateObject. Other events go to the superclass.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == cbMin)
		{
			UIUtils.setComponentState(tfMin, cbMin.isSelected());
			return;
		}
		if (e.getSource() == cbMax)
		{
			UIUtils.setComponentState(tfMax, cbMax.isSelected());
			return;
		}
		super.actionPerformed(e);
	}
}

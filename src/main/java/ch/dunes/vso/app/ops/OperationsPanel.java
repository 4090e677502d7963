/*
 * Shows one check box per single-letter operation code (v, f and e) under a header label, plus a
 * hidden-by-default export-version-history check box, and turns their state into a
 * PackageExportOption. The constructor builds everything through initiazlie, which fills
 * byOperations before laying out the grid, so the grid size matches the box count.
 * setAllowedOperations and getAllowedOperations convert between the boxes and a string of codes.
 * getPackageExportOptions combines that string with the history flag.
 */
package ch.dunes.vso.app.ops;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public class OperationsPanel extends JPanel implements SwingConstants
{

	private static Localizator _localizator =
		new Localizator(
			OperationsPanel.class.getClassLoader(),
			"ch/dunes/vso/app/ops/Operations");

	/**
	 * Hashtable enumeration order is not guaranteed to follow insertion order, so both the
	 * on-screen box order and the letter order from getAllowedOperations follow the table, not v,
	 * f, e.
	 */
	private Hashtable<String, JCheckBox> byOperations; // Operation, JCheckBox
	private boolean editable;

	private JLabel headerLabel;
	private JCheckBox cbExportVersionHistory;
	private JPanel bottomPanel;

	public OperationsPanel(int orientation)
	{
		super();

		byOperations = new Hashtable<String, JCheckBox>();
		editable = true;

		initiazlie(orientation);
	}

	private void initiazlie(int orientation)
	{
		setLayout(new BorderLayout());
		setOpaque(false);

		// Must run before the GridLayout is built, because byOperations.size() sizes the grid;
		// with three boxes HORIZONTAL gives one row of three cells.
		createCheckBoxes();


		JPanel mainPanel = new JPanel();
		mainPanel.setOpaque(false);

		Border outBorder = new LineBorder(VCOColors.FIELDBORDER_EDITABLE);
		Border inBorder = new EmptyBorder(1, 1, 1, 1);

		mainPanel.setBorder(new CompoundBorder(outBorder, inBorder));

		if(orientation == HORIZONTAL)
		{
			GridLayout gLayout = new GridLayout(1, byOperations.size());
			mainPanel.setLayout(gLayout);
		}
		else if(orientation == VERTICAL)
		{
			GridLayout gLayout = new GridLayout(byOperations.size(), 1);
			mainPanel.setLayout(gLayout);
		}
		else
		{
			// Any other SwingConstants value, such as CENTER, is rejected.
			throw new IllegalArgumentException("Bad orientation (HORIZONTAL | VERTICAL)");
		}

		Collection<JCheckBox> cbs = byOperations.values();
		for(JCheckBox box : cbs)
		{
			mainPanel.add(box);
		}

		add(mainPanel, BorderLayout.CENTER);

		headerLabel = new JLabel(_localizator.getResourceString("ALLOWED_OPERATIONS"));
		headerLabel.setUI(new VMOLabelUI());
		headerLabel.setFont(VCOFonts.GLOBALBOLD);
		headerLabel.setBorder(new CompoundBorder(new MatteBorder(1, 1, 0, 1, VCOColors.FIELDBORDER_EDITABLE), new EmptyBorder(2, 3, 2, 3)));
		headerLabel.setOpaque(true);
		headerLabel.setBackground(UIUtils.dunesGrayBorder);
		headerLabel.setForeground(VCOColors.TITLETEXT);

		add(headerLabel, BorderLayout.NORTH);

		bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		bottomPanel.setOpaque(false);

		cbExportVersionHistory = new JCheckBox(_localizator.getResourceString("EXPORT_VERSION_HISTORY"));
		cbExportVersionHistory.setSelected(true);
		cbExportVersionHistory.setOpaque(false);

		bottomPanel.add(cbExportVersionHistory);
		bottomPanel.setBorder(new EmptyBorder(2, 2, 2, 2));

		add(bottomPanel, BorderLayout.SOUTH);
		// Hidden until showExportVersionHistory(true), but the box stays selected, so
		// getPackageExportOptions reports history export as true even while it is hidden.
		bottomPanel.setVisible(false);

		// Enables every operation box.
		setEditable(true);
	}

	private void createCheckBoxes()
	{
		createCheckBox('v');
		createCheckBox('f');
		createCheckBox('e');
	}

	private void createCheckBox(char operation)
	{
		// The label key is "TEXT_" plus the letter, for example TEXT_v.
		String text = _localizator.getResourceString("TEXT_" + operation);

		JCheckBox cb = new JCheckBox(text);
		cb.setOpaque(false);
		cb.setFont(VCOFonts.FIELD);

		// A new JCheckBox is enabled, so the editable colour is chosen at this point; setEditable
		// later changes only the enabled state, not this foreground.
		if(cb.isEnabled())
		{
			cb.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		}
		else
		{
			cb.setForeground(VCOColors.FIELDTEXT_UNEDITABLE);
		}

		// A tooltip is optional and is set only when the bundle has a TOOLTIP_ key for this
		// letter.
		if(_localizator.hasKey("TOOLTIP_" + operation))
			cb.setToolTipText(_localizator.getResourceString("TOOLTIP_" + operation));

		// The key is the letter as a one-character string, which is what setAllowedOperations
		// searches for and getAllowedOperations emits.
		byOperations.put("" + operation, cb);

	}

	/**
	 * A null ops selects every box; otherwise a box is selected only if ops contains its letter,
	 * ignoring case. For example "Ve" selects v and e and clears f, and unknown characters are
	 * ignored.
	 */
	public void setAllowedOperations(String ops)
	{
		Enumeration<String> keys = byOperations.keys();
		while(keys.hasMoreElements())
		{
			String k = keys.nextElement();
			JCheckBox cb = byOperations.get(k);

			boolean checked = false;

			if(ops != null)
			{
				if(ops.toLowerCase().contains(k.toLowerCase()))
					checked = true;
			}
			else
			{
				checked = true;
			}

			cb.setSelected(checked);
		}
	}

	/**
	 * Concatenates the letters of the selected boxes in table enumeration order, so v and e
	 * selected gives "ve" or "ev"; with none selected it returns an empty string, not null.
	 */
	private String getAllowedOperations()
	{
		StringBuffer buffer = new StringBuffer();
		Enumeration<String> keys = byOperations.keys();
		while(keys.hasMoreElements())
		{
			String k = keys.nextElement();
			JCheckBox cb = byOperations.get(k);

			if(cb.isSelected())
			{
				buffer.append(k);
			}
		}

		if(buffer.length() > 0)
		{
			return buffer.toString();
		}

		return "";
	}

	/**
	 * Only the operation boxes are enabled or disabled; the export-version-history box is left as
	 * it is.
	 */
	public void setEditable(boolean flag)
	{
		editable = flag;

		Enumeration<String> keys = byOperations.keys();
		while(keys.hasMoreElements())
		{
			String k = keys.nextElement();
			JCheckBox cb = byOperations.get(k);
			cb.setEnabled(flag);
		}
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setShowHeader(boolean flag)
	{
		headerLabel.setVisible(flag);
	}

	/**
	 * Stand-alone demo: a horizontal panel with only e selected, and a DUMP button that prints the
	 * current code string.
	 */
	public static void main(String[] args)
	{
		JFrame f = new JFrame("test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().setLayout(new FlowLayout());
		f.setBounds(100, 100, 640, 480);

		final OperationsPanel p = new OperationsPanel(HORIZONTAL);
		f.getContentPane().add(p);

		p.setAllowedOperations("e");

		JButton dump = new JButton(new AbstractAction("DUMP")
		{
			public void actionPerformed(ActionEvent e)
			{
				System.out.println("OPS : '" + p.getAllowedOperations() + "'");

			}
		});
		f.getContentPane().add(dump);

		f.setVisible(true);
	}

	/**
	 * Shows or hides the whole bottom row holding the export-version-history box.
	 */
	public void showExportVersionHistory(boolean flag)
	{
		bottomPanel.setVisible(flag);
	}

	/**
	 * Builds a new option object on each call from the current box states.
	 */
	public PackageExportOption getPackageExportOptions()
	{
		PackageExportOption result = new PackageExportOption();
		result.setAllowedOperations(getAllowedOperations());
		result.setExportVersionHistory(cbExportVersionHistory.isSelected());

		return result;
	}

}

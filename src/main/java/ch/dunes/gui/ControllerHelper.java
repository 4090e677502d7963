package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VCOPasswordFieldUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.gui.plaf.VMOViewPortUI;
import ch.dunes.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * Provide general methods for building form panels for controllers.
 */
public class ControllerHelper implements FocusListener {
	
	/**
	 * This is the weight of the label column. At 0 the label column keeps its preferred width and
	 * takes no extra space when the form is widened. The field is public and not final, so
	 * changing it affects every row built afterwards.
	 */
	public static double LABEL_X = 0;

	/**
	 * Base horizontal weight of the field cell. Rows that give their info text its own column use
	 * FIELD_X / 3 instead.
	 */
	public static double FIELD_X = .7;

	// Shared focus listener that selects the text of editable fields on focus
	private static ControllerHelper globalGraber = null;

	static {
		// A single shared instance is used so that removeGrabber can take it off any component.
		// removeFocusListener only removes this same object.
		globalGraber = new ControllerHelper();
	}

	/**
	 * The constructor is private, so globalGraber is the only instance.
	 */
	private ControllerHelper() {
	}

	@Override
	public void focusGained(FocusEvent e) {

		// Only text fields react to this listener. JPasswordField is a JTextField and is handled
		// too. A text area, button or combo box that gets this listener is left unchanged.
		if (e.getSource() instanceof JTextField) {
			JTextField tf = (JTextField) e.getSource();
			// Read-only fields are not selected, so focusing them does not highlight their text.
			if (tf.isEditable()) {
				tf.selectAll();
			}
			// A repaint within 10 ms is requested for read-only fields as well.
			tf.repaint(10);
		}

	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	/**
	 * Builds a new border on each call: a 1 px line in the editable-field colour on the outside
	 * and 2 px of padding left and right inside it.
	 */
	public static Border getFieldBorder() {
		Border outBorder = new LineBorder(VCOColors.FIELDBORDER_EDITABLE, 1);
		Border inBorder = new EmptyBorder(0, 2, 0, 2);

		return new CompoundBorder(outBorder, inBorder);
	}

	/**
	 * Create a Essential Text Field.
	 * 
	 * @param container
	 *            the container in which the field has to be added.
	 * @param line
	 *            the line in the grid bag.
	 * @param name
	 *            the name of the field
	 * @param layout
	 *            the container layout to deal with.
	 * @param c
	 *            the preoptimized grid bag constraints.
	 * @return a JTextField ready to set values.
	 */
	public static JTextField createTextField_old(Container container, int line, String name,
			GridBagLayout layout, GridBagConstraints c, String infoplus) {

		// Lays out one row. The label goes in column 0, a short separator stub in column 1, and
		// the field spans columns 2 and 3, with a blank filler in column 4. When infoplus is
		// given, the field keeps only column 2 and the info label takes column 3. On return
		// c.gridwidth is back to 1, while gridx, gridy and weightx hold the values of the last
		// cell placed.
		JLabel label = getCommonLabel(name);
		JTextField field = new JTextField("");
		field.setUI(new VMOTextFieldUI());
		field.addFocusListener(globalGraber);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		field.setBorder(getFieldBorder());

		field.setMargin(new Insets(0, 4, 0, 4));
		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		// GridBagLayout keeps its own copy of c when setConstraints is called, so the same
		// constraints object can be changed and reused for the next cell of the row. Each helper
		// fills the grid row given by line. Two helpers called with the same line put their
		// components into the same cells.
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		// A preferred and minimum size of 3 by 2 px keeps column 1 a narrow fixed gap. Only the
		// separator's 1 px bottom line shows in it.
		sep.setPreferredSize(new Dimension(3, 2));
		sep.setMinimumSize(new Dimension(3, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			// With info text the field's weight is a third of FIELD_X, 0.7 / 3 ≈ 0.233, so the
			// field grows less.
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(field, c);
		container.add(field);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		// This is the next free column: 4 after a field spanning two columns, 3 after a field in
		// one column.
		c.gridx = 2 + width;

		if (width > 1) {
			// The trailing column gets a small weight so it takes only a sliver of extra width.
			// When it holds the info label it takes none.
			c.weightx = 0.01;
		} else {
			c.weightx = 0;
		}
		// A single space is used so the filler label keeps the height of a line of text. A JLabel
		// with empty text and no icon has no text height.
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return field;
	}
	
	public static void removeGrabber(Component c) {
		c.removeFocusListener(globalGraber);
	}

	/**
	 * Create a Essential Text Field.
	 * 
	 * @param container
	 *            the container in which the field has to be added.
	 * @param line
	 *            the line in the grid bag.
	 * @param name
	 *            the name of the field
	 * @param layout
	 *            the container layout to deal with.
	 * @param c
	 *            the preoptimized grid bag constraints.
	 * @return a JTextField ready to set values.
	 */
	public static JTextField createTextField(Container container, int line, String name,
		    GridBagLayout layout, GridBagConstraints c, String infoplus) {

	// Unlike createTextField_old, the field always spans columns 2 and 3. The info text is placed
	// east of the field inside leftPanel, so the field cell's weight stays FIELD_X whether or not
	// infoplus is given. Column 4 still receives the blank filler.
	JLabel label = getCommonLabel(name);
	JTextField field = new JTextField("");
	field.setUI(new VMOTextFieldUI());
	JComponentFocuseDisplayAdapter.register(field);
	JPanel leftPanel = new JPanel(new BorderLayout());	// holds the field and the optional info label
	leftPanel.setOpaque(false);
	field.addFocusListener(globalGraber);

	label.setHorizontalAlignment(JLabel.RIGHT);

	int width = 2;

	field.setBorder(getFieldBorder());

	field.setMargin(new Insets(0, 4, 0, 4));
	// First placing the label :
	leftPanel.add(field,BorderLayout.CENTER);
	c.weightx = LABEL_X;
	c.gridx = 0;
	c.gridy = line;
	layout.setConstraints(label, c);
	container.add(label);

	// Then A Separation
	c.gridx = 1;
	c.weightx = 0;

	JSeparator sep = getCommonSeparator();

	sep.setPreferredSize(new Dimension(3, 2));
	sep.setMinimumSize(new Dimension(3, 2));

	layout.setConstraints(sep, c);
	container.add(sep);

	// Then giving relative importance to the field :

	c.gridx = 2;
	c.gridwidth = width;

	c.weightx = FIELD_X;
	layout.setConstraints(leftPanel, c);
	container.add(leftPanel);

	// IF neccessary adding a label for information :

	// Puting back the width to 1
	c.gridwidth = 1;
	c.gridx = 2 + width;

	if (width > 1) {
		c.weightx = 0.01;
	} else {
		c.weightx = 0;
	}
	JLabel sep2 = new JLabel(" ");

	if (infoplus != null) {
		JLabel infoValue = getCommonLabel(infoplus);
		infoValue.setHorizontalTextPosition(SwingConstants.LEFT);
		leftPanel.add(infoValue, BorderLayout.EAST);
	}

	layout.setConstraints(sep2, c);
	container.add(sep2);
	return field;
}

	public static ColorField createColorField(Container container, int line, String name,
		    GridBagLayout layout, GridBagConstraints c, String infoplus) {

	JLabel label = getCommonLabel(name);
		// Same row layout as createTextField, with a 5 px separator stub. The field keeps its own
		// UI; only its font is set.
		ColorField field = new ColorField(null);
	JPanel leftPanel = new JPanel(new BorderLayout());	// holds the field and the optional info label
	leftPanel.setOpaque(false);
	field.setFont(UIUtils.getFieldTextFont());
	field.addFocusListener(globalGraber);

	label.setHorizontalAlignment(JLabel.RIGHT);

	int width = 2;
	leftPanel.add(field,BorderLayout.CENTER);
	c.weightx = LABEL_X;
	c.gridx = 0;
	c.gridy = line;
	layout.setConstraints(label, c);
	container.add(label);

	// Then A Separation
	c.gridx = 1;
	c.weightx = 0;

	JSeparator sep = getCommonSeparator();

	sep.setPreferredSize(new Dimension(5, 2));
	sep.setMinimumSize(new Dimension(5, 2));

	layout.setConstraints(sep, c);
	container.add(sep);

	// Then giving relative importance to the field :

	c.gridx = 2;
	c.gridwidth = width;

	c.weightx = FIELD_X;
	layout.setConstraints(leftPanel, c);
	container.add(leftPanel);

	// IF neccessary adding a label for information :

	// Puting back the width to 1
	c.gridwidth = 1;
	c.gridx = 2 + width;

	if (width > 1) {
		c.weightx = 0.01;
	} else {
		c.weightx = 0;
	}
	JLabel sep2 = new JLabel(" ");

	if (infoplus != null) {
		JLabel infoValue = getCommonLabel(infoplus);
		infoValue.setHorizontalTextPosition(SwingConstants.LEFT);
		leftPanel.add(infoValue, BorderLayout.EAST);
	}

	layout.setConstraints(sep2, c);
	container.add(sep2);
	return field;
}

	public static PathField createPathField(Container container, int line, String name,
		    GridBagLayout layout, GridBagConstraints c, String infoplus) {

	JLabel label = getCommonLabel(name);
		// Same row layout as createColorField, with no font set on the field.
		PathField field = new PathField();
	JPanel leftPanel = new JPanel(new BorderLayout());	// holds the field and the optional info label
	leftPanel.setOpaque(false);
	field.addFocusListener(globalGraber);

	label.setHorizontalAlignment(JLabel.RIGHT);

	int width = 2;
	leftPanel.add(field,BorderLayout.CENTER);
	c.weightx = LABEL_X;
	c.gridx = 0;
	c.gridy = line;
	layout.setConstraints(label, c);
	container.add(label);

	// Then A Separation
	c.gridx = 1;
	c.weightx = 0;

	JSeparator sep = getCommonSeparator();

	sep.setPreferredSize(new Dimension(5, 2));
	sep.setMinimumSize(new Dimension(5, 2));

	layout.setConstraints(sep, c);
	container.add(sep);

	// Then giving relative importance to the field :

	c.gridx = 2;
	c.gridwidth = width;

	c.weightx = FIELD_X;
	layout.setConstraints(leftPanel, c);
	container.add(leftPanel);

	// IF neccessary adding a label for information :

	// Puting back the width to 1
	c.gridwidth = 1;
	c.gridx = 2 + width;

	if (width > 1) {
		c.weightx = 0.01;
	} else {
		c.weightx = 0;
	}
	JLabel sep2 = new JLabel(" ");

	if (infoplus != null) {
		JLabel infoValue = getCommonLabel(infoplus);
		infoValue.setHorizontalTextPosition(SwingConstants.LEFT);
		leftPanel.add(infoValue, BorderLayout.EAST);
	}

	layout.setConstraints(sep2, c);
	container.add(sep2);
	return field;
}

	public static BandwidthField createBandwidthField(Container container, int line, String name,
		    GridBagLayout layout, GridBagConstraints c, String infoplus) {

	JLabel label = getCommonLabel(name);
		// Same row layout as createColorField. This field is not registered with the shared focus
		// listener.
		BandwidthField field = new BandwidthField();
	JPanel leftPanel = new JPanel(new BorderLayout());	// holds the field and the optional info label
	leftPanel.setOpaque(false);

	label.setHorizontalAlignment(JLabel.RIGHT);

	int width = 2;
	leftPanel.add(field,BorderLayout.CENTER);
	c.weightx = LABEL_X;
	c.gridx = 0;
	c.gridy = line;
	layout.setConstraints(label, c);
	container.add(label);

	// Then A Separation
	c.gridx = 1;
	c.weightx = 0;

	JSeparator sep = getCommonSeparator();

	sep.setPreferredSize(new Dimension(5, 2));
	sep.setMinimumSize(new Dimension(5, 2));

	layout.setConstraints(sep, c);
	container.add(sep);

	// Then giving relative importance to the field :

	c.gridx = 2;
	c.gridwidth = width;

	c.weightx = FIELD_X;
	layout.setConstraints(leftPanel, c);
	container.add(leftPanel);

	// IF neccessary adding a label for information :

	// Puting back the width to 1
	c.gridwidth = 1;
	c.gridx = 2 + width;

	if (width > 1) {
		c.weightx = 0.01;
	} else {
		c.weightx = 0;
	}
	JLabel sep2 = new JLabel(" ");

	if (infoplus != null) {
		JLabel infoValue = getCommonLabel(infoplus);
		infoValue.setHorizontalTextPosition(SwingConstants.LEFT);
		leftPanel.add(infoValue, BorderLayout.EAST);
	}

	layout.setConstraints(sep2, c);
	container.add(sep2);
	return field;
}
	
	
	/**
	 * Puts the name label in column 0 and a separator line across the field columns 2 and 3.
	 * Column 1 stays empty on this row.
	 */
	public static JLabel createSeparationLabel(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c) {

		JLabel label = getCommonLabel(name);
		JLabel result = new JLabel("");
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setOpaque(false);
		result.setFont(UIUtils.getNormalTextFont());
		result.setForeground(UIUtils.dunesGrayText);
		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;
		result.setBorder(new EmptyBorder(0, 0, 0, 0));
		leftPanel.add(result, BorderLayout.CENTER);
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation

		JSeparator sep = getCommonSeparator();
		c.weightx = 0;
		c.gridx = 2;
		c.gridwidth = 2;
		c.gridy = line;
		layout.setConstraints(sep, c);
		container.add(sep);
		// gridwidth goes back to 1 so that the next row starts with single-column cells.
		c.gridwidth = 1;
		return result;
	}
	
	/**
	 * Read-only value row. The returned label uses the field font and colour. Only the blank
	 * filler is placed after it, in column 4.
	 */
	public static JLabel createSimpleLabel(Container container, int line, String name,
		    GridBagLayout layout, GridBagConstraints c) {

		JLabel label = getCommonLabel(name);
		JLabel result = new JLabel("");
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setOpaque(false);
		result.setFont(VCOFonts.FIELD);
		result.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		result.setUI(new VMOLabelUI());
		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;
		result.setBorder(new EmptyBorder(0, 0, 0, 0));
		leftPanel.add(result, BorderLayout.CENTER);
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

			c.weightx = FIELD_X;
		layout.setConstraints(leftPanel, c);
		container.add(leftPanel);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0;
		}
		JLabel sep2 = new JLabel(" ");

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return result;
	}
	
	/**
	 * 
	 * @param container
	 *            the container in which the field has to be added.
	 * @param line
	 *            the line in the grid bag.
	 * @param name
	 *            the name of the field
	 * @param layout
	 *            the container layout to deal with.
	 * @param c
	 *            the preoptimized grid bag constraints.
	 * @param delegate
	 *            the delegate to deal with action coming from the password
	 *            field.
	 * @return the password field just constructed.
	 */
	public static DunesPasswordField createDunesPasswordField(Container container, int line,
	    String name, GridBagLayout layout, GridBagConstraints c,
	    DunesPasswordFieldDelegate delegate) {

		// Same row layout as createTextField, without info text. The field gets a plain gray line
		// border instead of getFieldBorder.
		JLabel label = getCommonLabel(name);
		DunesPasswordField field = new DunesPasswordField(delegate, "");
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setOpaque(false);
		field.setFont(UIUtils.getFieldTextFont());
		field.addFocusListener(globalGraber);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		field.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		leftPanel.add(field, BorderLayout.CENTER);

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		c.weightx = FIELD_X;
		layout.setConstraints(leftPanel, c);
		container.add(leftPanel);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0;
		}

		JLabel sep2 = new JLabel(" ");
		layout.setConstraints(sep2, c);
		container.add(sep2);
		return field;
	}

	/**
	 * Creates a text area in the grid bag layout. A text area represent a
	 * variable height area in the grid bag.
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param infoplus
	 *            the string to display as information text.
	 * @return the text area in this panel.
	 */
	public static JTextArea createTextArea(Container container, int line, String name,
	        GridBagLayout layout, GridBagConstraints c, String infoplus) {

		// Creates a multi-line row of fixed height. The scroll pane is 120 px tall and has no
		// preferred width of its own, so its width comes from the grid columns.
		JLabel label = getCommonLabel(name);
		JTextArea area = new JTextArea("");
		area.setName("text_area_" + StringUtil.toUnderscoreCase(name));
		area.setUI(new VMOTextAreaUI());
		area.setFont(VCOFonts.FIELD);
		area.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		int height = 120;
		area.addFocusListener(globalGraber);
		area.setMargin(new Insets(0, 4, 0, 4));
		area.setLineWrap(true);
		area.setRows(4);
		area.setOpaque(false);
		
		JScrollPane scroll = new JScrollPane(area);
		JComponentFocuseDisplayAdapter.register(area, scroll);
		scroll.setBorder(new LineBorder(VCOColors.FIELDBORDER_EDITABLE));
		// The vertical scroll bar is always shown, so the width available to wrapped text stays
		// the same when the text grows past the 4 visible rows.
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// A width of 0 leaves sizing to GridBagLayout. Using 120 px for both preferred and minimum
		// height keeps the row from shrinking below that.
		scroll.setPreferredSize(new Dimension(0, height));
		scroll.setMinimumSize(new Dimension(0, height));
		scroll.getViewport().setUI(new VMOViewPortUI(true));
		scroll.getViewport().setOpaque(true);
		label.setHorizontalAlignment(JLabel.RIGHT);
		label.setVerticalTextPosition(JLabel.TOP);
		
		JPanel labelPanel = new JPanel(new BorderLayout());	// used to position label at top
		labelPanel.setOpaque(false);
		labelPanel.add(label, BorderLayout.NORTH);
		// The 106 px strut under the label makes the label panel, together with the label's own
		// height, about as tall as the 120 px row. The label therefore stays at the top of the row
		// instead of being centred vertically.
		labelPanel.add(Box.createVerticalStrut(106), BorderLayout.CENTER);		// spacer below the label
		
		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(labelPanel, c);
		container.add(labelPanel);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));
		JPanel sepPanel = new JPanel(new BorderLayout());	// used to position separator at top
		sepPanel.setOpaque(false);
		sepPanel.add(sep, BorderLayout.NORTH);
		// The same strut keeps the separator stub level with the label at the top of the row.
		sepPanel.add(Box.createVerticalStrut(106), BorderLayout.CENTER);		// spacer below the separator

		layout.setConstraints(sepPanel, c);
		container.add(sepPanel);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(scroll, c);
		container.add(scroll);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {

			c.weightx = 0.01;
		} else {
			// With info text, the info column gets weight 0.3, more than the field's 0.233. Extra
			// width then goes mostly to the info text.
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return area;
	}

	/**
	 * A label in the place of a field. Yes just that.
	 * 
	 * @param container
	 * @param line
	 * @param name
	 * @param info
	 * @param layout
	 * @param c
	 * @param infoplus
	 * @return the created JLabel
	 */
	public static JLabel createInfoLabel(Container container, int line, String name, String info,
	    GridBagLayout layout, GridBagConstraints c, String infoplus) {
		// Shows read-only text in the field position and returns the label so its text can be
		// changed later. On macOS the label keeps the platform font.
		JLabel label = getCommonLabel(name);
		JLabel infoLabel = new JLabel(info);
		infoLabel.setForeground(UIUtils.dunesGrayText);

		if (!UIUtils.isMacOs()) {
			infoLabel.setFont(UIUtils.getNormalTextFont());
		}

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		infoLabel.setBorder(new EmptyBorder(0, 4, 0, 4));
		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(infoLabel, c);
		container.add(infoLabel);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return infoLabel;
	}

	/**
	 * Place a button in a panel to be triggered.
	 * 
	 * @param container
	 * @param line
	 * @param name
	 * @param layout
	 * @param c
	 * @param infoplus
	 * @return the place holded button.
	 */
	public static JButton createActionButton(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, String infoplus) {
		JLabel label = getCommonLabel(name);
		// The returned button carries the text "TEMP" until its text is set on it.
		JButton result = UIUtils.getActionButton("TEMP", null, null, null);

		result.setBorder(null);
		result.setBorderPainted(false);

		result.setMargin(new Insets(0, 0, 0, 0));

		result.setVerticalAlignment(SwingConstants.TOP);
		result.setAlignmentY(0.85f);

		result.setOpaque(false);

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setOpaque(false);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		leftPanel.add(result, BorderLayout.CENTER);

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		c.weightx = FIELD_X;
		layout.setConstraints(leftPanel, c);
		container.add(leftPanel);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			JLabel infoValue = getCommonLabel(infoplus);
			infoValue.setHorizontalTextPosition(SwingConstants.LEFT);
			leftPanel.add(infoValue, BorderLayout.EAST);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return result;
	}

	/**
	 * Create a Password Field.
	 * 
	 * @param container
	 *            the container in which the field has to be added.
	 * @param line
	 *            the line in the grid bag.
	 * @param name
	 *            the name of the field
	 * @param layout
	 *            the container layout to deal with.
	 * @param c
	 *            the preoptimized grid bag constraints.
	 * @return a JPasswordField ready to set values.
	 */
	public static JPasswordField createPasswordField(Container container, int line, String name,
		    GridBagLayout layout, GridBagConstraints c, String infoplus) {

		JLabel label = getCommonLabel(name);
		// Same row layout as createTextField_old, using the password field UI and getFieldBorder.
		JPasswordField field = new JPasswordField("");
		JComponentFocuseDisplayAdapter.register(field);
		field.setBorder(getFieldBorder());
		field.setUI(new VCOPasswordFieldUI());
		field.addFocusListener(globalGraber);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		field.setMargin(new Insets(0, 4, 0, 4));
		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(field, c);
		container.add(field);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			// When the info label has its own column, it gets weight 0.3 against the field's
			// 0.233.
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return field;
	}

	/**
	 * Creates a popup menu in the grid bag layout.
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param infoplus
	 *            the string to display as information text.
	 * @param list
	 *            the list of the entry values for the popup.
	 * @return the JComboBox just constructed.
	 */
	public static JComboBox createPopup_old(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, String infoplus, Object[] list) {

		// Plain combo box with the default UI, the highlight background and a 1 px gray border on
		// every platform. Info text takes column 3 with weight 0.3.
		JLabel label = getCommonLabel(name);

		JComboBox popup = new JComboBox(list);

		popup.setFont(UIUtils.getFieldTextFont());

		popup.setBackground(UIUtils.dunesHighlightColor);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		Border border = new LineBorder(UIUtils.dunesGrayBorder, 1);
		popup.setBorder(border);

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(popup, c);
		container.add(popup);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {

			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return popup;
	}
	/**
	 * Creates a popup menu in the grid bag layout.
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param infoplus
	 *            the string to display as information text.
	 * @param list
	 *            the list of the entry values for the popup.
	 * @return the JComboBox just constructed.
	 */
	public static JComboBox createPopup(Container container, int line, String name,
		    GridBagLayout layout, GridBagConstraints c, String infoplus, Object[] list) {

		JLabel label = getCommonLabel(name);

		// Combo box with the custom UI, renderer and editor. On macOS no border is set and the box
		// is made transparent instead. Info text is put east of the popup inside leftPanel, so the
		// popup always spans columns 2 and 3.
		JComboBox popup = new JComboBox(list);
		popup.setUI(new VCOComboBoxUI());
		popup.setRenderer(new VCOComboBoxRenderer());
		 popup.setEditor(new VCOComboBoxEditor());

		 popup.setFont(VCOFonts.FIELD);

		 if (!UIUtils.isMacOs()) {
			 Border border = new LineBorder(UIUtils.dunesGrayBorder, 1);
			 popup.setBorder(border);
		 } else {
			 popup.setOpaque(false);
		 }
		 // Because the box is not editable, the selected value is drawn by the renderer and the
		 // editor is not shown.
		 popup.setEditable(false);
		 JPanel leftPanel = new JPanel(new BorderLayout());
		 leftPanel.setOpaque(false);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		leftPanel.add(popup, BorderLayout.CENTER);

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		c.weightx = FIELD_X;
		layout.setConstraints(leftPanel, c);
		container.add(leftPanel);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {

			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			JLabel infoValue = getCommonLabel(infoplus);
			infoValue.setHorizontalTextPosition(SwingConstants.LEFT);
			leftPanel.add(infoValue, BorderLayout.EAST);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return popup;
	}

	/**
	 * Creates a popup menu in the grid bag layout.
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param elementPlus
	 *            the component to display next to the popup.
	 * @param list
	 *            the list of the entry values for the popup.
	 * @return the JComboBox just constructed.
	 */
	public static JComboBox createPopup(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, JComponent elementPlus, Object[] list) {

		// This overload and the String one differ only in the sixth parameter. A literal null
		// there matches both and does not compile without a cast. When elementPlus is given, it
		// goes into column 3 with weight 0.3 and the popup keeps only column 2. Otherwise the
		// popup spans columns 2 and 3 and a blank filler takes column 4.
		JLabel label = getCommonLabel(name);

		JComboBox popup = new JComboBox(list);
		popup.setFont(UIUtils.getFieldTextFont());
		popup.setEditable(false);
		popup.setBackground(UIUtils.dunesHighlightColor);

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setOpaque(false);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (elementPlus != null) {

			width = 1;
		}

		if (!UIUtils.isMacOs()) {
			Border border = new LineBorder(UIUtils.dunesGrayBorder, 1);
			popup.setBorder(border);
		}

		leftPanel.add(popup, BorderLayout.CENTER);

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		c.weightx = FIELD_X;
		layout.setConstraints(popup, c);
		container.add(popup);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {

			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JComponent sep2 = new JLabel(" ");

		if (elementPlus != null) {
			sep2 = elementPlus;
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return popup;
	}

	/**
	 * Create a separation in the grid bag.
	 * 
	 * @param container
	 * @param line
	 * @param layout
	 * @param c
	 */
	public static void createSeparation(Container container, int line, GridBagLayout layout,
	    GridBagConstraints c) {
		// Draws a separator line across the field columns 2 and 3 only; columns 0 and 1 stay empty
		// on this line. gridwidth is set back to 1 at the end.
		JSeparator sep = getCommonSeparator();
		c.weightx = 0;
		c.gridx = 2;
		c.gridwidth = 2;
		c.gridy = line;
		layout.setConstraints(sep, c);
		container.add(sep);
		c.gridwidth = 1;
	}

	/**
	 * Create some spacing in the grid bag.
	 * 
	 * @param container
	 * @param line
	 * @param layout
	 * @param c
	 */
	public static void createRigidArea(Container container, int line, GridBagLayout layout,
	    GridBagConstraints c, Dimension d) {
		// Adds fixed empty space of size d in columns 2 and 3. It takes no extra width, since
		// weightx is 0.
		Component sep = Box.createRigidArea(d);
		c.weightx = 0;
		c.gridx = 2;
		c.gridwidth = 2;
		c.gridy = line;
		layout.setConstraints(sep, c);
		container.add(sep);
		c.gridwidth = 1;
	}

	/**
	 * Place a button in a line.
	 * 
	 * @param container
	 * @param line
	 * @param name
	 * @param layout
	 * @param c
	 * @param button
	 * @param infoplus
	 */
	public static void placeButton(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, JButton button, String infoplus) {

		// Places a button made by the caller in the field cell.
		JLabel label = getCommonLabel(name);
		button.addFocusListener(globalGraber);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		button.setMargin(new Insets(0, 4, 0, 4));
		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setOpaque(false);
		// The button is put WEST in a panel so the button keeps its preferred width while the
		// panel is stretched across the cell.
		buttonPanel.add(button, BorderLayout.WEST);

		layout.setConstraints(buttonPanel, c);
		container.add(buttonPanel);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);

	}

	/**
	 * Places the component cmp on the line and occupying the whole line No
	 * label is present and no field. It is a special place holder.
	 * 
	 * @param container
	 * @param line
	 * @param layout
	 * @param c
	 * @param cmp
	 */
	public static void placeUniqueComponent(Container container, int line, GridBagLayout layout,
	    GridBagConstraints c, Component cmp) {
		// The component spans columns 0 to 3 with weight 1 and fills its cell both ways. fill is
		// set back to HORIZONTAL afterwards, not to the value c had on entry.
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = line;
		c.gridwidth = 4;
		layout.setConstraints(cmp, c);
		container.add(cmp);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;

	}

	/**
	 * Places the component cmp on the line with a label name and occupying a
	 * field place on the line. It is a special place holders. It takes also
	 * some extend in the vertical direction in order to stretch on both
	 * directions.
	 * 
	 * @param container
	 * @param line
	 * @param layout
	 * @param c
	 * @param cmp
	 */
	public static void placeSpecialComponentCentered(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, Component cmp) {
		// Row for a component that should take the extra height of the form. The label and
		// separator fill their cells in both directions and the label text is centred vertically.
		// fill is left at BOTH until the end of the method.
		JLabel label = getCommonLabel(name);
		label.setHorizontalAlignment(JLabel.RIGHT);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setVerticalTextPosition(SwingConstants.TOP);
		int width = 2;
		c.weightx = LABEL_X;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		// A plain panel in the gray colour serves as the separator. With fill BOTH it forms a bar
		// as tall as the row in column 1.
		JPanel sep = new JPanel();
		sep.setBackground(UIUtils.dunesGray50);
		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));
		sep.setMaximumSize(new Dimension(5, 0));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		c.weightx = 1;
		// Only cmp gets weighty 1. The previous value is put back afterwards so later rows keep
		// their own vertical weight.
		double oldWeighty = c.weighty;
		c.weighty = 1;
		layout.setConstraints(cmp, c);
		container.add(cmp);
		c.weighty = oldWeighty;

		// IF neccessary adding a label for information :
		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {

			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");
		layout.setConstraints(sep2, c);
		container.add(sep2);

		// Sets fill back to HORIZONTAL, not to whatever value c had on entry.
		c.fill = GridBagConstraints.HORIZONTAL;
	}

	/**
	 * Places the component cmp on the line with a label name and occupying a
	 * field place on the line. It is a special place holders. The label and
	 * the separator are aligned at the top of the line.
	 * 
	 * @param container
	 * @param line
	 * @param layout
	 * @param c
	 * @param cmp
	 */
	public static void placeSpecialComponent(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, Component cmp) {
		// Like placeSpecialComponentCentered, except this row takes no extra height. The label
		// sits at the top of the row with a 2 px top inset.
		JLabel label = getCommonLabel(name);
		label.setHorizontalAlignment(JLabel.RIGHT);
		label.setVerticalAlignment(JLabel.TOP);
		label.setVerticalTextPosition(SwingConstants.TOP);
		label.setBorder(new EmptyBorder(2, 0, 0, 0));
		int width = 2;
		c.weightx = LABEL_X;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JPanel sep = new JPanel(new BorderLayout());
		JSeparator sepa = getCommonSeparator();
		// The 8 px top inset lowers the separator line towards the label's text, while the panel
		// itself fills column 1.
		sep.setBorder(new EmptyBorder(8, 0, 0, 0));
		sep.add(sepa, BorderLayout.NORTH);
		sep.setOpaque(false);
		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));
		sep.setMaximumSize(new Dimension(5, 0));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		c.weightx = 1;
		double oldWeighty = c.weighty;
		// weighty 0 keeps this row from growing in height. The previous value is restored after
		// cmp is added.
		c.weighty = 0;
		layout.setConstraints(cmp, c);
		container.add(cmp);
		c.weighty = oldWeighty;

		// IF neccessary adding a label for information :
		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {

			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");
		layout.setConstraints(sep2, c);
		container.add(sep2);

		c.fill = GridBagConstraints.HORIZONTAL;
	}

	/**
	 * Create a field to add several components in it.
	 * 
	 * @param container
	 * @param line
	 * @param name
	 * @param mainComponent
	 * @param layout
	 * @param c
	 * @param infoComponent
	 */
	public static void placeSpecialComponents(Container container, int line, String name,
	    Component mainComponent, GridBagLayout layout, GridBagConstraints c, Component infoComponent) {

		// General row with a caller-built main component in the field cell and an optional
		// infoComponent in column 3. When infoComponent is null, the main component spans columns
		// 2 and 3 and a blank filler goes to column 4.
		JLabel label = getCommonLabel(name);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoComponent != null) {

			width = 1;
		}

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(mainComponent, c);
		container.add(mainComponent);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0;
		}
		Component sep2 = new JLabel(" ");

		if (infoComponent != null) {
			sep2 = infoComponent;
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
	}

	/**
	 * Creates an Ip Field. An IpField represent a standard Ip address.
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param infoplus
	 *            the string to display as information text.
	 * @return the JTextField just constructed.
	 */
	public static IpAddressTextField createIpField(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, String infoplus) {

		JLabel label = getCommonLabel(name);
		// Same row layout as createTextField_old, for an IpAddressTextField. The field is
		// transparent and is not registered with the shared focus listener.
		IpAddressTextField field = new IpAddressTextField();
		field.setFont(UIUtils.getFieldTextFont());
		field.setOpaque(false);

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(field, c);
		container.add(field);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return field;
	}

	/**
	 * Creates an MAC Field. An MAC Field represent a MAC address formatted as
	 * an MAC.
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param infoplus
	 *            the string to display as information text.
	 * @return the JTextField just constructed.
	 */
	public static MacAddressTextField createMacField(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, String infoplus) {

		JLabel label = getCommonLabel(name);
		// Same row layout as createIpField, for a MacAddressTextField. Its opacity is left
		// unchanged.
		MacAddressTextField field = new MacAddressTextField();
		field.setFont(UIUtils.getFieldTextFont());

		label.setHorizontalAlignment(JLabel.RIGHT);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(field, c);
		container.add(field);

		// IF neccessary adding a label for information :

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		if (infoplus != null) {
			sep2 = getCommonLabel(infoplus);
			sep2.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return field;
	}

	/**
	 * Gets a common separator for internal use in pop and area.
	 * 
	 * @return a transparent JSeparator with a bottom line.
	 */
	public static JSeparator getCommonSeparator() {
		// A new separator is returned on each call, since a component can have only one parent.
		// Its foreground and background are transparent, so its own line is not seen. Only the 1
		// px bottom matte border in the separator colour shows.
		JSeparator ret = new JSeparator();
		ret.setBackground(VCOColors.TRANSPARENT);
		ret.setForeground(VCOColors.TRANSPARENT);
		ret.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, VCOColors.FIELDSEPARATOR));
		return ret;
	}

	/**
	 * Get a common label for the grid bag area.
	 * 
	 * @param title
	 *            the title to be displayed.
	 * @return the field label with the given title.
	 */
	public static JLabel getCommonLabel(String title) {

		// A new label is returned on each call, with 6 px of empty space on the left and 3 px on
		// the right. A null title gives a label with no text.
		JLabel ret = new JLabel();
		ret.setUI(new VMOLabelUI());
		ret.setFont(VCOFonts.FIELDLABEL);
		ret.setForeground(VCOColors.FIELDLABEL);
		ret.setText(title);
		ret.setBorder( BorderFactory.createEmptyBorder(0, 6, 0, 3) );
		return ret;

	}

	/**
	 * Creates a CheckBox Field in the grid bag panel,
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param infoplus
	 *            when not null, the field takes a narrower place.
	 * @return the JCheckBox just constructed.
	 */
	public static JCheckBox createCheckBoxField(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, String infoplus) {

		JLabel label = getCommonLabel(name);
		// infoplus is not shown. When given, it only narrows the field to column 2 and moves the
		// filler to column 3 with weight 0.3. Outside macOS the box gets a lowered bevel border.
		JCheckBox field = new JCheckBox();
		field.setFont(UIUtils.getFieldTextFont());
		field.setOpaque(false);
		
		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		label.setHorizontalAlignment(JLabel.RIGHT);

		if (!UIUtils.isMacOs()) {
			field.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		}

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(field, c);
		container.add(field);

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return field;
	}

	
	/**
	 * Creates a RadioButton Field in the grid bag panel,
	 * 
	 * @param container
	 *            the panel in which to add the grid bag area.
	 * @param line
	 *            the line to host the area.
	 * @param name
	 *            the name of the field.
	 * @param layout
	 *            the layout used.
	 * @param c
	 *            the grid bag constraints.
	 * @param infoplus
	 *            when not null, the field takes a narrower place.
	 * @return the JRadioButton just constructed.
	 */
	public static JRadioButton createRadioButtonField(Container container, int line, String name,
	    GridBagLayout layout, GridBagConstraints c, String infoplus) {

		JLabel label = getCommonLabel(name);
		// Same row as createCheckBoxField, except that the lowered bevel border is set on every
		// platform.
		JRadioButton but = new JRadioButton();
		but.setFont(UIUtils.getFieldTextFont());
		but.setOpaque(false);

		int width = 2;

		if (infoplus != null) {

			width = 1;
		}

		label.setHorizontalAlignment(JLabel.RIGHT);

		but.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));

		// First placing the label :
		c.weightx = LABEL_X;
		c.gridx = 0;
		c.gridy = line;
		layout.setConstraints(label, c);
		container.add(label);

		// Then A Separation
		c.gridx = 1;
		c.weightx = 0;

		JSeparator sep = getCommonSeparator();

		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));

		layout.setConstraints(sep, c);
		container.add(sep);

		// Then giving relative importance to the field :

		c.gridx = 2;
		c.gridwidth = width;

		if (width > 1) {
			c.weightx = FIELD_X;
		} else {
			c.weightx = FIELD_X / 3;
		}
		layout.setConstraints(but, c);
		container.add(but);

		// Puting back the width to 1
		c.gridwidth = 1;
		c.gridx = 2 + width;

		if (width > 1) {
			c.weightx = 0.01;
		} else {
			c.weightx = 0.3;
		}
		JLabel sep2 = new JLabel(" ");

		layout.setConstraints(sep2, c);
		container.add(sep2);
		return but;
	}
	/**
	 * Format a date with the full date and time style.
	 * 
	 * @param date
	 *            the date to display within the field.
	 * @return a string representing the date, or a blank if the date is null.
	 */
	public static String formatDate(Date date) {
		// A new DateFormat is made on each call, in the default locale with full date and time
		// style. DateFormat instances are not thread-safe, so none is kept and shared. A null date
		// gives a single space, so a label showing the result keeps the height of a line of text.
		if (date != null) {
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			return format.format(date);
		}
		return " ";
	}

}

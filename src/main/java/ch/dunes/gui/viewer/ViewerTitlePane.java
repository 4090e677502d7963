/*
 * A header panel with a fixed-size icon box on the left and two text rows on the right, the type
 * above and the title below, on a gray background. The setters each change one label and then call
 * validate(). setTitleObject fills both rows from an object, and getTitle joins them into one
 * string.
 */
package ch.dunes.gui.viewer;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLabelUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ViewerTitlePane extends JPanel
{
	private JLabel iconLabel = null;
	private JLabel titleLabel = null;
	private JLabel typeLabel = null;
	
	public ViewerTitlePane()
	{
		createUI();
	}
	
	private void createUI()
	{
		this.setLayout(new BorderLayout());
		this.setBackground(UIUtils.dunesGray50);
		this.setOpaque(true);

		iconLabel = new JLabel((Icon) null);
		// The 16-pixel bottom inset leaves a gap between this header and whatever is laid out
		// below it.
		this.setBorder(new EmptyBorder(0, 0, 16, 0));

		Border inBorder = new EmptyBorder(4, 6, 4, 4);
		Border outBorder = new SoloLineBorder(3, UIUtils.dunesGrayBorder, 1);
		Border fullBorder = new CompoundBorder(outBorder, inBorder);
		iconLabel.setBorder(fullBorder);
		// BorderLayout gives the WEST component its preferred width, so the icon box stays 44
		// pixels wide whatever the icon's size.
		iconLabel.setPreferredSize(new Dimension(44,44));
		iconLabel.setUI(new VMOLabelUI());

		this.add(iconLabel, BorderLayout.WEST);

		// GridLayout(2,1) gives both rows the same height; the type row comes first only because
		// it is added first.
		JPanel mPanel = new JPanel(new GridLayout(2,1));
		mPanel.setBackground(UIUtils.dunesGray50);
		
		// "header" and "title" are placeholder texts shown until setType and setTitle are called.
		typeLabel = new JLabel("header");
		typeLabel.setFont(UIUtils.getNormalTextFont());
		typeLabel.setHorizontalAlignment(JLabel.LEFT);
		typeLabel.setVerticalAlignment(JLabel.CENTER);
		typeLabel.setForeground(UIUtils.dunesGrayText);
		typeLabel.setUI(new VMOLabelUI());

		fullBorder = new EmptyBorder(4, 4, 4, 4);
		typeLabel.setBorder(fullBorder);
		
		mPanel.add(typeLabel);

		titleLabel = new JLabel("title");
		titleLabel.setFont(UIUtils.getNormalTextFont());
		titleLabel.setHorizontalAlignment(JLabel.LEFT);
		titleLabel.setVerticalAlignment(JLabel.CENTER);
		titleLabel.setForeground(UIUtils.dunesGrayText);
		titleLabel.setUI(new VMOLabelUI());

		fullBorder = new EmptyBorder(4, 4, 4, 4);
		titleLabel.setBorder(fullBorder);

		mPanel.add(titleLabel);

		this.add(mPanel, BorderLayout.CENTER);

	}
	
	public void setIcon(Icon icon)
	{
		iconLabel.setIcon(icon);
		this.validate();
	}
	
	public void setType(String value)
	{
		typeLabel.setText(value);
		this.validate();
	}
	
	public void setTitle(String value)
	{
		titleLabel.setText(value);
		this.validate();
	}
	
	public void clear()
	{
		// Unlike the setters, clear() sets empty strings and does not call validate().
		iconLabel.setIcon(null);
		typeLabel.setText("");
		titleLabel.setText("");
	}
	
	/** Shows the given object's string form as title and its class as type. */
	public void setTitleObject(Object elementSelected)
	{
		if (elementSelected != null)
		{
			setTitle(elementSelected.toString());
			// Class.toString() prefixes the name with "class " or "interface ", so a String gives
			// "class java.lang.String".
			setType(elementSelected.getClass().toString());
		}
		else
		{
			// A single space keeps some text in each label, unlike clear(), which sets empty
			// strings.
			setTitle(" ");
			setType(" ");
		}
	}
	
	/** Returns "type : title". */
	public String getTitle()
	{
		// For a String "abc" passed to setTitleObject, this returns "class java.lang.String :
		// abc".
		return typeLabel.getText() + " : " + titleLabel.getText();
	}
}

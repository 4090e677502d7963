/*
 * Builds a right-aligned row of JButtons, one per title and command pair, all reporting to a
 * single ActionListener. The constructor checks that the two arrays match, then createUI builds
 * each button through getCommonButton and lays the buttons out on a horizontal BoxLayout panel
 * placed east in a BorderLayout. When requested, equalizeButtonSizes then gives every button the
 * same preferred and maximum size, derived from the widest and tallest label.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ActionButtonPane extends JPanel
{

	public ActionButtonPane( ActionListener target, String titles[], String commands[], boolean equalize )
	{
		// Title i is paired with command i, so the lengths are checked before any component is
		// built.
		if ( titles.length != commands.length )
			throw new IllegalArgumentException( "titles and commands array must have the same size" );

		setLayout( new BorderLayout() );
		AbstractButton buttons[] = createUI( target, titles, commands );
		if ( equalize )
		{
			// Runs after createUI because it reads the finished buttons' text, font and border.
			equalizeButtonSizes( buttons );
		}
	}

	private void equalizeButtonSizes( AbstractButton button[] )
	{
		String[] labels = new String[button.length];
		for ( int t = 0; t < button.length; t++ )
		{
			labels[t] = button[t].getText();
		}
		Dimension maxSize = new Dimension( 0, 0 );
		Rectangle2D textBounds = null;
		Dimension textSize = null;
		// The first button's font and border stand for all buttons, so at least one title is
		// required.
		FontMetrics metrics = button[0].getFontMetrics( button[0].getFont() );
		Graphics g = getGraphics();
		for ( int i = 0; i < labels.length; i++ )
		{
			textBounds = metrics.getStringBounds( labels[i], g );
			maxSize.width = Math.max( maxSize.width, (int) textBounds.getWidth() );
			maxSize.height = Math.max( maxSize.height, (int) textBounds.getHeight() );
		}
		Insets insets = button[0].getBorder().getBorderInsets( button[0] );
		// Example: a widest label of 40 px and the first button's insets of 5 left and 4 right
		// give a width of 40 + 9 + 6 = 55.
		maxSize.width += insets.left + insets.right + 6;
		maxSize.height += insets.top + insets.bottom + 6;

		for ( int t = 0; t < button.length; t++ )
		{
			// Each button gets its own copy of the size rather than sharing one Dimension
			// instance.
			button[t].setPreferredSize( (Dimension) maxSize.clone() );
			button[t].setMaximumSize( (Dimension) maxSize.clone() );
		}
	}

	private JButton getCommonButton( ActionListener target, String name, String cmd, int pos )
	{
		JButton result = UIUtils.getActionButton( name, cmd, null, target );
		// The mnemonic is the first character of the title, so every title must be non-empty.
		result.setMnemonic( name.charAt( 0 ) );
		result.setToolTipText( "" );
		result.setHorizontalAlignment( SwingConstants.LEFT );
		result.setBorderPainted( true );
		Border outB = null;
		// Every button after the first gets a SoloLineBorder; the first gets only a 1 px empty
		// left inset.
		if ( pos != 0 )
		{
			outB = new SoloLineBorder( 7, UIUtils.dunesGrayText, 1 );
		} else
		{
			outB = new EmptyBorder( 0, 1, 0, 0 );
		}
		Border intB = BorderFactory.createEmptyBorder( 0, 4, 0, 4 );
		Border fullBorder = BorderFactory.createCompoundBorder( outB, intB );
		result.setBorder( fullBorder );
		return result;
	}

	private AbstractButton[] createUI( ActionListener target, String labels[], String cmd[] )
	{
		JPanel buttonPanel = new JPanel();
		BoxLayout layout = new BoxLayout( buttonPanel, BoxLayout.X_AXIS );
		buttonPanel.setLayout( layout );
		buttonPanel.setOpaque( false );
		AbstractButton[] buttons = new AbstractButton[labels.length];
		for ( int t = 0; t < labels.length; t++ )
		{
			buttons[t] = getCommonButton( target, labels[t], cmd[t], t );
			buttonPanel.add( buttons[t] );
			// A 5 px gap separates neighbouring buttons, with none after the last.
			if ( t < buttons.length - 1 )
			{
				buttonPanel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
			}
		}
		// Placing the row at EAST keeps the buttons against the panel's right edge.
		add( buttonPanel, BorderLayout.EAST );
		return buttons;
	}

}

/*
 * Edits a bandwidth as a number in a text field plus a unit, bps, Kbps or Mbps, chosen from a
 * combo box. Values travel as strings whose last character is the unit letter B, K or M. setValue
 * splits such a string into number text and a combo index. getValue parses the text as an int and
 * appends the letter for the selected index. setEnabled passes the enabled state to both child
 * components.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jboss.logging.Logger;

public class BandwidthField extends JPanel {
	private JComboBox m_unitBox = null ;
	private JTextField m_textField = null ;

	public BandwidthField(  ) {
		super( new BorderLayout() ) ;
		createUI() ;
	}

	private void createUI() {
		m_textField = new JTextField() ;
		m_textField.setFont( UIUtils.getFieldTextFont() ) ;
		m_textField.setBorder( new EmptyBorder( 0, 2, 0, 2 ) ) ;
		m_textField.setMargin( new Insets( 0, 4, 0, 4 ) ) ;
		add( m_textField, BorderLayout.CENTER ) ;
		m_unitBox = new JComboBox( new String[] { " bps", " Kbps", " Mbps" } ) ;
		m_unitBox.setFont( UIUtils.getFieldTextFont() ) ;
		m_unitBox.setEditable( false ) ;
		m_unitBox.setBackground( UIUtils.dunesHighlightColor ) ;

		Border border = new SoloLineBorder( 7, UIUtils.dunesControlBorder, 1 ) ;
		m_unitBox.setBorder( border ) ;
		add( m_unitBox, BorderLayout.EAST ) ;
		setBorder( new LineBorder( UIUtils.dunesControlBorder, 1 ) ) ;
	}

	public void setValue( String val ) {
		if ( ( val == null ) || ( val.length() == 0 ) ) {
			m_textField.setText( "" ) ;
			m_unitBox.setSelectedIndex( 0 ) ;
			return ;
		}

		// the last character carries the unit: B, K or M
		char end = val.charAt( val.length() - 1 ) ;
		// An unrecognised last character is logged and falls back to bps, yet it is still
		// stripped, so "100" shows "10" in bps.
		int index = 0 ;
		switch ( end ) {
			case 'B' :
				index = 0 ;
				break ;
			case 'K' :
				index = 1 ;
				break ;
			case 'M' :
				index = 2 ;
				break ;
			default :
				Logger.getLogger( getClass() ).error( "bad format" ) ;
		}
		m_unitBox.setSelectedIndex( index ) ;

		String rest = "" ;
		// A lone unit letter such as "K" leaves the text empty with Kbps selected.
		if ( val.length() > 1 )
			rest = val.substring( 0, val.length() - 1 ) ;

		m_textField.setText( rest ) ;

	}
	
	public String getValue() {
		String val       = m_textField.getText() ;
		int    value = 0 ;

		try {
			// Empty or non-integer text such as "2.5" makes the method return null.
			value = Integer.parseInt( val ) ;
		} catch ( Exception ex ) {
			ex.printStackTrace() ;
			return null ;
		}

		String unit = "" ;

		switch ( m_unitBox.getSelectedIndex() ) {
			case 0 :
				unit = "B" ;
				break ;
			case 1 :
				unit = "K" ;
				break ;
			case 2 :
				unit = "M" ;
				break ;
		}
		// Example: text "512" with Kbps selected returns "512K".
		return value + unit ;
	}
	public void setEnabled( boolean flag ) {
		super.setEnabled( flag ) ;
		UIUtils.setComponentState( m_textField, flag ) ;
		UIUtils.setComponentState( m_unitBox, flag ) ;
	}
	public boolean isFocusable() {
		return super.isFocusable() ;
	}
}

/*
 * Searches script text in workflows, script modules, policy templates and policies. The panel
 * offers an editable combo for the text and a case-sensitivity check box, and Enter in the combo
 * starts a search. executeSearch records the text in the combo's recent list. It then loads each
 * of the four collections in full and passes each one, with the text, the flag and this context,
 * to ScriptTextFinderHelper.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.util.DunesServerException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * The script finder context.
 *
 */
public class FCScriptSearch extends FinderContext {
	/**
	 * Editable combo holding the search text and up to ten recent searches.
	 */
	private JComboBox textCombo;
	
	/**
	 * Read once per search and passed on as the case-sensitivity flag.
	 */
	private JCheckBox caseSensitive;

	public FCScriptSearch(FinderDialog finder) {
		super(finder);
	}
	
	public String getName() {
		return "ScriptSearch";
	}

	public Icon getIcon() {
		return null;
	}

	public void createComponent(JPanel panel) {
		BoxLayout panelLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(panelLayout);
		JTextArea info = new JTextArea(
			_localizator.getResourceString( "SEARCH_TEXT_IN_SCRIPT" ));
		info.setEditable( false );
		info.setEnabled( false );
		info.setBorder( new EmptyBorder( 0, 8, 8, 0 ) );
		info.setDisabledTextColor( UIUtils.dunesGrayText );
		info.setOpaque( false );
		info.setFont( VCOFonts.DESCRIPTION );
		info.setUI( new VMOTextAreaUI() );
		panel.add( info );
		
		JPanel centerPanel = new JPanel();		
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		centerPanel.setOpaque( false );
		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		
		caseSensitive = new JCheckBox(_localizator.getResourceString("CASE_SENSITIVE"));
		caseSensitive.setFont( VCOFonts.FIELD );
		caseSensitive.setForeground( UIUtils.dunesGrayText );
		caseSensitive.setOpaque( false );
		textCombo = ControllerHelper.createPopup(
			centerPanel,
			pos++,
			_localizator.getResourceString("TEXT_TO_SEARCH"),
			layout,
			c,
			caseSensitive,
			new String[0]
		);
		// The combo from createPopup is reconfigured: made editable, restyled, and wired so Enter
		// starts a search.
		textCombo.setEditable( true );
		textCombo.setUI( new VCOComboBoxUI() );
		textCombo.setRenderer( new VCOComboBoxRenderer() );
		textCombo.setEditor( new VCOComboBoxEditor() );
		textCombo.getEditor().addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				askFinderToSearch();
			}
		});
		panel.add( centerPanel );		
	}
	
	public void setup(Object reference) {
		if ( reference != null ) {
			textCombo.getEditor().setItem( reference );
			textCombo.getEditor().selectAll();
		}
	}
	
	public void executeSearch() throws InterruptedException {		
		String textToFind = textCombo.getEditor().getItem().toString();
		// Read once here, so toggling the box during a running search has no effect on it.
		boolean caseSensitive = this.caseSensitive.isSelected();
		appendOldSearch( textToFind );
		
		try {
			// The collections are searched one after another. A remote or server failure stops the
			// remaining ones, but matches from earlier collections are already reported.
			ScriptTextFinderHelper.searchScriptInCollection(
				this, 
				getFactory().findAll( "Workflow" ),
				textToFind,
				caseSensitive );
						
			ScriptTextFinderHelper.searchScriptInCollection(
				this, 
				getFactory().findAll( "ScriptModule" ),
				textToFind,
				caseSensitive );
						
			ScriptTextFinderHelper.searchScriptInCollection(
				this, 
				getFactory().findAll( "PolicyTemplate" ),
				textToFind,
				caseSensitive );
						
			// Policies come from getAllPolicies instead of findAll.
			ScriptTextFinderHelper.searchScriptInCollection(
				this, 
				getFactory().getAllPolicies(),
				textToFind,
				caseSensitive );
		} catch (RemoteException e) {
			notifyError( e );
		} catch (DunesServerException e) {
			notifyError( e );
		}		
	}
	
	public boolean isFindValid() {
		return true;
	}
	
	/**
	 * Same history rule as elsewhere: the searched text moves to the front, an equal older entry
	 * is removed, and at most ten entries remain.
	 */
	private void appendOldSearch(String txt) {
		synchronized (textCombo) {
			for( int i = 0; i < textCombo.getItemCount(); i++ ) {
				String str = textCombo.getItemAt( i ).toString();
				if ( str.equals( txt ) ) {
					textCombo.removeItemAt( i );
					break;
				}
			}
			textCombo.insertItemAt( txt, 0 );
			while ( textCombo.getItemCount() > 10 ) 
				textCombo.removeItemAt( textCombo.getItemCount() - 1 );
			// A selection change caused by the removal could alter the editor text, so the
			// searched text is restored.
			textCombo.getEditor().setItem( txt );
		}
	}
}

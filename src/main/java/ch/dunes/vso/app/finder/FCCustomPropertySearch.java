/*
 * Looks up custom properties by key. createComponent builds a description, an editable combo for
 * the key and a button that offers the server's known keys. Pressing Enter in the combo or picking
 * a key asks the finder to run executeSearch. executeSearch reads the editor text, moves it to the
 * top of the combo's recent list, queries CustomProperty objects with a like-expression on
 * propKey, and reports each result that has an owner. setup, selectKey and executeSearch use the
 * combo or button that createComponent creates, so it must run first.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.model.CustomProperty;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.DunesServerException;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The context to search for custom properties by key.
 *
 */
@SuppressWarnings("unchecked")
public class FCCustomPropertySearch extends FinderContext {
	/**
	 * Editable combo: its editor holds the key to search, and its list keeps up to ten recent
	 * searches, newest first, maintained by appendOldSearch.
	 */
	private JComboBox textCombo;
	
	/**
	 * Kept so selectKey can find the window that owns the chooser dialog.
	 */
	private JButton getKeysButton;

	public FCCustomPropertySearch(FinderDialog finder) {
		super(finder);
	}
	
	@Override
	public String getName() {
		return "CustomPropertySearch";
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public void createComponent(JPanel panel) {
		panel.setLayout( new BorderLayout() );
		JTextArea info = new JTextArea(
			_localizator.getResourceString( "SEARCH_CUSTOM_KEY_TITLE" ));
		info.setEditable( false );
		info.setEnabled( false );
		info.setBorder( new EmptyBorder( 0, 8, 8, 0 ) );
		info.setDisabledTextColor( UIUtils.dunesGrayText );
		info.setOpaque( false );
		info.setFont( VCOFonts.DESCRIPTION );
		info.setUI( new VMOTextAreaUI() );
		// Added with no constraint, the description fills the BorderLayout centre, while the key
		// row goes to the south edge below it.
		panel.add( info );
		
		JPanel centerPanel = new JPanel( new BorderLayout() );
		centerPanel.setOpaque( false );
		textCombo = new JComboBox();
		// The line border is applied only when not on macOS.
		if ( !UIUtils.isMacOs() )
			textCombo.setBorder( new LineBorder(UIUtils.dunesGrayBorder) );
		centerPanel.add( textCombo );
		textCombo.setEditable( true );
		textCombo.setUI( new VCOComboBoxUI() );
		textCombo.setRenderer( new VCOComboBoxRenderer() );
		textCombo.setEditor( new VCOComboBoxEditor() );
		// Enter in the combo editor fires this action, which starts a search with whatever text
		// the editor holds.
		textCombo.getEditor().addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				askFinderToSearch();
			}
		});
		
		Action selectKey = 
			new AbstractAction(_localizator.getResourceString( "SELECT_KEY" )) {
			public void actionPerformed(ActionEvent e) {
				selectKey();
			}
		};
		getKeysButton = UIUtils.getActionButton( selectKey );
		getKeysButton.setBorder( new EmptyBorder( 1, 4, 1, 4 ) );
		centerPanel.add( getKeysButton, BorderLayout.EAST );
		
		JLabel label = new JLabel(_localizator.getResourceString("KEY"));
		label.setFont( VCOFonts.FIELDLABEL );
		label.setForeground( VCOColors.FIELDLABEL );
		label.setUI( new VMOLabelUI() );
		label.setBorder( new EmptyBorder( 1, 4, 1, 10 ) );
		centerPanel.add( label, BorderLayout.WEST );
		
		panel.add( centerPanel, BorderLayout.SOUTH );
	}
	
	@Override
	public void setup(Object reference) {
		// A null reference leaves the editor text unchanged. Otherwise the value is shown and
		// selected, so typing replaces it.
		if ( reference != null ) {
			textCombo.getEditor().setItem( reference );
			textCombo.getEditor().selectAll();
		}
	}
	
	/**
	 * A cancelled chooser returns null and changes nothing. A picked key fills the editor and
	 * starts a search at once.
	 */
	protected void selectKey() {
		String[] all = getAllPossibleKeys();
		Window w = UIUtils.getParentWindow( getKeysButton );
		String result = StringListChooser.chooseString( 
			w, 
			_localizator.getResourceString( "KEYS" ),
			_localizator.getResourceString( "KEY" ), 
			all
		);
		if ( result != null ) {
			textCombo.getEditor().setItem( result );
			askFinderToSearch();
		}
	}
	
	protected String[] getAllPossibleKeys() {
		String[] result = new String[0];
		Collection<String> keys = null;
		// Any failure while fetching keys is printed and treated like no keys, so the chooser
		// opens with an empty list instead of raising an error.
		try {
			keys = getFactory().getAllCustomPropertyPossibleKeys();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( keys == null ) {
			keys = new Vector<String>();
		}
		
		// Sizing the array to the collection lets toArray fill this same array; for example, three
		// keys give a three-element array.
		result = new String[ keys.size() ];
		keys.toArray( result );
		
		return result;
	}
	
	public void executeSearch() throws InterruptedException {
		String textToFind = textCombo.getEditor().getItem().toString();
		String queryExp = textToFind;
		appendOldSearch( textToFind );
		
		try {
			// Unlike the title search, no * wildcards are added, so the typed text is the whole
			// pattern for propKey.
			QueryElement exp = new QueryExpressionLike("propKey", queryExp);
			Collection elements = getFactory().findForQuery(
				"CustomProperty", new DunesQuery(exp) ).getElements();
			
			if (elements != null) {
				for (Object object : elements) {
					((CustomProperty)object).invalidate();
					// Properties whose owner is null are dropped, and only owned ones reach
					// elementFound.
					if (((CustomProperty)object).getOwner() != null) {
						elementFound(object);
					}
				}
			}
		} catch (RemoteException e) {
			notifyError( e );
		} catch (DunesServerException e) {
			notifyError( e );
		} 
	}

	/**
	 * For each element, tries the comma-separated no-argument method names in allSelector in
	 * order. The first one whose non-null result contains textToFind reports the element. For
	 * example, with "getName,getDescription", an element whose name matches is reported once and
	 * its description is never read.
	 */
	private void searchInCollection(
		Collection all, 
		String allSelector,
		String textToFind,
		boolean caseSensitive ) throws InterruptedException {
		if ( all == null ) {
			return;
		}
		
		try {
			Object element;
			for (Iterator iter = all.iterator(); iter.hasNext();) {
				element = iter.next();
				// A fresh tokenizer is needed per element because the previous one has been
				// consumed.
				StringTokenizer tokenizer = new StringTokenizer( allSelector, "," );
				while ( tokenizer.hasMoreTokens() ) {
					String selector = tokenizer.nextToken();
					try {
						Method method = element.getClass().getMethod(
							selector, (Class[]) null);
						Object elementName = method.invoke( element, (Object[]) null );
						if ( elementName == null )
							continue;
						String compareText = elementName.toString();
						if ( !caseSensitive ) {
							textToFind = textToFind.toLowerCase();
							compareText = compareText.toLowerCase();
						}
						if ( compareText.indexOf(textToFind) != -1 )
							elementFound(element);
						else
							continue;
						// Stops after the first matching method, so an element is reported at most
						// once even if several methods match.
						break;
					} catch (NoSuchMethodException e) {
						// An element that lacks a named method simply moves on to the next name.
						continue;
					}
				}
				// Sleeping one millisecond per element gives an interrupt a point to surface,
				// which is rethrown below to abort the scan.
				Thread.sleep( 1 );
			}
		} catch ( InterruptedException e ) {
			throw e;
		} catch ( Exception e ) {
			// Any other exception ends the whole scan, not just the current element, and is
			// reported through notifyError.
			notifyError( e );
		}
	}
	
	public boolean isFindValid() {
		return true;
	}
	
	/**
	 * Moves txt to the front, removing an earlier equal entry, then trims to ten. For example,
	 * history [a, b, c] plus a search for b gives [b, a, c]; an eleventh distinct entry drops the
	 * oldest.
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
			// Removing the selected entry can change the selection and with it the editor text, so
			// the searched text is written back.
			textCombo.getEditor().setItem( txt );
		}
	}
}

/*
 * Searches object names, and optionally descriptions, across nine server object types. The panel
 * has an editable combo for the text and an in-description check box, and Enter in the combo
 * starts a search. executeSearch wraps the text in * wildcards and builds a like-query on name,
 * combined by OR with the same query on description when the box is ticked. It runs that query for
 * each type in a fixed order and reports every returned element.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.query.QueryOr;
import ch.dunes.util.DunesServerException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * The context to search for text in title.
 *
 */
public class FCTitleSearch extends FinderContext {
	
	/**
	 * Editable combo holding the search text and up to ten recent searches, newest first.
	 */
	private JComboBox textCombo;
	
	/**
	 * When ticked, descriptions are matched as well as names.
	 */
	private JCheckBox descriptionBox;

	public FCTitleSearch(FinderDialog finder) {
		super(finder);
	}
	
	public String getName() {
		return "TitleSearch";
	}

	public Icon getIcon() {
		return null;
	}

	public void createComponent(JPanel panel) {
		BoxLayout panelLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(panelLayout);
		JTextArea info = new JTextArea(
			_localizator.getResourceString( "SEARCH_TITLE" ));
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
		
		textCombo = ControllerHelper.createPopup(
			centerPanel,
			pos++,
			_localizator.getResourceString("TEXT_TO_SEARCH"),
			layout,
			c,
			(JComponent)null,
			new String[0] );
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
		// Placed in grid row 1, below the text row.
		descriptionBox = ControllerHelper.createCheckBoxField( 
			centerPanel, 
			pos++, 
			_localizator.getResourceString("IN_DESCRIPTION"), 
			layout, 
			c, 
			null);
		panel.add( centerPanel );
	}
	
	public void setup(Object reference) {
		if ( reference != null ) {
			textCombo.getEditor().setItem( reference );
			textCombo.getEditor().selectAll();
		}
	}
	
	public void executeSearch() throws InterruptedException {
		if ( descriptionBox.isSelected() ) {}
		
		String textToFind = textCombo.getEditor().getItem().toString();
		// For example, "abc" becomes "*abc*", while an empty box yields the lone "*" pattern.
		String queryExp = textToFind.length() > 0 ? "*" + textToFind + "*" : "*";
		appendOldSearch( textToFind );
		
		try {
			// This single expression is reused for every type queried below.
			QueryElement exp = new QueryExpressionLike("name", queryExp);
			if ( descriptionBox.isSelected() ) {
				QueryExpression exp2 = new QueryExpressionLike(
						"description", queryExp );
				// With the box ticked, an object is returned if either its name or its description
				// matches.
				exp = new QueryOr( exp, exp2 );
			}
			
			// Results are reported type by type in this order. A remote or server failure skips
			// all later types, but earlier results stay reported.
			appendFromCollection( getFactory().findForQuery(
					"Workflow", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"ScriptModule", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"PolicyTemplate", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"Policy", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"Package", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"WorkflowCategory", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"ScriptModuleCategory", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"Task", new DunesQuery(exp) ).getElements() );
			
			appendFromCollection( getFactory().findForQuery(
					"WebView", new DunesQuery(exp) ).getElements() );
		} catch (RemoteException e) {
			notifyError( e );
		} catch (DunesServerException e) {
			notifyError( e );
		}
	}
	
	/**
	 * Reports each element in iteration order and skips a null collection. An InterruptedException
	 * from elementFound propagates to the caller.
	 */
	private void appendFromCollection( Collection all ) throws InterruptedException {
		if ( all == null ) {
			return;
		}
		for (Iterator iter = all.iterator(); iter.hasNext();) {
			elementFound( iter.next() );
		}
	}

	/**
	 * For each element, tries the comma-separated no-argument method names in order. The first one
	 * whose non-null result contains textToFind reports the element. For example, with
	 * "getName,getDescription", a name match reports the element once and its description is never
	 * read.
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
						// Without case sensitivity, both sides are lowercased first, so "Foo"
						// matches "foo".
						if ( compareText.indexOf(textToFind) != -1 )
							elementFound(element);
						else
							continue;
						// Leaving after the first match keeps each element to a single report.
						break;
					} catch (NoSuchMethodException e) {
						continue;
					}
				}
				// The one-millisecond sleep lets an interrupt surface between elements; it is
				// rethrown below to abort the scan.
				Thread.sleep( 1 );
			}
		} catch ( InterruptedException e ) {
			throw e;
		} catch ( Exception e ) {
			// Any other exception ends the whole scan and is reported through notifyError.
			notifyError( e );
		}
	}
	
	public boolean isFindValid() {
		return true;
	}
	
	/**
	 * Moves txt to the front, removing an earlier equal entry, then trims to ten. For example,
	 * history [a, b, c] plus a search for c gives [c, a, b].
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
			// Writes the searched text back, because removing a selected entry may have changed
			// the editor text.
			textCombo.getEditor().setItem( txt );
		}
	}
}

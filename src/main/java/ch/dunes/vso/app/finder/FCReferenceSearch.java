/*
 * Finds the objects that reference one model object. setup stores that object and shows its type,
 * display name and icon in a label. executeSearch has PackageHelper fill a fresh
 * ReferenceCollection while this context listens to it, so each added element is reported through
 * elementFound as it arrives. A search is valid only after a model object has been set.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.model.IModelObject;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A reference finder.
 *
 */
public class FCReferenceSearch extends FinderContext implements
		ReferenceCollectionListener {

	/**
	 * Shows the reference being searched. setup writes to it, so it must exist before setup is
	 * called.
	 */
	private JLabel label;
	
	private IModelObject baseReference;
	
	public FCReferenceSearch(FinderDialog finder) {
		super( finder );
		// With null, the label gets the not-available text and no icon, and baseReference stays
		// null.
		setup( null );
	}

	public String getName() {
		return "ReferenceSearch";
	}

	public Icon getIcon() {
		return null;
	}
	
	/**
	 * A reference that is not an IModelObject, null included, resets the label to the
	 * not-available text but keeps any earlier baseReference.
	 */
	public void setup( Object reference ) {
		String text = _localizator.getResourceString( "FINDER_NOT_AVAILABLE" );
		Icon icon = null;
		if ( reference instanceof IModelObject ) {
			baseReference = (IModelObject)reference;
			String header = FinderListPanel.getObjectType( baseReference );
			String name = TypeConverter.getSharedConverter().toDisplayValue( baseReference );
			text = header + " : " + name;
			icon = FinderListPanel.getStaticObjectIcon( baseReference );
		}
		label.setText( text );
		label.setIcon( icon );
	}
	
	public void createComponent(JPanel panel) {
		BoxLayout panelLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(panelLayout);
		JTextArea info = new JTextArea(
			_localizator.getResourceString( "SEARCH_REFERENCE" ));
		info.setEditable( false );
		info.setEnabled( false );
		info.setBorder( new EmptyBorder( 0, 8, 8, 0 ) );
		info.setDisabledTextColor( UIUtils.dunesGrayText );
		info.setOpaque( false );
		info.setFont( VCOFonts.DESCRIPTION );
		info.setUI( new VMOTextAreaUI() );
		panel.add( info );
		
		// This initial text is replaced as soon as setup runs.
		label = new JLabel("Reference : " + baseReference);
		Border b = new CompoundBorder(
			new LineBorder(UIUtils.dunesGrayBorder),
			new EmptyBorder(1, 3, 1, 3) );
		label.setBorder( b );
		label.setUI( new VMOLabelUI() );
		label.setFont( VCOFonts.FIELD );
		label.setForeground( VCOColors.FIELDTEXT_EDITABLE );
		
		JPanel centerPanel = new JPanel();		
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		centerPanel.setOpaque( false );
		panel.add( centerPanel );
		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		
		// Places the reference label in row 0 of the grid, after its caption.
		ControllerHelper.placeSpecialComponent(
			centerPanel,
			pos++,
			_localizator.getResourceString( "SEARCH_FOR_REFERENCE" ),
			layout,
			c,
			label );
	}
	
	public void executeSearch() throws InterruptedException {
		try {
			if ( baseReference != null ) {
				// The collection is local, so every search starts empty and nothing from an
				// earlier search is reported again.
				ReferenceCollection<DunesObject> fillAll = 
					new ReferenceCollection<DunesObject>();
				// The listener is attached only for this fill. didAddElement then reports every
				// reference as soon as PackageHelper adds it.
				fillAll.addReferenceCollectionListener( this );
				PackageHelper.fillAllReferences( fillAll, baseReference );
				fillAll.removeReferenceCollectionListener( this );
			} else {
				// Without a reference, the error goes to notifyError rather than being thrown.
				notifyError( new IllegalArgumentException( "Reference is null" ) );
			}
		} catch (RemoteException e) {
			notifyError( e );
		} catch (DunesServerException e) {
			notifyError( e );
		}
	}
	
	public void didAddElement(ReferenceCollection collection, Object element) {
		elementFound( element );
	}

	/**
	 * Removals are ignored; elements already reported stay in the results.
	 */
	public void didRemoveElement(ReferenceCollection collection, Object element) {}
	
	public boolean isFindValid() {
		return baseReference != null;
	}

}

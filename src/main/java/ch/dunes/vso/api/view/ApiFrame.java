/*
 * Standalone window that shows the API browser next to an embedded search panel in a split pane. A
 * search result picked in the panel comes back through the FinderDelegate callbacks and becomes
 * the selection in the browser. The inner dialog subclass adapts the search component for
 * embedding: it drops its navigate button, stays open after a selection, and closes by hiding this
 * frame. main opens the window on its own and exits when it closes.
 */
package ch.dunes.vso.api.view;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.finder.ApiFound;
import ch.dunes.vso.app.finder.FCApiSearch;
import ch.dunes.vso.app.finder.FinderDelegate;
import ch.dunes.vso.app.finder.FinderDialog;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public class ApiFrame extends JFrame implements FinderDelegate {

	/**
	 * Resource strings for this window, used here for the title.
	 */
	private static Localizator _localizator = new Localizator(ApiFrame.class.getClassLoader(), "ch/dunes/vso/api/view/ApiView");
	
	private ApiView apiView;
	
	private LocalFinderDialog finderDialog;
	
	/**
	 * Builds the contents first, then takes the owner's icon if there is one. A null owner, as in
	 * main, keeps the default icon.
	 */
	public ApiFrame(Frame owner){
		super();
		initialize();
		if(owner!=null) {
			setIconImage(owner.getIconImage());
		}
		setTitle(_localizator.getResourceString("API_FRAME_TITLE"));
		setSize(640, 480);
		UIUtils.centerWindow(this);
	}
	
	private void initialize(){
		setLayout(new GridLayout(1, 1));
		apiView = new ApiView(true);
		apiView.setOrientation(JSplitPane.VERTICAL_SPLIT);
		
		String[] classNames = new String[] { FCApiSearch.class.getName() };
		// The dialog gets no parent frame because only its content panel is used, placed in the
		// split pane below.
		finderDialog = new LocalFinderDialog((Frame)null, this, classNames);
		
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, apiView, finderDialog.getMainContentPanel());
		split.setDividerSize(8);
		split.setBorder(null);
		split.revalidate();
		// Sets a proportional position before the frame is shown. The windowOpened handler below
		// moves it to one third once the split has a real size.
		split.setDividerLocation(0.5);
		
		getContentPane().add(split);
		
		if(UIUtils.isMacOs()) {
			split.setBorder(new EmptyBorder(4, 4, 4, 4));
		}
		
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				split.setDividerLocation(0.33);
			}
		});
	}
	
	public void show(){
		super.show();
	}
	
    public static void main(String[] argv) {
    	ApiFrame main = new ApiFrame(null);
    	main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        main.show();
    }
    
    public void selectElement(Object elem){
    	apiView.selectElement(elem);
    }

	/*
	 * ---------------------------------------------------------
	 * FinderDelegate
	 * ---------------------------------------------------------
	 */
	
	public void navigateSelection(FinderDialog finderDialog, Object object) {
		// Search results arrive wrapped as ApiFound. The browser selects the wrapped source
		// element, and any other object type fails the cast.
		Object elem = ((ApiFound)object).getSource();
		apiView.selectElement(elem);
	}
	
	public IVSOFactoryClient getFinderFactory(FinderDialog finderDialog) {
		// The finder is given no factory client.
		return null; 
	}
	
	/*
	 * ---------------------------------------------------------
	 * LocalFinderDialog
	 * ---------------------------------------------------------
	 */
	
	public class LocalFinderDialog extends FinderDialog {
		
		public LocalFinderDialog(Frame frame, FinderDelegate delegate, String[] classNames) {
			super(frame, delegate, classNames);
		}
		
		protected void initialize() {
			super.initialize();
			
			// Removes the navigate button from its container after the parent builds it, leaving
			// selection to arrive through navigateSelection.
			navigateButton.getParent().remove(navigateButton);
		}
		
		public boolean shouldCloseAfterSelection() {
			return false;
		}
		
		/**
		 * Hides the whole frame instead of disposing it, stops any running search and clears the
		 * current context.
		 */
		public void closeWindow() {
			ApiFrame.this.setVisible(false);
			
			cancelSearch();
			
			currentContext = null;
		}
		
		public void navigateSelection() {
			super.navigateSelection();
		}
	}
}

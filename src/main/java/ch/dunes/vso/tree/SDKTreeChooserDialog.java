/*
 * Shows a modal chooser over an inventory tree in browsing mode and returns the FinderResult the
 * user accepts, or null. The constructors store the server object, a separate root object and the
 * type filter; initialize builds the title from the filter, creates the ViewerPane, configures the
 * inventory adapter and wires the window and selection listeners. didSelectElement stores each
 * selected candidate in result and enables accept only when its type passes the filter.
 * showAndSelect restores or centers the window, blocks while it is open, saves bounds and split
 * position under SDK keys, and returns result; cancel and window closing clear result first.
 */
package ch.dunes.vso.tree;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerSelectionListener;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.views.InventoryViewerView;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * SDKTreeChooserDialog
 */
public class SDKTreeChooserDialog extends JDialog {

	private ViewerPane viewerPane;

	/**
	 * Tree view built from getRootObject, whose adapter is cast to InventoryViewerView to set
	 * browsing mode and the root; filters go to it, and it is disposed before the dialog on each
	 * close.
	 */
	private ViewerViewTree inventoryViewerView;

	private ActionMap actionMap = new ActionMap();

	/**
	 * Root handed to the inventory adapter, separate from the server object the view is created
	 * from.
	 */
	private Object rootObject;
	
	/**
	 * Reaches InventoryViewerView.createViewerView through getRootObject.
	 */
	private ServerDunesObject serverRootObject;
	
	private JButton cancelButton;

	private JButton okButton;
	
	/**
	 * Compared case-insensitively with FinderResult.getType(); null accepts any FinderResult,
	 * while an empty array accepts none and still adds an empty bracket pair to the title.
	 */
	private String[] restrictedTypes = null;

	/**
	 * Candidate from the latest selection, or null; cleared by cancel and window closing, and
	 * returned by showAndSelect after the dialog closes.
	 */
	private Object result = null;
	
	/**
	 * Built during field initialization, before the constructor body runs, so the default
	 * Application and its localizator must already exist when this dialog is created. Accepting
	 * closes the dialog and its viewer view, and result keeps whatever the last valid selection stored.
	 */
	private Action actionAccept = new AbstractAction(getLocalizator().getResourceString("SELECT_TITLE"), null) {

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            disposeViewerView();
            dispose();
        }
	};
	
	private Action actionCancel = new AbstractAction(getLocalizator().getResourceString("CANCEL_TITLE"), null) {

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // Clearing result first makes showAndSelect return null even when a valid element was
            // selected.
            result = null;
            disposeViewerView();
            dispose();
        }
	};
	
	/**
	 * Constructor for SDKTreeChooserDialog.
	 * @throws java.awt.HeadlessException
	 */
	public SDKTreeChooserDialog(Dialog owner, ServerDunesObject serverObject, Object rootObject, String[] restricted) {
		// Modal, so setVisible in showAndSelect blocks until one of the close paths disposes the
		// dialog.
		super(owner, true);
		this.serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		// Runs after the fields above are set, so the title and the adapter can use
		// restrictedTypes and rootObject.
		this.initialize();
	}
	
	public SDKTreeChooserDialog(Frame owner, ServerDunesObject serverObject, Object rootObject, String[] restricted) {
		super(owner, true);
		this.serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		this.initialize();
	}
	
	protected void initialize(){
		// Example: with types {"VM", "Host"} the title is the resource text followed by " ( VM
		// Host   )", each type followed by two spaces; a null filter leaves the resource text
		// alone.
		StringBuffer title = new StringBuffer(getLocalizator().getResourceString("TITLE_SDK_CHOOSER"));
		if(this.restrictedTypes != null){
			title.append(" ( ");
			for(String type : this.restrictedTypes){
				title.append(type + "  ");
			}
			title.append(" )");
		}
		
		this.setTitle(title.toString());
		
		viewerPane = new ViewerPane(getActionMap());
		viewerPane.setLocalizator(getLocalizator());
		viewerPane.setOpaque(true);
		viewerPane.setBackground(UIManager.getColor("title-background"));
		
		viewerPane.action_navigateBack.putValue(Action.SMALL_ICON, UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/History-Backward-16x16.png"));
		viewerPane.action_navigateForward.putValue(Action.SMALL_ICON, UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/History-Forward-16x16.png"));
		
		// Both casts that follow expect the adapter created for this view to be an
		// InventoryViewerView and throw ClassCastException otherwise; they run before the view is
		// registered with the pane.
		this.inventoryViewerView = InventoryViewerView.createViewerView(this.viewerPane, this.getRootObject());
		((InventoryViewerView)this.inventoryViewerView.getViewerViewTreeAdapter()).setBrowsingMode(true);
		((InventoryViewerView)this.inventoryViewerView.getViewerViewTreeAdapter()).setRootObject(this.rootObject);
		
		this.viewerPane.registerView(this.inventoryViewerView);
		
		this.addWindowListener(new WindowAdapter(){
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
             */
            public void windowActivated(WindowEvent e) {
                // A stored split location of 0 counts as none and leaves the pane's own divider;
                // the preference is read again on every activation.
                int div = Application.getDefaultApplication().getIntegerPreference("SDK_TREE_CHOOSER_SPLIT_LOCATION");
                if (div != 0) {
                    SDKTreeChooserDialog.this.viewerPane.setSplitViewLocation(div);
                }
                SDKTreeChooserDialog.this.viewerPane.activated();
            }
            public void windowClosing(WindowEvent e) {
                // Closing through the window frame behaves like cancel, clearing result before
                // releasing the view and the dialog.
                SDKTreeChooserDialog.this.result = null;
                SDKTreeChooserDialog.this.disposeViewerView();
                SDKTreeChooserDialog.this.dispose();
            }
        });
		// The main and inspector selections share one check, so whichever changed last decides
		// result and the accept state.
		viewerPane.addViewerSelectionListener(new ViewerSelectionListener() {
			
            public void selectionChanged(ViewerPane pane, ViewerSelection selection) {
                SDKTreeChooserDialog.this.didSelectElement(selection.getObject());
            }
            public void inspectorSelectionChanged(ViewerPane pane, Object object) {
                SDKTreeChooserDialog.this.didSelectElement(object);
            }
		});
		
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(viewerPane, BorderLayout.CENTER);
        this.getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
	}
	
	private void didSelectElement(Object selectedObject){
		
		boolean valid = false;
		
		Object obj = selectedObject;
		
		// A tree path is reduced to its last element, the selected node, before the type check.
		if(obj instanceof ViewerViewTreePath){
			obj = ((ViewerViewTreePath)obj).getLastObject();
		}
		
		// Anything that is not a FinderResult, including null, leaves valid false, so result
		// becomes null and accept is disabled.
		if(obj instanceof FinderResult){
			if(this.restrictedTypes != null){
				for(String type : this.restrictedTypes){
					// Example: with restrictedTypes {"vm"}, a FinderResult of type "VM" matches,
					// becomes result and enables accept, and the early return skips the fallback;
					// an unlisted type falls through with valid false.
					if(((FinderResult)obj).getType().equalsIgnoreCase(type)){
						valid = true;
						this.result = (valid)? obj:null;
						this.actionAccept.setEnabled(valid);
						return;
					}
				}
			}
			else{
				valid = true;
			}
		}
		
		// valid is true here only when restrictedTypes is null and obj is a FinderResult.
		this.result = (valid)? obj:null;
        this.actionAccept.setEnabled(valid);

	}
	
	private JPanel createActionPanel() {
	    JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		// GridLayout sizes both cells to the largest preferred size, so the 80x24 set on cancel
		// also sizes the OK button.
		GridLayout layout = new GridLayout(1, 2);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);
		
		cancelButton = this.getCommonButton(actionCancel);
		cancelButton.setPreferredSize(new Dimension(80, 24));
		// Neither button is default-capable, so Enter has no default button to trigger.
		cancelButton.setDefaultCapable(false);

		buttonPanel.add(cancelButton);
		
		okButton = this.getCommonButton(actionAccept);
		okButton.setDefaultCapable(false);
		
		buttonPanel.add(okButton);

		fullPanel.setOpaque(true);
		fullPanel.setBackground(VCOColors.BUTTONAREA.BACKGROUND);
		fullPanel.setBorder(new SoloLineBorder(SwingConstants.TOP, VCOColors.BUTTONAREA.BORDER, 1));
		// EAST right-aligns the two buttons in the bottom strip.
		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();

		return fullPanel;
	}

	private JButton getCommonButton(Action action) {
		JButton result = UIUtils.getActionButton(action);
		result.setToolTipText(""); //$NON-NLS-1$
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setBorderPainted(true);

		Border outB = null;

		// Line on the top, left and bottom edges only, with 4 pixels of empty padding left and
		// right inside it.
		outB = new SoloLineBorder(SwingConstants.NORTH | SwingConstants.WEST | SwingConstants.SOUTH, VCOColors.BUTTONAREA.BORDER, 1);

		Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);

		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

		result.setBorder(fullBorder);

		return result;
	}
	
	public Object showAndSelect() {
		Rectangle rec = Application.getDefaultApplication().getRectanglePreference("SDK_TREE_CHOOSER_FRAME");

		if (rec == null) {
			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension d = new Dimension(640, 480);
			// Centers a 640x480 window: on a 1280x1024 screen, x = 640 - 320 = 320 and y = 512 -
			// 240 = 272.
			int x = ((int)(s.getWidth() / 2.0)) -  ((int)(d.getWidth() / 2.0));
			int y = ((int)(s.getHeight() / 2.0)) -  ((int)(d.getHeight() / 2.0));

			rec = new Rectangle(x, y, d.width, d.height);
		}

		setBounds(rec);
		// Blocks here because the dialog is modal; the lines after it run only once the dialog has
		// been disposed.
		setVisible(true);
		// Saved on every close, cancel included, and read back by the next showAndSelect and
		// windowActivated.
		Application.getDefaultApplication().setRectanglePreferences("SDK_TREE_CHOOSER_FRAME", this.getBounds());
		Application.getDefaultApplication().setIntegerPreference("SDK_TREE_CHOOSER_SPLIT_LOCATION", this.viewerPane.getSplitViewLocation());
		
		// null after cancel or close, and also after accept pressed before any selection, since
		// result starts null and an AbstractAction starts enabled.
		return result;
	}
	
	private Localizator getLocalizator(){
	    return Application.getDefaultApplication().getLocalizator();
	}
	
	public ActionMap getActionMap() {
		return this.actionMap;
	}
	
	/**
	 * Overridable hook for the object passed to createViewerView; returns serverRootObject, while
	 * rootObject goes to the adapter separately.
	 */
	protected Object getRootObject(){
		return this.serverRootObject;
	}
	
	/**
	 * Picks the constructor by owner type; any other Window type, or null, yields null, so callers
	 * must check before showAndSelect.
	 */
	public static SDKTreeChooserDialog createChooser(Window win, ServerDunesObject serverObject, Object rootObject, String[] types){
		SDKTreeChooserDialog result = null;
		
		if(win instanceof Dialog){
			result = new SDKTreeChooserDialog((Dialog)win, serverObject, rootObject, types);
		}
		else if(win instanceof Frame){
			result = new SDKTreeChooserDialog((Frame)win, serverObject, rootObject, types);
		}
		return result;
	}
	
	/**
	 * Delegates to the tree view; call it before showAndSelect, which blocks until the dialog is
	 * gone.
	 */
	public void addTreeDisplayFilter(ViewerViewDisplayFilter filter){
	    this.inventoryViewerView.addDisplayFilter(filter);
	}
	
	protected void disposeViewerView(){
	    // Prints the dialog to standard output on each close, then releases the view before the
	    // caller's dispose().
	    System.out.println("Dispose : " + this);
		this.inventoryViewerView.dispose();
	}
	
	public void setSelectedElement(Object obj){
	    // Wraps obj in a ViewerSelection tagged "inventory" and hands it to the pane.
	    ViewerSelection sel = new ViewerSelection("inventory", obj);
	    this.viewerPane.setSelection(sel);
	}
}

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
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.views.WorkflowViewerView;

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
 * A modal dialog to choose an item from a workflow tree. Its bounds and
 * split location are stored as application preferences.
 */
public class WorkflowTreeChooserDialog extends JDialog
{
	private ViewerPane viewerPane;
	private ViewerViewTree workflowViewerView;
	private ActionMap   actionMap      = new ActionMap();
	private Object	rootObject;
	private ServerDunesObject serverRootObject;
	private  JButton    cancelButton;
	private  JButton    okButton;
	
	private String[] restrictedTypes = null;
	private Object result = null;
	
	/**
	 * Field initializers like this one run before the constructor body, so both actions exist by
	 * the time initialize() builds the buttons.
	 */
	private Action actionAccept = new AbstractAction(getLocalizator().getResourceString("SELECT_TITLE"), null)
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The result stays as didSelectElement last set it. The dialog is modal, so disposing
			// lets showAndSelect continue and return that value.
			disposeViewerView();
			dispose();
		}
	};
	private Action actionCancel = new AbstractAction(getLocalizator().getResourceString("CANCEL_TITLE"), null)
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Clearing here makes cancelling return null even after a valid selection.
			result = null;
			disposeViewerView();
			dispose();
		}
	};
	
	/**
	 * Creates a new dialog.
	 * @param owner the owner dialog
	 * @param serverObject the server object, used as root of the tree view
	 * @param rootObject the root object
	 * @param restricted an array of strings that defines the possible selections.
	 * Strings are names of dunes-objects. Use null to allow selection
	 * of any object in the tree.
	 */
	public WorkflowTreeChooserDialog(Dialog owner, ServerDunesObject serverObject, Object rootObject, String[] restricted)
	{
		super(owner, true);
		this.serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		initialize();
	}
	
	/**
	 * Creates a new dialog.
	 * @param owner the owner frame
	 * @param serverObject the server object, used as root of the tree view
	 * @param rootObject the root object
	 * @param restricted an array of strings that defines the possible selections.
	 * Strings are names of dunes-objects. Use null to allow selection
	 * of any object in the tree.
	 */
	public WorkflowTreeChooserDialog(Frame owner, ServerDunesObject serverObject, Object rootObject, String[] restricted)
	{
		super(owner, true);
		this.serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		initialize();
	}

	protected void initialize()
	{
		viewerPane = new ViewerPane(getActionMap());
		viewerPane.setLocalizator(getLocalizator());
		viewerPane.setOpaque(true);
		viewerPane.setBackground(UIManager.getColor("title-background"));
		viewerPane.action_navigateBack.putValue("SmallIcon", UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/History-Backward-16x16.png"));
		viewerPane.action_navigateForward.putValue("SmallIcon", UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/History-Forward-16x16.png"));

		workflowViewerView = WorkflowViewerView.createViewerView(viewerPane, getRootObject());

		viewerPane.registerView(workflowViewerView);
		
		addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowActivated(WindowEvent e)
            {
                // A stored location of 0 means no saved value, and the pane keeps its own divider.
                // The stored value is reapplied each time the window is activated.
                int div = Application.getDefaultApplication().getIntegerPreference("WORKFLOW_TREE_CHOOSER_SPLIT_LOCATION");
                if(div != 0)
                    viewerPane.setSplitViewLocation(div);
                
                viewerPane.activated();
            }
            
            @Override
            public void windowClosing(WindowEvent e)
            {
            	// Closing through the window frame counts as cancelling.
            	result = null;
                disposeViewerView();
                dispose();
            }
        });
		
		viewerPane.addViewerSelectionListener(new ViewerSelectionListener()
		{
			public void selectionChanged(ViewerPane pane, ViewerSelection selection)
			{
				didSelectElement(selection.getObject());
			}

			public void inspectorSelectionChanged(ViewerPane pane, Object object)
			{
				didSelectElement(object);
			}
		});
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(viewerPane, BorderLayout.CENTER);
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
	}
	
	/**
	 * Recomputes the result on every selection change, so after the first event the result and the
	 * enabled state of the select action always agree. Before any event the action is enabled and
	 * the result is null.
	 */
	private void didSelectElement(final Object obj)
	{
		boolean valid = false;
		
		Object selected = obj;
		if (selected instanceof ViewerViewTreePath)
		{
			// A tree path stands for its last node.
			selected = ((ViewerViewTreePath)selected).getLastObject();
		}
			
		// Anything that is not a DunesObject is rejected, even when there is no restriction.
		if (selected instanceof DunesObject)
		{
			// only accept objects whose name matches one of the restricted types
			if (restrictedTypes != null)
			{
				for (String type : restrictedTypes)
				{
					// The name match ignores case. An empty restriction array accepts nothing, and
					// a null entry never matches.
					if(((DunesObject) selected).getDunesObjectName().equalsIgnoreCase(type))
					{
						valid = true;
						break;
					}
				}
			}
			else
			{
				valid = true;
			}
		}
		
		result = (valid ? selected : null);
		actionAccept.setEnabled(valid);
	}
	
    /**
     * Creates and layouts the action buttons panel that can be 
     * placed at BorderLayout.SOUTH position.
     */

	private JPanel createActionPanel()                  
    {
		JPanel fullPanel    = new JPanel(new BorderLayout());
        JPanel buttonPanel  = new JPanel();

        // GridLayout sizes every cell to the largest preferred size, so the 80x24 given to the
        // cancel button applies to both buttons as a minimum.
        GridLayout layout   = new GridLayout(1,2);
    
        buttonPanel.setLayout(layout);
        buttonPanel.setOpaque(false);
        

        // the cancel button
        cancelButton = getCommonButton(actionCancel);
        cancelButton.setPreferredSize(new Dimension(80, 24));
        // Neither button can become the root pane's default button.
        cancelButton.setDefaultCapable(false);
        buttonPanel.add(cancelButton);
        
        // the select button
        okButton = getCommonButton(actionAccept);
        okButton.setDefaultCapable(false);
        buttonPanel.add(okButton);
        
        
		//Now, build the panel...

        fullPanel.setOpaque(true);
        fullPanel.setBackground(VCOColors.BUTTONAREA.BACKGROUND);

        /*
         * Setup the outer border of the button panel.
         */
        fullPanel.setBorder(new SoloLineBorder(1,VCOColors.BUTTONAREA.BORDER, 1));
        
        //Now finish it off.
        fullPanel.add(buttonPanel, BorderLayout.EAST);
        
		fullPanel.doLayout();
        
        return fullPanel;
    }
    
    private JButton getCommonButton(Action action)
    {
        JButton result = UIUtils.getActionButton(action);
		result.setToolTipText(""); // without this no tooltip is created
        result.setHorizontalAlignment(SwingConstants.LEFT);
        result.setBorderPainted(true);
        
        /*
        * Setup the outer border of the button  
        */
          Border outB     = null;
          outB            = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER, 1);
          // Adds 4 pixels of padding left and right inside the line border.
          Border intB     = BorderFactory.createEmptyBorder(0, 4, 0, 4);

          /*
           * Now set the border.
           */
          Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

          result.setBorder(fullBorder);
        
        return result;
    }

	/**
	 * Shows the modal dialog and returns the chosen object. It returns null when the dialog is
	 * cancelled or closed, or when no acceptable object is selected.
	 */
	public Object showAndSelect()
	{
		Rectangle rec = Application.getDefaultApplication().getRectanglePreference("WORKFLOW_TREE_CHOOSER_FRAME");
		
		if (rec == null)
		{
			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			// With no stored bounds, a 640x480 window is centred. On a 1920x1080 screen, x = 960 -
			// 320 = 640 and y = 540 - 240 = 300.
			Dimension d  = new Dimension(640,480);
			int x = (int) (s.getWidth() / 2.0) - (int) (d.getWidth() / 2.0);
			int y = (int) (s.getHeight() / 2.0) - (int) (d.getHeight() / 2.0);
            rec = new Rectangle(x, y, d.width, d.height);
		}
		setBounds(rec);
		// Blocks here until the dialog is hidden or disposed.
		setVisible(true);

		// Bounds and divider are saved on every close, so the next chooser reopens at the same
		// size and split.
		Application.getDefaultApplication().setRectanglePreferences("WORKFLOW_TREE_CHOOSER_FRAME", getBounds());
		Application.getDefaultApplication().setIntegerPreference("WORKFLOW_TREE_CHOOSER_SPLIT_LOCATION", viewerPane.getSplitViewLocation());
		
		return result;
	}
	
    private Localizator getLocalizator()
    {
        return Application.getDefaultApplication().getLocalizator();
    }
    
    public ActionMap getActionMap()
    {
        return actionMap;
    }
    
    /**
     * The tree is rooted at the server object, not at rootObject.
     */
    protected Object getRootObject()
    {
    	return serverRootObject;
    }

	/**
	 * Returns null when win is neither a Dialog nor a Frame, and also when win is null. The server
	 * object is passed as both tree root and root object.
	 */
	public static WorkflowTreeChooserDialog createChooser(Window win, ServerDunesObject serverObject, String[] types)
	{
		WorkflowTreeChooserDialog result = null;
		
		if(win instanceof Dialog)
		{
			result = new WorkflowTreeChooserDialog((Dialog)win, serverObject, serverObject, types);
		}
		else if(win instanceof Frame)
		{
			result = new WorkflowTreeChooserDialog((Frame)win, serverObject, serverObject, types);			
		}

		return result;
	}

	/**
	 * The tree view exists from construction on, so filters can be added before showAndSelect.
	 */
	public void addTreeDisplayFilter(ViewerViewDisplayFilter filter)
	{
		workflowViewerView.addDisplayFilter(filter);
	}

	protected void disposeViewerView()
	{
        workflowViewerView.dispose();
	}
	
	public void setSelectedElement(Object obj)
	{
		ViewerSelection sel = new ViewerSelection("workflow", obj);
		viewerPane.setSelection(sel);
	}
}

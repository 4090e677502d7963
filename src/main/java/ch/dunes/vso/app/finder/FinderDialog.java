/*
 * Builds a non-modal search dialog that holds one tab per FinderContext, a button strip that
 * starts and cancels searches, and a result list whose chosen entry goes to a FinderDelegate. The
 * contexts are created first, from a fixed set or from class names, because the tabs are built
 * from them during initialize. A search runs through the selected context, which reports back
 * through elementFound, notifyError and finderDidEndSearching. The field currentContext marks the
 * one search in progress: it is set when a search starts and cleared when that same context ends
 * or the window closes. The dialog's bounds are stored under "FINDER_FRAME" on close and restored
 * on the next build.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.pkg.PackageImportView;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FinderDialog extends JDialog
{
	private static final Localizator _localizator = new Localizator(PackageImportView.class.getClassLoader(), "ch/dunes/vso/app/finder/Finder");
	
	/**
	 * Animated icon shown next to the status text while a search is running.
	 */
	private static Icon iconSearching = UIUtils.getIconImage(FinderDialog.class, "/ch/dunes/gui/graphics/images/workingBar.gif");

	private FinderDelegate delegate;
	private JTextArea titleLabel;
	private JButton closeButton;
	protected JButton navigateButton;
	private JLabel infoLabel;

	private FinderListPanel listPanel;
	private JTabbedPane tabbedPane;
	/**
	 * The context whose search is running, or null when none is. Start requests are ignored while
	 * it is set, and end reports from any other context are dropped.
	 */
	protected FinderContext currentContext;
	private JLabel statusLabel;
	private JPanel mainContent;
	
	/**
	 * One context per tab, in tab order, so a tab index is also an index into this array.
	 */
	private FinderContext[] contexts;
		
	private Action actionClosePanel = new AbstractAction(_localizator.getResourceString("CLOSE"), null) {

        public void actionPerformed(ActionEvent e) 
		{
			closeWindow();
		}

	};

	private Action actionNavigate = new AbstractAction(_localizator.getResourceString("NAVIGATE"), null) {

		public void actionPerformed(ActionEvent e) 
		{
			navigateSelection();
		}

	};

	private Action actionStartSearch = new AbstractAction(_localizator.getResourceString("START_SEARCH"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_12x12.png")) {

		public void actionPerformed(ActionEvent e) 
		{
			startSearch();
		}
	};

	private Action actionCancelSearch = new AbstractAction(_localizator.getResourceString("CANCEL_SEARCH"), null) {

		public void actionPerformed(ActionEvent e) 
		{
			cancelSearch();
		}

	};

    public FinderDialog(Frame parent, FinderDelegate delegate, String[] ctxs)
    {
        // The contexts must exist before initialize runs, since createMainPanel adds one tab per
        // context. The delegate is assigned only afterwards, so getFactory returns null while a
        // context's constructor runs.
        super(parent, _localizator.getResourceString("DIALOG_TITLE"), false);
		if(ctxs==null)
			initStandardContexts();
		else
			initCustomContexts(ctxs);
        this.delegate = delegate;	
		initialize();
    }

    public FinderDialog(Dialog parent, FinderDelegate delegate, String[] ctxs)
    {
        super(parent, _localizator.getResourceString("DIALOG_TITLE"), false);
		if(ctxs==null)
			initStandardContexts();
		else
			initCustomContexts(ctxs);

        this.delegate = delegate;	
		initialize();
    }

	/**
	 * The Runnable is queued before setVisible. For a modal dialog setVisible blocks, and the
	 * queued setup runs from the dialog's own event loop. For a non-modal dialog it runs after the
	 * current event, once the window is shown.
	 */
	public void show(final String context, final Object reference)
	{
		SwingUtilities.invokeLater(new Runnable() {

			public void run()
			{
				setupWindow(context, reference);
			}

		});

		setVisible(true);
	}

    
    protected void initialize()
    {
		mainContent = new JPanel(new BorderLayout());
		mainContent.setOpaque(false);
		getContentPane().setLayout(new GridLayout(1,1));
		getContentPane().add(mainContent);
	
		mainContent.add(createMainPanel());
		mainContent.add(createActionPanel(), BorderLayout.SOUTH);

		//Restore the size and position
		Rectangle rec = null;
		// A rectangle stored by closeWindow wins. Without an application or a stored value, the
		// dialog opens at 800x600, centered.
		if(Application.getDefaultApplication() != null)
			rec = Application.getDefaultApplication().getRectanglePreference("FINDER_FRAME");

		if(rec != null)
			setBounds(rec);
		else
		{
			setSize(800,600);
			UIUtils.centerWindow(this);
		}
	}

	private Component createTitlePanel() 
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setFocusable(false);
		panel.setBackground(UIManager.getColor("title-background"));
		panel.setOpaque(true);
		
		// A wrapping, read-only text area used as a label, so that long titles break across lines.
		titleLabel = new JTextArea("");
		titleLabel.setOpaque(false);
		titleLabel.setForeground(UIUtils.dunesGrayText);
		titleLabel.setBorder(new EmptyBorder(1,1,1,1));
		titleLabel.setLineWrap(true);
		titleLabel.setWrapStyleWord(true);
		titleLabel.setFont(UIUtils.getTitleTextFont());
		titleLabel.setEditable(false);
		titleLabel.setFocusable(false);
		panel.add(titleLabel);
		return panel;
	}
	
	/**
	 * Picks the first context whose name matches case-insensitively, selects its tab and passes it
	 * the reference. A search starts only when a reference is given. A null or unknown name leaves
	 * the dialog as it is.
	 */
	private void setupWindow(String context, Object reference)
	{
		if(context!=null)
		{
			for(int i=0;i<contexts.length; i++)
			{
				FinderContext ctx = contexts[i];
				if(context.equalsIgnoreCase(ctx.getName()))
				{
					tabbedPane.setSelectedIndex(i);
					ctx.setup(reference);
					if(reference!=null)
						startSearch();
					break;
				}
			}
		}
	}
	

	private JPanel createActionPanel()
	{
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);
		layout.setVgap(0);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);
		closeButton = getCommonButton(actionClosePanel);
		closeButton.setDefaultCapable(false);

		buttonPanel.add(closeButton);

		navigateButton = getCommonButton(actionNavigate);
		navigateButton.setDefaultCapable(false);
		buttonPanel.add(navigateButton);

		fullPanel.setOpaque(true);
		fullPanel.setBackground(UIUtils.dunesGray50);

		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();

		if(UIUtils.isMacOs())
		{
			Border fullBorder = BorderFactory.createEmptyBorder(8,4,0,4);
			fullPanel.setBorder(fullBorder);
		}
		else
		{
			Border outB = new SoloLineBorder(1, UIUtils.dunesGrayBorder,1);
			Border intB = BorderFactory.createEmptyBorder(8,4,0,4);
			Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
			fullPanel.setBorder(fullBorder);
		}
	
		infoLabel = new JLabel("");
		infoLabel.setBorder(new EmptyBorder(0,8,0,0));
		infoLabel.setForeground(Color.red);
		infoLabel.setVerticalAlignment(SwingConstants.TOP);
		infoLabel.setVisible(false);
		fullPanel.add(infoLabel,BorderLayout.WEST);
		
		// Bound with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog from whichever component
		// has focus.
		closeButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		closeButton.getActionMap().put("cancel", actionClosePanel);
		return fullPanel;
	}	
	
	/**
	 * Wraps the action in a button with an empty tooltip and left-aligned text. The button carries
	 * a compound border: a SoloLineBorder outside and empty padding inside.
	 */
	private JButton getCommonButton(Action action)
	{
		JButton result = UIUtils.getActionButton(action);
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setBorderPainted(true);

		Border outB = null;
		outB = new SoloLineBorder(7, UIUtils.dunesGray,1);
		Border intB = BorderFactory.createEmptyBorder(0,4,8,4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		result.setBorder(fullBorder);
		return result;
	}

	private Component createMainPanel()
	{
		JPanel centerPanel = new JPanel(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());
	
		centerPanel.add(topPanel, BorderLayout.NORTH);

		tabbedPane = VSOUIUtils.getTabbedPane();
		tabbedPane.setMinimumSize(new Dimension(0,150));

		// Search is enabled only when no search is running and the newly selected context reports
		// that its inputs are valid.
		tabbedPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e)
			{
				boolean valid = false;
				if(currentContext!=null)
					valid = false;
				else
					valid = getSelectedFinderContext().isFindValid();

				actionStartSearch.setEnabled(valid);
			}
		});
		
		// Tab titles are looked up in the resource bundle using the context's name as the key.
		for(int i=0; i<contexts.length; i++)
		{
			FinderContext ctx = contexts[i];
			String title = _localizator.getResourceString(ctx.getName());
			tabbedPane.addTab(title, ctx.getIcon(), ctx.getComponent());
		}

		topPanel.add(tabbedPane);

		topPanel.add(createSearchActionPanel(), BorderLayout.SOUTH);
	
		listPanel = new FinderListPanel();
		listPanel.setFinderDialog(this);
		listPanel.setAllowsMultiselection(false);
		listPanel.setFilterPanelVisible(false);
		// Navigate is enabled only while a row is selected. Double-select or activation navigates
		// directly.
		listPanel.addListPanelListener(new ListPanelListener() {
			public void listPanelSelectionChanged(ListPanelEvent e)
			{
				actionNavigate.setEnabled(listPanel.getSelectedElement()!=null);
			}

			public void listPanelDidSelect(ListPanelEvent e)
			{
				navigateSelection();
			}
		});
		// Both actions start disabled, because no search has run and no row is selected yet.
		actionNavigate.setEnabled(false);
		centerPanel.add(listPanel);
		actionCancelSearch.setEnabled(false);
		return centerPanel;
	}

	private JPanel createSearchActionPanel()
	{
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);
		layout.setVgap(0);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);
		JButton cancelButton = getCommonButton(actionCancelSearch);
		cancelButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);

		JButton searchButton = getCommonButton(actionStartSearch);
		searchButton.setDefaultCapable(false);
		buttonPanel.add(searchButton);

		fullPanel.setOpaque(true);
		fullPanel.setBackground(UIUtils.dunesGray50);

		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();

		if(UIUtils.isMacOs())
		{
			Border fullBorder = BorderFactory.createEmptyBorder(8,4,0,4);
			fullPanel.setBorder(fullBorder);
		}
		else
		{
			Border outB = new SoloLineBorder(1, UIUtils.dunesGrayBorder,1);
			Border intB = BorderFactory.createEmptyBorder(8,4,0,4);
			Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
			fullPanel.setBorder(fullBorder);
		}
	
		statusLabel = new JLabel("");
		statusLabel.setBorder(new EmptyBorder(2,2,2,2));
		statusLabel.setVerticalAlignment(SwingConstants.TOP);

		statusLabel.setForeground(VCOColors.STATUSBARTEXT);
		statusLabel.setUI(new VMOLabelUI());
		statusLabel.setFont(VCOFonts.STATUS);
		fullPanel.add(statusLabel,BorderLayout.WEST);
		return fullPanel;
	}

	/**
	 * Requires a selected tab. With no contexts, getSelectedIndex returns -1 and indexing the
	 * array throws.
	 */
	protected FinderContext getSelectedFinderContext()
	{
		int sel = tabbedPane.getSelectedIndex();
		return contexts[sel];
	}

	/**
	 * Does nothing while a search is running. Otherwise it clears the list and preselects the
	 * "nothing found" text for the end of an empty search. It records the context before starting
	 * it, so that the context's end report matches currentContext.
	 */
	protected void startSearch()
	{
		if(currentContext==null)
		{
			actionCancelSearch.setEnabled(true);
			statusLabel.setText(_localizator.getResourceString("SEARCHING"));
			statusLabel.setIcon(iconSearching);
			infoLabel.setForeground(UIUtils.dunesGrayText);
			infoLabel.setText(_localizator.getResourceString("NOTHING_FOUND"));
			listPanel.setElements(null);
			currentContext = getSelectedFinderContext();
			currentContext.startSearch();
			actionStartSearch.setEnabled(false);
			listPanel.requestFocus();
		}
	}

	/**
	 * Only asks the running context to stop. The state is reset later, when the context calls
	 * finderDidEndSearching.
	 */
	protected void cancelSearch()
	{
		if(currentContext!=null)
		{
			statusLabel.setText(_localizator.getResourceString("CANCELING"));
			currentContext.cancelSearch();
		}
	}


	/**
	 * Synchronized so that result reports arriving from several threads add and count one at a
	 * time. The count after adding chooses the text. For example, a third result gives size 3,
	 * picks FOUND_TEXT, and passes 3 to MessageFormat as argument 0.
	 */
	public synchronized void elementFound(Object element)
	{
		listPanel.addElement(element);
		infoLabel.setVisible(true);
		infoLabel.setIcon(null);
		infoLabel.setForeground(UIUtils.dunesGrayText);
		String txt;
		if(listPanel.getElementSize()==0)
			txt = _localizator.getResourceString("NOT_FOUND_TEXT");
		else if(listPanel.getElementSize()==1)
			txt = _localizator.getResourceString("ONE_FOUND_TEXT");
		else
			txt = _localizator.getResourceString("FOUND_TEXT");

		String message = MessageFormat.format(txt, new Object[] {listPanel.getElementSize()});
		infoLabel.setText(message);
		infoLabel.setUI(new VMOLabelUI());
		infoLabel.setFont(VCOFonts.STATUS);
	}

	/**
	 * Ignores an end report from any context other than the running one, so that a stale report
	 * cannot reset a newer search. It restores the buttons and clears the running marker. The
	 * result count turns blue to show the search is finished, and a canceled search says so in the
	 * status label.
	 */
	public void finderDidEndSearching(FinderContext context, boolean canceled)
	{
		if(currentContext==context)
		{
			infoLabel.setVisible(true);
			actionCancelSearch.setEnabled(false);
			statusLabel.setText("");
			statusLabel.setIcon(null);
			currentContext = null;
			actionStartSearch.setEnabled(true);
			infoLabel.setForeground(UIUtils.dunesBlueSelectionBorder);
			if(canceled)
			{
				statusLabel.setText(_localizator.getResourceString("CANCELED"));
			}
		}
	}

	/**
	 * Shows the exception message in red beside an error icon. It leaves currentContext as it is,
	 * so the buttons change only when the context also reports its end.
	 */
	public void notifyError(Exception e)
	{
		statusLabel.setText("!");
		statusLabel.setIcon(null);
		infoLabel.setVisible(true);
		infoLabel.setIcon(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
		infoLabel.setForeground(Color.red);
		infoLabel.setText(_localizator.getResourceString("ERROR") + " : " + e.getMessage());
		e.printStackTrace();
	}

	/**
	 * A CustomProperty hit is replaced by its owner before being passed on. When nothing is
	 * selected, the delegate still receives null. Any closing happens before the delegate is
	 * called.
	 */
	public void navigateSelection()
	{
		if(delegate != null)
		{
			Object sel = listPanel.getSelectedElement();
			if(sel instanceof CustomProperty)
				sel = ((CustomProperty)sel).getOwner();

			if(shouldCloseAfterSelection())
				closeWindow();

			delegate.navigateSelection(this, sel);
		}
	}

	/**
	 * Returns false here, so the dialog stays open after navigation. Subclasses can override it to
	 * close instead.
	 */
	public boolean shouldCloseAfterSelection()
	{
		return false;
	}

	/**
	 * Saves the bounds before hiding, so that initialize can restore them on the next build. A
	 * running search is canceled and the controls are reset right away, because the end report is
	 * then ignored once currentContext is null.
	 */
	public void closeWindow()
	{
		if(Application.getDefaultApplication() != null)
			Application.getDefaultApplication().setRectanglePreferences("FINDER_FRAME", getBounds());
		setVisible(false);
		if(currentContext!=null)
		{
			cancelSearch();
			actionCancelSearch.setEnabled(false);
			statusLabel.setText("");
			statusLabel.setIcon(null);
			actionStartSearch.setEnabled(true);
		}
		currentContext = null;
	}

	/**
	 * The fixed set of tabs, in display order, used when no class names are given.
	 */
	private void initStandardContexts()
	{
		contexts = new FinderContext[] {
				new FCTitleSearch(this),
				new FCScriptSearch(this),
				new FCReferenceSearch(this),
				new FCCustomPropertySearch(this),
				new FCApiSearch(this)
		};
	}

	/**
	 * Returns null when there is no delegate. Otherwise the delegate decides which factory the
	 * contexts search with.
	 */
	protected IVSOFactoryClient getFactory()
	{
		IVSOFactoryClient ret = null;
		if(delegate!=null)
			ret = delegate.getFinderFactory(this);
		return ret;
	}

	/**
	 * Each name must denote a class with a public constructor taking a FinderDialog. A name that
	 * fails to load or construct is printed and skipped, so the array can be shorter than the
	 * input, and it is empty for an empty input.
	 */
	private void initCustomContexts(String[] ctxClasses)
	{
		Vector<FinderContext> ctxs = new Vector<FinderContext>();
		for (String className : ctxClasses) 
		{
			try
			{
				Class clazz = Class.forName(className);
				Class[] params = {FinderDialog.class};
				Object[] args = {this};
				Constructor constructor = clazz.getConstructor(params);			
				FinderContext ctx = (FinderContext)constructor.newInstance(args);
				ctxs.add(ctx);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		contexts = new FinderContext[ctxs.size()];
		contexts = ctxs.toArray(contexts);
	}

	public JPanel getMainContentPanel()
	{
		return mainContent;
	}

    /**
     * Standalone harness. It connects a factory client to the local host on the server port, opens
     * the dialog on the "ReferenceSearch" tab and prints each navigated element.
     */
    public static void main(String[] args) 
	{
		IVSOFactoryClient client = new VSOFactoryClient(true);

		UIUtils.setDunesLookAndFeel();
		JFrame frame = new JFrame("Test");
		frame.setVisible(true);
		try
		{
			InetAddress address = InetAddress.getLocalHost();
			client.connect(address.getHostName() + ":" + NetworkPort.getJbossServerPort(),  new UserToken("vsoadmin", "<PASSWORD>"));
			FinderDelegate delegate = new FinderDelegate() {

				public void navigateSelection(FinderDialog finder, Object element)
				{
					System.out.println("NAVIGATE : " + element);
				}

				public IVSOFactoryClient getFinderFactory(FinderDialog finder)
				{
					return client;
				}
			};

			FinderDialog dialog = new FinderDialog(frame, delegate, null);
			// Made modal so that show blocks until the dialog is closed, after which the process
			// exits.
			dialog.setModal(true);
			dialog.show("ReferenceSearch", null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}

}

/*
 * A modal dialog that hosts a ViewerView and returns at most one object picked in it. The
 * constructor registers the dialog as the view's selection listener and builds a button bar and a
 * loading placeholder. When the window first opens, a background thread activates the view and
 * applies the initial selection, then the Event Dispatch Thread swaps the placeholder for the
 * view's component. Each selection event enables or disables OK through the optional adaptor.
 * showChooser blocks in setVisible until OK or Cancel disposes the dialog, then returns the view's
 * current selection only if OK set chooserResult to 1.
 */
package ch.dunes.gui.viewer.chooser;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewSelectionListener;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * GUI in which a <code>ViewerView</code> can be inserted.
 * It lets the user pick one element at most and confirm with <code>OK</code> or <code>CANCEL</code>.
 */
public class ViewerViewChooser extends JDialog implements ViewerViewSelectionListener
{
	/**
	 * This is static, so every chooser shares it; it supplies the action labels, the dialog title
	 * and the loading text.
	 */
	private static Localizator _localizator =
		new Localizator(
			ViewerViewChooser.class.getClassLoader(),
			"ch/dunes/gui/viewer/chooser/ViewerViewtChooser");
	
	/** -1 when cancelled or closed, 1 when confirmed */
	private int chooserResult = -1;
	private ViewerView viewerView;
	/**
	 * The adaptor may be null, in which case every selection enables OK.
	 */
	private ViewerViewChooserAdaptor adaptor;
	private JPanel loadingPanel;
	/**
	 * This is applied only after the view is activated, in _starting.
	 */
	private Object initialSelection;
	
	/************************************************/
	/**               Actions                       */
	/************************************************/
	
	private Action action_ok = new AbstractAction(_localizator.getResourceString("SELECT_ACTION"))
	{
		public void actionPerformed(ActionEvent e)
		{
			// The result must be set before dispose(), because showChooser reads it as soon as the
			// modal setVisible call returns.
			chooserResult = 1;
			dispose();
		}
	};
	
	private Action action_cancel = new AbstractAction(_localizator.getResourceString("CANCEL_ACTION"))
	{
		public void actionPerformed(ActionEvent e)
		{
			// Cancel, Escape and closing the window all leave -1, which showChooser turns into
			// null.
			chooserResult = -1;
			dispose();
		}
	};
	
	public ViewerViewChooser(Frame parent, ViewerView view,
					  		 ViewerViewChooserAdaptor adaptor,
					  		 Object initialSelection)
	{
		// The true argument makes the dialog modal; the empty title is replaced by the localized
		// one at the end of the constructor.
		super(parent, "", true);
		
		this.adaptor = adaptor;
		viewerView = view;
		this.initialSelection = initialSelection;
		
		// Lets OK enablement follow the view's selection. The listener is removed in
		// uninitialize(), which runs on windowClosing and on windowClosed.
		viewerView.addViewerViewSelectionListener(this);
		
		// initialize() reads viewerView and the actions, so the field assignments must come first.
		initialize();

		this.setSize(600, 400);
		// Centering comes after setSize so that the position is computed from the final 600x400
		// size.
		UIUtils.centerWindow(this);

		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// windowOpened fires only the first time the dialog becomes visible, so the view
				// is activated once per chooser.
				starting();
			}

			public void windowClosing(WindowEvent e)
			{
				uninitialize();
			}

			public void windowClosed(WindowEvent e)
			{
				uninitialize();
			}
		});
		
		setTitle(_localizator.getResourceString("CHOOSER_TITLE"));
	}

	public ViewerViewChooser(Dialog parent, ViewerView view,
					  		 ViewerViewChooserAdaptor adaptor,
							 Object initialSelection)
	{
		// The setup is the same as in the Frame constructor, for choosers owned by a Dialog.
		super(parent, "", true);

		this.adaptor = adaptor;
		this.initialSelection = initialSelection;
		viewerView = view;
		viewerView.addViewerViewSelectionListener(this);

		initialize();

		this.setSize(600, 400);
		UIUtils.centerWindow(this);

		addWindowListener(new WindowAdapter()
						  {
							  public void windowOpened(WindowEvent e)
							  {
								  starting();
							  }

							  public void windowClosing(WindowEvent e)
							  {
								  uninitialize();
							  }

							  public void windowClosed(WindowEvent e)
							  {
								  uninitialize();
							  }
		});
		
		setTitle(_localizator.getResourceString("CHOOSER_TITLE"));
	}

	private void initialize()
	{
		getContentPane().setLayout(new BorderLayout());

  // Two equal columns 8 pixels apart; Cancel sits left of OK because it is added first.
  GridLayout gl = new GridLayout(1, 2);
  gl.setHgap(8);
  JPanel buttonPanel = new JPanel(gl);

		JButton cancelButton = getCommonButton(action_cancel);
  buttonPanel.add(cancelButton);
  
  JButton okButton = getCommonButton(action_ok);
  buttonPanel.add(okButton);
  
  // border and background painting for the button bar
		Border inBorder = new EmptyBorder(4, 2, 4, 2);
		Border outBorder = new SoloLineBorder(1, VCOColors.BUTTONAREA.BORDER, 1);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.setBorder(new CompoundBorder(outBorder, inBorder));
		// EAST keeps the button pair at its preferred width against the right edge of the bar.
		southPanel.add(buttonPanel, BorderLayout.EAST);
		
		// adding the button panel
  getContentPane().add(southPanel, BorderLayout.SOUTH);
  
  // adding shortcuts and their accessKeys
  cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
  // The Escape binding uses WHEN_IN_FOCUSED_WINDOW, so it cancels wherever focus is inside the
  // dialog, while Enter below fires OK only when the OK button has focus.
  cancelButton.getActionMap().put("cancel", action_cancel);
  
  okButton.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
  okButton.getActionMap().put("enter", action_ok);

  // building a loading panel
  loadingPanel = new JPanel(new GridLayout(1,1));
  loadingPanel.setBackground(UIUtils.dunesControlBackground);

		// building a label for the loading panel
  JLabel label = new JLabel(_localizator.getResourceString("LOADING"));
  label.setFont(UIUtils.getNormalTextFont());
  label.setHorizontalAlignment(JLabel.CENTER);
  label.setVerticalAlignment(JLabel.CENTER);
  label.setForeground(UIUtils.dunesGrayText);
  loadingPanel.add(label);

  // the view component replaces the loading panel once the view is activated
  viewerView.getComponent();
  getContentPane().add(loadingPanel, BorderLayout.CENTER);
}

	/**
	 * Gives both buttons the same left-aligned text, empty tooltip and line-plus-padding border.
	 */
	private JButton getCommonButton(Action action)
	{
		JButton result = UIUtils.getActionButton(action);
		result.setToolTipText("");
		result.setHorizontalAlignment(JButton.LEFT);
		result.setBorderPainted(true);
		
		// painting the button area
		Border outB = null;
		outB = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER, 1);
		Border intB = BorderFactory.createEmptyBorder(0,4,0,4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		result.setBorder(fullBorder);
		return result;
	}
  
	private void starting()
	{
		Runnable run = new Runnable()
		{
			public void run()
			{
				_starting();
			}
		};


		// Activation runs off the Event Dispatch Thread so the dialog can paint the loading label
		// while the view loads; activated() and setSelectedObject therefore run on this new
		// thread.
		Thread t = new Thread(run);
		t.start();
	}

	private void _starting()
	{
		viewerView.activated();
		// Passing true asks the view to notify listeners, so OK enablement can follow the
		// adaptor's verdict on the initial object.
		if (initialSelection != null)
			viewerView.setSelectedObject(initialSelection, true);

		Runnable run = new Runnable()
		{
			public void run()
			{
				// This runs on the Event Dispatch Thread through invokeLater below; the
				// placeholder is removed so that only the view's component stays in the CENTER
				// slot.
				remove(loadingPanel);
				JComponent component = viewerView.getComponent();
				getContentPane().add(component, BorderLayout.CENTER);
				component.invalidate();
				// The component is added after the dialog is already showing, so the content pane
				// has to be validated and repainted to lay it out and show it.
				getContentPane().validate();
				getContentPane().repaint();
			}
		};
		SwingUtilities.invokeLater(run);
	}
  
	private void uninitialize()
	{
		// This runs from both windowClosing and windowClosed; EventListenerList.remove does
		// nothing when the listener is no longer registered.
		viewerView.removeViewerViewSelectionListener(this);
	}

	public static Object showChooser(Frame parent, ViewerView view,
	                                 ViewerViewChooserAdaptor adaptor,
									 Object selection)
	{
		ViewerViewChooser chooser = new ViewerViewChooser(parent, view, adaptor, selection);
		chooser.setVisible(true);
		
		// setVisible(true) on a modal dialog returns only once it is hidden or disposed, so the
		// result is final here.
		int ret = chooser.chooserResult;
		
		if (ret != -1)
			return chooser.getSelectedElement();
		else
			return null;
	}

	public static Object showChooser(Window parent, ViewerView view,
	                                 ViewerViewChooserAdaptor adaptor,
									 Object selection)
	{
		ViewerViewChooser chooser = null;

		// The constructor is picked by the owner's type.
		if (parent instanceof Frame)
			chooser = new ViewerViewChooser((Frame)parent, view,
				adaptor, selection);
		else if (parent instanceof Dialog)
			chooser = new ViewerViewChooser((Dialog)parent, view,
				adaptor, selection);

		chooser.setVisible(true);

		int ret = chooser.chooserResult;
		
		if (ret != -1)
			return chooser.getSelectedElement();
		else
			return null;
	}

	private Object getSelectedElement()
	{
		return viewerView.getSelectedObject();
	}

	
	/**************************************************/
	/**            ViewerViewListener                 */
	/**                  methods						  */
	/**************************************************/

	public void viewerViewDidSelectObject(ViewerView view, Object oldElement, Object newElement)
	{
		// With no adaptor every selection, null included, enables OK; if the adaptor rejects the
		// new element, OK is disabled and the Enter binding cannot fire it either.
		boolean selectable = true;
		if (adaptor != null)
			selectable = adaptor.isSelectable(this, newElement);
		action_ok.setEnabled(selectable);
	}

	/**
	 * Double clicks are ignored, so only the OK action confirms a choice.
	 */
	public void viewerViewDidDoubleClickObject(ViewerView view, Object element)
	{
	}
}

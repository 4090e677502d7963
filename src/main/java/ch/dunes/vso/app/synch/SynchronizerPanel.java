/*
 * Builds the Swing view of a synchronization between a local and a remote server. Each
 * SynchronizerItem gets one row showing the local element, a chooser for the action to apply, the
 * remote element and a diff button. The static factory stacks these rows in a scroll pane under a
 * header that holds a filter combo. Each row works out which actions it may offer from missing
 * sides, edit rights, locks, local-modification state and the version comparison, writes its
 * default back into the item, and recolours its sides whenever the choice changes. showInDialog
 * wraps the panel in a modal dialog with Cancel and Synchronize buttons and returns 1 or -1 once
 * the dialog is disposed, after which the caller reads the chosen actions from the same items it
 * passed in.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.workflow.diff.WorkflowDiffDialog;
import ch.dunes.model.IPackageable;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.task.Task;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.script.editor.ScriptDiffDialog;
import ch.dunes.vso.state.ConfigurationElementStateHelper;
import ch.dunes.vso.state.PolicyStateHelper;
import ch.dunes.vso.state.PolicyTemplateStateHelper;
import ch.dunes.vso.state.ResourceElementStateHelper;
import ch.dunes.vso.state.ScriptModuleStateHelper;
import ch.dunes.vso.state.TaskStateHelper;
import ch.dunes.vso.state.WebViewStateHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import layout.TableLayout;

public class SynchronizerPanel extends JPanel implements Scrollable {
	
	private static final long serialVersionUID = 1;
	/**
	 * Resource bundle that supplies, by key, every label, tooltip, filter entry and dialog title
	 * shown by this class.
	 */
	private static Localizator _local = new Localizator(SynchronizerPanel.class.getClassLoader(),"ch/dunes/vso/app/synch/Synchronizer");
	private static Icon _packageIcon = UIUtils.getIconImage(SynchronizerPanel.class,VCOIcons.PACKAGES.PACKAGE);
	private static Icon _warningIcon = UIUtils.getIconImage(SynchronizerPanel.class,VCOIcons.STATES.WARNING);
	
	/**
	 * Width of the action column in each row; the header gives its middle column twice this width.
	 * It is 140 on macOS and 120 elsewhere.
	 */
	private static final int MIDDLE_SIZE = UIUtils.isMacOs() ? 140 : 120;
	/**
	 * Height of one row, and also the width of the last column that holds the diff button. Rows
	 * that cannot commit add 10 to it, so 35 becomes 45 outside macOS.
	 */
	private static final int ROW_HEIGHT = UIUtils.isMacOs() ? 45 : 35;
	
	/**
	 * Item panels currently highlighted, in the order they were picked; selectItemPanel keeps this
	 * list in step with each panel's selected look.
	 */
	private Vector<SynchronizerItemPanel> selection = new Vector<SynchronizerItemPanel>();
	
	public SynchronizerPanel() {
		super(new BorderLayout());
	}				
	
	/**
	 * Builds and fills a single row for one item; the row is returned without being added to this
	 * panel.
	 */
	public SynchronizerItemPanel createSynchronizationPanel(SynchronizerItem item,boolean canCommit) {
		SynchronizerItemPanel panel = new SynchronizerItemPanel(item,canCommit);
		panel.updateFields();
		return panel;
	}
	
	/**
	 * Stacks one row per item in a vertical scroll pane, under a header that names the local and
	 * remote sides with the filter combo between them. Building each row also sets its item's
	 * default action, so the items in the collection are changed as a side effect.
	 */
	public static SynchronizerPanel createSynchronizationPanel(Collection<SynchronizerItem> items,boolean canCommit) {
		
		SynchronizerPanel panel = new SynchronizerPanel();
		panel.setUI(new VMOLightPanelUI());
		JPanel inside = new JPanel();
		inside.setLayout(new BoxLayout(inside, BoxLayout.Y_AXIS));
		inside.setOpaque(false);
		for (SynchronizerItem item : items) {
			SynchronizerItemPanel itemPanel = new SynchronizerItemPanel(item,canCommit); 
			// updateFields has to follow the constructor, because the constructor only fills the
			// chooser while names, icons and versions are set here.
			itemPanel.updateFields();
			inside.add(itemPanel);
		}
		
		// Empty box placed after the last row; it is not an item panel, which is why the filter
		// listener tests each component's type before casting.
		inside.add(new Box(BoxLayout.Y_AXIS));
		
		JScrollPane scroll = new JScrollPane(inside);
		scroll.setBorder(new MatteBorder(1,0,0,0,VCOColors.TABLECELLBORDER_SELECTED));
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		// One arrow click on the vertical scroll bar moves the rows by 10 pixels.
		scroll.getVerticalScrollBar().setUnitIncrement(10);
		panel.add(scroll);		
		
		JPanel topPanel = new JPanel();
		topPanel.setOpaque(false);
		
		// Header columns line up with the row columns: local, middle, remote, and a last column as
		// wide as the diff button cell.
		double[][] sizes = new double[2][];
        sizes[0] = new double[] {TableLayout.FILL,MIDDLE_SIZE*2,TableLayout.FILL,ROW_HEIGHT};
        sizes[1] = new double[] {TableLayout.PREFERRED};        
        
        TableLayout layout1 = new TableLayout(sizes);
        topPanel.setLayout(layout1);
        topPanel.setOpaque(false);
        
		JLabel local = new JLabel(_local.getResourceString("LOCAL_SERVER"));
		local.setUI(new VMOLabelUI());
		local.setFont(VCOFonts.SUBTITLE);
		local.setForeground(VCOColors.DARKTITLETEXT);		
		local.setBorder(new EmptyBorder(4,4,4,4));
		local.setHorizontalAlignment(JLabel.CENTER);
		
		JLabel remote = new JLabel(_local.getResourceString("REMOTE_SERVER"));
		remote.setUI(new VMOLabelUI());
		remote.setFont(VCOFonts.SUBTITLE);
		remote.setForeground(VCOColors.DARKTITLETEXT);		
		remote.setBorder(new EmptyBorder(4,4,4,4));
		remote.setHorizontalAlignment(JLabel.CENTER);
		
		// TableLayout cells are given as "column,row", so the two labels sit over the local and
		// remote columns.
		topPanel.add(local,"0,0");
		topPanel.add(remote,"2,0");
		
		panel.add(topPanel,BorderLayout.NORTH);
		
		
		JComboBox cbFilter = null;
		
		// The modified and not-modified filters exist only when this system property is set to
		// true; otherwise the combo has indices 0 and 1 only, and the listener never sees 2 or 3.
		if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
			cbFilter = new JComboBox(new String[] {
					_local.getResourceString("NO_FILTER"),
					_local.getResourceString("FILTER_SAME"),
					_local.getResourceString("SHOW_LOCALLY_MODIFIED"),
					_local.getResourceString("SHOW_NOT_LOCALLY_MODIFIED")
			});
		}
		else {
			cbFilter = new JComboBox(new String[] {
					_local.getResourceString("NO_FILTER"),
					_local.getResourceString("FILTER_SAME")
			});
		}
		
		if (UIUtils.isMacOs()) {
			cbFilter.setBorder(VCOBorders.FIELD_EDITABLE);
		}
		
		cbFilter.setUI(new VCOComboBoxUI());
		cbFilter.setRenderer(new VCOComboBoxRenderer());
		cbFilter.setEditor(new VCOComboBoxEditor());
		
		cbFilter.setFont(VCOFonts.FIELD);
		cbFilter.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		if (!UIUtils.isMacOs()) {
			cbFilter.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		}
		
		
		cbFilter.addActionListener(new ActionListener() {
			@SuppressWarnings("deprecation")
			public void actionPerformed(ActionEvent e) {
				
				// Index 0 shows every row, 1 hides rows whose versions compared equal, 2 shows
				// only locally modified rows and 3 only rows that are not. Example: with index 3,
				// a row whose isLocallyModified is true matches neither visible branch and is
				// hidden.
				int sel = ((JComboBox)e.getSource()).getSelectedIndex();
				
				boolean hideIdentical = sel == 1;
				boolean showLocallyModified = sel == 2;
				boolean showNotLocallyModified = sel == 3;
								
				int cnt = inside.getComponentCount();
				
				// Indices 2 and 3 decide visibility from the locally modified flag alone; indices
				// 0 and 1 use the same flag, and index 0 makes every row visible again after an
				// earlier filter.
				if (sel != 1 && sel != 0) {
					
					for (int i = 0;i < cnt;i++) {
						
						if (inside.getComponent(i) instanceof SynchronizerPanel.SynchronizerItemPanel) {
						
							SynchronizerItemPanel cmp = (SynchronizerItemPanel)inside.getComponent(i);
							
							if (cmp.isLocallyModified() && showLocallyModified) {
								cmp.setVisible(true);
							}
							else if (!cmp.isLocallyModified() && showNotLocallyModified) {
								cmp.setVisible(true);
							}
							else {
								cmp.setVisible(false);
							}
							
						}
												
					}
					
				}
				else {
					
					for (int i = 0;i < cnt;i++) {
						
						if (inside.getComponent(i) instanceof SynchronizerPanel.SynchronizerItemPanel) {
							
							SynchronizerItemPanel cmp = (SynchronizerItemPanel)inside.getComponent(i);						
							
							if (cmp.isSame() && hideIdentical) {
								cmp.setVisible(false);
							}
							else {								
								cmp.setVisible(true);
							}
							
						}
												
					}
					
				}
				
				inside.repaint();
				
			}
		});		
		
		JPanel middlePanel = new JPanel(new FlowLayout());
		middlePanel.setOpaque(false);
		middlePanel.add(cbFilter,BorderLayout.SOUTH);
		
				
		topPanel.add(middlePanel,"1,0");
		
		
		
		return panel;		
		
	}
	
	/**
	 * A plain click clears the previous selection and selects only this row; a shift-click toggles
	 * the row, removing and unhighlighting it if present, otherwise adding it. Example: with A and
	 * B selected, shift-clicking B leaves only A, and a plain click on C then leaves only C.
	 */
	public void selectItemPanel(MouseEvent e,SynchronizerItemPanel itemPanel) {
		if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
			boolean addIt = true;
			for (Iterator<SynchronizerItemPanel> iter = selection.iterator();iter.hasNext();) {
				SynchronizerItemPanel ip = iter.next();
				if (ip == itemPanel) {
					addIt = false;
					iter.remove();
					ip.setSelected(false);
					break;
				}								
			}
			if (addIt) {
				itemPanel.setSelected(true);
				selection.add(itemPanel);
			}
		}
		else {
			for (SynchronizerItemPanel sel : selection) {
				sel.setSelected(false);
			}
			selection.removeAllElements();
			selection.add(itemPanel);
			itemPanel.setSelected(true);
		}
		// Repaints so the changed opacity and borders of the rows show at once.
		repaint();
	}
	
	public Dimension getPreferredScrollableViewportSize() {
		return null;
	}

	/**
	 * Both line and page scrolling move 30 pixels when this panel is the view of a scroll pane.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation, int direction) {
		return 30;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation, int direction) {
		return 30;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	/**
	 * The height is stretched to the viewport, while the width keeps its preferred size.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}	
	
	/**
	 * Called once, when the dialog built by showInDialog first opens; it does nothing in this
	 * class.
	 */
	protected void startup() {
		
	}
	
	/**
	 * Shows this panel in a modal dialog owned by the window that contains source, and blocks
	 * until the dialog closes. It returns 1 when Synchronize was pressed and -1 for Cancel or for
	 * closing the window. It throws NullPointerException when that window is neither a Frame nor a
	 * Dialog, which includes the case where none is found.
	 */
	public int showInDialog(Component source) {

		// Anonymous listeners can only reach final locals, so the outcome is stored in this table
		// under "result" instead of in a plain int.
		final Hashtable<String, Integer> result = new Hashtable<String,Integer>();
		JDialog d = null;
		
		Window parent = UIUtils.getParentWindow(source);
		if (parent instanceof Frame) {
			d = new JDialog((Frame)parent, _local.getResourceString("DIALOG_TITLE"),true);
		}
		else if (parent instanceof Dialog) {
			d = new JDialog((Dialog)parent, _local.getResourceString("DIALOG_TITLE"),true);
		}
		else {
			throw new NullPointerException("parrent == null");
		}
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		d.setSize(new Dimension(600, 500));
		// Centres the dialog on the screen; for example, a 1920x1080 screen and the 600x500 dialog
		// give a location of (660, 290).
		d.setLocation((int)(screen.getWidth() - d.getWidth()) / 2, ((int)((screen.getHeight() - d.getHeight()) / 2)));
		d.setAlwaysOnTop(true);
		d.setModal(true);
		d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		d.setBackground(Color.WHITE);		

		// Runs the startup hook once, when the window is first shown.
		d.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				startup();				
			}
		});
		
		JPanel lowerPanel = null;

		// Final alias of the dialog, so the button listeners can dispose it.
		final JDialog toClose = d;

		{
			{
				JPanel fullPanel = new JPanel(new BorderLayout());
				fullPanel.setOpaque(true);
				fullPanel.setBackground(VCOColors.BUTTONAREA.BACKGROUND);

				JPanel centerPanel = new JPanel(new GridLayout(1, 2));
				centerPanel.setOpaque(false);

				Border in = new EmptyBorder(0, 0, 4, 0);
				Border out = new SoloLineBorder(1,VCOColors.BUTTONAREA.BORDER);
				Border full = new CompoundBorder(out, in);
				fullPanel.setBorder(full);

				JButton cancelButton = UIUtils.getActionButton(
						_local.getResourceString("CANCEL"), "cmd.cancel", null,
						null);				
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Dispose ends the modal wait in setVisible below, and control then
						// returns to the caller with -1.
						result.put("result", new Integer(-1));						
						toClose.dispose();
					}
				});
				cancelButton.setMinimumSize(new Dimension(50, 18));				
				cancelButton.setBorderPainted(true);			

				JButton commitButton = UIUtils.getActionButton(
						_local.getResourceString("SYNCHRONIZE"), "cmd.commit", null, null);				
				commitButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {						
						// 1 tells the caller to carry out the actions chosen in the rows.
						result.put("result", new Integer(1));						
						toClose.dispose();
					}
				});
				commitButton.setMinimumSize(new Dimension(50, 18));				
				commitButton.setBorderPainted(true);

				Border in2 = new EmptyBorder(8, 4, 0, 12);
				Border out2 = new SoloLineBorder(7,VCOColors.BUTTONAREA.BORDER);
				Border full2 = new CompoundBorder(out2, in2);
				commitButton.setBorder(full2);
				cancelButton.setBorder(full2);
				commitButton.setBorderPainted(true);
				cancelButton.setBorderPainted(true);

				centerPanel.add(cancelButton);				
				centerPanel.add(commitButton);				

				fullPanel.add(centerPanel, BorderLayout.EAST);

				lowerPanel = fullPanel;

				lowerPanel.setOpaque(false);

			}
		}					

		setMaximumSize(new Dimension(2000, 2000));
		d.getContentPane().setLayout(new BorderLayout());

		d.getContentPane().add(this, BorderLayout.CENTER);
											
		d.getContentPane().add(lowerPanel, BorderLayout.SOUTH);			
		
		// Blocks here because the dialog is modal, and continues once a button disposes it or the
		// window is closed.
		d.setVisible(true);
		
		Integer ret = result.get("result");
		
		// Closing the window puts no entry in the table, so that case is reported as -1, the same
		// as Cancel.
		return ret != null ? ret.intValue() : -1;
		
	}
	
	/**
	 * One row: the local element on the left, the action chooser in the middle, the remote element
	 * on the right and the diff button last. The chosen action is kept in its SynchronizerItem,
	 * while the same and locally modified flags are worked out once in updateCombo and read by the
	 * parent's filter.
	 */
	public static class SynchronizerItemPanel extends JPanel {
				
		private static final long serialVersionUID = 1;
		
		private SynchronizerItem item;
		
		private JPanel localPanel;
		private JPanel localElementPanel;		
		private JLabel localTitle;
		private JLabel localWarn;
		private JTextArea localDescription;
		private JLabel localVersion;		
		
		private JPanel remotePanel;
		private JPanel remoteElementPanel;
		private JLabel remoteTitle;
		private JLabel remoteWarn;
		private JTextArea remoteDescription;
		private JLabel remoteVersion;
		
		private JLabel locallyModifiedLbl;
		
		private JComboBox actionCombo;
		
		private JLabel infoLabel;
		
		/**
		 * When false, commit is never offered in the chooser, and a warning appears under it
		 * instead.
		 */
		private boolean canCommit;
		
		/**
		 * True only when both elements exist and their versions compare equal; drives the
		 * hide-identical filter.
		 */
		private boolean same;
		
		/**
		 * isLocallyModified is true when either side is; the other two flags record which side,
		 * and decide where the warning label appears and which title is greyed.
		 */
		private boolean isLocallyModified;
		private boolean isLocalLocallyModified;
		private boolean isRemoteLocallyModified;
		
		private JButton showDiffButton;
		
		private Border noSelectedBorder;
		private Border selectedBorder;
		
		public SynchronizerItemPanel(SynchronizerItem i,boolean commit) {
			item = i;
			canCommit = commit;
			initialize();
		}
		
		/**
		 * Builds the widgets in a TableLayout whose columns match the header. updateCombo comes
		 * last because it fills and reads the chooser, the warning labels and the diff button
		 * created above.
		 */
		private void initialize() {

			setOpaque(false);
			// A width of 0 and a maximum width of 10000 let the vertical BoxLayout stretch each
			// row across the full width, while its height stays at ROW_HEIGHT.
			setPreferredSize(new Dimension(0,ROW_HEIGHT));
			setMaximumSize(new Dimension(10000,ROW_HEIGHT));

			double[][] sizes = new double[2][];
			sizes[0] = new double[] { TableLayout.FILL,MIDDLE_SIZE,TableLayout.FILL,ROW_HEIGHT };
			sizes[1] = new double[] { TableLayout.PREFERRED };

			TableLayout layout1 = new TableLayout(sizes);
			setLayout(layout1);
			
			localPanel = new JPanel(new BorderLayout());
			localPanel.setBorder(new EmptyBorder(2,2,2,2));
			localPanel.setOpaque(false);
			add(localPanel,"0,0");
			
			localElementPanel = new JPanel(new BorderLayout());
			localElementPanel.setOpaque(false);
			localPanel.add(localElementPanel,BorderLayout.CENTER);
			
			localTitle = new JLabel();			
			localTitle.setUI(new VMOLabelUI());
			localTitle.setFont(VCOFonts.FIELD);
			localTitle.setForeground(VCOColors.FIELDTEXT_EDITABLE);
			localElementPanel.add(localTitle,BorderLayout.CENTER);
			
			localWarn = new JLabel();			
			localWarn.setIcon(_warningIcon);
			localWarn.setUI(new VMOLabelUI());
			localWarn.setFont(VCOFonts.LEGENDITALIC);
			localWarn.setForeground(VCOColors.LEGEND);
			localWarn.setBorder(new EmptyBorder(0,20,0,0));			
						
			localVersion = new JLabel();			
			localVersion.setUI(new VMOLabelUI());
			localVersion.setFont(VCOFonts.LEGEND);
			localVersion.setForeground(VCOColors.LEGEND);
			localPanel.add(localVersion,BorderLayout.EAST);
			
			localDescription = new JTextArea();
			localDescription.setEditable(false);
			localDescription.setOpaque(false);						
			
			
			remotePanel = new JPanel(new BorderLayout());
			remotePanel.setBorder(new EmptyBorder(2,2,2,2));
			remotePanel.setOpaque(false);
			add(remotePanel,"2,0");

			remoteElementPanel = new JPanel(new BorderLayout());
			remoteElementPanel.setOpaque(false);
			remotePanel.add(remoteElementPanel,BorderLayout.CENTER);
			
			remoteTitle = new JLabel();
			remoteTitle.setUI(new VMOLabelUI());
			remoteTitle.setFont(VCOFonts.FIELD);
			remoteTitle.setForeground(VCOColors.FIELDTEXT_EDITABLE);			
			remoteElementPanel.add(remoteTitle,BorderLayout.CENTER);
			
			remoteWarn = new JLabel();			
			remoteWarn.setIcon(_warningIcon);
			remoteWarn.setUI(new VMOLabelUI());
			remoteWarn.setFont(VCOFonts.LEGENDITALIC);
			remoteWarn.setForeground(VCOColors.LEGEND);
			remoteWarn.setBorder(new EmptyBorder(0,20,0,0));			
									
			remoteVersion = new JLabel();			
			remoteVersion.setUI(new VMOLabelUI());
			remoteVersion.setFont(VCOFonts.LEGEND);
			remoteVersion.setForeground(VCOColors.LEGEND);					
			remotePanel.add(remoteVersion,BorderLayout.EAST);
			
			remoteDescription = new JTextArea();
			remoteDescription.setEditable(false);
			remoteDescription.setOpaque(false);
						
			JPanel centerPanel = new JPanel(new BorderLayout());
			centerPanel.setOpaque(false);
			add(centerPanel,"1,0");
			
			actionCombo = new JComboBox();
			
			if (UIUtils.isMacOs()) {
				actionCombo.setBorder(VCOBorders.FIELD_EDITABLE);
			}
			
			// Every selection, including those updateCombo makes while filling the list, writes
			// the action into the item and recolours the sides, so the item and the display stay
			// in step.
			actionCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JComboBox cb = (JComboBox)e.getSource();
					SynchronizerAction action = (SynchronizerAction)cb.getSelectedItem();
					item.setAction(action);
					updateBoxes();
				}				
			});
			actionCombo.setRenderer(new ActionCellRenderer());
			
			infoLabel = new JLabel();
			infoLabel.setFont(VCOFonts.LEGEND);
			infoLabel.setForeground(VCOColors.LEGEND);
			infoLabel.setHorizontalAlignment(JLabel.CENTER);

			// Without commit rights the row grows by 10 pixels to fit this warning, whose
			// link-like text opens an info dialog.
			if (!canCommit) {
				infoLabel.setText("<html>" + _local.getResourceString("CANNOT_COMMIT") + " " + _local.getResourceString("MORE_INFO") + "</html>");
				infoLabel.setToolTipText(_local.getResourceString("CANNOT_COMMIT_TIP"));
				infoLabel.setIcon(_warningIcon);
				setPreferredSize(new Dimension(0,ROW_HEIGHT + 10));
				setMaximumSize(new Dimension(10000,ROW_HEIGHT + 10));
				
				infoLabel.addMouseListener(new MouseListener() {
					public void mouseClicked(MouseEvent e) {}
					public void mouseEntered(MouseEvent e) {
						// Underlining "more info" on hover makes it look like a link; mouseExited
						// puts back the plain text.
						infoLabel.setText("<html>" + _local.getResourceString("CANNOT_COMMIT") + " <u>" + _local.getResourceString("MORE_INFO") + "</u></html>");
					}
					public void mouseExited(MouseEvent e) {
						infoLabel.setText("<html>" + _local.getResourceString("CANNOT_COMMIT") + " " + _local.getResourceString("MORE_INFO") + "</html>");
					}
					// Opens on press rather than on click, with a single OK button and the tooltip
					// text as the message.
					public void mousePressed(MouseEvent e) {
						Window f = UIUtils.getParentWindow(infoLabel);
						String[] actions = new String[] { _local.getResourceString("ACTION_OK") };
						int[] options = new int[] { -1 };
						DunesDialog2.runInfoDialogDialog(
								f,
								_local.getResourceString("CANNOT_COMMIT"),
								_local.getResourceString("CANNOT_COMMIT"),
								infoLabel.getToolTipText(),
								actions,
								options);
					}
					public void mouseReleased(MouseEvent e) {}
				});

			}
			centerPanel.add(infoLabel,BorderLayout.SOUTH);
						
			if (!UIUtils.isMacOs()) {
				actionCombo.setBorder(new LineBorder(VCOColors.FIELDBORDER_EDITABLE));
			}
			
			JPanel actionPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
			actionPane.setOpaque(false);
			
			locallyModifiedLbl = new JLabel(_local.getResourceString("LOCALLY_MODIFIED") + " ");
			locallyModifiedLbl.setUI(new VMOLabelUI());
			locallyModifiedLbl.setFont(VCOFonts.FIELD_DISABLED);
			locallyModifiedLbl.setForeground(VCOColors.FIELDTEXT_DISABLED);
			locallyModifiedLbl.setVisible(false);
			actionPane.add(locallyModifiedLbl);

			actionPane.add(actionCombo);
			
			centerPanel.add(actionPane,BorderLayout.CENTER);
			
			
			
			// Magnifier button; the end of updateCombo shows it only when isDiffAvailable is true.
			showDiffButton = new RolloverButton(UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/magnify_16x16.png"));
			showDiffButton.setToolTipText(_local.getResourceString("SHOW_DIFF"));
			showDiffButton.setRolloverEnabled(true);
			showDiffButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			showDiffButton.setPreferredSize(new Dimension(20,12));
			
			showDiffButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// show diff dialog here, we must find out what to show
					displayDiff();
				}
			});
			
			JPanel actionPanel = new JPanel(new GridLayout(1,1));
			actionPanel.add(showDiffButton);
			actionPanel.setBorder(new SoloLineBorder(7,VCOColors.TABLECELLBORDER_SELECTED));
			actionPanel.setOpaque(false);
			
			add(actionPanel,"3,0");			
																
			// Both borders are built once here, and setSelected swaps between them.
			Border in = new EmptyBorder(2,2,2,2);
			Border out = new SoloLineBorder(5,VCOColors.TABLECELLBORDER_SELECTED);
			noSelectedBorder = new CompoundBorder(out, in);
			
			in = new EmptyBorder(1,1,1,1);
			out = new LineBorder(VCOColors.TABLECELLBORDER_SELECTED);
			selectedBorder = new CompoundBorder(out, in);
			
			setBorder(noSelectedBorder);
			
			updateCombo();
										
		}
		
		/**
		 * A selected row becomes opaque so its background shows, and gets a plain line border
		 * instead of the unselected one.
		 */
		protected void setSelected(boolean flag) {
			if (flag) {
				setOpaque(true);
				setBorder(selectedBorder);
			}
			else {
				setOpaque(false);
				setBorder(noSelectedBorder);
			}
		}
		
		/**
		 * Opens a script diff when either side is a ScriptModule, and a workflow diff when either
		 * side is a Workflow; the local element goes on the left and the remote one on the right.
		 * A missing script module counts as empty script text, and a missing workflow is passed on
		 * as null.
		 */
		protected void displayDiff() {

			IPackageable left = item.getLocalElement();
			IPackageable right = item.getRemoteElement();

			if ((left instanceof ScriptModule) || (right instanceof ScriptModule)) {

				ScriptModule smLeft  = (ScriptModule)left;
				ScriptModule smRight = (ScriptModule)right;

				String leftScript = smLeft != null ? smLeft.getScriptModuleContent().getScript() : "";
				String rightScript = smRight != null ? smRight.getScriptModuleContent().getScript() : "";

				Window w = UIUtils.getParentWindow(this);
				ScriptDiffDialog.showDiffDialog(w,_local.getResourceString("ACTION_DIFF_TITLE"),leftScript,rightScript);

			}
			
			if ((left instanceof Workflow) || (right instanceof Workflow)) {
				
				Workflow wl  = (Workflow)left;
				Workflow wr = (Workflow)right;
				
				Window w = UIUtils.getParentWindow(this);
				WorkflowDiffDialog.showDiffDialog(w,_local.getResourceString("ACTION_DIFF_TITLE"),wl,wr);
				
			}

		}

		/**
		 * Uses the same type tests as displayDiff, so the button is shown only where pressing it
		 * opens a dialog.
		 */
		protected boolean isDiffAvailable() {

			IPackageable left = item.getLocalElement();
			IPackageable right = item.getRemoteElement();

			if ((left instanceof ScriptModule) || (right instanceof ScriptModule)) {
				return true;
			}
			
			if ((left instanceof Workflow) || (right instanceof Workflow)) {
				return true;
			}

			return false;

		}
		
		/**
		 * Recolours both sides for the item's current action, after first resetting fonts, borders
		 * and opacity so a previous action's colour does not linger. delete and commit tint the
		 * local side, update tints the remote side, merge tints both, and none greys the title of
		 * each locally modified side.
		 */
		private void updateBoxes() {
						
			SynchronizerAction action = item.getAction();			
						
			localTitle.setFont(VCOFonts.FIELD);			
			remoteTitle.setFont(VCOFonts.FIELD);
			localTitle.setForeground(VCOColors.FIELDTEXT_EDITABLE);
			remoteTitle.setForeground(VCOColors.FIELDTEXT_EDITABLE);
			localPanel.setBorder(new EmptyBorder(2,2,2,2));
			remotePanel.setBorder(new EmptyBorder(2,2,2,2));
			localPanel.setOpaque(false);
			remotePanel.setOpaque(false);
			
			if (action == SynchronizerAction.delete) {
				localPanel.setOpaque(true);
				localPanel.setBackground(VCOColors.SYNCHRONIZATION.DELETE);
			}
			else if (action == SynchronizerAction.commit) {
				localPanel.setOpaque(true);
				// Commit uses the COMMIT colour when the version comparison is zero or positive
				// and the UPDATE colour when it is negative; the update branch mirrors this with
				// the signs reversed. Example: a comparison of -1 with commit chosen paints the
				// local side in the UPDATE colour.
				if (item.getVersionComparison() >= 0) {
					localPanel.setBackground(VCOColors.SYNCHRONIZATION.COMMIT);
				}
				else {
					localPanel.setBackground(VCOColors.SYNCHRONIZATION.UPDATE);
				}
			}			
			else if (action == SynchronizerAction.update) {
				remotePanel.setOpaque(true);
				if (item.getVersionComparison() <= 0) {
					remotePanel.setBackground(VCOColors.SYNCHRONIZATION.COMMIT);
				}
				else {
					remotePanel.setBackground(VCOColors.SYNCHRONIZATION.UPDATE);
				}
			}
			else if (action == SynchronizerAction.merge) {
				localPanel.setOpaque(true);
				localPanel.setBackground(VCOColors.SYNCHRONIZATION.MERGE);
				remotePanel.setOpaque(true);
				remotePanel.setBackground(VCOColors.SYNCHRONIZATION.MERGE);
			}
			else {
				if (isLocallyModified) {
					if (isLocalLocallyModified) {
						localTitle.setFont(VCOFonts.FIELD_DISABLED);			
						localTitle.setForeground(VCOColors.FIELDTEXT_DISABLED);
					}
					if (isRemoteLocallyModified) {
						remoteTitle.setFont(VCOFonts.FIELD_DISABLED);			
						remoteTitle.setForeground(VCOColors.FIELDTEXT_DISABLED);
					}
				}
			}
			
		}
		
		/**
		 * Rebuilds the chooser and picks a default action. The counters start at 0, and an action
		 * is offered only if its counter ends above 0. A missing remote side offers delete and
		 * commit with commit as the default, while a missing local side offers only update. When
		 * both sides exist, commit and update start at 1.
		 */
		private void updateCombo() {
			
			SynchronizerAction action = SynchronizerAction.none;
			actionCombo.removeAllItems();
			actionCombo.addItem(SynchronizerAction.none);
			
			int delete,commit,update,merge;
			delete = commit = update = merge = 0;			
			
			if (item.getRemoteElement() == null) {                              
				delete++;
				commit++;
				action = SynchronizerAction.commit;
			}
			else if (item.getLocalElement() == null) {
				update++;
				action = SynchronizerAction.update;
			}
			else {				
				commit++;
				update++;				
				// Restrictions on the local side lower update and merge, and restrictions on the
				// remote side lower commit and merge. Example: a local element that is locked and
				// not editable gives update 1-1-1 = -1 and merge -2, so only commit remains beside
				// none.
				if ((item.getLocalElement() instanceof IAccessRightsOwner) && !AccessRightsHelper.canEdit((IAccessRightsOwner)item.getLocalElement())) {
					update--;merge--;
				}
				if ((item.getLocalElement() instanceof ILockable) && ((ILockable)item.getLocalElement()).isLocked()) {
					update--;merge--;
				}
				// A ConfigurationElement never counts as locally modified, even when it is
				// versionable.
				if ((item.getLocalElement() instanceof IVersionable) && !(item.getLocalElement() instanceof ConfigurationElement) && VersionableHelper.isLocallyModified((IVersionable)item.getLocalElement())) {
					isLocallyModified = true;
					isLocalLocallyModified = true;
				}
				if ((item.getRemoteElement() instanceof IVersionable) && !(item.getRemoteElement() instanceof ConfigurationElement) && VersionableHelper.isLocallyModified((IVersionable)item.getRemoteElement())) {
					isLocallyModified = true;
					isRemoteLocallyModified = true;
				}
				if ((item.getRemoteElement() instanceof IAccessRightsOwner) && !AccessRightsHelper.canEdit((IAccessRightsOwner)item.getRemoteElement())) {
					commit--;merge--;
				}
				if ((item.getRemoteElement() instanceof ILockable) && ((ILockable)item.getRemoteElement()).isLocked()) {
					commit--;merge--;
				}
				// A positive comparison defaults to commit and a negative one to update; zero
				// defaults to none and marks the row as same.
				int verCmp = item.getVersionComparison();
				if (verCmp > 0) {
					action = SynchronizerAction.commit;
				}
				else if (verCmp < 0) {
					action = SynchronizerAction.update;
				}
				else {					
					action = SynchronizerAction.none;
					same = true;
				}
				// A remote package makes merge the default and adds one to its counter. Because
				// every restriction lowered merge by one, merge is offered only when none applied,
				// even though it is still set as the default.
				if (item.getRemoteElement() instanceof ch.dunes.model.pkg.Package){					
					action = SynchronizerAction.merge;
					merge++;
				}
			}
			
			// A locally modified side gets the warning label, and the default goes back to none
			// whatever was chosen above; the other options stay in the list.
			if (isLocallyModified) {
				if (isLocalLocallyModified) {
					localWarn.setText(_local.getResourceString("LOCALLY_MODIFIED"));
					localElementPanel.add(localWarn,BorderLayout.SOUTH);
				}
				if (isRemoteLocallyModified) {
					remoteWarn.setText(_local.getResourceString("LOCALLY_MODIFIED"));
					remoteElementPanel.add(remoteWarn,BorderLayout.SOUTH);
				}
				actionCombo.setSelectedIndex(0);
				action = SynchronizerAction.none;
			}
			else {
				locallyModifiedLbl.setVisible(false);
				actionCombo.setVisible(true);
			}

			if (delete > 0) {
				actionCombo.addItem(SynchronizerAction.delete); 
			}			
			// Commit needs both a positive counter and canCommit.
			if (commit > 0 && canCommit) {
				actionCombo.addItem(SynchronizerAction.commit);
			}			
			if (update > 0) {
				actionCombo.addItem(SynchronizerAction.update);
			}			
			if (merge > 0) {
				actionCombo.addItem(SynchronizerAction.merge);				
			}

			// The default is written into the item before being selected. Selecting it fires the
			// chooser listener, which writes it again and recolours the sides.
			item.setAction(action);
			actionCombo.setSelectedItem(item.getAction());
			
			if (isDiffAvailable()) {
				showDiffButton.setVisible(true);
			}
			else {
				showDiffButton.setVisible(false);
			}

		}
		
		/**
		 * Fixed once updateCombo has run in the constructor.
		 */
		public boolean isSame() {
			return same;
		}
		
		public boolean isLocallyModified() {
			return isLocallyModified;
		}		
		
		/**
		 * Fills each side from the item; a side without an element is hidden entirely, which
		 * leaves its column empty.
		 */
		public void updateFields() {
			
			if (item.getLocalElement() != null) {
				localPanel.setVisible(true);
				localTitle.setIcon(getObjectIcon(item.getLocalElement()));
				localTitle.setText(getObjectName(item.getLocalElement()));
				localVersion.setText(getObjectVersion(item.getLocalElement()));
			}
			else {
				localPanel.setVisible(false);
			}
			
			if (item.getRemoteElement() != null) {
				remotePanel.setVisible(true);
				remoteTitle.setIcon(getObjectIcon(item.getRemoteElement()));
				remoteTitle.setText(getObjectName(item.getRemoteElement()));
				remoteVersion.setText(getObjectVersion(item.getRemoteElement()));
			}
			else {
				remotePanel.setVisible(false);
			}
			
		}
		
	}
	
	/**
	 * Draws each action in the chooser as its name between two icon slots. Commit shows a right
	 * arrow, update a left arrow, delete a delete mark on the left, and merge both arrows. The
	 * same panel is reused for every cell, so each call resets both icons first.
	 */
	private static class ActionCellRenderer extends JPanel implements ListCellRenderer {
		
		private static final long serialVersionUID = 1;
		
		public static Icon leftIcon = UIUtils.getIconImage(ActionCellRenderer.class,"/ch/dunes/gui/graphics/buttons/left_16x16.png");
		public static Icon rightIcon = UIUtils.getIconImage(ActionCellRenderer.class,"/ch/dunes/gui/graphics/buttons/right_16x16.png");
		public static Icon deleteIcon = UIUtils.getIconImage(ActionCellRenderer.class,"/ch/dunes/gui/graphics/buttons/delete_12x12.png");
		/**
		 * Blank 12x12 image put in an empty slot, so each label keeps its width and the name stays
		 * in the same place.
		 */
		public static Icon noIcon = new ImageIcon(new BufferedImage(12,12,BufferedImage.TYPE_4BYTE_ABGR));
		
		private JLabel leftLabel;
		private JLabel rightLabel;
		private JLabel middleLabel;
		
		public ActionCellRenderer() {
			setLayout(new BorderLayout());
			leftLabel = new JLabel();
			middleLabel = new JLabel();
			middleLabel.setHorizontalAlignment(JLabel.CENTER);
			rightLabel = new JLabel();
			add(leftLabel,BorderLayout.WEST);
			add(middleLabel,BorderLayout.CENTER);
			add(rightLabel,BorderLayout.EAST);
		}
		
		public Component getListCellRendererComponent(JList list, Object value,	int index, boolean isSelected, boolean cellHasFocus) {
			
			SynchronizerAction action = (SynchronizerAction)value;
			
			rightLabel.setIcon(noIcon);
			leftLabel.setIcon(noIcon);
			
			if (action == SynchronizerAction.commit) {
				rightLabel.setIcon(rightIcon);
			}
			else if (action == SynchronizerAction.update) {
				leftLabel.setIcon(leftIcon);
			}
			else if (action == SynchronizerAction.delete) {
				leftLabel.setIcon(deleteIcon);
			}
			else if (action == SynchronizerAction.merge) {
				rightLabel.setIcon(rightIcon);
				leftLabel.setIcon(leftIcon);				
			}
			
			// Shows the enum constant's name as it stands, with no lookup in the resource bundle.
			middleLabel.setText(action.name());
			middleLabel.setUI(new VMOLabelUI());
			middleLabel.setFont(VCOFonts.FIELD);
			middleLabel.setForeground(VCOColors.FIELDTEXT_EDITABLE);
			setOpaque(false);
			
			if (cellHasFocus) {
				setOpaque(false);
			}
			
			// Only the selected entry is opaque, filled with the selection colour.
			if (isSelected) {
				setOpaque(true);
				setBackground(VCOColors.SELECTION);
			}
			
			return this;
			
		}
		
	}		

	/**
	 * Display name as reported by the shared ModelObjectInfo.
	 */
	public static String getObjectName(Object obj) {
		return ModelObjectInfo.getSharedInfo().getDisplayableName(obj);
	}
	
	/**
	 * Returns an empty string for anything that is not IPackageable, null included.
	 */
	public static String getObjectVersion(Object obj) {
		if (obj instanceof IPackageable) {
			return ((IPackageable)obj).getVersion();
		}
		return "";
	}

	/**
	 * The first matching type wins, so the order of the tests decides for objects that match
	 * several. Returns null for null or for any other type.
	 */
	private static Icon getObjectIcon(Object obj) {
		
		Icon i = null;
		
		if (obj instanceof PolicyTemplate) {
			i = PolicyTemplateStateHelper.getIcon((PolicyTemplate)obj,true);
		}
		else if (obj instanceof Policy) {
			i = PolicyStateHelper.getPolicyIcon((Policy)obj,false);
		}
		else if (obj instanceof Workflow) {
			i = WorkflowStateHelper.getIcon((Workflow)obj,true);
		}
		else if (obj instanceof ScriptModule) {
			i = ScriptModuleStateHelper.getIcon((ScriptModule)obj,true);
		}
		else if (obj instanceof Task) {
			i = TaskStateHelper.getTaskIcon((Task)obj);
		}
		else if (obj instanceof WebView) {
			i = WebViewStateHelper.getIcon((WebView)obj,false);
		}
		else if (obj instanceof ch.dunes.model.pkg.Package) {
			i = _packageIcon;
		}
		else if (obj instanceof ConfigurationElement) {
			i = ConfigurationElementStateHelper.getIcon((ConfigurationElement)obj,false);
		}
		else if (obj instanceof ResourceElement) {
			i = ResourceElementStateHelper.getIcon((ResourceElement)obj,false);
		}
		
		return i;
		
	}
	
	/**
	 * Demo that builds sample pairs: differing versions, local only, remote only, the same object
	 * on both sides, and two script modules whose scripts differ. It shows them in the dialog over
	 * an empty frame and prints each item's operation text unless the dialog was cancelled.
	 */
	public static void main(String[] args) {
		
		Vector<SynchronizerItem> items = new Vector<SynchronizerItem>();
		
		VSOUIUtils.setVSOLookAndFeel();
		
		JFrame f = new JFrame();
		Workflow lw = new Workflow("w1");
		lw.initWorkflowContent();
		lw.setName("Local workflow");
		lw.setVersion("1.0");
		Workflow rw = new Workflow("w1");
		rw.initWorkflowContent();
		rw.setName("Remote workflow");
		rw.setVersion("1.2");
		items.add(SynchronizerItem.forTest(lw,rw));
		
		Workflow lw2 = new Workflow("w2");
		lw2.initWorkflowContent();
		lw2.setName("Second workflow");
		lw2.setVersion("2.0");
		Workflow rw2 = new Workflow("w2");
		rw2.initWorkflowContent();
		rw2.setName("Second workflow");
		rw2.setVersion("1.8");
		items.add(SynchronizerItem.forTest(lw2,rw2));
		
		Workflow lw3 = new Workflow("w3");
		lw3.initWorkflowContent();
		lw3.setName("Third workflow");
		lw3.setVersion("1.0");
		Workflow rw3 = new Workflow("w4");
		rw3.initWorkflowContent();
		rw3.setName("Fourth workflow");
		rw3.setVersion("1.0");
		ScriptModule act1 = new ScriptModule("sm01");
		act1.initScriptModuleContent();
		act1.setVersion("1.0");
		act1.setName("ASimpleAction");
		act1.getScriptModuleContent().setScript("test 1");
		ScriptModule act2 = new ScriptModule("sm01");
		act2.initScriptModuleContent();
		act2.setVersion("1.0");
		act2.setName("ASimpleAction");		
		act2.getScriptModuleContent().setScript("test 2");
		items.add(SynchronizerItem.forTest(lw3,null));		
		items.add(SynchronizerItem.forTest(null,rw3));		
		// The same object on both sides.
		items.add(SynchronizerItem.forTest(rw3,rw3));
		items.add(SynchronizerItem.forTest(act1,act2));
				
		
		// false leaves commit out of every chooser and adds the warning under each one.
		SynchronizerPanel inside = createSynchronizationPanel(items,false);
		
		f.getContentPane().setLayout(new BorderLayout());
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(650,400);
		f.setVisible(true);
		
		int ret = inside.showInDialog(f);
		if (ret != -1) {
			
			for (Iterator<SynchronizerItem> iter = items.iterator();iter.hasNext();) {
				SynchronizerItem item = iter.next();
				System.out.println(item.getOperationText());
			}
			
		}
		
		System.exit(0);
		
		
		
	}
	
	
	

}

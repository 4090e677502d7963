/*
 * Shows the debugger factory's breakpoints as a scrollable column of rows. Each row has an
 * activation checkbox, a link to the object the breakpoint belongs to, a remove button and a line
 * of element and line-number info. initialize builds the scroll view and a refresh toolbar, and
 * reloadTable rebuilds every row from a fresh fetch through the adaptor's factory. Row actions go
 * back through the adaptor: enabling, disabling and removing call the factory, and inspecting
 * calls navigateBreakpoint. The owning object is looked up only when the factory is an
 * IVSOFactory, by querying its id and accepting exactly one match.
 */
package ch.dunes.gui.debugger;

import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.vso.list.VSOListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class DebuggerBreakpointPane extends DebuggerComponent
	implements ActionListener {

	/**
	 * Holds one row per breakpoint; reloadTable rebuilds it, and each row's click handler scans it
	 * to reset the other rows' backgrounds.
	 */
	private BreakpointPanel breakPointPanel;

	public DebuggerBreakpointPane(DebuggerAdaptor pane) {
		setDebuggerPane(pane);
	}

	/**
	 * Must run before reloadTable, which dereferences the breakpoint panel created here.
	 */
	protected void initialize() {

		breakPointPanel = new BreakpointPanel();
		// Transparent so that the viewport background set below shows behind the rows.
		breakPointPanel.setOpaque(false);
		JScrollPane scroll = new JScrollPane(breakPointPanel);
		scroll.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
		add(scroll);

		JToolBar topPanel = new JToolBar();
		topPanel.setFloatable(false);
		add(topPanel, "North");

		JButton reload =
			UIUtils.getActionButton(
				new AbstractAction(
					_local.getResourceString("REFRESH_BREAKPOINTS")) {
				public void actionPerformed(ActionEvent arg0) {
					reloadTable();
				}
			});

		topPanel.add(reload);
	}

	/**
	 * reloads the table
	 */
	public synchronized void reloadTable() {

		// Clearing first keeps repeated reloads from piling up duplicate rows.
		breakPointPanel.removeAll();

		List<Breakpoint> breakpoints = fetchBreakpoints();

		// fetchBreakpoints turns failures into an empty list, but a factory that returns null
		// still lands here and leaves the panel empty.
		if (breakpoints != null) {

			int row = breakpoints.size();
			// One column with one row per breakpoint, so two breakpoints give GridLayout(2, 1)
			// with equal-height rows; an empty list gives GridLayout(0, 1), which is legal because
			// the column count is nonzero.
			breakPointPanel.setLayout(new GridLayout(row, 1));

			Iterator<Breakpoint> iter = breakpoints.iterator();
			while (iter.hasNext()) {
				Breakpoint bp = iter.next();
				JComponent cmp = createBreakpointComponent(bp);
				breakPointPanel.add(cmp);
			}
		}

		// Children were added and removed after the pane may already be showing, so layout and
		// painting must be redone.
		validate();
		repaint();
	}

	/**
	 * Returns the factory's list, or an empty Vector when there is no factory or the call throws;
	 * the exception is only printed.
	 */
	protected synchronized List<Breakpoint> fetchBreakpoints() {
		try {
			if (getDebuggerPane().getDebuggerFactory() != null) {
				return getDebuggerPane().getDebuggerFactory().getAllBreakpoints();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Vector<Breakpoint>();

	}

	/**
	 * Implements Scrollable so the rows follow the viewport width but keep their own height, which
	 * gives vertical-only scrolling in 10-pixel unit and block steps.
	 */
	private class BreakpointPanel extends JPanel implements Scrollable {

		/** 
		 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
		 */
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		/** 
		 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
		 */
		public int getScrollableBlockIncrement(
			Rectangle visibleRect,
			int orientation,
			int direction) {
			return 10;
		}

		/** 
		 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
		 */
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

		/** 
		 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
		 */
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		/** 
		 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
		 */
		public int getScrollableUnitIncrement(
			Rectangle visibleRect,
			int orientation,
			int direction) {
			return 10;
		}

	}

	/**
	 * Lays out one row with the checkbox West, the object button or NOT_FOUND label Center, the
	 * remove button East and the info label South.
	 */
	private JComponent createBreakpointComponent(final Breakpoint breakPoint) {

		JPanel result = new JPanel(new BorderLayout());
		JCheckBox cb =  new JCheckBox();
		cb.setSelected(breakPoint.isActive());
		cb.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Reads the new state from the checkbox itself, because the Breakpoint is updated
				// only after the factory call succeeds.
				boolean active = ((JCheckBox)e.getSource()).isSelected();
				setBreakpointActive(breakPoint, active);

			}
		});
		
		cb.setOpaque(false);
		result.add(cb, "West");

		// the object -> navigation
		final Object obj = fetchObject(breakPoint.getDunesObjectType(), breakPoint.getDunesObjectId());

		JComponent topComponent = null;
		// obj is null when the factory is not an IVSOFactory, when the query fails, or when the
		// query does not match exactly one element.
		if (obj != null) {
			String title = TypeConverter.getSharedConverter().toDisplayValue(obj);
			JButton topButton = UIUtils.getActionButton(title, "cmd.", null, new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					doInspectBreakpoint(breakPoint, obj);
				}
			});
			topButton.setIcon(VSOListPanel.getIconValue(obj));
			topButton.setBorder(null);
			topButton.setOpaque(false);
			topComponent = topButton;
		} else {
			JLabel label = new JLabel(_local.getResourceString("NOT_FOUND"));
			Icon icon = UIUtils.getIconImage(DebuggerBreakpointPane.class, VCOIcons.STATES.ERROR);
			label.setIcon(icon);
			topComponent = label;
		}
		topComponent.setBorder(
			new SoloLineBorder(5, UIUtils.dunesGraySeparation));
		result.add(topComponent, "Center");

		// the buttons on the right
		JButton removeButton = new RolloverButton(
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")
		);
		removeButton.setOpaque(false);
		removeButton.setToolTipText(_local.getResourceString("REMOVE_BREAKPOINT"));
		removeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				doRemoveBreakpoint(breakPoint);
			}}
		);

		JButton showButton = new JButton(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_12x12.png"));
		showButton.setOpaque(false);
		showButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				doInspectBreakpoint(breakPoint, obj);
			}}
		);

		JPanel leftPanel = new JPanel(new GridLayout(1,2));
		leftPanel.setOpaque(false);
		leftPanel.add(removeButton);

		result.add(leftPanel, "East");

		// the info
		JLabel info = new JLabel("");
		info.setFont(UIUtils.getMiniTextFont());
		info.setBorder(new EmptyBorder(2, 22, 2, 2));
		info.setForeground(UIUtils.dunesGrayText);
		result.add(info, "South");

		StringBuffer infoString = new StringBuffer("");
		if (breakPoint.getElementName() != null) {
			String text = breakPoint.getElementName();

			// find name of the item
			if (obj instanceof Workflow) {
				WorkflowItem item = ((Workflow) obj).findItemWithName(breakPoint.getElementName());
				if (item == null) {
					text = _local.getResourceString("UNKOWN_ELEMENT");
				} else {
					text = item.getDisplayName();
				}
			}
			infoString.append(text + " - ");
		}
		if (breakPoint.getLineNumber() >= 0) {
			infoString.append("line : " + breakPoint.getLineNumber());
		}
		info.setText(infoString.toString());

		result.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));

		// Selection is only visual: the clicked row gets the selection background and every other
		// row is reset.
		result.addMouseListener(new MouseAdapter(){
			
			public void mouseClicked(MouseEvent e) {
				
				// deselect the other components, select the clicked one
				Component toSelect = (Component)e.getSource();
				Component [] cmps = breakPointPanel.getComponents();
				for (Component c: cmps) {
					if (c != toSelect) {
						c.setBackground(UIUtils.dunesControlBackground);
					}
				}
				toSelect.setBackground(UIUtils.dunesBlueSelection);
				
			}
			
		});
		
		return result;
	}

	/**
	 * On failure the local flag stays unchanged, and the table is rebuilt from the factory so that
	 * the checkbox shows the stored state again before the error is reported.
	 */
	protected void setBreakpointActive(Breakpoint breakpoint, boolean active) {
		try {
			if (active) {
				getDebuggerPane().getDebuggerFactory().enableBreakpoint(breakpoint.getId());
			} else {
				getDebuggerPane().getDebuggerFactory().disableBreakpoint(breakpoint.getId());
			}
			breakpoint.setIsActive(active);
		} catch (Exception e) {
			reloadTable();
			getDebuggerPane().errorHandler(e);
		}
	}

	/**
	 * @param breakpoint
	 */
	protected void doRemoveBreakpoint(Breakpoint breakpoint) {

		// Reloads only after a successful removal; on failure the row stays and the error goes to
		// the adaptor.
		try {
			getDebuggerPane().getDebuggerFactory().removeBreakpoint(breakpoint.getId());
			reloadTable();
		} catch (Exception e) {
			getDebuggerPane().errorHandler(e);
		}
	}

	/**
	 * Shows the details of the breakpoint
	 */
	protected void doInspectBreakpoint(Breakpoint breakpoint, Object obj) {		
		getDebuggerPane().navigateBreakpoint(breakpoint, obj);
	}

	/**
	 * Returns the single object of the given type whose "id" equals dunesObjectId, or null.
	 */
	private Object fetchObject(String dunesObjectType, String dunesObjectId) {
		try {

			if (!(getDebuggerPane().getDebuggerFactory() instanceof IVSOFactory)) {
				// no implementation for non-vso-factories 
				return null;
			}

			DunesQuery query =
				new DunesQuery(new QueryExpressionEqual("id", dunesObjectId));

			DunesQueryResult result =
				((IVSOFactory) getDebuggerPane().getDebuggerFactory()).findForQuery(dunesObjectType,
					query);

			// check
			if (result == null
				|| result.getElements() == null
				|| result.getElements().size() != 1) {

				return null;

			} else {

				// return the object
				return (result.getElements().get(0));
			}

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}

	/** 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {}

}

/*
 * Shows every debug location reported by the debugger factory in a single-selection table with
 * four columns: token state icon, resolved object, element name and line. When a row is picked, it
 * asks the owning debugger pane to navigate to that location and its workflow token. initialize
 * builds the list panel and startup then fills it through reloadTable, so initialize must run
 * first; otherwise the null table makes the call fail into the error handler. Rows are drawn by
 * the inner LocationListPanel, which resolves each location's object through the debugger factory
 * cast to IVSOFactory, for both display and sorting.
 */
package ch.dunes.gui.debugger;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.VSOListPanel;
import ch.dunes.vso.state.WorkflowTokenStateHelper;

import java.util.List;

import javax.swing.Icon;

public class DebuggerLocationsPane extends DebuggerComponent implements
		DebugEntryPanelAdaptor {
	private LocationListPanel locationTable = null;

	public DebuggerLocationsPane(DebuggerPane debuggerPane) {
		setDebuggerPane(debuggerPane);
	}

	/**
	 * Returns null when there is no location or no workflow token, so the state cell stays blank
	 * instead of reaching the helper.
	 */
	public Icon getIconState(DebugLocation location) {
		if (location == null || location.getWorkflowToken() == null) {
			return null;
		}
		return WorkflowTokenStateHelper.getWorkflowTokenIcon(location
				.getWorkflowToken());
	}

	protected void initialize() {
		locationTable = new LocationListPanel();
		locationTable.setAllowsMultiselection(false);
		locationTable.setFilterPanelVisible(false);

		// Column 0 holds only the state icon, so pinning both its minimum and maximum width to 24
		// fixes it at icon size.
		locationTable.getTable().getColumnModel().getColumn(0).setMaxWidth(24);
		locationTable.getTable().getColumnModel().getColumn(0).setMinWidth(24);

		locationTable.setBorder(new SoloLineBorder(5,
				UIUtils.dunesGrayBorder));
		locationTable.addListPanelListener(new ListPanelListener() {
			public void listPanelSelectionChanged(ListPanelEvent e) {
			}

			// Only a completed selection navigates, and selection-change events are ignored. With
			// multiselection off, the selected element is the single chosen location.
			public void listPanelDidSelect(ListPanelEvent e) {
				DebugLocation firstLocation = (DebugLocation) locationTable
						.getSelectedElement();

				if (firstLocation != null) {
					getDebuggerPane().navigateLocation(firstLocation,
							firstLocation.getWorkflowToken());
				}
			}
		});

		this.add(locationTable);
	}

	public List<ScriptSlotEntry> getChildrenEntries(ScriptSlotEntry fatherEntry) {
		return null;
	}

	public void startup() {
		reloadTable();
	}

	public void reloadTable() {
		// Any failure while fetching or setting the elements, including a table not yet built,
		// goes to the debugger pane's error handler instead of propagating.
		try {
			List allLocation = getDebuggerPane().getDebuggerFactory()
					.getAllDebugLocations();
			if (allLocation != null) {
				locationTable.setElements(allLocation);
			} else {
				locationTable.setElements(null);
			}
		} catch (Exception e1) {
			getDebuggerPane().errorHandler(e1);
		}
	}

	/**
	 * Both getComparisonValue and getObjectValue use the column indexes of the titles: 0 state, 1
	 * resolved object, 2 element name, 3 line.
	 */
	public class LocationListPanel extends GenericListPanel {
		protected String[] getColumnsTitle() {
			return new String[] { "", "Element", "item", "line" };
		}

		/**
		 * Column 0 sorts by the token's global state string rather than by its icon, and column 3
		 * sorts by the raw line number boxed as an Integer, so a line of -1 sorts before real
		 * lines.
		 */
		protected Comparable getComparisonValue(int i, Object element) {
			DebugLocation debugLocation = (DebugLocation) element;

			Object foundObject = debugLocation
					.getObject((IVSOFactory) getDebuggerPane().getDebuggerFactory());

			String elementName = debugLocation.getElementName();
			String state = debugLocation.getWorkflowToken() != null ? debugLocation
					.getWorkflowToken().getGlobalState() : "";
			int lineNumber = debugLocation.getLineNumber();

			String foundObjectName = TypeConverter.getSharedConverter()
					.toDisplayValue(foundObject);

			switch (i) {
			case 0:
				// workflow token state
				return state;
			case 1:
				return foundObjectName;
			case 2:
				return elementName != null ? elementName : "";
			case 3:
				return lineNumber;
			default:
				return "";
			}
		}

		protected String[] getInformationKeys(Object element) {
			DebugLocation debugLocation = (DebugLocation) element;
			return new String[] {};
		}

		protected String[] getInformationValues(Object element) {
			DebugLocation debugLocation = (DebugLocation) element;
			return new String[] {};
		}

		/**
		 * Column 1 returns an icon-and-text pair for the list panel to render. Column 3 shows the
		 * line number as text and leaves it blank when it is -1 or lower, e.g. 12 gives "12" and
		 * -1 gives "".
		 */
		protected Object getObjectValue(Object element, int i) {
			DebugLocation debugLocation = (DebugLocation) element;

			Object foundObject = debugLocation
					.getObject((IVSOFactory) getDebuggerPane().getDebuggerFactory());

			String elementName = debugLocation.getElementName();
			int lineNumber = debugLocation.getLineNumber();

			String foundObjectName = TypeConverter.getSharedConverter()
					.toDisplayValue(foundObject);

			switch (i) {
			case 0:
				// icon of the workflow token state
				return getIconState(debugLocation);
			case 1:
				return new Object[] { VSOListPanel.getIconValue(foundObject),
						foundObjectName};
			case 2:
				return elementName != null ? elementName : "";
			case 3:
				return lineNumber > -1 ? "" + lineNumber : "";
			default:
				return "";
			}
		}

		/**
		 * Every row matches any search text, and the filter panel is hidden in initialize anyway.
		 */
		protected boolean matchSearch(Object debugEntry, String searchedText) {
			return true;
		}

	}

}

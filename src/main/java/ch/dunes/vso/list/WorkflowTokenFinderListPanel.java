/*
 * Searches workflow tokens on the server and lists them in seven columns. computeQuery turns the
 * typed text, the state chosen in the combo box and an optional workflow id into one query, and
 * findElements sends it through the factory set with setVSOFactory. Changing the state clears the
 * input field and calls checkLoading. initialize creates the combo box, so it must run before
 * getStatusExpresion or setSearchingStatus are used; columns, sorting and search mirror the plain
 * token list.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.WorkflowTokenStateHelper;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class WorkflowTokenFinderListPanel extends FinderGenericListPanel implements ListPanelWithFactory
{
	/**
	 * Set through setVSOFactory; findElements reads it on each search.
	 */
	protected IVSOFactoryClient factory;
		
	protected JComboBox statusComboBox;
	/**
	 * When set, limits results to tokens whose execution stack starts with this id; it is read
	 * only when the next query is computed.
	 */
	protected String workflowId;
	
	
	@Override
    protected void initialize()
	{
		super.initialize();
		
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
		
		// Index 0, "All", means no state filter; the other entries are sent verbatim as the
		// globalState value.
		String[] possibleStatus = {"All", "running","failed","canceled","completed"};
		statusComboBox =  new JComboBox(possibleStatus);
		statusComboBox.setUI(new VCOComboBoxUI());
		statusComboBox.setRenderer(new VCOComboBoxRenderer());
		statusComboBox.setEditor(new VCOComboBoxEditor());
		statusComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Each selection resets the typed text before checkLoading runs with the new
				// state.
				clearField();
				checkLoading();
			}
		});
		statusComboBox.setBorder(new LineBorder(VCOColors.FIELDBORDER_EDITABLE));
		statusComboBox.setFont(VCOFonts.FIELD);
		
		JPanel statePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		statePanel.setOpaque(false);		
		JLabel label = new JLabel(_localizator.getResourceString("WHERE_STATE_IS")+" : ");
		label.setForeground(VCOColors.RIGHTTOOLBARTEXT);
		label.setFont(VCOFonts.RIGHTTOOLBARTEXT);
		label.setUI(new VMOLabelUI());
		
		statePanel.add(label);
		statePanel.add(statusComboBox);
		// The label and combo sit in one left-flowing panel handed to the superclass as its
		// accessory component.
		setAccesoryComponent(statePanel);		
		
		
	}

	
	@Override
    protected void didDeleteObject(Object deletedObject) 
	{
		super.didDeleteObject(deletedObject);		
	}

	
	
	@Override
    protected String[] getInformationKeys(Object value) {
		return new String[0];
	}	
	
	@Override
    protected String[] getInformationValues(Object value) {
		WorkflowToken w =  (WorkflowToken)value;
		String[] values = {w.getCurrentItemName()};
		return values;
	}
	
	@Override
    protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("STATE_COLUMN"),_localizator.getResourceString("START_DATE_COLUMN")
				,_localizator.getResourceString("END_DATE_COLUMN"),_localizator.getResourceString("ITEM_NAME_COLUMN")
				,_localizator.getResourceString("RUNNING_USER_COLUMN"),_localizator.getResourceString("BUSINESS_STATUS_COLUMN")};
		return values;
	}
	
	@Override
    protected Object getObjectValue(Object value, int column) { 
		WorkflowToken w = (WorkflowToken) value;
		switch (column) 
		{
		case 0:
			return new Object[] {WorkflowTokenStateHelper.getWorkflowTokenIcon(w),w.getDisplayTitle() };
		case 1:
			return WorkflowTokenStateHelper.getWorkflowTokenCellState(w);
		case 2:
			if (w.getStartDate() != null) {	
				return TimeHelper.formatDate(w.getStartDate());
			}
			return "";
		case 3:	
			if (w.getEndDate() != null) {	
				return TimeHelper.formatDate(w.getEndDate());
			}
			return "";
		case 4:
			return w.getCurrentItemDisplayName();
		case 5:
			return w.getRunningUserName();	
		case 6:
			// A null business state falls through to the default branch and shows an empty string.
			if (w.getBusinessState() != null) {	
				return w.getBusinessState();
			}
		default:
			return "";	
		}	 
	}
	
	@Override
    protected Comparable getComparisonValue(int column, Object value) 
	{
		WorkflowToken w = (WorkflowToken) value;
		switch (column) {
		case 0:
			return w.getDisplayTitle();
		case 1:
			return w.getGlobalState();
		case 2:
			return w.getStartDate();
		case 3:
			return w.getEndDate();
		case 4:
			return w.getCurrentItemDisplayName();
		case 5:
			return w.getRunningUserName();	
		case 6:
			if (w.getBusinessState() != null) {	
				return w.getBusinessState();
			}			
		default:
			return "";	
		}
	}

	@Override
    protected boolean matchSearch(Object value, String searchString) 
	{
		WorkflowToken w = (WorkflowToken) value;
		if (matchInputString(w.getDisplayTitle(), searchString)) {
			return true;
		}
		if (matchInputString(w.getCurrentItemName(), searchString)) {
			return true;
		}
		if (matchInputString(w.getRunningUserName(), searchString)) {
			return true;
		}
		if (matchInputString(w.getGlobalState(), searchString)) {
			return true;
		}
		return false;
	}

	@Override
    protected DunesQueryResult findElements(DunesQuery query)
	throws InterruptedException, FinderGenericException 
	{
		try {
			// Without a factory this call throws, and like any other exception it is rethrown as
			// FinderGenericException carrying the message and cause.
			return getVSOFactory().findForQuery("WorkflowToken", query);
		} catch (Exception e) {
			throw new FinderGenericException("Cannot fetch objects, reason : "+ e.getMessage(),e);
		}
	}	
	
	@Override
    protected DunesQuery computeQuery(String inputText) 
	{
		// Wraps the input in wildcards for a contains match, e.g. "backup" becomes "*backup*";
		// null or empty input gives "*", matching every title.
		String queryValue = (inputText != null && inputText.length() > 0) ?  "*"+inputText+"*"  : "*";
		QueryElement expression =new QueryExpressionLike("title", queryValue);
		
		QueryExpression statusExpression = getStatusExpresion();
		
		// Each optional filter is ANDed onto the title match, so with state "failed" and a
		// workflow id set, a token must satisfy all three.
		if (statusExpression != null) {
			expression = new QueryAnd(expression,statusExpression);
		}
		
		QueryExpression workflowIdExpression = getWorkflowIdExpresion();
		if (workflowIdExpression != null) {
			expression = new QueryAnd(expression,workflowIdExpression);
		}
			
		return new DunesQuery(expression, getApplcationDefaultFetchSize());
	}

	private QueryExpression getWorkflowIdExpresion() {
		if (workflowId != null) {
			// The trailing wildcard makes this a prefix match on the execution stack.
			return new QueryExpressionLike("wfExecutionStack", workflowId+"*");
		}
		return null;
	}
	
	protected QueryExpression getStatusExpresion() {
		// Reads the combo each time a query is built, so the current selection always applies.
		if (statusComboBox.getSelectedIndex() != 0) {
			return new QueryExpressionEqual("globalState", statusComboBox.getSelectedItem().toString());
		}
		return null;
	}	
	
	public void setVSOFactory(IVSOFactoryClient factory) {
		this.factory = factory;
	}

	public IVSOFactoryClient getVSOFactory() {
		return this.factory;
	}	
	
	

	public String getWorkflowId() {
		return workflowId;
	}


	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}


	public void setSearchingStatus(String status) {
		// Selecting through the combo box fires its action listener, so this also clears the field
		// and reloads; on this non-editable combo a value outside the five options leaves the
		// selection as it was.
		statusComboBox.setSelectedItem(status);
	}

	

}

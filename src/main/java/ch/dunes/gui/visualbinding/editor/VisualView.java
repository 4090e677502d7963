/*
 * A Swing panel that lays out six tables around one workflow task: in- and out-bindings in the
 * middle row, in- and out-parameters above them, in- and out-attributes below them, plus a title
 * label and a status-style label. The caller sets the workflow, task, bindings and title and then
 * calls updateTable, which loads the table models and hands them the tables and drop panes they
 * need. Selecting a row in one table clears the other five, writes the row's name, type and
 * description into the bottom label, and highlights the rows linked to it through a binding's
 * export name. paintComponent draws a connector from each binding row to the parameter or
 * attribute row its export name resolves to. Additions reported by the six models are re-fired to
 * registered VisualViewListener instances with this view as the source.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.visualbinding.attribute.InAttributeTableModel;
import ch.dunes.gui.visualbinding.attribute.InAttributeVisualDropScrollPane;
import ch.dunes.gui.visualbinding.attribute.OutAttributeTableModel;
import ch.dunes.gui.visualbinding.attribute.OutAttributeVisualDropScrollPane;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
import ch.dunes.gui.visualbinding.bindings.OutBindingTableModel;
import ch.dunes.gui.visualbinding.parameter.InParameterTableModel;
import ch.dunes.gui.visualbinding.parameter.InParameterVisualDropScrollPane;
import ch.dunes.gui.visualbinding.parameter.OutParameterTableModel;
import ch.dunes.gui.visualbinding.parameter.OutParameterVisualDropScrollPane;
import ch.dunes.gui.workflow.editor.BindingVariable;
import ch.dunes.gui.workflow.editor.WorkflowVariablesHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMASortableTableHeader;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the VisualTableModelListener of all six table models, since each create method registers
 * this view on its model, and turns their add callbacks into VisualViewListener events.
 */
public class VisualView extends JPanel implements VisualViewDataSource, VisualTableModelListener {

	/**
	 * Read by the two binding tables' selection listeners to choose the selection mode, and pushed
	 * to all six tables by setEditable.
	 */
	private boolean editable = true;
	private boolean multliLink = true;
	
	/**
	 * The two binding vectors are locked on themselves in their setters and getters, and the
	 * getters hand out copies; updateTable reads only these two, while the attribute and parameter
	 * models are filled from the workflow.
	 */
	private Vector outBindings = new Vector();
	private Vector inBindings = new Vector();
	/**
	 * Unlike the binding vectors, these three are read and written without a lock, and their
	 * getters also return new Vector copies.
	 */
	private Vector attributes = new Vector();
	private Vector outparameters = new Vector();
	private Vector inparameters = new Vector();

	/**
	 * Shown by titleLabel only after updateTable copies it there; setTitle alone does not refresh
	 * the label.
	 */
	private String title;
	private JLabel titleLabel;
	/**
	 * Held only for the accessors; descriptionLabel is filled from the selected table row, not
	 * from this field.
	 */
	private String description;
	private String type;
	private JLabel descriptionLabel;
	private Workflow workflow;
	private WorkflowItem task;
	
	/**
	 * Each of the six sections keeps the same six fields: bordered panel, header label, table,
	 * scroll pane, model and the scroll pane's viewport.
	 */
	private JPanel inBindingPanel;
	private VMASortableTableHeader inBindingLabel;
	private InVisualTable inBindingTable;
	private JScrollPane inBindingScroll;
	private InBindingTableModel inBindingModel;
	private JViewport inBindingViewPort;

	private JPanel outBindingPanel;
	private VMASortableTableHeader outBindingLabel;
	private OutVisualTable outBindingTable;
	private JScrollPane outBindingScroll;
	private OutBindingTableModel outBindingModel;
	private JViewport outBindingViewPort;

	private JPanel inAttributePanel;
	private VMASortableTableHeader inAttributeLabel;
	private InVisualTable inAttributeTable;
	private InAttributeVisualDropScrollPane inAttributeScroll;
	private InAttributeTableModel inAttributeModel;
	private JViewport inAttributeViewPort;

	private JPanel outAttributePanel;
	private VMASortableTableHeader outAttributeLabel;
	private OutVisualTable outAttributeTable;
	private OutAttributeVisualDropScrollPane outAttributeScroll;
	private OutAttributeTableModel outAttributeModel;
	private JViewport outAttributeViewPort;

	private JPanel inParameterPanel;
	private VMASortableTableHeader inParameterLabel;
	private InVisualTable inParameterTable;
	private InParameterVisualDropScrollPane inParameterScroll;
	private InParameterTableModel inParameterModel;
	private JViewport inParameterViewPort;

	private JPanel outParameterPanel;
	private VMASortableTableHeader outParameterLabel;
	private OutVisualTable outParameterTable;
	private OutParameterVisualDropScrollPane outParameterScroll;
	private OutParameterTableModel outParameterModel;
	private JViewport outParameterViewPort;
	
	/**
	 * Reads the string constraints passed to add in initialize, and supplies the in-side and
	 * out-side regions that paintInRectangle and paintOutRectangle repaint.
	 */
	private VisualViewLayoutManager layout;
	
	/**
	 * Scratch endpoints of the connector paintComponent is drawing; they live in fields, so values
	 * from one row carry over to the next until overwritten or zeroed.
	 */
	private double startX = 0;
	private double startY = 0;
	private double stopX = 0;
	private double stopY = 0;
	
	/**
	 * Endpoints of the dashed line drawn first in paintComponent; they are set only from outside
	 * through the setters, and at their default of zero the line collapses to the point (0, -1).
	 */
	private double selectStartX = 0;
	private double selectStartY = 0;
	private double selectStopX = 0;
	private double selectStopY = 0;
	
	private String color;
	
    /**
     * The list of listeners.
     */
    protected EventListenerList listenerList = new EventListenerList();


    /**
     * Shared by every instance and used only to look up the six header texts by key.
     */
    private static Localizator _localizator =
        new Localizator(VisualView.class.getClassLoader(),
                        "ch/dunes/gui/visualbinding/editor/VisualBinding");
	
	/**
	 * The models are created before initialize because each create method registers this view on
	 * its model and passes models to the tables and drop panes, and the in-attribute and
	 * out-attribute drop panes need models from both sides.
	 */
	public VisualView() {
		super();
		
		layout = new VisualViewLayoutManager();
		
		setLayout(layout);
			
		inBindingModel = new InBindingTableModel();
		outBindingModel = new OutBindingTableModel();
		inAttributeModel = new InAttributeTableModel();
		outAttributeModel = new OutAttributeTableModel();
		inParameterModel = new InParameterTableModel();
		outParameterModel = new OutParameterTableModel();

		setUI(new VMOLightPanelUI());
		
		initialize();
	}
	
	/**
	 * The selection listeners added here refer to all six table fields, which are only all
	 * assigned once every create call below has run; the listeners fire later, so the order among
	 * these calls does not matter.
	 */
	public void initialize() {
		
		// The constraint strings must match what VisualViewLayoutManager reads: parameters go
		// under NorthWest and NorthEast, bindings under CenterWest and CenterEast, attributes
		// under SouthWest and SouthEast, and the status label under SouthType.
		add(createTitleLabel(), "North");
		
		add(createInBindingPanel(), "CenterWest");
		add(createOutBindingPanel(), "CenterEast");

		add(createInAttributePanel(), "SouthWest");
		add(createOutAttributePanel(), "SouthEast");

		add(createInParameterPanel(), "NorthWest");
		add(createOutParameterPanel(), "NorthEast");

		add(createDescriptionLabel(), "SouthType");
	}
	
	private JLabel createTitleLabel() {
        // title is usually still null at construction, so the label starts empty until updateTable
        // sets its text.
        titleLabel = new JLabel(title, SwingConstants.CENTER);
        titleLabel.setUI(new VMOLabelUI());
        titleLabel.setFont(VCOFonts.TITLEBOLD);
        titleLabel.setForeground(VCOColors.DARKTITLETEXT);
        titleLabel.setOpaque(false);
        
		return titleLabel;
	}
	
	private JLabel createDescriptionLabel() {
	    // Stays empty until a row is selected in one of the tables; it is opaque so the status-bar
	    // background shows even with no text.
	    descriptionLabel = new JLabel();

	    descriptionLabel.setUI(new VMOLabelUI());
	    descriptionLabel.setBackground(VCOColors.STATUSBARBACKGROUND);
	    descriptionLabel.setFont(VCOFonts.STATUS);
	    descriptionLabel.setForeground(VCOColors.STATUSBARTEXT);
	    descriptionLabel.setOpaque(true);

		return descriptionLabel;
	}

	private JPanel createInBindingPanel() {

		inBindingPanel = new JPanel(new BorderLayout());
		// MatteBorder takes top, left, bottom, right; the out-binding panel drops its left side,
		// and the two parameter panels drop their bottom side.
		inBindingPanel.setBorder(new MatteBorder(1, 1, 1, 1, VCOColors.BINDINGPANEL));
		
		inBindingLabel = new VMASortableTableHeader();
	    inBindingLabel.setText(_localizator.getResourceString("IN_BINDINGS"));
	    
		// Lets additions made through this model reach addInBinding, which re-fires them to the
		// view's listeners.
		inBindingModel.addVisualTableModelListener(this);

		// The in-binding model is passed as the second argument here and also to the in-attribute
		// and in-parameter tables, so all three left-side tables share it.
		inBindingTable = new InVisualTable(inBindingModel, inBindingModel);
	    inBindingTable.getTableHeader().setReorderingAllowed(false);
	    // When the view is not editable and this table has focus it falls back to single
	    // selection, otherwise it allows multiple intervals; the mode is reset on every selection
	    // change.
	    inBindingTable.getSelectionModel().addListSelectionListener(
	    		new ListSelectionListener() {
	    			public void valueChanged(ListSelectionEvent e) {
	    		    	if(!isEditable() && inBindingTable.hasFocus()) {
		    	    	    inBindingTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    	    		} else {
		    	    	    inBindingTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    	    		}

	    		    	int row = inBindingTable.getSelectedRow();
	    		    	if(row == -1)
	    		    		return;
	    		    	
	    		    	// Other tables' listeners select rows here by calling
	    		    	// addRowSelectionInterval while they hold focus; this check stops those
	    		    	// programmatic selections from clearing the table that started them.
	    		    	if(!inBindingTable.hasFocus())
	    		    		return;
	    		    	
	    		    	// Clears the other five tables so that the only selections left are this
	    		    	// row and the rows linked to it below.
	    		    	inParameterTable.getSelectionModel().clearSelection();
	    		    	inAttributeTable.getSelectionModel().clearSelection();
	    		    	outParameterTable.getSelectionModel().clearSelection();
	    		    	outAttributeTable.getSelectionModel().clearSelection();
	    		    	outBindingTable.getSelectionModel().clearSelection();

	    		    	// Column 0 of every model returns the whole model element through
	    		    	// getVisualValueAt, which is why the cast works whatever column was
	    		    	// clicked.
	    		    	BindingElement newOne = (BindingElement) inBindingModel.getVisualValueAt(row, 0);
	    		    	String exportName = newOne.getExportName();
	    		    	
	    				// For a binding named "x" of type "string" with no description the label
	    				// reads "  Name : x - Type : string"; the description part is only
	    				// appended when it is non-null.
	    				if (newOne.getDescription() == null) {
	    					descriptionLabel.setText(
	    							"  Name : " + newOne.getName() +
	    							" - Type : " + newOne.getType());
	    				} else {
	    					descriptionLabel.setText(
	    							"  Name : " + newOne.getName() +
	    			    			" - Type : " + newOne.getType() +
	    							" - Description : " + newOne.getDescription());
	    				}

	    				// The export name is looked up in the workflow's in-binding variables
	    				// without regard to case, but the table rows below are matched with
	    				// equals, so a name that differs only in case finds a variable but
	    				// highlights no row.
	    				if(exportName != null) {
	    			    	BindingVariable bv = getParameterWithName(exportName);
	    					if(bv != null) {
	    						// The variable's origin picks which table to search, and both
	    						// checks run separately; every row whose name matches is added to
	    						// that table's selection.
	    						if(bv.getOrigin().equals(BindingVariable.ORIGIN_IN_PARAMETER)) {
	    							for (int i = 0; i < inParameterModel.getRowCount(); i++) {
	    								ScriptModuleParameter parameter =
	    									(ScriptModuleParameter) inParameterModel.getVisualValueAt(i, 0);
	    								if(parameter.getName().equals(exportName)) {
	    									inParameterTable.addRowSelectionInterval(i, i);
	    									inParameterTable.scrollRectToVisible(
											inParameterTable.getCellRect(i, 0, true));
	    								}
	    							}
	    						}
	    						if(bv.getOrigin().equals(BindingVariable.ORIGIN_ATTRIBUTE)) {
	    							for (int i = 0; i < inAttributeModel.getRowCount(); i++) {
	    								Attribute parameter =
	    									(Attribute) inAttributeModel.getVisualValueAt(i, 0);
	    								if(parameter.getName().equals(exportName)) {
	    								    inAttributeTable.addRowSelectionInterval(i, i);
	    								    inAttributeTable.scrollRectToVisible(
											inAttributeTable.getCellRect(i, 0, true));
	    								}
	    							}
	    						}
	    					}
	    						
	    				}
	    		    	// Repaints only the in-side region right away, so the connector strokes
	    		    	// pick up the new selection without waiting for a queued repaint.
	    		    	paintInRectangle();
	    	        }
		        }
		);

		inBindingScroll = new JScrollPane(inBindingTable);

		inBindingViewPort = inBindingScroll.getViewport();
	    // Connector endpoints depend on scroll positions, so any viewport change repaints the
	    // whole view to redraw the lines.
	    inBindingViewPort.addChangeListener(new ChangeListener()  {
			public void stateChanged(ChangeEvent e) {
				repaint();
			}		    	
	    });

		inBindingScroll.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    
	    	inBindingScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
			new EmptyBorder(0, 0, 0, 1);

		JScrollBar inScroll = new JScrollBar();
		inScroll = inBindingScroll.getVerticalScrollBar();
		inBindingScroll.setVerticalScrollBar(inScroll);
		
		// The corner button is placed above the vertical scrollbar: with the default left-to-right
		// orientation the scrollbar sits on the right, so this side uses UPPER_RIGHT_CORNER.
		inBindingScroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER,
				getMenuButton());
		inBindingScroll.getViewport().setBackground(UIUtils.dunesControlBackground);
		
		inBindingPanel.add(inBindingLabel, BorderLayout.NORTH);
		inBindingPanel.add(inBindingScroll, BorderLayout.CENTER);
		
		return inBindingPanel;
	}

	/**
	 * Mirrors createInBindingPanel, but its links go to the out-parameter and out-attribute tables
	 * through getOutParameterWithName.
	 */
	private JPanel createOutBindingPanel() {	
		
		outBindingPanel = new JPanel(new BorderLayout());
		outBindingPanel.setBorder(new MatteBorder(1, 0, 1, 1, VCOColors.BINDINGPANEL));
		
		outBindingLabel = new VMASortableTableHeader();
	    outBindingLabel.setText(_localizator.getResourceString("OUT_BINDINGS"));

		// Lets additions made through this model reach addOutBinding, which re-fires them to the
		// view's listeners.
		outBindingModel.addVisualTableModelListener(this);

		outBindingTable = new OutVisualTable(outBindingModel, outBindingModel);
	    outBindingTable.getTableHeader().setReorderingAllowed(false);
	    outBindingTable.getSelectionModel().addListSelectionListener(
	    		new ListSelectionListener() {
	    			public void valueChanged(ListSelectionEvent e) {
	    		    	if(!isEditable() && outBindingTable.hasFocus()) {
		    	    	    outBindingTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    	    		} else {
		    	    	    outBindingTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    	    		}

	    		    	int row = outBindingTable.getSelectedRow();
	    		    	if(row == -1)
	    		    		return;
	    		    	
	    		    	if(!outBindingTable.hasFocus())
	    		    		return;
	    		    	
	    		    	inParameterTable.getSelectionModel().clearSelection();
	    		    	inAttributeTable.getSelectionModel().clearSelection();
	    		    	outParameterTable.getSelectionModel().clearSelection();
	    		    	outAttributeTable.getSelectionModel().clearSelection();
	    		    	inBindingTable.getSelectionModel().clearSelection();
	    		    	
	    		    	// As in the in-binding listener, column 0 yields the BindingElement and
	    		    	// the label text has the same format.
	    		    	BindingElement newOne = (BindingElement) outBindingModel.getVisualValueAt(row, 0);
	    				if (newOne.getDescription() == null) {
	    					descriptionLabel.setText(
	    							"  Name : " + newOne.getName() +
	    							" - Type : " + newOne.getType());
	    				} else {
	    					descriptionLabel.setText(
	    							"  Name : " + newOne.getName() +
	    							" - Type : " + newOne.getType() +
	    							" - Description : " + newOne.getDescription());
	    				}

	    				String exportName = newOne.getExportName();
	    				if(exportName != null) {
	    			    	// Resolves against the workflow's out-binding variables; only
	    			    	// ORIGIN_OUT_PARAMETER and ORIGIN_ATTRIBUTE lead to a highlight here.
	    			    	BindingVariable bv = getOutParameterWithName(exportName);
	    					if (bv != null) {
	    						if (bv.getOrigin().equals(BindingVariable.ORIGIN_OUT_PARAMETER)) {
	    							for (int i = 0; i < outParameterModel.getRowCount(); i++) {
	    								ScriptModuleParameter parameter =
	    									(ScriptModuleParameter) outParameterModel.getVisualValueAt(i, 0);
	    								if (parameter.getName().equals(exportName)) {
	    									outParameterTable.addRowSelectionInterval(i, i);
	    									outParameterTable.scrollRectToVisible(outParameterTable.getCellRect(i, 0, true));
	    								}
	    							}
	    						}
	    						if (bv.getOrigin().equals(BindingVariable.ORIGIN_ATTRIBUTE)) {
	    							for (int i = 0; i < outAttributeModel.getRowCount(); i++) {
	    								Attribute parameter =
	    									(Attribute) outAttributeModel.getVisualValueAt(i, 0);
	    								if (parameter.getName().equals(exportName)) {
	    								    outAttributeTable.addRowSelectionInterval(i, i);
	    								    outAttributeTable.scrollRectToVisible(outAttributeTable.getCellRect(i, 0, true));
	    								}
	    							}
	    						}
	    					}
	    						
	    				}
	    		    	// Repaints only the out-side region immediately, the counterpart of
	    		    	// paintInRectangle.
	    		    	paintOutRectangle();
	    	        }
		        }
		);
		
		outBindingScroll = new JScrollPane(outBindingTable);

		outBindingViewPort = outBindingScroll.getViewport();
	    outBindingViewPort.addChangeListener(
				new ChangeListener() {
		    		public void stateChanged(ChangeEvent e) {
						repaint();
		    		}		    	
		    	});
		
		outBindingScroll.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    
			outBindingScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
	    
		// With RIGHT_TO_LEFT set below, the vertical scrollbar moves to the left, so the corner
		// button goes in UPPER_LEFT_CORNER above it.
		outBindingScroll.setCorner(JScrollPane.UPPER_LEFT_CORNER,
				getMenuButton());
		outBindingScroll.getViewport().setBackground(UIUtils.dunesControlBackground);

		new EmptyBorder(0, 0, 0, 1);
		JScrollBar outScroll = new JScrollBar();
		outScroll = outBindingScroll.getVerticalScrollBar();
		outBindingScroll.setVerticalScrollBar(outScroll);
		// Setting the orientation on the scroll pane alone moves its scrollbar to the left without
		// mirroring the table, which keeps the right edge, where paintComponent starts this
		// table's connectors, next to the cells.
		outBindingScroll.setComponentOrientation(
				ComponentOrientation.RIGHT_TO_LEFT);
		
		outBindingPanel.add(outBindingLabel, BorderLayout.NORTH);
		outBindingPanel.add(outBindingScroll, BorderLayout.CENTER);
		
		return outBindingPanel;
	}

	private JPanel createInAttributePanel() {

		inAttributePanel = new JPanel(new BorderLayout());
		inAttributePanel.setBorder(new MatteBorder(1, 1, 1, 1, VCOColors.BINDINGPANEL));
		
		inAttributeLabel = new VMASortableTableHeader();
	    inAttributeLabel.setText(_localizator.getResourceString("IN_ATTRIBUTES"));
	    
		inAttributeModel.addVisualTableModelListener(this);

		// Gets the in-binding model as its second argument, like the in-parameter table.
		inAttributeTable = new InVisualTable(inAttributeModel, inBindingModel);
	    inAttributeTable.getTableHeader().setReorderingAllowed(false);
	    inAttributeTable.getSelectionModel().addListSelectionListener(
	    		new ListSelectionListener() {
	    			public void valueChanged(ListSelectionEvent e) {
	    		    	// Attribute and parameter tables keep whatever selection mode they have;
	    		    	// only the binding tables switch modes.
	    		    	int row = inAttributeTable.getSelectedRow();
	    		    	if(row == -1)
	    		    		return;
	    		    	
	    		    	if(!inAttributeTable.hasFocus())
	    		    		return;

	    				inParameterTable.getSelectionModel().clearSelection();
	    				inBindingTable.getSelectionModel().clearSelection();
	    				outParameterTable.getSelectionModel().clearSelection();
	    				outAttributeTable.getSelectionModel().clearSelection();
	    				outBindingTable.getSelectionModel().clearSelection();

	    				Attribute attr = (Attribute) inAttributeModel.getVisualValueAt(row, 0);
	    				if (attr.getDescription() == null) {
	    					descriptionLabel.setText(
	    							"  Name : " + attr.getName() +
	    							" - Type : " + attr.getType());
	    				} else {
	    					descriptionLabel.setText(
	    							"  Name : " + attr.getName() +
	    			    			" - Type : " + attr.getType() +
	    							" - Description : " + attr.getDescription());
	    				}

	    				// The attribute's own name serves as the export name to look for; binding
	    				// rows with a null export name are skipped, and matching is exact.
	    				String exportName = attr.getName();
	    				if (exportName != null) {
	    					for (int i = 0; i < inBindingModel.getRowCount(); i++) {
	    						BindingElement el = (BindingElement) inBindingModel.getVisualValueAt(i, 0);
	    						String binding = el.getExportName();
	    						if (binding != null && binding.equals(exportName)) {
	    							inBindingTable.addRowSelectionInterval(i, i);
	    							inBindingTable.scrollRectToVisible(inBindingTable.getCellRect(i, 0, true));
	    						}
	    					}
	    				}
	    		    	paintInRectangle();
	    	        }
		        }
		);

		// The drop pane receives both attribute models, the in-binding model and this table;
		// updateTable later supplies its workflow and task.
		inAttributeScroll = new InAttributeVisualDropScrollPane(
				inAttributeModel, outAttributeModel, inBindingModel, inAttributeTable);
		inAttributeViewPort = inAttributeScroll.getViewport();
	    inAttributeViewPort.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				repaint();
			}		    	
	    });
		
	    inAttributeScroll.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    
	    	inAttributeScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
	    
		inAttributeScroll.setCorner(JScrollPane.UPPER_LEFT_CORNER,
				getMenuButton());
		inAttributeScroll.getViewport().setBackground(UIUtils.dunesControlBackground);

		// RIGHT_TO_LEFT puts the scrollbar on the left, leaving the right edge, where connectors
		// to the in-binding table start, next to the cells.
		inAttributeScroll.setComponentOrientation(
				ComponentOrientation.RIGHT_TO_LEFT);
		
		inAttributePanel.add(inAttributeLabel, BorderLayout.NORTH);
		inAttributePanel.add(inAttributeScroll, BorderLayout.CENTER);
		
		return inAttributePanel;
	}
	
	private JPanel createOutAttributePanel() {
		
		outAttributePanel = new JPanel(new BorderLayout());
		outAttributePanel.setBorder(new MatteBorder(1, 1, 1, 1, VCOColors.BINDINGPANEL));
		
		outAttributeLabel = new VMASortableTableHeader();
	    outAttributeLabel.setText(_localizator.getResourceString("OUT_ATTRIBUTES"));

		outAttributeModel.addVisualTableModelListener(this);

		// Gets the out-binding model as its second argument, like the out-parameter table.
		outAttributeTable = new OutVisualTable(outAttributeModel, outBindingModel);
	    outAttributeTable.getTableHeader().setReorderingAllowed(false);
	    outAttributeTable.getSelectionModel().addListSelectionListener(
	    		new ListSelectionListener() {
	    			public void valueChanged(ListSelectionEvent e) {
	    		    	int row = outAttributeTable.getSelectedRow();
	    		    	if(row == -1)
	    		    		return;
	    		    	
	    		    	if(!outAttributeTable.hasFocus())
	    		    		return;

	    		    	inParameterTable.getSelectionModel().clearSelection();
	    		    	inBindingTable.getSelectionModel().clearSelection();
	    		    	outParameterTable.getSelectionModel().clearSelection();
	    		    	inAttributeTable.getSelectionModel().clearSelection();
	    		    	outBindingTable.getSelectionModel().clearSelection();

	    		    	Attribute attr = (Attribute) outAttributeModel.getVisualValueAt(row, 0);
	    				if (attr.getDescription() == null) {
	    					descriptionLabel.setText(
	    							"  Name : " + attr.getName() +
	    							" - Type : " + attr.getType());
	    				} else {
	    					descriptionLabel.setText(
	    							"  Name : " + attr.getName() +
	    							" - Type : " + attr.getType() +
	    							" - Description : " + attr.getDescription());
	    				}

	    				// Selects every out-binding row whose export name equals this attribute's
	    				// name exactly, then repaints the out-side connectors.
	    				String exportName = attr.getName();
	    				if (exportName != null) {
	    					for (int i = 0; i < outBindingModel.getRowCount(); i++) {
	    						BindingElement el = (BindingElement) outBindingModel.getVisualValueAt(i, 0);
	    						String binding = el.getExportName();
	    						if (binding != null && binding.equals(exportName)) {
	    							outBindingTable.addRowSelectionInterval(i, i);
	    							outBindingTable.scrollRectToVisible(outBindingTable.getCellRect(i, 0, true));
	    						}
	    					}
	    				}
	    		    	paintOutRectangle();
	    	        }
		        }
		);

		// Built with the same pair of attribute models as the in-attribute pane, but with the
		// out-binding model and this table.
		outAttributeScroll = new OutAttributeVisualDropScrollPane(
				inAttributeModel, outAttributeModel, outBindingModel, outAttributeTable);
		outAttributeViewPort = outAttributeScroll.getViewport();
		
	    outAttributeViewPort.addChangeListener(
				new ChangeListener() {
		    		public void stateChanged(ChangeEvent e) {
						repaint();
		    		}		    	
		    	});
	    
		outAttributeScroll.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    
	    	outAttributeScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
	    
		// This pane keeps the default orientation, so its scrollbar is on the right and its left
		// edge, where connectors end, stays next to the cells.
		outAttributeScroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER,
				getMenuButton());
		outAttributeScroll.getViewport().setBackground(UIUtils.dunesControlBackground);
		
		outAttributePanel.add(outAttributeLabel, BorderLayout.NORTH);
		outAttributePanel.add(outAttributeScroll, BorderLayout.CENTER);
		
		return outAttributePanel;
	}
	
	private JPanel createInParameterPanel() {

		inParameterPanel = new JPanel(new BorderLayout());
		inParameterPanel.setBorder(new MatteBorder(1, 1, 0, 1, VCOColors.BINDINGPANEL));
		
		inParameterLabel = new VMASortableTableHeader();
	    inParameterLabel.setText(_localizator.getResourceString("IN_PARAMETERS"));
	    
		inParameterModel.addVisualTableModelListener(this);

		// Shares the in-binding model with the in-binding and in-attribute tables.
		inParameterTable = new InVisualTable(inParameterModel, inBindingModel);
	    inParameterTable.getTableHeader().setReorderingAllowed(false);
	    inParameterTable.getSelectionModel().addListSelectionListener(
	    		new ListSelectionListener() {
	    			public void valueChanged(ListSelectionEvent e) {
	    		    	int row = inParameterTable.getSelectedRow();
	    		    	if(row == -1)
	    		    		return;
	    		    	
	    		    	if(!inParameterTable.hasFocus())
	    		    		return;

	    				inAttributeTable.getSelectionModel().clearSelection();
	    				inBindingTable.getSelectionModel().clearSelection();
	    				outParameterTable.getSelectionModel().clearSelection();
	    				outAttributeTable.getSelectionModel().clearSelection();
	    				outBindingTable.getSelectionModel().clearSelection();

	    				ScriptModuleParameter param =
	    					(ScriptModuleParameter) inParameterModel.getVisualValueAt(row, 0);
	    				if (param.getDescription() == null) {
	    					descriptionLabel.setText(
	    							"  Name : " + param.getName() +
	    							" - Type : " + param.getType());
	    				} else {
	    					descriptionLabel.setText(
	    							"  Name : " + param.getName() +
	    							" - Type : " + param.getType() +
	    							" - Description : " + param.getDescription());
	    				}

	    				// The parameter name is compared exactly against each in-binding row's
	    				// export name, and every match is added to the in-binding selection.
	    				String exportName = param.getName();
	    				if (exportName != null) {
	    					for (int i = 0; i < inBindingModel.getRowCount(); i++) {
	    						BindingElement el = (BindingElement) inBindingModel.getVisualValueAt(i, 0);
	    						String binding = el.getExportName();
	    						if (binding != null && binding.equals(exportName)) {
	    							inBindingTable.addRowSelectionInterval(i, i);
	    							inBindingTable.scrollRectToVisible(inBindingTable.getCellRect(i, 0, true));
	    						}
	    					}
	    				}
	    		    	paintInRectangle();
	    	        }
		        }
		);

		// Unlike the attribute panes, this drop pane is given only its own model, the in-binding
		// model and this table.
		inParameterScroll = new InParameterVisualDropScrollPane(inParameterModel, inBindingModel, inParameterTable);
		inParameterViewPort = inParameterScroll.getViewport();
	    inParameterViewPort.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				repaint();
			}		    	
	    });
		
	    inParameterScroll.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    
	    	inParameterScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
	    
		inParameterScroll.setCorner(JScrollPane.UPPER_LEFT_CORNER,
				getMenuButton());
		inParameterScroll.getViewport().setBackground(UIUtils.dunesControlBackground); 

		// Moves the scrollbar to the left so that the right edge, where connectors to in-bindings
		// start from column 2, stays free.
		inParameterScroll.setComponentOrientation(
				ComponentOrientation.RIGHT_TO_LEFT);
		
		inParameterPanel.add(inParameterLabel, BorderLayout.NORTH);
		inParameterPanel.add(inParameterScroll, BorderLayout.CENTER);
		
		return inParameterPanel;
	}

	private JPanel createOutParameterPanel() {

		outParameterPanel = new JPanel(new BorderLayout());
		outParameterPanel.setBorder(new MatteBorder(1, 1, 0, 1, VCOColors.BINDINGPANEL));
		
		outParameterLabel = new VMASortableTableHeader();
	    outParameterLabel.setText(_localizator.getResourceString("OUT_PARAMETERS"));
	    
		outParameterModel.addVisualTableModelListener(this);

		// Shares the out-binding model with the out-binding and out-attribute tables.
		outParameterTable = new OutVisualTable(outParameterModel, outBindingModel);
	    outParameterTable.getTableHeader().setReorderingAllowed(false);
	    outParameterTable.getSelectionModel().addListSelectionListener(
	    		new ListSelectionListener() {
	    			public void valueChanged(ListSelectionEvent e) {
	    				
	    		    	int row = outParameterTable.getSelectedRow();
	    		    	if(row == -1)
	    		    		return;
	    		    	
	    		    	if(!outParameterTable.hasFocus())
	    		    		return;

	    				inAttributeTable.getSelectionModel().clearSelection();
	    				inBindingTable.getSelectionModel().clearSelection();
	    				inParameterTable.getSelectionModel().clearSelection();
	    				outAttributeTable.getSelectionModel().clearSelection();
	    				outBindingTable.getSelectionModel().clearSelection();

	    				ScriptModuleParameter param =
	    					(ScriptModuleParameter) outParameterModel.getVisualValueAt(row, 0);
	    				if (param.getDescription() == null) {
	    					descriptionLabel.setText(
	    							"  Name : " + param.getName() +
	    							" - Type : " + param.getType());
	    				} else {
	    					descriptionLabel.setText(
	    							"  Name : " + param.getName() +
	    							" - Type : " + param.getType() +
	    							" - Description : " + param.getDescription());
	    				}

	    				// Matches each out-binding row's export name exactly against this
	    				// parameter's name and highlights the matching rows.
	    				String exportName = param.getName();
	    				if (exportName != null) {
	    					for (int i = 0; i < outBindingModel.getRowCount(); i++) {
	    						BindingElement el = (BindingElement) outBindingModel.getVisualValueAt(i, 0);
	    						String binding = el.getExportName();
	    						if (binding != null && binding.equals(exportName)) {
	    							outBindingTable.addRowSelectionInterval(i, i);
	    							outBindingTable.scrollRectToVisible(outBindingTable.getCellRect(i, 0, true));
	    						}
	    					}
	    				}
	    		    	paintOutRectangle();
	    	        }
		        }
		);

		// Gets only its own model, the out-binding model and this table; workflow and task arrive
		// later through updateTable.
		outParameterScroll = new OutParameterVisualDropScrollPane(outParameterModel, outBindingModel, outParameterTable);
		outParameterViewPort = outParameterScroll.getViewport();
	    outParameterViewPort.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				repaint();
			}		    	
	    });
		outParameterScroll.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    
	    	outParameterScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		
	    		// Left-to-right orientation keeps the scrollbar on the right, so the corner goes
	    		// in UPPER_RIGHT_CORNER and the left edge stays free for connector ends.
	    		outParameterScroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER,
				getMenuButton());
	    		outParameterScroll.getViewport().setBackground(UIUtils.dunesControlBackground);
		
	    		outParameterPanel.add(outParameterLabel, BorderLayout.NORTH);
	    		outParameterPanel.add(outParameterScroll, BorderLayout.CENTER);
		
		return outParameterPanel;
	}

	/**
	 * Requires setWorkflow with a non-null workflow first, since the workflow is dereferenced
	 * directly; it also reads the current bindings, task and title, so those setters should run
	 * before it.
	 */
	public void updateTable() {
		inBindingModel.setParameter(getInBinding());
		outBindingModel.setParameter(getOutBinding());
		// Both attribute models receive the same workflow attribute collection, while the
		// parameter models take the workflow's in and out parameters respectively.
		inAttributeModel.setParameter(getWorkflow().getAttributes());
		outAttributeModel.setParameter(getWorkflow().getAttributes());
		inParameterModel.setParameter(getWorkflow().getParameters());
		outParameterModel.setParameter(getWorkflow().getOutParameters());

		// The drop panes receive workflow and task here rather than at construction, so they see
		// the values current at this call.
		inParameterScroll.setWorkflow(getWorkflow());
		outParameterScroll.setWorkflow(getWorkflow());
		inParameterScroll.setTask(getTask());
		outParameterScroll.setTask(getTask());
		inAttributeScroll.setWorkflow(getWorkflow());
		outAttributeScroll.setWorkflow(getWorkflow());
		inAttributeScroll.setTask(getTask());
		outAttributeScroll.setTask(getTask());
		
		// The attribute models are given their tables through setInTable, while the other four
		// models use setTable.
		inAttributeModel.setInTable(inAttributeTable);
		outAttributeModel.setInTable(outAttributeTable);
		inParameterModel.setTable(inParameterTable);
		outParameterModel.setTable(outParameterTable);
		inBindingModel.setTable(inBindingTable);
		outBindingModel.setTable(outBindingTable);
		
		titleLabel.setText(getTitle());

		// Repaints the whole view so the connectors are redrawn for the new data.
		repaint();
	}
	
	public void setWorkflow(Workflow w) {
		workflow = w;
	}
	
	public Workflow getWorkflow() {
		return workflow;
	}

	/**
	 * Replaces the contents under the vector's own lock; a null collection leaves the list empty
	 * rather than failing.
	 */
	public void setInBinding(Collection prop) {
		synchronized (inBindings) {
			inBindings.clear();
			
			if (prop != null)
				inBindings.addAll(prop);
		}
	}
	
	public void setOutBinding(Collection prop) {
		synchronized (outBindings) {
			outBindings.clear();
			
			if (prop != null)
				outBindings.addAll(prop);
		}
	}
	
	/**
	 * Copies under the lock so callers can iterate the result without holding it; the copy is
	 * shallow, so elements are shared with the view.
	 */
	public Vector getInBinding() {
		Vector vector;
		synchronized (inBindings) {
			vector = new Vector(inBindings);
		}
		return vector;
	}
	
	public Vector getOutBinding() {
		Vector vector;
		synchronized (outBindings) {
			vector = new Vector(outBindings);
		}
		return vector;
	}

	/**
	 * Clears and refills without locking, with the same null-means-empty rule as the binding
	 * setters.
	 */
	public void setAttribute(Collection value) {
		attributes.clear();
		
		if (value != null)
			attributes.addAll(value);
	}
	
	public Vector getAttribute() {
		return new Vector(attributes);
	}
	
	public void setInputParameter(Collection value) {
		inparameters.clear();
		
		if (value != null)
			inparameters.addAll(value);
	}
	
	public Vector getInputParameter() {
		return new Vector(inparameters);
	}
	
	public void setOutputParameter(Collection value) {
		outparameters.clear();
		
		if (value != null)
			outparameters.addAll(value);
	}
	
	public Vector getOutputParameter() {
		return new Vector(outparameters);
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Takes the scroll pane's top-left corner in panel coordinates and moves it down by a header
	 * height, always the in-binding table's, whatever scroll pane is passed; for a pane at (0, 20)
	 * and an 18 px header this gives (0, 38) before conversion.
	 */
	public Point getStopTopPoint(JScrollPane scroll, JPanel panel) {
		Point point = scroll.getBounds().getLocation();
		point.translate(0, inBindingTable.getTableHeader().getHeight());

		return SwingUtilities.convertPoint(panel, point, this);
	}

	/**
	 * Bottom-left corner of the scroll pane, converted from the panel's coordinates into this
	 * view's; it is the lower clamp for connector ends.
	 */
	public Point getStopBottomPoint(JScrollPane scroll, JPanel panel) {
		Point point = scroll.getBounds().getLocation();
		point.translate(0, (int)scroll.getBounds().getHeight());

		return SwingUtilities.convertPoint(panel, point, this);
	}

	/**
	 * Top-right corner of the scroll pane, moved down by the in-binding table's header height,
	 * then converted into this view's coordinates.
	 */
	public Point getStartTopPoint(JScrollPane scroll, JPanel panel) {
		Point point = scroll.getBounds().getLocation();
		point.translate((int)scroll.getBounds().getWidth(), inBindingTable.getTableHeader().getHeight());

		return SwingUtilities.convertPoint(panel, point, this);
	}

	/**
	 * Bottom-right corner of the scroll pane in this view's coordinates; it is the lower clamp for
	 * connector starts.
	 */
	public Point getStartBottomPoint(JScrollPane scroll, JPanel panel) {
		Point point = scroll.getBounds().getLocation();
		point.translate((int)scroll.getBounds().getWidth(), (int)scroll.getBounds().getHeight());

		return SwingUtilities.convertPoint(panel, point, this);
	}

	/**
	 * Midpoint of the cell's right edge: a cell at (0, 32) sized 100 by 16 gives (100, 40) in
	 * table coordinates, which is then converted into this view's.
	 */
	public Point getStartPoint(Rectangle rect, JTable table) {
		Point point = rect.getLocation();
		point.translate(rect.width, rect.height/2);

		return SwingUtilities.convertPoint(table, point, this);
	}

	/**
	 * Midpoint of the cell's left edge; the same 16 px high cell at y 32 gives (0, 40) before
	 * conversion.
	 */
	public Point getStopPoint(Rectangle rect, JTable table) {
		Point point = rect.getLocation();
		point.translate(0, rect.height/2);

		return SwingUtilities.convertPoint(table, point, this);
	}

	/**
	 * Clamps the y into the visible band so rows scrolled out of view pin their line to the pane's
	 * edge; with top 40 and bottom 200, y 250 gives 200, y 10 gives 40 and y 120 stays 120.
	 */
	public double getYPoint(Point point, Point bottom, Point top) {
		if (point.getY() > bottom.getY()) {
			return bottom.getY();
		} else if(point.getY() < top.getY()) {
			return top.getY();
		} else {
			return point.getY();
		}
	}
	
	/**
	 * paintImmediately paints the region synchronously, which the selection listeners rely on to
	 * show the new strokes at once.
	 */
	public void paintInRectangle() {
		paintImmediately(layout.getInRectangle());
		
	}

	public void paintOutRectangle() {
		paintImmediately(layout.getOutRectangle());
	}
 	
	/**
	 * Draws the dashed selection line first, then one connector per in-binding row and one per
	 * out-binding row that has an export name; the style of each line is chosen from the focus and
	 * selection state of both ends.
	 */
	protected void paintComponent(Graphics g) {
		
		super.paintComponent(g);

		final Graphics2D g2 = (Graphics2D) g;

		// Boolean.getBoolean is true only when the system property is set to "true"; the hint is
		// restored to its default at the end.
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		
		float epaisseur = 1.0f ;
		float[] style = {5.0f, 2.0f};
		
		// A 5 px dash with a 2 px gap; this stroke only affects the selection line, because every
		// binding row below sets its own stroke.
		g2.setStroke(new BasicStroke(epaisseur, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, style, 0.0f));
		g.drawLine(
				(int) this.getSelectStartX(), (int) this.getSelectStartY() - 1,
				(int) this.getSelectStopX(), (int) this.getSelectStopY() - 1);

		for(int j=0; j<inBindingModel.getRowCount(); j++) {
			
			BindingElement newOne = (BindingElement) inBindingModel.getVisualValueAt(j, 0);
			Rectangle rect = inBindingTable.getCellRect(j, 0, true);
			
			// A selected binding row in the focused table gets a 2 px black line; every other row
			// gets a 1 px line in UIUtils.backgroundColor.
			if (inBindingTable.isCellSelected(j, 0) && inBindingTable.hasFocus()) {
				Stroke s = new BasicStroke(2);
				g2.setColor(Color.BLACK);
				g2.setStroke(s);
			} else {
				Stroke s = new BasicStroke(1);
				g2.setColor(UIUtils.backgroundColor);
				g2.setStroke(s);
			}
		
			// For in-bindings the binding row is the line's end: the left edge of column 0,
			// clamped to the visible part of the scroll pane.
			Point stopPoint = getStopPoint(rect, inBindingTable);
			Point bottomPoint = getStopBottomPoint(inBindingScroll, inBindingPanel);
			Point topPoint = getStopTopPoint(inBindingScroll, inBindingPanel);
		
			stopX = stopPoint.getX();
			stopY = getYPoint(stopPoint, bottomPoint, topPoint);

			String exportName = newOne.getExportName();
			if (exportName != null) {
		    	BindingVariable bv = getParameterWithName(exportName);
				if(bv != null) {
					if(bv.getOrigin().equals(BindingVariable.ORIGIN_IN_PARAMETER)) {
						for(int i= 0; i<inParameterModel.getRowCount(); i++) {
							ScriptModuleParameter parameter = (ScriptModuleParameter) inParameterModel.getVisualValueAt(i, 0);
							if(parameter.getName().equals(exportName)) {
								// Selecting the linked parameter row in the focused parameter
								// table also makes the line bold, even if the binding row itself
								// is not selected.
								if(inParameterTable.isCellSelected(i, 2) && inParameterTable.hasFocus()) {
									Stroke s = new BasicStroke(2);
									g2.setColor(Color.BLACK);
									g2.setStroke(s);
								}
								
								// The line starts at the right edge of column 2 of the matching
								// parameter row; with several matching rows the last one sets the
								// start.
								Rectangle cellRect = inParameterTable.getCellRect(i, 2, true);
								Point startPoint = getStartPoint(cellRect, inParameterTable);
								Point bottomStartPoint = getStartBottomPoint(inParameterScroll, inParameterPanel);
								Point topStartPoint = getStartTopPoint(inParameterScroll, inParameterPanel);

								startX = startPoint.getX();
								startY = getYPoint(startPoint, bottomStartPoint, topStartPoint);
							}
						}					
					}
					
					if(bv.getOrigin().equals(BindingVariable.ORIGIN_ATTRIBUTE)) {
						for(int i= 0; i<inAttributeModel.getRowCount(); i++) {
							Attribute parameter = (Attribute) inAttributeModel.getVisualValueAt(i, 0);
							if (parameter.getName().equals(exportName)) {
								if(inAttributeTable.isCellSelected(i, 2) && inAttributeTable.hasFocus()) {
									Stroke s = new BasicStroke(2);
									g2.setColor(Color.BLACK);
									g2.setStroke(s);
								}
								
								Rectangle cellRect = inAttributeTable.getCellRect(i, 2, true);
								Point startPoint = getStartPoint(cellRect, inAttributeTable);
								Point bottomStartPoint = getStartBottomPoint(inAttributeScroll, inAttributePanel);
								Point topStartPoint = getStartTopPoint(inAttributeScroll, inAttributePanel);

								startX = startPoint.getX();
								startY = getYPoint(startPoint, bottomStartPoint, topStartPoint);
							}
						}					
					}
				} else {
					// A name that resolves to no workflow variable has its export name cleared on
					// the binding itself, so later paints and selection listeners skip this row,
					// and the coordinates are zeroed so this paint draws only a point at (0, -1).
					newOne.setExportName(null);

					startX = 0;
					startY = 0;
					stopX = 0;
					stopY = 0;
				}
				
				// The 1 px upward shift matches the one applied to the dashed selection line.
				g.drawLine((int) startX, (int) startY - 1, (int) stopX, (int) stopY - 1);
			}
		}

		// Out-bindings are drawn the other way round: the binding row is the start, at the right
		// edge of column 2, and the out-parameter or out-attribute row is the end.
		for(int j=0; j<outBindingModel.getRowCount(); j++) {
			
			BindingElement newOne = (BindingElement) outBindingModel.getVisualValueAt(j, 0);
			Rectangle rect = outBindingTable.getCellRect(j, 2, true);
			
			if (outBindingTable.isCellSelected(j, 2) && outBindingTable.hasFocus()) {
				Stroke s = new BasicStroke(2);
				g2.setColor(Color.BLACK);
				g2.setStroke(s);
			} else {
				Stroke s = new BasicStroke(1);
				g2.setColor(UIUtils.backgroundColor);
				g2.setStroke(s);
			}
		
			Point startPoint = getStartPoint(rect, outBindingTable);
			Point bottomPoint = getStartBottomPoint(outBindingScroll, outBindingPanel);
			Point topPoint = getStartTopPoint(outBindingScroll, outBindingPanel);
		
			startX = startPoint.getX();
			startY = getYPoint(startPoint, bottomPoint, topPoint);

			String exportName = newOne.getExportName();
			if (exportName != null) {
		    	BindingVariable bv = getOutParameterWithName(exportName);
				if(bv != null) {
					if(bv.getOrigin().equals(BindingVariable.ORIGIN_OUT_PARAMETER)) {
						for(int i= 0; i<outParameterModel.getRowCount(); i++) {
							ScriptModuleParameter parameter =
								(ScriptModuleParameter) outParameterModel.getVisualValueAt(i, 0);
							if(parameter.getName().equals(exportName)) {
								// Column 0 of the target row is checked here, since out-side lines
								// end on the left edge of that column.
								if(outParameterTable.isCellSelected(i, 0) && outParameterTable.hasFocus()) {
									Stroke s = new BasicStroke(2);
									g2.setColor(Color.BLACK);
									g2.setStroke(s);
								}
								
								Rectangle cellRect = outParameterTable.getCellRect(i, 0, true);
								Point stopPoint = getStopPoint(cellRect, outParameterTable);
								Point bottomStopPoint = getStopBottomPoint(outParameterScroll, outParameterPanel);
								Point topStopPoint = getStopTopPoint(outParameterScroll, outParameterPanel);

								stopX = stopPoint.getX();
								stopY = getYPoint(stopPoint, bottomStopPoint, topStopPoint);
							}
						}					
					}
					
					if(bv.getOrigin().equals(BindingVariable.ORIGIN_ATTRIBUTE)) {
						for(int i= 0; i<outAttributeModel.getRowCount(); i++) {
							Attribute parameter =
								(Attribute) outAttributeModel.getVisualValueAt(i, 0);
							if(parameter.getName().equals(exportName)) {
								if(outAttributeTable.isCellSelected(i, 0) && outAttributeTable.hasFocus()) {
									Stroke s = new BasicStroke(2);
									g2.setColor(Color.BLACK);
									g2.setStroke(s);
								}
								
								Rectangle cellRect = outAttributeTable.getCellRect(i, 0, true);
								Point stopPoint = getStopPoint(cellRect, outAttributeTable);
								Point bottomStopPoint = getStopBottomPoint(outAttributeScroll, outAttributePanel);
								Point topStopPoint = getStopTopPoint(outAttributeScroll, outAttributePanel);

								stopX = stopPoint.getX();
								stopY = getYPoint(stopPoint, bottomStopPoint, topStopPoint);
							}
						}					
					}
				} else {
					// Same handling as on the in side: the unresolved export name is cleared and
					// the line collapses to a point.
					newOne.setExportName(null);

					startX = 0;
					startY = 0;
					stopX = 0;
					stopY = 0;
				}
				
				g.drawLine((int) startX, (int) startY - 1, (int) stopX, (int) stopY - 1);
			}
		}
		
		// Restores the antialiasing hint and a 1 px stroke before returning, leaving the Graphics
		// as plain as it was found.
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		Stroke s = new BasicStroke(1);
		g2.setStroke(s);
	}

	/**
	 * Asks WorkflowVariablesHelper for the workflow's full in-binding variable set on every call
	 * and returns the first whose name matches ignoring case, or null; paintComponent calls it
	 * once per bound row on every paint.
	 */
	private BindingVariable getParameterWithName(String val) {
		Collection export = getInBindingVariables(null);
		Iterator iter = export.iterator();
		while (iter.hasNext()){
			BindingVariable param = (BindingVariable) iter.next();
			if(param.getName().equalsIgnoreCase(val)){
				return param;
			}
		}
		return null;
    }
	
    private Collection getInBindingVariables(String type) {
    	return WorkflowVariablesHelper.fillBindingVariables(workflow, null, type, true);
    }

	/**
	 * The out-side twin of getParameterWithName, searching the variables built with the helper's
	 * last argument set to false.
	 */
	private BindingVariable getOutParameterWithName(String val) {
		Collection export = getOutBindingVariables(null);
		Iterator iter = export.iterator();
		while (iter.hasNext()){
			BindingVariable param = (BindingVariable) iter.next();
			if(param.getName().equalsIgnoreCase(val)){
				return param;
			}
		}
		return null;
    }
	
    private Collection getOutBindingVariables(String type) {
    	return WorkflowVariablesHelper.fillBindingVariables(workflow, null, type, false);
    }

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

    public void addVisualViewListener(VisualViewListener l) {
        listenerList.add(VisualViewListener.class, l);
    }

    public void removeVisualViewListener(VisualViewListener l) {
        listenerList.remove(VisualViewListener.class, l);
    }

	/**
	 * Reached through addInParameter when the in-parameter model reports an addition; each
	 * VisualViewListener receives this view, not the model, as the source.
	 */
	public void fireInParameterAdded(ScriptModuleParameter parameter) {
        // Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==VisualViewListener.class) {
            	((VisualViewListener)listeners[i+1]).addInParameter(this, parameter);
            }
       }
	}

	public void fireOutParameterAdded(ScriptModuleParameter parameter) {
        // Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==VisualViewListener.class) {
            	((VisualViewListener)listeners[i+1]).addOutParameter(this, parameter);
            }
       }
	}

	public void fireInAttributeAdded(Attribute attribute) {
        // Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==VisualViewListener.class) {
            	((VisualViewListener)listeners[i+1]).addInAttribute(this, attribute);
            }
       }
	}
	
	public void fireOutAttributeAdded(Attribute attribute) {
        // Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==VisualViewListener.class) {
            	((VisualViewListener)listeners[i+1]).addOutAttribute(this, attribute);
            }
       }
	}
	
	public void fireInBindingAdded(BindingElement binding) {
        // Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==VisualViewListener.class) {
            	((VisualViewListener)listeners[i+1]).addInBinding(this, binding);
            }
       }
	}
	
	public void fireOutBindingAdded(BindingElement binding) {
        // Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==VisualViewListener.class) {
            	((VisualViewListener)listeners[i+1]).addOutBinding(this, binding);
            }
       }
	}

	/**
	 * These six callbacks come from the table models and discard the model argument, passing only
	 * the element on to the matching fire method.
	 */
	public void addInAttribute(InAttributeTableModel view, Attribute attrib) {
		fireInAttributeAdded(attrib);
	}
	
	public void addOutAttribute(OutAttributeTableModel view, Attribute attrib) {
		fireOutAttributeAdded(attrib);
	}
	
	public void addInParameter(InParameterTableModel view, ScriptModuleParameter param) {
		fireInParameterAdded(param);
	}
	
	public void addOutParameter(OutParameterTableModel view, ScriptModuleParameter param) {
		fireOutParameterAdded(param);
	}

	public void addInBinding(InBindingTableModel view, BindingElement binding) {
		fireInBindingAdded(binding);
	}

	public void addOutBinding(OutBindingTableModel view, BindingElement binding) {
		fireOutBindingAdded(binding);
	}

	/**
	 * @return Returns the task.
	 */
	public WorkflowItem getTask() {
		return task;
	}

	/**
	 * @param task The task to set.
	 */
	public void setTask(WorkflowItem task) {
		this.task = task;
	}

	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Needs the six tables to exist, which the constructor ensures; the binding tables' selection
	 * listeners also read the stored flag on their next selection change.
	 */
	public void setEditable(boolean e) {
		this.editable = e;
		inBindingTable.setEditable(e);
		outBindingTable.setEditable(e);
		inAttributeTable.setEditable(e);
		outAttributeTable.setEditable(e);
		inParameterTable.setEditable(e);
		outParameterTable.setEditable(e);
	}
	
    public String getColor() {
        return color;
    }

    /**
     * ColorHelper turns the stored string into the Color applied as the title label's background.
     */
    public void setColor(String color) {
        this.color = color;
        titleLabel.setBackground(ColorHelper.toColor(color));
    }

    /**
     * These setters store values only; nothing is redrawn until the caller repaints the view.
     */
    public double getSelectStartX() {
        return selectStartX;
    }

    public void setSelectStartX(double selectStartX) {
        this.selectStartX = selectStartX;
    }

    public double getSelectStartY() {
        return selectStartY;
    }

    public void setSelectStartY(double selectStartY) {
        this.selectStartY = selectStartY;
    }

    public double getSelectStopX() {
        return selectStopX;
    }

    public void setSelectStopX(double selectStopX) {
        this.selectStopX = selectStopX;
    }

    public double getSelectStopY() {
        return selectStopY;
    }

    public void setSelectStopY(double selectStopY) {
        this.selectStopY = selectStopY;
    }
    
	/**
	 * Builds a new button on each call, because a Swing component can belong to one parent at a
	 * time and each of the six scroll panes needs its own corner.
	 */
	private JButton getMenuButton() {
		Icon i = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/tableButton_16x15.png");
		
	    JButton result = new JButton(i);
	    result.setBorderPainted(true);
	    result.setFocusPainted(false);
	    result.setOpaque(false);
	    result.setBorder(new EmptyBorder(0, 0, 0, 0));
	    result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

			}
	    });

	    return result;
	}

}

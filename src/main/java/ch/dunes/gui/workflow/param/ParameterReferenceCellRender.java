/*
 * Renders each workflow parameter tree row as a horizontal strip made of three icon slots followed
 * by a type label, a name label and a grey description label. One panel instance is reused for
 * every row: each call overwrites all six labels and returns the panel itself. The node's class
 * picks what goes in each slot: parameters, bindings to workflow items, type-qualifier values and
 * exception bindings each fill them differently, and any other value is drawn as "?".
 */
package ch.dunes.gui.workflow.param;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreeCellRenderer;

public class ParameterReferenceCellRender extends JPanel implements TreeCellRenderer {
	// Constants
	public static Icon icon_parameterInput = UIUtils.getIconImage(ParameterReferenceCellRender.class, VCOIcons.WORKFLOWS.INPUTPARAMETER);
	public static Icon icon_parameterOutput= UIUtils.getIconImage(ParameterReferenceCellRender.class, VCOIcons.WORKFLOWS.OUTPUTPARAMETER);
	public static Icon icon_parameterAttribute = UIUtils.getIconImage(ParameterReferenceCellRender.class, VCOIcons.WORKFLOWS.ATTRIBUTE);
	
	public static Icon icon_bindingInput = UIUtils.getIconImage(ParameterReferenceCellRender.class, "Binding-In-12x12.png");
	public static Icon icon_bindingOutput =UIUtils.getIconImage(ParameterReferenceCellRender.class, "Binding-Out-12x12.png");
	public static Icon icon_itemInteraction = UIUtils.getIconImage(ParameterReferenceCellRender.class, "Item-Interaction-12x12.png");
	public static Icon icon_itemCondition = UIUtils.getIconImage(ParameterReferenceCellRender.class, "Item-Condition-12x12.png");
	public static Icon icon_itemLink = UIUtils.getIconImage(ParameterReferenceCellRender.class, "Item-Link-12x12.png");
	public static Icon icon_itemNexted = UIUtils.getIconImage(ParameterReferenceCellRender.class, "Item-Nested-12x12.png");
	public static Icon icon_itemTask = UIUtils.getIconImage(ParameterReferenceCellRender.class, "Item-Task-12x12.png");
	
	public static Icon icon_property = UIUtils.getIconImage(ParameterReferenceCellRender.class, VCOIcons.WORKFLOWS.PROPERTY);
	public static Icon icon_exception = UIUtils.getIconImage(ParameterReferenceCellRender.class, "Exception-12x12.png");
	/**
	 * A blank 12x12 icon that holds an icon slot's width when it shows nothing, so names in
	 * different rows stay aligned.
	 */
	public static Icon icon_empty = new Icon() {
		public void paintIcon(Component c, Graphics g, int x, int y) {
		}
		public int getIconWidth() {
			return 12;
		}
		public int getIconHeight() {
			return 12;
		}
	};
	
	/**
	 * A narrower 4x4 blank used as a small spacer in the right slot.
	 */
	private static Icon icon_separator = new Icon() {
		public void paintIcon(Component c, Graphics g, int x, int y) {
		}
		public int getIconWidth() {
			return 4;
		}
		public int getIconHeight() {
			return 4;
		}
	};
	
	/**
	 * A 1-pixel empty border matches the selected row's 1-pixel line border, so text does not
	 * shift when a row becomes selected.
	 */
	private static Border borderNotSelected = new EmptyBorder(1, 1, 1, 1);
	private static Border borderSelected = new LineBorder(UIUtils.dunesBlueSelectionBorder);
	
	// Label members
	private JLabel skdTypeLabel;
	private JLabel nameLabel;
	private JLabel typeLabel;
	private JLabel leftIconLabel;
	private JLabel centerIconLabel;
	private JLabel rightIconLabel;

	/**
	 * FlowLayout with zero horizontal and vertical gaps packs the labels tightly; the only gap is
	 * the 4-pixel strut before the description.
	 */
	public ParameterReferenceCellRender() {
		FlowLayout layout = new FlowLayout();
		layout.setVgap(0);
		layout.setHgap(0);
		setLayout(layout);
		
		setOpaque(false);
		init();
	}
	
	/**
	 * The order of the add calls fixes the left-to-right order of the row: left, center and right
	 * icons, then type, name, strut and description.
	 */
	private void init() {
		leftIconLabel = new JLabel();
		leftIconLabel.setMinimumSize(new Dimension(0, 0));
		add(leftIconLabel);
		
		centerIconLabel = new JLabel();
		centerIconLabel.setMinimumSize(new Dimension(0, 0));
		add(centerIconLabel);
		
		rightIconLabel = new JLabel();
		rightIconLabel.setMinimumSize(new Dimension(0, 0));
		add(rightIconLabel);
		
		skdTypeLabel = new JLabel();
		skdTypeLabel.setFont(VCOFonts.TREEITEM);
		skdTypeLabel.setForeground(VCOColors.TREETEXT_DISABLED);
		skdTypeLabel.setUI(new VMOLabelUI());
		add(skdTypeLabel);
		
		nameLabel = new JLabel();
		nameLabel.setFont(VCOFonts.TREEITEM);
		nameLabel.setForeground(VCOColors.TREETEXT_UNSELECTED);
		nameLabel.setUI(new VMOLabelUI());
		add(nameLabel);

		add(Box.createHorizontalStrut(4));
		
		typeLabel = new JLabel();
		typeLabel.setFont(VCOFonts.TREEITEM_DISABLED);
		typeLabel.setForeground(VCOColors.TREETEXT_DISABLED);
		typeLabel.setUI(new VMOLabelUI());
		add(typeLabel);
	}
	
	/**
	 * All six values are reset to defaults on every call, because the shared panel would otherwise
	 * carry text and icons over from the previously rendered row.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Icon lIcon = icon_empty;
		Icon rIcon = icon_empty;
		Icon mIcon = icon_empty;
		String text = "";
		String desc = "";
		String typeText = "";
		
		// selection background
		if (selected) {
			setOpaque(true);
			setBackground(UIUtils.dunesBlueSelection);
			setBorder(borderSelected);
		} else {
			setOpaque(false);
			setBorder(borderNotSelected);
		}
		
		// For a parameter, the center icon shows input, output or (for any other type) attribute.
		// The left slot is cleared to null so it takes no width, and the type is placed before the
		// name, for example "(string)  " then the name.
		if (value instanceof ParameterTreeNode) {
			ParameterTreeNode node = (ParameterTreeNode) value;
			
			if (node.type == ParameterTreeNode.INPUT) {
				mIcon = icon_parameterInput;
			} else if (node.type == ParameterTreeNode.OUTPUT) {
				mIcon = icon_parameterOutput;
			} else {
				mIcon = icon_parameterAttribute;
			}
			text = node.getParameter().getName();
			typeText = "(" + node.getParameter().getType() + ")  ";
			desc = node.getParameter().getDescription();
			
			lIcon = null;
			rIcon = icon_separator;
			
			nameLabel.setFont(UIUtils.getListTextFont());
		} else if (value instanceof BindingTreeNode) {
			BindingTreeNode node = (BindingTreeNode) value;
			
			// Bindings are tested against the parameter node's constants; an input binding marks
			// the left slot and an output binding the right, while any other type leaves both
			// blank.
			if (node.type == ParameterTreeNode.INPUT) {
				lIcon = icon_bindingInput;
			} else if (node.type == ParameterTreeNode.OUTPUT) {
				rIcon = icon_bindingOutput;
			}
			
			// The first matching item class picks the icon; any workflow item that is none of
			// these four classes is drawn as a task.
			if (node.workflowItem instanceof WorkflowItemCondition) {
				mIcon =  icon_itemCondition;
			} else if (node.workflowItem instanceof WorkflowItemInput) {
				mIcon = icon_itemInteraction;
			} else if (node.workflowItem instanceof WorkflowItemLink) {
				mIcon = icon_itemLink;
			} else if (node.workflowItem instanceof WorkflowItemSubElements) {
				mIcon = icon_itemNexted;
			} else {
				mIcon = icon_itemTask;
			}
			text = node.bindingElement.getExportName();
			desc = " (" + node.workflowItem.getDisplayName() + ")";
			
			nameLabel.setFont(UIUtils.getListTextFont());
		} else if (value instanceof TypeQualifierValueTreeNode) {
			TypeQualifierValueTreeNode node = (TypeQualifierValueTreeNode) value;
			
			text = node.getTypeQualifierValue().getTypeQualifier().getDisplayName();
			try {
				// The qualifier value is evaluated in remote conversion mode. A null value shows
				// an empty description; otherwise the shared converter's display form is shown.
				Object val = node.getTypeQualifierValue().getValue(null, null, true, new ConvertorContext(ConvertorContext.Mode.Remote));
				if (val == null) {
					desc = "";
				} else {
					desc = TypeConverter.getSharedConverter().toDisplayValue(val);
				}
				mIcon = icon_property;
				
				lIcon = null;
				rIcon = icon_separator;
			} catch (ValueConvertionException e) {
				// On a conversion failure the center icon stays blank and the description reads
				// "ERROR".
				e.printStackTrace();
				lIcon = null;
				desc = "ERROR";
			}
		} else if (value instanceof ExceptionTreeNode) {
			ExceptionTreeNode node = (ExceptionTreeNode) value;
			lIcon = icon_exception;
			
			if (node.workflowItem instanceof WorkflowItemCondition) {
				mIcon =  icon_itemCondition;
			} else if (node.workflowItem instanceof WorkflowItemInput) {
				mIcon = icon_itemInteraction;
			} else if (node.workflowItem instanceof WorkflowItemLink) {
				mIcon = icon_itemLink;
			} else if (node.workflowItem instanceof WorkflowItemSubElements) {
				mIcon = icon_itemNexted;
			} else {
				mIcon = icon_itemTask;
			}
			
			text = node.exportName;
			desc = " (" + node.workflowItem.getDisplayName() + ")";
			nameLabel.setFont(UIUtils.getListTextFont());
		}else {
			text = "?";
		}
		skdTypeLabel.setText(typeText);
		nameLabel.setText(text);
		typeLabel.setText(desc);
		centerIconLabel.setIcon(mIcon);
		leftIconLabel.setIcon(lIcon);
		rightIconLabel.setIcon(rIcon);
		
		// Reset on every call so the description colour is the same on selected and unselected
		// rows.
		typeLabel.setForeground(UIUtils.dunesGrayText);
		
		
		return this;
	}
	
}

/*
 * Shows a modal dialog where the user picks what a value should be linked to. The choices are
 * seven built-in runtime attributes, parameters from a supplied name-to-object map whose type
 * matches the requested type, or derived lists offered for a parameter when an array or "any" type
 * is requested. chooserLinkedElement creates the dialog, then calls setup to store the type and
 * map and rebuild the tree, then setSelected to preselect by name. setVisible blocks until accept
 * or cancel disposes the window, and getSelected turns the chosen node into a
 * DynamicLinkedParameter. The selection listener fills the description area and enables accept
 * only for nodes that getSelected can convert.
 */
package ch.dunes.gui.presentation.editor;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.ArrayEditorElementsChooser;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationSample;
import ch.dunes.model.type.DynamicLinkedParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeDerivedAttribute;
import ch.dunes.model.type.TypeDerivedList;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The result travels through returnCode, which is read after the modal setVisible call returns,
 * and through the tree selection, which getSelected still reads after dispose.
 */
public class LinkedAttributeChooser extends JDialog {

	private static enum NodeType {
		GROUP, STEP, PARAMETER, LINK
	}

	static Icon linkIcon;
	static Icon attributeIcon;
	static Icon paramIcon;
	static Icon attributeListIcon;
	static Icon presentationIcon;
	static Icon stepIcon;
	static Icon groupIcon;
	static {
		// These icons are loaded once, when the class loads, with PresentationTreeCell as the
		// class argument, and are shared by every renderer instance.
		linkIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.PRESENTATION.DISPLAYELEMENT);
		attributeIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.ATTRIBUTE);
		paramIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.INPUTPARAMETER);
		attributeListIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.ATTRIBUTELIST);
		presentationIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.PRESENTATION.PRESENTATION);
		stepIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.PRESENTATION.STEP);
		groupIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.PRESENTATION.DISPLAYGROUP);
	}

	/**
	 * Every visible string, including the button names and the node titles of the special
	 * attributes, is a key looked up in this PresentationView resource bundle.
	 */
	private static Localizator _localizator = new Localizator(ArrayEditorElementsChooser.class.getClassLoader(), "ch.dunes.gui.presentation.editor.PresentationView");

	/**
	 * Only values that are IParameter instances become nodes, and other values are skipped. When
	 * this is null, the tree holds only the special attributes that match.
	 */
	private Map<String, ?> allAttributes;
	/**
	 * Set by setup and never null afterwards. Matching compares it case-insensitively, and "any",
	 * "[" and "Array/" have special meaning; isMatchingType throws if it is null.
	 */
	private String desiredType;

	/**
	 * createTree clears this table and uses it as the lock while it rebuilds the tree.
	 */
	private Hashtable<PresentationElement, TreeNode> nodeTable = new Hashtable<PresentationElement, TreeNode>();
	private JTree mainTree;
	private JButton cancelButton;
	private JButton acceptButton;
	/**
	 * Stays -1 after cancel, Escape or closing the window, and becomes 1 only through
	 * actionAccept; chooserLinkedElement reads it once the modal dialog returns.
	 */
	private int returnCode = -1;
	/**
	 * createTree resets this to false, and it becomes true only when a map parameter or a derived
	 * list is added. It selects which header label is shown.
	 */
	private boolean hasEntry = true;
	private JPanel topPanel;
	private JTextArea infoArea;

	/**
	 * Shared by the Cancel button and the Escape binding. Calling dispose ends the blocking
	 * setVisible call in chooserLinkedElement.
	 */
	private Action actionCancel = new AbstractAction(_localizator.getResourceString("CANCEL"), null) {
		public void actionPerformed(ActionEvent e) {
			returnCode = -1;
			dispose();
		}
	};

	/**
	 * Shared by the Accept button, the Enter binding and double-click. didSelectNode enables it
	 * only on pickable nodes, and Swing skips a disabled action both for key bindings and for its
	 * button.
	 */
	private Action actionAccept = new AbstractAction(_localizator.getResourceString("ACCEPT"), null) {
		public void actionPerformed(ActionEvent e) {
			returnCode = 1;
			dispose();
		}
	};

	/**
	 * The dialog is modal and its tree is empty until setup is called.
	 */
	public LinkedAttributeChooser(Frame frame, String title) {
		super(frame, title, true);
		initialize();
	}

	public LinkedAttributeChooser(Dialog dialog, String title) {
		super(dialog, title, true);
		initialize();
	}

	/**
	 * Must run before the dialog is shown, because it fills the tree and the header. Each call
	 * discards the earlier contents.
	 */
	public void setup(String type, Map<String, ?> attributes) {
		allAttributes = attributes;
		desiredType = type;
		createTree();
	}

	/**
	 * Runs on windowOpened, so every derived list is visible at once and arrow keys work without a
	 * click.
	 */
	private void startup() {
		expandAll();
		mainTree.requestFocus();
	}
	
	public void expandAll() {
		expand(getRoot(), true);
	}

	/**
	 * Walks the tree depth-first. Expanding the path of a leaf has no effect in JTree, so
	 * recursing into leaves does no harm.
	 */
	private void expand(DefaultMutableTreeNode node, boolean children) {
		TreePath path = new TreePath(node.getPath());
		mainTree.expandPath(path);
		if (children) {
			for (int i = 0; i < node.getChildCount(); i++) {
				DefaultMutableTreeNode subNode = (DefaultMutableTreeNode) node.getChildAt(i);
				expand(subNode, true);
			}
		}
	}

	/**
	 * Builds the header panel (filled later by createTree), the scrolling tree with a description
	 * strip under it, and the button row. It also wires selection, double-click, Escape and Enter.
	 */
	private void initialize() {
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				startup();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel(new BorderLayout());
		getContentPane().add(mainPanel);

		// The hidden root has a null title and description; only its children are shown.
		GroupTreeNode root = new GroupTreeNode(null, null);
		mainTree = new JTree(root, false);
		mainTree.setOpaque(false);
		mainTree.setExpandsSelectedPaths(true);
		mainTree.setRowHeight(18);
		// The renderer sets a tooltip per cell, and JTree shows those tooltips only after it is
		// registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(mainTree);

		topPanel = new JPanel(new GridLayout(1, 1));
		topPanel.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
		mainPanel.add(topPanel, BorderLayout.NORTH);

		JPanel centerPanel = new JPanel(new BorderLayout());
		mainPanel.add(centerPanel);
		
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.setOpaque(false);
		infoPanel.setBorder(new SoloLineBorder(1, UIUtils.dunesGrayBorder));
		
		infoArea = new JTextArea();
		infoArea.setWrapStyleWord(true);
		infoArea.setLineWrap(true);
		infoArea.setBorder(new EmptyBorder(4, 0, 4, 4));
		infoArea.setBackground(UIUtils.dunesControlBackground);
		infoArea.setOpaque(true);
		infoArea.setFont(UIUtils.getNormalTextFont());
		infoPanel.add(infoArea);
		
		JLabel descLabel = new JLabel(_localizator.getResourceString("DESCRIPTION") + " : ");
		descLabel.setBorder(new EmptyBorder(4, 4, 4, 4));
		descLabel.setVerticalAlignment(SwingConstants.TOP);
		descLabel.setFont(UIUtils.getListTextFont());
		descLabel.setBackground(UIUtils.dunesControlBackground);
		descLabel.setOpaque(true);
		infoPanel.add(descLabel, BorderLayout.WEST);

		centerPanel.add(infoPanel, BorderLayout.SOUTH);
		
		JScrollPane scroll = new JScrollPane(mainTree);
		centerPanel.add(scroll);
		scroll.setMinimumSize(new Dimension(40, 40));
		scroll.setPreferredSize(new Dimension(100, 100));
		scroll.setBackground(UIUtils.dunesControlBackground);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.getViewport().setOpaque(true);
		scroll.getViewport().setBackground(UIUtils.dunesControlBackground);

		centerPanel.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));

		mainTree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				// The lead path is null when the selection is cleared, which empties the
				// description and disables accept.
				TreePath path = e.getNewLeadSelectionPath();
				if (path != null) {
					didSelectNode(path.getLastPathComponent());
				} else {
					didSelectNode(null);
				}
			}

		});

		mainTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click accepts only if the clicked node left actionAccept enabled.
				// doClick runs the action through the button, so it has the same effect as
				// pressing Accept.
				if (e.getClickCount() > 1) {
					if (actionAccept.isEnabled()) {
						acceptButton.doClick();
					}
				}
			}
		});
		// ESC listener
		mainTree.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus is inside the dialog. The
		// "cancel" key joins the input map to this action.
		mainTree.getActionMap().put("cancel", actionCancel);
		// ENTER listener
		mainTree.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "accept");
		// Enter is bound the same way. On a group node the action is disabled, so Enter does
		// nothing.
		mainTree.getActionMap().put("accept", actionAccept);

		mainTree.setCellRenderer(new LocalTreeCellRenderer());
		// With the root hidden and root handles shown, the top-level entries look like roots and
		// keep their expand handles.
		mainTree.setRootVisible(false);
		mainTree.setShowsRootHandles(true);

		JPanel southPanel = new JPanel(new BorderLayout());
		acceptButton = getCommonButton(actionAccept);
		cancelButton = getCommonButton(actionCancel);
        
		FlowLayout layout = new FlowLayout();
		layout.setVgap(0);
		layout.setHgap(10);

		JPanel buttonPanel = new JPanel(layout);
		buttonPanel.add(cancelButton);
		buttonPanel.add(acceptButton);
		// The button row sits in the EAST slot, so the buttons align right, with Cancel to the
		// left of Accept.
		southPanel.add(buttonPanel, BorderLayout.EAST);

		southPanel.add(Box.createGlue());
		southPanel.setBorder(new EmptyBorder(0, 0, 6, 0));

		mainPanel.add(southPanel, BorderLayout.SOUTH);

		setSize(460, 480);
		// Starts with an empty description and accept disabled until a pickable node is selected.
		didSelectNode(null);
	}

	/**
	 * Every node type implements LocalNode, so the description area always follows the selection.
	 * Accept is enabled for ParameterTreeNode, which includes its attribute and special-attribute
	 * subclasses, and for DerivedAttributeTreeNode. A parameter that only carries derived lists is
	 * itself pickable, and getSelected then returns it with a null invocation.
	 */
	private void didSelectNode(Object elm) {
		LocalNode pNode;
		
		if (elm instanceof LocalNode) {
			pNode = (LocalNode)elm;
			infoArea.setText(pNode.getDescription());
		} else {
			infoArea.setText("");
		}
		
		if (elm instanceof DerivedAttributeTreeNode) {
			actionAccept.setEnabled(true);
		} else if (elm instanceof ParameterTreeNode) {
			actionAccept.setEnabled(true);
		} else {
			actionAccept.setEnabled(false);
		}
	}

	private GroupTreeNode getRoot() {
		// The cast holds because initialize installs a GroupTreeNode as the root and later code
		// only replaces its children.
		return (GroupTreeNode) mainTree.getModel().getRoot();
	}

	/**
	 * The nodes are changed directly rather than through the model's insert methods, so
	 * nodeStructureChanged is needed for the JTree to reload them. The header then shows either
	 * the nothing-found message or the normal prompt, depending on hasEntry.
	 */
	private void createTree() {
		synchronized (nodeTable) {
			hasEntry = false;
			nodeTable.clear();
			getRoot().removeAllChildren();

			populateAttributesTree(getRoot());
		}

		((DefaultTreeModel) mainTree.getModel()).nodeStructureChanged(getRoot());
		
		topPanel.removeAll();
		if (!hasEntry) {
			JLabel label = new JLabel(_localizator.getResourceString("NOTHING_FOUND"));
			label.setBorder(new EmptyBorder(6, 6, 6, 6));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setForeground(new Color(180, 0, 0));
			label.setFont(UIUtils.getNormalTextFont());
			topPanel.add(label);
		} else {
			JLabel label = new JLabel(_localizator.getResourceString("DERIVED_LIST_CHOOSER_HEADER"));
			label.setBorder(new EmptyBorder(6, 6, 6, 6));
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setForeground(UIUtils.dunesGrayText);
			label.setFont(UIUtils.getNormalTextFont());
			topPanel.add(label);
		}
	}

	/**
	 * Attribute instances get AttributeTreeNode, which the renderer draws with the attribute icon.
	 * Every other parameter gets the input-parameter icon.
	 */
	protected ParameterTreeNode createNode(IParameter parameter) {
		if (parameter instanceof Attribute) {
			return new AttributeTreeNode(parameter, parameter.getDescription());
		} else {
			return new ParameterTreeNode(parameter, parameter.getDescription());
		}
	}

	/**
	 * The special attributes come first, filtered by type. Map entries follow in the map's
	 * iteration order. Each entry either matches directly and becomes a leaf, or, when a list type
	 * is wanted, becomes a parent with one child per derived list. For example, a desired type of
	 * "Array/VM" and a parameter of type "Host" do not match directly, so the converter is asked
	 * for lists from "Host" to "VM".
	 */
	private void populateAttributesTree(GroupTreeNode topNode) {
		// special attributes
		createSpecialAttributeNode(topNode, "__username", "string", _localizator.getResourceString("CURRENT_USER_NAME"), _localizator.getResourceString("CURRENT_USER_NAME_DESC"));
		createSpecialAttributeNode(topNode, "__userdisplayname", "string", _localizator.getResourceString("CURRENT_USER_DISPLAY_NAME"), _localizator.getResourceString("CURRENT_USER_DISPLAY_NAME_DESC"));
		createSpecialAttributeNode(topNode, "__serverurl", "string", _localizator.getResourceString("CURRENT_SERVER_URL"), _localizator.getResourceString("CURRENT_SERVER_URL_DESC"));
		createSpecialAttributeNode(topNode, "__sessionid", "string", _localizator.getResourceString("CURRENT_SESSION_ID"), _localizator.getResourceString("CURRENT_SESSION_ID_DESC"));
		createSpecialAttributeNode(topNode, "__datetime", "date", _localizator.getResourceString("CURRENT_DATE_TIME"), _localizator.getResourceString("CURRENT_DATE_TIME_DESC"));
		createSpecialAttributeNode(topNode, "__date", "date", _localizator.getResourceString("CURRENT_DATE"), _localizator.getResourceString("CURRENT_DATE_DESC"));
		createSpecialAttributeNode(topNode, "__timezone", "string", _localizator.getResourceString("CURRENT_TIMEZONE"), _localizator.getResourceString("CURRENT_TIMEZONE_DESC"));
		
		// attributes
		if (allAttributes != null) {
			Set<String> keys = allAttributes.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String k = it.next();
				Object attrib = allAttributes.get(k);

				// Values that are not IParameter instances are silently ignored.
				if (attrib instanceof IParameter) {
					IParameter parameter = (IParameter) attrib;
					String parameterType = parameter.getType();

					if (isMatchingType(desiredType, parameterType)) {
						ParameterTreeNode pNode = createNode(parameter);
						topNode.add(pNode);
						hasEntry = true;
					} else {
						// Reached only after a direct match fails, so a parameter appears either
						// as a pickable leaf or with derived children, never both.
						if(isListWanted()){
							TypeDerivedList[] derivedLists = TypeConverter.getSharedConverter().getAvailableDerivedListForType(parameterType, getListType());
							// find if we have match including list

							if (derivedLists.length > 0) {
								ParameterTreeNode pNode = createNode(parameter);
								topNode.add(pNode);

								for (int i = 0; i < derivedLists.length; i++) {
									TypeDerivedList list = derivedLists[i];
									DerivedAttributeTreeNode listNode = new DerivedAttributeTreeNode(list);
									pNode.add(listNode);
									hasEntry = true;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds an Attribute with the reserved name and a fixed type, and adds it only when the type
	 * matches. With a desired type of "string", five of the seven are added. "date" adds two, and
	 * "any" adds none, because "string" and "date" contain no colon.
	 */
	private void createSpecialAttributeNode(DefaultMutableTreeNode topNode, String parameterName, String type, String title, String description) {
		if (isMatchingType(desiredType, type)) {
			Attribute att = new Attribute(parameterName, type);

			SpecialAttributeTreeNode pNode = new SpecialAttributeTreeNode(att, title, description);
			topNode.add(pNode);
		}
	}
	
	/**
	 * The types match when they are equal ignoring case, when desired is "any" and found contains
	 * a colon, or when both carry an array prefix ("[" or "Array/", which may be mixed) and their
	 * element types match recursively. For example, "Array/VC:VM" against "[VC:VM" gives "VC:VM"
	 * against "VC:VM", which is true, and "any" against "Array/VC:VM" is true because of the
	 * colon. "[string" against "string" is false. desired must not be null.
	 */
	public boolean isMatchingType(String desired, String found) {
		String desiredArray;
		if (desired.equalsIgnoreCase(found)) {
			return true;
		}
		
		if ((desired.equalsIgnoreCase("any")) && (found.indexOf(':') != -1)) {
			// match types of server
			return true;
		}
				
		
		desiredArray = null;
		if (desired.startsWith("[")) {
			desiredArray = desired.substring("[".length());
		} else if (desired.startsWith("Array/")) {
			desiredArray = desired.substring("Array/".length());
		}
		
		if (desiredArray != null) {
			String foundArray = null;
			if (found.startsWith("[")) {
				foundArray = found.substring("[".length());
			} else if (found.startsWith("Array/")) {
				foundArray = found.substring("Array/".length());
			}
			
			if (foundArray != null) {
				return isMatchingType(desiredArray, foundArray);
			}
		}
		
		return false;
	}

	/**
	 * A single panel is reused for every cell, because the method returns this. Each call
	 * therefore resets the text, icon, type label, border, opacity and font before applying the
	 * node's own values.
	 */
	static class LocalTreeCellRenderer extends JPanel implements TreeCellRenderer {
		private static Font normalFont = UIUtils.getNormalTextFont();
		/**
		 * Same size as the normal font but italic; used only for derived-list entries.
		 */
		private static Font listFont = new Font(UIUtils.getFontFamilyName(), Font.ITALIC, normalFont.getSize());

		private static Border selBorder = new LineBorder(UIUtils.dunesBlueSelectionBorder);
		private static Border noBorder = new EmptyBorder(1, 1, 1, 1);
		private JLabel mainLabel;
		private JLabel typeLabel;
		private JLabel iconLabel;

		public LocalTreeCellRenderer() {
			super();
			setLayout(new BorderLayout());
			setForeground(UIUtils.dunesBlackColor);

			mainLabel = new JLabel();

			typeLabel = new JLabel();
			typeLabel.setBorder(new EmptyBorder(1, 2, 1, 2));
			typeLabel.setForeground(UIUtils.dunesGrayText);

			iconLabel = new JLabel();
			iconLabel.setBorder(new EmptyBorder(1, 2, 1, 2));

			add(mainLabel);
			add(iconLabel, BorderLayout.WEST);
			add(typeLabel, BorderLayout.EAST);

			setOpaque(false);
		}

		/**
		 * The instanceof chain tests subclasses before their parents: StepTreeNode and
		 * AttributeListTreeNode before GroupTreeNode, and AttributeTreeNode and
		 * SpecialAttributeTreeNode before ParameterTreeNode. Reordering the tests would give, for
		 * example, special attributes the plain parameter icon.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			mainLabel.setText("");
			iconLabel.setIcon(null);
			typeLabel.setText("");

			if (sel) {
				mainLabel.setBorder(selBorder);
				mainLabel.setBackground(UIUtils.dunesBlueSelection);
				mainLabel.setOpaque(true);
			} else {
				mainLabel.setBorder(noBorder);
				mainLabel.setOpaque(false);
			}

			LocalNode pNode;
			if(value instanceof LocalNode){
				pNode = (LocalNode) value;
				
				String title = pNode.getTitle();
				String desc = pNode.getDescription();
				mainLabel.setText(title);
				
				// add description
				setToolTipText(desc);
			}

			// The reset is needed because the derived branch switches the shared label to italic.
			mainLabel.setFont(normalFont);

			if (value instanceof StepTreeNode) {
				iconLabel.setIcon(stepIcon);
			} else if (value instanceof AttributeListTreeNode) {
				iconLabel.setIcon(attributeListIcon);
			} else if (value instanceof GroupTreeNode) {
				iconLabel.setIcon(groupIcon);
			}
			// parameter node
			else if (value instanceof AttributeTreeNode) {
				iconLabel.setIcon(attributeIcon);
				IParameter p = ((AttributeTreeNode) value).parameter;
				typeLabel.setText(p.getType());
			} else if (value instanceof SpecialAttributeTreeNode) {
				iconLabel.setIcon(attributeListIcon);
				IParameter p = ((SpecialAttributeTreeNode) value).parameter;
				typeLabel.setText(p.getType());
			} else if (value instanceof ParameterTreeNode) {
				iconLabel.setIcon(paramIcon);
				IParameter p = ((ParameterTreeNode) value).parameter;
				typeLabel.setText(p.getType());
			} else if (value instanceof DerivedAttributeTreeNode) {
				iconLabel.setIcon(linkIcon);
				mainLabel.setFont(listFont);
				TypeDerivedAttribute der = ((DerivedAttributeTreeNode) value).derived;
				typeLabel.setText(der.getType());
			}
			return this;
		}
	}

	/**
	 * Holds a title and a description for a non-pickable node. The hidden root is one, with both
	 * values null.
	 */
	class GroupTreeNode extends DefaultMutableTreeNode implements LocalNode {
		String name;
		String description;

		public GroupTreeNode(String sName, String sDescription) {
			name = sName;
			description = sDescription;
		}

		public String getTitle() {
			return name;
		}

		public String getDescription() {
			return description;
		}
	}

	class StepTreeNode extends GroupTreeNode {
		public StepTreeNode(String sName, String sDescription) {
			super(sName, sDescription);
		}
	}

	/**
	 * Both values are localization keys. The one-argument form looks up title and title + "_DESC",
	 * for example "ATTRIBUTES_LIST" and "ATTRIBUTES_LIST_DESC".
	 */
	class AttributeListTreeNode extends GroupTreeNode {
		public AttributeListTreeNode() {
			super(_localizator.getResourceString("ATTRIBUTES_LIST"), _localizator.getResourceString("ATTRIBUTES_LIST_DESC"));
		}

		public AttributeListTreeNode(String title) {
			super(_localizator.getResourceString(title), _localizator.getResourceString(title + "_DESC"));
		}
	}

	/**
	 * getParameterName always returns the parameter's real name, even when a subclass shows
	 * another title. getSelected and findTreeNode rely on this.
	 */
	class ParameterTreeNode extends DefaultMutableTreeNode implements LocalNode {
		IParameter parameter;
		String description;

		public ParameterTreeNode(IParameter parameter, String pDescription) {
			this.parameter = parameter;
			description = pDescription;
		}

		public String getTitle() {
			return parameter.getName();
		}

		public String getDescription() {
			return description;
		}

		public String getParameterName() {
			return parameter.getName();
		}
	}

	class AttributeTreeNode extends ParameterTreeNode {
		public AttributeTreeNode(IParameter parameter, String pDescription) {
			super(parameter, pDescription);
		}
	}

	/**
	 * Shows the localized title, while getParameterName still returns the reserved "__" name that
	 * is stored in the result.
	 */
	class SpecialAttributeTreeNode extends ParameterTreeNode {
		private String title;

		public SpecialAttributeTreeNode(IParameter parameter, String t, String pDescription) {
			super(parameter, pDescription);
			title = t;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * populateAttributesTree always adds these nodes under a ParameterTreeNode, and getSelected
	 * casts the parent on that basis. It is given TypeDerivedList instances, which it holds as
	 * TypeDerivedAttribute.
	 */
	class DerivedAttributeTreeNode extends DefaultMutableTreeNode implements LocalNode {
		TypeDerivedAttribute derived;

		public DerivedAttributeTreeNode(TypeDerivedAttribute d) {
			derived = d;
		}

		public Object getDerivedAttributeName() {
			return derived.getName();
		}

		public String getTitle() {
			return derived.getDisplayName();
		}

		public String getDescription() {
			return "Dervived attribute of " + derived.getType() + ", " + derived.getDisplayName();
		}

		public TypeDerivedAttribute getTypeDerivedAttribute() {
			return derived;
		}
	}

	/**
	 * Draws a SoloLineBorder outside 8 pixels of top padding and 4 pixels on each side, and blanks
	 * the tooltip text.
	 */
	private JButton getCommonButton(Action action) {
		JButton result = UIUtils.getActionButton(action);
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setBorderPainted(true);

		Border outB = null;
		outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);

		Border intB = BorderFactory.createEmptyBorder(8, 4, 0, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

		result.setBorder(fullBorder);
		return result;
	}

	/**
	 * A derived node yields its parent's parameter name plus the derived invocation. A parameter
	 * or special node yields its name with a null invocation. A group node, or no selection,
	 * yields null.
	 */
	public DynamicLinkedParameter getSelected() {
		TreePath path = mainTree.getSelectionPath();

		if (path != null) {
			Object sel = path.getLastPathComponent();
			
			if (sel instanceof DerivedAttributeTreeNode) {
				DerivedAttributeTreeNode node = (DerivedAttributeTreeNode) sel;
	
				String pName = ((ParameterTreeNode) node.getParent()).getParameterName();
				TypeDerivedAttribute derived = ((DerivedAttributeTreeNode) sel).getTypeDerivedAttribute();
	
				return new DynamicLinkedParameter(pName, derived.getInvocation());
			} else if (sel instanceof SpecialAttributeTreeNode) {
				SpecialAttributeTreeNode node = (SpecialAttributeTreeNode) sel;
				String pName = node.getParameterName();
				return new DynamicLinkedParameter(pName, null);
			} else if (sel instanceof ParameterTreeNode) {
				ParameterTreeNode node = (ParameterTreeNode) sel;
				String pName = node.getParameterName();
				return new DynamicLinkedParameter(pName, null);
			} 
		}
		return null;
	}

	/**
	 * Matches only on the parameter name and ignores the invocation. A link to a derived list,
	 * such as ("myHost", "vms"), therefore selects the parent parameter node.
	 * setExpandsSelectedPaths expands its ancestors, and the selection listener updates the
	 * description and accept state. If the name is absent, nothing is selected.
	 */
	public void setSelected(DynamicLinkedParameter dlp) {
		if (dlp != null) {
			String pName = dlp.getParameterName();

			DefaultMutableTreeNode paramNode = findTreeNode(getRoot(), pName);
			if(paramNode != null){
				mainTree.setSelectionPath(new TreePath(paramNode.getPath()));
			}
		}
	}
	
	/**
	 * Searches depth-first in pre-order and returns the first ParameterTreeNode, including its
	 * subclasses, whose name is case-sensitively equal to the given name; returns null if none
	 * matches.
	 */
	protected DefaultMutableTreeNode findTreeNode(DefaultMutableTreeNode root, String name){
		if(root instanceof ParameterTreeNode){
			ParameterTreeNode pNode = (ParameterTreeNode) root;
			if(pNode.getParameterName().equals(name))
				return pNode;
		}
		
		for(int i = 0; i < root.getChildCount(); i++){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			DefaultMutableTreeNode found = findTreeNode(node, name);
			if(found != null)
				return found;
		}
		
		return null;
	}

	/**
	 * The owner must be a Dialog or a Frame; any other owner throws before anything is built. The
	 * order of calls matters: setup fills the tree before setSelected searches it, and setVisible
	 * blocks until the dialog is disposed. The method returns null when the user cancelled or
	 * closed the window.
	 */
	public static DynamicLinkedParameter chooserLinkedElement(Window win, String type, DynamicLinkedParameter selection, Map<String, ?> attributes) {
		LinkedAttributeChooser chooser = null;

		if (win instanceof Dialog) {
			chooser = new LinkedAttributeChooser((Dialog) win, _localizator.getResourceString("DERIVED_LIST_OF") + " " + type);
		} else if (win instanceof Frame) {
			chooser = new LinkedAttributeChooser((Frame) win, _localizator.getResourceString("DERIVED_LIST_OF") + " " + type);
		} else {
			throw new IllegalArgumentException("Unsupported owner : " + win);
		}

		UIUtils.centerWindow(chooser);
		chooser.setup(type, attributes);
		chooser.setSelected(selection);
		chooser.setVisible(true);
		
		if(chooser.returnCode != -1){
			return chooser.getSelected();
		}
		
		return null;
	}

	/**
	 * Lists are offered for "any" (compared ignoring case) or for array types ("[" and "Array/"
	 * prefixes, compared case-sensitively). A null desiredType gives false.
	 */
	public boolean isListWanted(){
		if (desiredType != null) {
			if (desiredType.equalsIgnoreCase("any")) {
				return true;
			} else if (desiredType.startsWith("[")) {
				return true;
			} else if (desiredType.startsWith("Array/")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the element type: "[VM" and "Array/VM" both give "VM", and anything else, including
	 * "any", gives "any". It is called only when isListWanted is true.
	 */
	public String getListType(){
		if (desiredType != null) {
			String foundArray = "any";
			if (desiredType.startsWith("[")) {
				foundArray = desiredType.substring(1);
			} else if (desiredType.startsWith("Array/")) {
				foundArray = desiredType.substring("Array/".length());
			}
			
			return foundArray;
		}
		
		return null;
	}
	
		/**
		 * Gives the renderer and the description area one way to read the title and text of every
		 * node type.
		 */
		interface LocalNode {
		String getTitle();
		String getDescription();
	}
		
	/**
	 * Opens the chooser for type "any" over the sample parameters plus one string attribute, with
	 * "myHost" preselected, prints the result and exits.
	 */
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();

		JFrame frame = new JFrame("Presentation link test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setVisible(true);

		ParameterPresentation presentation = PresentationSample.getPresentationTest();
		presentation.setTitle("Root presentation");
		presentation.synchronizeWithParameterList(PresentationSample.getScriptModuleParametersTest());
		
		DynamicLinkedParameter old = new DynamicLinkedParameter("myHost", "vms");
		
		Map addition = new Hashtable();
		Collection<IParameter> parameters = PresentationSample.getScriptModuleParametersTest();
		for (IParameter parameter : parameters) {
			addition.put(parameter.getName(), parameter);
		}
		addition.put("attString", new Attribute("attString", "String", "this is an attribute"));
		
		DynamicLinkedParameter sel = chooserLinkedElement(frame, "any", old, addition);
		
		if (sel != null) {
			System.out.println(sel);
		}

		System.exit(0);
	}
}

/*
 * Builds a Swing panel that shows, for one workflow, a tree of its input parameters, optionally
 * its attributes, and its output parameters, sorted by name. Under each of these it lists the
 * workflow items whose in-, out- or exception bindings name it, plus type qualifier values taken
 * from presentations. setWorkflow stores the workflow, and reloadTree rebuilds every child of the
 * hidden root through populateTree before telling the model the structure changed. A right click
 * selects a node and picks one of three popup menus by the node's class; setupMenus first enables
 * the actions from the node kind and the editable flag. The actions hand navigation to an optional
 * delegate, or edit the model in place: they rename a parameter or copy constraints from a linked
 * workflow.
 */
package ch.dunes.gui.workflow.param;

import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.TreeHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Listens to selection changes on its own tree and to actions fired by the info area.
 */
public class ParameterReferenceView extends JPanel implements TreeSelectionListener, ActionListener {
    
    /**
     * Static, so every view shares one set of localized strings, read through getResourceString.
     */
    private static Localizator _localizator = new Localizator(ParameterReferenceView.class.getClassLoader(), "ch/dunes/gui/workflow/param/ParameterReferenceView");

    /**
     * Its root is hidden, so the visible top level is the sorted parameter and attribute nodes.
     */
    private JTree mainTree;
    
    /**
     * May be null, in which case populateTree leaves the tree empty.
     */
    private Workflow currentWorkflow;
    
    /**
     * Kept for the life of the view; each rebuild replaces its children and sets its user object
     * to the current workflow.
     */
    private DefaultMutableTreeNode rootNode;
    
    private JCheckBox cbShowAttribute;
    
    private JLabel titleLabel;
    
    /**
     * Read only in setupMenus, so a change takes effect the next time a popup menu opens.
     */
    private boolean editable;
    
    /**
     * Optional; while it is null, the three navigation actions do nothing.
     */
    private ParameterReferenceViewDelegate delegate;
    
    /**
     * Shown for ParameterTreeNode selections; menuBinding and menuException serve BindingTreeNode
     * and ExceptionTreeNode.
     */
    private JPopupMenu menuParameter;
    
    private JPopupMenu menuBinding;
    
    private JPopupMenu menuException; 
    
    /**
     * Its action events go to actionPerformed, where only the show-in-schema command is handled.
     */
    private HyperTextArea infoArea;
    
    public ParameterReferenceView() {
        // A BorderLayout is needed because initialize places the scroll pane in the center and the
        // toolbar north.
        super(new BorderLayout());
        setOpaque(false);
        initialize();
    }
    
    /**
     * The action fields are instance initializers, so they already exist when this runs from the
     * constructor and createMenus can wrap them in menu items.
     */
    private void initialize() {
        rootNode = new DefaultMutableTreeNode();
        // Building the tree from a TreeNode gives it a DefaultTreeModel, which reloadTree and the
        // edit methods cast to when firing change events.
        mainTree = new JTree(rootNode);
        mainTree.setShowsRootHandles(true);
        // With root handles shown, the top-level nodes still get expand controls even though the
        // root itself is hidden.
        mainTree.setRootVisible(false);
        mainTree.setCellRenderer(new ParameterReferenceCellRender());
        mainTree.setOpaque(false);
        
        
        JScrollPane scroll = new JScrollPane(mainTree);
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        // A small preferred size lets an enclosing container shrink the tree area; the scroll bars
        // cover overflow.
        scroll.setPreferredSize(new Dimension(100, 100));
        
        infoArea = new HyperTextArea();
        infoArea.setBackground(UIUtils.dunesControlBackground);
        infoArea.addActionListener(this);
        
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setTopComponent(scroll);
        split.setBottomComponent(infoArea);
        split.setBorder(new EmptyBorder(0, 0, 0, 0));
        split.setDividerSize(8);
        
        // With no constraint, BorderLayout places the scroll pane in the center.
        add(scroll);
        add(getTopPanel(), BorderLayout.NORTH);
        
        createMenus();
        
        // JTree events
        mainTree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                treeViewMousePressed(evt);
            }
        });
        // Typed keys drive first-letter jumps among sibling parameter nodes.
        mainTree.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                keyTypedInTreeView(e);
            };
        });
        mainTree.getSelectionModel().addTreeSelectionListener(this);
    }
    
    public void valueChanged(TreeSelectionEvent e) {
    }
    
    /**
     * Appends an HTML fragment: a bold header and then one line per qualifier, giving its display
     * name and its bracketed content value. A null or empty collection instead gives one italic
     * line.
     */
    private void appendPresentationParameterInfo(StringBuffer buffer, PresentationParameter pp) {
        Collection<TypeQualifierValue> tqvs = pp.getTypeQualifierValues();
        if (tqvs != null && tqvs.size() > 0) {
            buffer.append("<b>" + getResourceString("PARAMETER_PROPERTIES") + "</b><p>"); 
            for (TypeQualifierValue value : tqvs) {
                TypeQualifier tq = value.getTypeQualifier();
                buffer.append("    " + tq.getDisplayName() + "  <b>[" + value.getContentValue() + "]</b><p>");
            }
        } else {
            buffer.append("<i>" + getResourceString("NO_PARAMETER_PROPERTIES") + "</i><p>");
        }
    }
    
    /**
     * Runs the schema action only for the command "cmd.show.schema", matched ignoring case, and
     * only while that action is enabled. The action then works on the current tree selection.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equalsIgnoreCase("cmd.show.schema") && actionShowInSchema.isEnabled()) {
            actionShowInSchema.actionPerformed(e);
        }
    }
    
    /**
     * Returns a fixed, non-floating toolbar holding the attribute checkbox and the expand-all and
     * collapse-all buttons.
     */
    private Component getTopPanel() {
        JToolBar topPanel = new JToolBar();
        topPanel.setRollover(true);
        topPanel.setFloatable(false);
        
        // Toggling this rebuilds the tree, because populateTree reads the checkbox state to decide
        // whether attribute nodes are added.
        cbShowAttribute = new JCheckBox("Show attributes");
        cbShowAttribute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ParameterReferenceView.this.reloadTree();
            }
        });
        cbShowAttribute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ParameterReferenceView.this.reloadTree();
            }
        });
        topPanel.add(cbShowAttribute);
        
        
        JButton expandAllButton = new RolloverButton(UIUtils.getIconImage(this.getClass(), "/ch/dunes/gui/graphics/buttons/expandAll_16x16.png"));
        expandAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ParameterReferenceView.this.explandAll();
            }
        });
        topPanel.add(expandAllButton);
        
        JButton collapseAllButton = new RolloverButton(UIUtils.getIconImage(this.getClass(), "/ch/dunes/gui/graphics/buttons/collapseAll_16x16.png"));
        collapseAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ParameterReferenceView.this.collapseAll();
            }
        });
        topPanel.add(collapseAllButton);
        
        return topPanel;
    }
    
    /**
     * Changing the workflow always rebuilds the whole tree; there is no incremental update.
     */
    public void setWorkflow(Workflow workflow) {
        currentWorkflow = workflow;
        reloadTree();
    }
    
    /**
     * populateTree changes nodes directly without firing events, so nodeStructureChanged on the
     * root is what makes the JTree show the new children.
     */
    public void reloadTree() {
        populateTree();
        ((DefaultTreeModel)mainTree.getModel()).nodeStructureChanged(rootNode);
    }
    
    /**
     * Builds the three menus from the shared action objects, so enabling an action in setupMenus
     * affects every menu item made from it. The schema action appears in both the binding menu and
     * the exception menu.
     */
    private void createMenus() {
        menuParameter = UIUtils.getContextualMenu();
        JMenuItem showInParameter = UIUtils.getMenuItem(actionShowInParameter, null);
        menuParameter.add(showInParameter); 

        JMenuItem showInPresentation = UIUtils.getMenuItem(actionShowInPresentation, null);
        menuParameter.add(showInPresentation);

        menuParameter.add(UIUtils.getMenuSeparator());
        
        JMenuItem renameParameter = UIUtils.getMenuItem(actionRenameParameter, null);
        menuParameter.add(renameParameter);
        
        
        menuBinding = UIUtils.getContextualMenu();
        JMenuItem showItem = UIUtils.getMenuItem(actionShowInSchema, null);
        menuBinding.add(showItem);
        menuBinding.add(UIUtils.getMenuSeparator());
        JMenuItem copyConstraints = UIUtils.getMenuItem(actionCopyConstraints, null);
        menuBinding.add(copyConstraints);

        menuException = UIUtils.getContextualMenu();
        showItem = UIUtils.getMenuItem(actionShowInSchema, null);
        menuException.add(showItem);
    }

    private void treeViewMousePressed(MouseEvent evt) {
        // A disabled tree shows no popup menus at all.
        if (!mainTree.isEnabled()) {
            return;
        }
        // Accepts either the platform popup trigger or a plain right-button press on the tree
        // itself.
        if (evt.isPopupTrigger() || (evt.getSource().equals(mainTree) && SwingUtilities.isRightMouseButton(evt))) {
            showContextualMenu(true, evt.getX(), evt.getY());
        }
    }

    /**
     * When select is true, the node under the pointer is selected first, and a click on empty
     * space shows nothing. When select is false, the existing selection is used.
     */
    private void showContextualMenu(boolean select, int posx, int posy) {
        TreePath path = null;
        if (select == true) {
            path = mainTree.getPathForLocation(posx, posy);
            if (path == null) {
                return;
            }
            mainTree.setSelectionPath(path);
        } else {
            path = mainTree.getSelectionPath();
        }
        if (path == null) {
            return;
        }
        // Only the three node classes get a menu; a click on a type qualifier value node shows
        // none.
        TreeNode node = (TreeNode) path.getLastPathComponent();
        if (node instanceof ParameterTreeNode) {
            setupMenus();
            menuParameter.show(mainTree, posx, posy);
        } else if (node instanceof BindingTreeNode) {
            setupMenus();
            menuBinding.show(mainTree, posx, posy);
        } else if (node instanceof ExceptionTreeNode) {
            setupMenus();
            menuException.show(mainTree, posx, posy);
        }
    }
    
    /**
     * Rename depends only on the editable flag. Show-in-presentation is enabled only for INPUT
     * parameter nodes. Copy-constraints is enabled only for input bindings on a WorkflowItemLink,
     * and then only when the view is editable.
     */
    private void setupMenus() {
        TreeNode sel = getSelectedNode();
        
        actionRenameParameter.setEnabled(isEditable());
        
        if (sel instanceof ParameterTreeNode) {
            if (((ParameterTreeNode) sel).type == ParameterTreeNode.INPUT) {    
                actionShowInPresentation.setEnabled(true);
             } else if (((ParameterTreeNode) sel).type == ParameterTreeNode.OUTPUT) {
                 actionShowInPresentation.setEnabled(false);
             } else {
                 actionShowInPresentation.setEnabled(false);
             }
        } else if (sel instanceof BindingTreeNode) {
            actionCopyConstraints.setEnabled(false);
            if (((BindingTreeNode) sel).workflowItem instanceof WorkflowItemLink && 
                ((BindingTreeNode) sel).type == BindingTreeNode.INPUT) {
                actionCopyConstraints.setEnabled(isEditable());
            }
        }
    }
    
    /**
     * Returns null when nothing is selected; callers that cast the result rely on the menu having
     * been set up for a matching node.
     */
    public TreeNode getSelectedNode() {
        TreePath path = mainTree.getSelectionPath();
        TreeNode node = null;
        if (path != null) {
            node = (TreeNode) path.getLastPathComponent();
        }
        return node;
    }
    
    public void explandAll() {
        TreeHelper.explandAll(mainTree);
    }

    public void collapseAll() {
        TreeHelper.collapseAll(mainTree);
    }
    
    /**
     * Builds a name-to-node map, in the order inputs, then attributes, then outputs. Hashtable.put
     * replaces entries, so a later entry with the same name wins: for example, an output named
     * "vm" replaces an input named "vm", and only the output node reaches the tree. Hashtable also
     * rejects a null name with a NullPointerException.
     */
    private void populateTree() {
        Hashtable<String, DefaultMutableTreeNode> mapping = new Hashtable<String, DefaultMutableTreeNode>();
        // Setting the user object and clearing the children before the null check means a null
        // workflow leaves an empty tree.
        rootNode.setUserObject(currentWorkflow);
        rootNode.removeAllChildren();
        
        if (currentWorkflow == null) {
            return;
        }
        
        // input
        Collection<? extends IParameter> parameters = currentWorkflow.getParameters();
        if (parameters != null) {
            Iterator<? extends IParameter> iter = parameters.iterator();
            while (iter.hasNext()) {
                IParameter parameter = iter.next();
                ParameterTreeNode pNode = new ParameterTreeNode(ParameterTreeNode.INPUT, parameter);
                mapping.put(parameter.getName(), pNode);
                // Only input parameters get qualifier children, from the workflow's own
                // presentation; attribute and output nodes get none here.
                populateTypeQualifierValues(pNode, currentWorkflow.getPresentation(), parameter.getName());
            }
        }
        
        if (isShowingAttribute()) {
            Collection<Attribute> attributes = currentWorkflow.getAttributes();
            if (attributes != null) {
                Iterator<Attribute> iter = attributes.iterator();
                while (iter.hasNext()) {
                    Attribute attribute = iter.next();
                    ParameterTreeNode pNode = new ParameterTreeNode(ParameterTreeNode.NEUTRAL, attribute);
                    mapping.put(attribute.getName(), pNode);
                }
            }
        }
        
        parameters = currentWorkflow.getOutParameters();
        if (parameters != null) {
            Iterator<? extends IParameter> iter = parameters.iterator();
            while (iter.hasNext()) {
                IParameter parameter = iter.next();
                ParameterTreeNode pNode = new ParameterTreeNode(ParameterTreeNode.OUTPUT, parameter);
                mapping.put(parameter.getName(), pNode);
            }
        }

        // Sorts the names ignoring case. For example, "beta", "Alpha" and "gamma" become Alpha,
        // beta, gamma. Names equal apart from case keep the unspecified order of the Hashtable key
        // set.
        Vector<String> keys = new Vector<String>(mapping.keySet());
        Collections.sort(keys, new Comparator<String>() {
           public int compare(String o1, String o2) {
               String s1 = o1;
               String s2 = o2;
               return s1.toUpperCase().compareTo(s2.toUpperCase());
           } 
        });
        
        Iterator iter = keys.iterator();
        while(iter.hasNext()) {
            String k = (String) iter.next();
            DefaultMutableTreeNode node = mapping.get(k);
            rootNode.add(node);
        }

        // Each binding is hung under the top-level node whose name equals its export name.
        // Bindings with a null export name, or one that matches no node, are left out of the tree.
        Collection<WorkflowItem> workflowItems = currentWorkflow.getWorkflowItems();
        if (workflowItems != null) {
            WorkflowItem item;
            Iterator<WorkflowItem> iteritem = workflowItems.iterator();
            while (iteritem.hasNext()) {
                item = iteritem.next();
                // inbinding
                Collection<BindingElement> inBindings = item.getInBinding();
                if (inBindings != null) {
                    Iterator<BindingElement> iterbind = inBindings.iterator();
                    BindingElement element;
                    while (iterbind.hasNext()) {
                        element = iterbind.next();
                        String extName = element.getExportName();
                        if (extName != null) {
                            DefaultMutableTreeNode parentNode = mapping.get(extName);
                            if (parentNode != null) {
                                BindingTreeNode bindName = new BindingTreeNode(BindingTreeNode.INPUT, element, item);
                                parentNode.add(bindName);
                                // For a link item, the linked workflow's content is loaded, and
                                // qualifiers are looked up in its presentation by the binding
                                // element's own name rather than the export name.
                                if (item instanceof WorkflowItemLink) {
                                    Workflow linkedWorkflow = ((WorkflowItemLink) item).getLinkedWorkflow();
                                    if (linkedWorkflow != null) {
                                        linkedWorkflow.loadContent();
                                        populateTypeQualifierValues(bindName, linkedWorkflow.getPresentation(), element.getName());
                                    }
                                }
                            }
                        }
                    }
                }
                // out binding
                Collection<BindingElement> outBindings = item.getOutBinding();
                if (outBindings != null) {
                    Iterator<BindingElement> iterbind = outBindings.iterator();
                    BindingElement element;
                    while (iterbind.hasNext()) {
                        element = iterbind.next();
                        String extName = element.getExportName();
                        if (extName != null) {
                            DefaultMutableTreeNode parentNode = mapping.get(extName);
                            if (parentNode != null) {
                                BindingTreeNode bindName = new BindingTreeNode(BindingTreeNode.OUTPUT, element, item);
                                parentNode.add(bindName);
                                // For input items, qualifiers come from the item's own
                                // presentation, keyed by the binding element name.
                                if (item instanceof WorkflowItemInput) {
                                    Presentation pres = ((WorkflowItemInput) item).getPresentation();
                                    populateTypeQualifierValues(bindName, pres, element.getName());
                                }
                            }
                        }
                    }
                }
                // Exception binding
                String expBindingName = item.getExceptionBindingName();
                // An exception binding becomes a leaf under the node with that name; it gets no
                // qualifier children.
                if (expBindingName != null) {
                    DefaultMutableTreeNode parentNode = mapping.get(expBindingName);
                    if (parentNode != null) {
                        ExceptionTreeNode bindName = new ExceptionTreeNode(item, expBindingName);
                        parentNode.add(bindName);
                    }
                }
            }
        }
    }
    
    /**
     * Adds one child per qualifier value of the named presentation parameter. If no parameter has
     * that name, the node gets no children.
     */
    private void populateTypeQualifierValues(DefaultMutableTreeNode supernode, Presentation pres, String name) {
        PresentationParameter pp = pres.getPresentationParameterNamed(name);
        if (pp != null) {
            Collection<TypeQualifierValue> tqvs = pp.getTypeQualifierValues();
            for (TypeQualifierValue value : tqvs) {
                TypeQualifierValueTreeNode node = new TypeQualifierValueTreeNode(value);
                supernode.add(node);
            }
        }
    }
    
    /**
     * Merges the linked workflow's qualifier values into the current workflow's presentation
     * parameter for the selected binding's parent. Returning -1 from the confirmation cancels.
     */
    private void copyLinkedParameterProperties() {
        Frame f = UIUtils.getParentFrame(this);
        int ret = DialogHelper.confirmeOperation(f, getResourceString("COPYING_PARAMETER_PROPERTIES"));
        if (ret == -1) {
            return;
        }
        BindingTreeNode bNode = (BindingTreeNode) getSelectedNode();
        // Every node in the populateTree mapping is a ParameterTreeNode, so a binding node's
        // parent can always be cast this way.
        ParameterTreeNode pNode = (ParameterTreeNode) bNode.getParent();
        if (bNode.workflowItem instanceof WorkflowItemLink) {
            Workflow linkedWorkflow = ((WorkflowItemLink) bNode.workflowItem).getLinkedWorkflow();
            if (linkedWorkflow != null) {
                linkedWorkflow.loadContent();
                // The parent side is looked up by the workflow parameter name and the linked side
                // by the binding element name, matching how populateTree keyed the two.
                PresentationParameter parentPP = currentWorkflow.getPresentation().getPresentationParameterNamed(pNode.getParameter().getName());
                PresentationParameter linkedPP = linkedWorkflow.getPresentation().getPresentationParameterNamed(bNode.bindingElement.getName());
                Collection<TypeQualifierValue> linkedValues = linkedPP.getTypeQualifierValues();
                // Values are matched by name. For example, if the linked side has min=1 and max=5
                // and the parent has max=10, the parent's max becomes 5 and a clone of min=1 is
                // added. Parent values with no linked counterpart are kept as they are.
                for (TypeQualifierValue linkedVal : linkedValues) {
                    TypeQualifierValue found = null;
                    Collection<TypeQualifierValue> parentValues = parentPP.getTypeQualifierValues();
                    for (TypeQualifierValue parentVal : parentValues) {
                        if (parentVal.getName().equals(linkedVal.getName())) {
                            found = parentVal;
                            break;
                        }
                    }
                    if (found == null) {
                        // A clone is added, so later edits on either side do not share one value
                        // object.
                        found = (TypeQualifierValue) linkedVal.clone();
                        parentPP.addTypeQualifierValue(found);
                        TypeQualifierValueTreeNode newNode = new TypeQualifierValueTreeNode(found);
                        // New value nodes go to index 0, ahead of the binding children.
                        // nodesWereInserted is needed because the node was added directly rather
                        // than through the model.
                        pNode.insert(newNode, 0);
                        ((DefaultTreeModel) mainTree.getModel()).nodesWereInserted(pNode, new int[] {0});
                    }
                    // Runs for both found and newly cloned values, so every linked value ends up
                    // with the linked content.
                    found.setContentValue(linkedVal.getContentValue());
                }
            }
        }
    }
    
    /**
     * Read on every rebuild, so the checkbox must exist first; getTopPanel creates it during
     * initialize.
     */
    private boolean isShowingAttribute() {
        return cbShowAttribute.isSelected();
    }
    
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    
    public boolean isEditable() {
        return editable;
    }
    
    public void setDelegate(ParameterReferenceViewDelegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Looks up the key through the shared localizator.
     */
    public String getResourceString(String key) {
        return _localizator.getResourceString(key);
    }

    /**
     * Asks for a new name that must match the pattern: a letter or underscore first, then letters,
     * digits or underscores. A null result means the dialog was cancelled. The node is not
     * re-sorted until the next reload.
     */
    private void renameSelectedParameter() {
        Frame f = UIUtils.getParentFrame(this);
        String title = getResourceString("RENAME_TITLE");
        String label = getResourceString("NEW_NAME");
        ParameterTreeNode node = (ParameterTreeNode) getSelectedNode();
        String ret = StringChooser.chooseString(f, title, label, node.getParameter().getName(), "[A-Za-z_]+[A-Za-z0-9_]*");
        if (ret != null) {
            // The parameter is renamed in place and every binding child's export name is
            // rewritten, so a later populateTree still attaches those bindings to this node. For
            // example, renaming "vm" to "host" makes each such binding export "host".
            node.getParameter().setName(ret);
            for (int i=0; i<node.getChildCount(); i++) {
                // only binding children carry the export name
                if (!(node.getChildAt(i) instanceof BindingTreeNode)) {
                    continue;
                }
                BindingTreeNode bNode = (BindingTreeNode) node.getChildAt(i);
                BindingElement be = bNode.bindingElement;
                be.setExportName(ret);
                ((DefaultTreeModel)mainTree.getModel()).nodeChanged(bNode);
            }
            
            ((DefaultTreeModel)mainTree.getModel()).nodeChanged(node);

        }
    }

    /**
     * Navigates to the selected parameter through the delegate; selections that are not parameter
     * nodes are ignored.
     */
    public Action actionShowInParameter = new AbstractAction(getResourceString("SHOW_IN_PARAMETER"), 
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showInParameter_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            TreeNode sel = getSelectedNode();
            if (sel instanceof ParameterTreeNode) {
                IParameter object = ((ParameterTreeNode) sel).getParameter();
                if (delegate != null) {
                    delegate.navigateParameter(ParameterReferenceView.this, object);
                }
            }
        }
    };

    /**
     * Enabled by setupMenus only for input parameters, so outputs and attributes cannot reach it
     * from the menu.
     */
    public Action actionShowInPresentation = new AbstractAction(getResourceString("SHOW_IN_PRESENTATION"), 
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showInPresentation_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            TreeNode sel = getSelectedNode();
            if (sel instanceof ParameterTreeNode) {
                IParameter object = ((ParameterTreeNode) sel).getParameter();
                if (delegate != null) {
                    delegate.navigatePresentation(ParameterReferenceView.this, object);
                }
            }
        }
    };
    
    /**
     * A binding node passes its item and its binding element. An exception node passes only its
     * item, with a null element.
     */
    public Action actionShowInSchema = new AbstractAction(getResourceString("SHOW_IN_SCHEMA"), 
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showInSchema_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            TreeNode sel = getSelectedNode();
            if (sel instanceof BindingTreeNode) {
                WorkflowItem wi = ((BindingTreeNode) sel).workflowItem;
                BindingElement be = ((BindingTreeNode) sel).bindingElement;
                if (delegate != null) {
                    delegate.navigateBinding(ParameterReferenceView.this, wi, be);
                }
            } else if (sel instanceof ExceptionTreeNode) {
                WorkflowItem wi = ((ExceptionTreeNode) sel).workflowItem;
                if (delegate != null) {
                    delegate.navigateBinding(ParameterReferenceView.this, wi, null);
                }
            }
        }
    };

    /**
     * Enabled by setupMenus only for editable input bindings on workflow links, which
     * copyLinkedParameterProperties relies on when it casts the selection.
     */
    public Action actionCopyConstraints = new AbstractAction(getResourceString("COPY_CONSTRAINTS"), 
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/copy_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            copyLinkedParameterProperties();
        }
    };

    /**
     * Enabled by setupMenus whenever the view is editable; it only appears in the parameter menu.
     */
    public Action actionRenameParameter = new AbstractAction(getResourceString("RENAME_PARAMETER"), 
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/rename_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            renameSelectedParameter();
        }
    };

    /**
     * Looks among the selected node's siblings: first those after it, then from the first sibling
     * up to it, and selects the first one whose name starts with the typed character. For example,
     * with siblings alpha, beta and bravo and beta selected, pressing b selects bravo; pressing b
     * again wraps around to beta.
     */
    protected void keyTypedInTreeView(final KeyEvent e) {
        if (getSelectedNode() == null) {
            return;
        }
        // Lowercased so the match ignores case, together with the lowercased name in
        // selectNodeIsStartingWithChar.
        final char c = Character.toLowerCase(e.getKeyChar());
        final DefaultMutableTreeNode parent = (DefaultMutableTreeNode) getSelectedNode().getParent();
        if (parent != null) {
                final int start = parent.getIndex(getSelectedNode());
                if (start + 1 < parent.getChildCount()) {
                        for (int i = start + 1; i < parent.getChildCount(); i++) {
                                final DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent
                                                .getChildAt(i);
                                if (selectNodeIsStartingWithChar(child, c)) {
                                        return;
                                }
                        }
                }
                if (start - 1 >= 0) {
                        for (int i = 0; i < start; i++) {
                                final DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent
                                                .getChildAt(i);
                                if (selectNodeIsStartingWithChar(child, c)) {
                                        return;
                                }
                        }
                }
        }
    }

    /**
     * Only parameter nodes can match. indexOf(c) == 0 means the name's first character is c. The
     * selected node itself is skipped so that repeated key presses move on. A match is selected,
     * made the lead and scrolled into view.
     */
    protected boolean selectNodeIsStartingWithChar(final DefaultMutableTreeNode child, final char c) {
        if (!(child instanceof ParameterTreeNode)) {
            return false;
        }
        final String name = ((ParameterTreeNode) child).getParameter().getName();
        if (name != null && name.length() > 0 && name.toLowerCase().indexOf(c) == 0
                        && getSelectedNode() != child) {
            final TreePath path = new TreePath(child.getPath());
            mainTree.setSelectionPath(path);
            mainTree.setLeadSelectionPath(path);
            mainTree.scrollPathToVisible(path);
            return true;
        }
        return false;
    }    

    /**
     * Opens a modal 640 by 480 dialog around a new view and blocks until it closes. The view is
     * not editable and has no delegate, so rename and copy are disabled and navigation does
     * nothing.
     */
    public static void showDialog(Frame parent, Workflow workflow) {
        JDialog dialog = new JDialog(parent, "Reference view", true);
        ParameterReferenceView view = new ParameterReferenceView();
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(view);
        view.setWorkflow(workflow);
        dialog.setSize(640, 480);
        UIUtils.centerWindow(dialog);
        dialog.setVisible(true);
    }

}

/*
 * Tree node that wraps a scripting API description as its user object and also serves as the
 * tree's cell renderer, drawing each row with a styled DefaultTreeCellRenderer, the description's
 * display name and an icon chosen from the description. Apart from display, it builds two strings
 * from the description: a prefixed key used for searching and a code snippet for the clipboard.
 * copyToClipboard calls getCopyData, which runs the static copyData on this node. copyData picks a
 * template by description kind, and for a method under a functions or module object it first
 * writes the parent node's own snippet into the same buffer, one level up only.
 */
package ch.dunes.vso.api.view;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.ConstructorDescription;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.MemberDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.ParameterDescription;
import ch.dunes.scripting.api.PossibleValue;
import ch.dunes.scripting.api.TypeDescription;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * <CODE>BrowsableTreeNode</CODE> ist ein spezieller DefaultMutableTreeNode
 * welcher als Datenquelle ein BrowsableDescription Objekt besitzt.
 */
public class BrowsableTreeNode extends DefaultMutableTreeNode implements TreeCellRenderer {

	/**
	 * Each node has its own renderer, styled once in initialize and reconfigured on every render
	 * call; the same instance is returned for every row it draws.
	 */
	private DefaultTreeCellRenderer treeCell;

	/**
	 * Constructs a new BrowsableTreeNode.
	 */
	public BrowsableTreeNode() {
		initialize();
	}

	/**
	 * Constructs a new BrowsableTreeNode.
	 * 
	 * @param description
	 *            Das Objekt welches dieser Node repräsentiert
	 */
	public BrowsableTreeNode(Object description) {
		super(description);
		initialize();
	}

	/**
	 * Both constructors call this, so treeCell is set before any render call; without it
	 * getTreeCellRendererComponent would fail on a null renderer.
	 */
	private void initialize() {
		treeCell = new DefaultTreeCellRenderer();
		treeCell.setBackgroundNonSelectionColor(VCOColors.TREEBACKGROUND_UNSELECTED);
		treeCell.setBackgroundSelectionColor(VCOColors.TREEBACKGROUND_SELECTED);
		treeCell.setBorderSelectionColor(VCOColors.TREEBORDER_SELECTED);
		treeCell.setTextSelectionColor(VCOColors.TREETEXT_SELECTED);
		treeCell.setFont(VCOFonts.TREEITEM);
		treeCell.setUI(new VMOLabelUI());
	}

	/**
	 * Returns a String, used by <code>MethodBrowserTable</code> to identify
	 * on which data should be searched.
	 * 
	 * @return A valid string
	 */
	public String getFindName() {

		// The user object must be a BrowsableDescription or null, otherwise this cast throws; null
		// matches no branch and gives "none". Object and type descriptions share the "type."
		// prefix, so an enumeration named Color gives "enum.Color" while an object named Color
		// gives "type.Color".
		BrowsableDescription object = (BrowsableDescription) getUserObject();
		if (object instanceof ObjectDescription) {
			return "type." + object.getName();
		}
		else if (object instanceof TypeDescription) {
			return "type." + object.getName();
		}
		else if (object instanceof EnumerationDescription) {
			return "enum." + object.getName();
		}
		else if ((Object) object instanceof MemberDescription) {
			// Widening to Object keeps this instanceof check compilable however MemberDescription
			// relates to BrowsableDescription.
			return "member." + object.getName();
		}
		else {
			return "none";
		}
	}

	/**
	 * Returns the String representation for this node.
	 * 
	 * @return The display name of the object
	 */
	public String toString() {

		// Other user objects fall back to DefaultMutableTreeNode's text, which is the user
		// object's own toString, or null when there is no user object.
		Object userObject = getUserObject();
		if (userObject instanceof BrowsableDescription) {
			return ((BrowsableDescription) userObject).getDisplayName();
		}
		else {
			return super.toString();
		}
	}

	/**
	 * Returns the cell renderer for a selected node
	 * 
	 * @see TreeCellRenderer#getTreeCellRendererComponent
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {

		BrowsableDescription object = null;
		if (value instanceof MutableTreeNode) {
			// Only tree nodes carry a description, and their user object must be a
			// BrowsableDescription for this cast; any other value leaves object null and the row
			// gets empty text.
			object = (BrowsableDescription) ((DefaultMutableTreeNode) value).getUserObject();
		}

		// Determine the label for the item to be displayed.
		treeCell.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// The delegate call just above has already applied selection, focus and default text; the
		// text and icon set here overwrite what it chose.
		if (object != null) {
			treeCell.setText(object.getDisplayName());
		}
		else {
			treeCell.setText("");
		}

		// The icon is requested even when object is null, so ApiIcons decides what non-node values
		// show.
		Icon icon = ApiIcons.getDescriptionIcon(object);
		treeCell.setIcon(icon);

		return treeCell;
	}

	/**
	 * Clears the node, removes all children.
	 */
	public void clear() {

		// Works on the inherited fields directly: when a child list exists it is emptied and this
		// node's parent link is dropped; a node whose child list was never created is left
		// unchanged.
		if (children != null) {
			children.clear();
			parent = null;
		}
	}
	
	/**
	 * Copies the content of this node to the system clipboard.
	 */
	public void copyToClipboard() {
		// An empty snippet is still placed on the clipboard; the owner argument is null, so
		// nothing is told when the clipboard contents are later replaced.
		String toCopy = getCopyData();
		if (toCopy != null) {
			StringSelection text = new StringSelection(toCopy);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, null);			
		}
	}
	
	protected String getCopyData() {
		StringBuffer buffer = new StringBuffer();
		// A fresh buffer per call; copyData may write the parent's prefix into it before this
		// node's own text.
		copyData(this, buffer);
		return buffer.toString();
	}

	/**
	 * Copies the content of the description to the text area.
	 * 
	 * @param node node with data
	 * @param buffer the buffer
	 */
	protected static void copyData(BrowsableTreeNode node, StringBuffer buffer) {

		if (node == null) {
			return;
		}

		// The parent must itself be a BrowsableTreeNode and every user object a
		// BrowsableDescription, or these casts throw; a root node has no parent and so no parent
		// description.
		BrowsableTreeNode parent = (BrowsableTreeNode) node.getParent();
		BrowsableDescription descParent = null;
		if (parent != null) {
			descParent = (BrowsableDescription) parent.getUserObject();
		}
		BrowsableDescription desc = (BrowsableDescription) node.getUserObject();

		// A non-null autocompletion code takes precedence over every kind-specific template below,
		// including for the parent when it is written by recursion.
		if (desc.getAutocompletionCode() != null) {
			buffer.append(desc.getAutocompletionCode());
		} 
		else if ((Object) desc instanceof ConstructorDescription) {
			ConstructorDescription cd = (ConstructorDescription) (Object) desc;
			// Example: constructor Foo with parameters (string a, number b) gives var myFoo = new
			// Foo(<|>?string_a , ?number_b), each parameter written as ? + type + _ + name and
			// joined by " , "; with no parameters it gives new Foo(<|>).
			String var = "my" + desc.getName();
			StringBuffer toInsert = buffer;
			toInsert.append("var " + var + " = new " + desc.getName() + "(<|>");
			Collection params = cd.getParameters();
			Iterator iter = params.iterator();
			while (iter.hasNext()) {
				ParameterDescription pd = (ParameterDescription) iter.next();
				toInsert.append("?" + pd.getType() + "_" + pd.getName());
				if (iter.hasNext()) {
					toInsert.append(" , ");
				}
			}
			toInsert.append(")");
		}
		else if (desc instanceof MethodDescription) {

			StringBuffer txt = buffer;
			// Prefix the call with the parent's code for parent types 0 and 4
			if (descParent instanceof ObjectDescription) {
				int type = ((ObjectDescription) descParent).getType();
				if (type == ObjectDescription.TYPE_FUNCTIONS || type == ObjectDescription.TYPE_MODULE) {
					// For a module parent named M this writes System.getModule("M"). first, so a
					// method run with parameter (string x) becomes
					// System.getModule("M").run(<|>?string_x); other parent kinds add no prefix.
					copyData(parent, buffer);
				}
			}

			txt.append(desc.getName() + "(<|>");
			Vector list = ((MethodDescription) desc).getParameters();
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				ParameterDescription par = (ParameterDescription) iter.next();
				txt.append("?" + par.getType() + "_" + par.getName());
				if (iter.hasNext()) {
					txt.append(" , ");
				}
			}
			txt.append(")");
		}
		else if (desc instanceof AttributeDescription) {
			// Attributes copy as their bare name, with no prefix from the parent.
			buffer.append(desc.getName());
		}
		else if (desc instanceof ObjectDescription) {
			// A functions object ends with a dot ready for a member, a plain object gets a
			// complete declaration line with a my-prefixed variable, and a module gets a getModule
			// call ending in a dot; any other object type appends nothing.
			switch (((ObjectDescription) desc).getType()) {

			case ObjectDescription.TYPE_FUNCTIONS:
				buffer.append(desc.getName() + ".");
				break;
			case ObjectDescription.TYPE_OBJECT: {
				String var = "my" + desc.getName();
				buffer.append("var " + var + " = new " + desc.getName() + "() ;\n");
				break;
			}
			case ObjectDescription.TYPE_MODULE: {
				buffer.append("System.getModule(\"" + desc.getName() + "\")" + ".");
				break;
			}
			default:break;
			}
		}
		else if (desc instanceof EnumerationDescription) {
			EnumerationDescription myEnum = (EnumerationDescription) desc;
			// Create example code
			StringBuffer txt = buffer;
			// With values A and B the result is this line, then if (test.equals("A")) {…} else if
			// (test.equals("B")) {…} and a final newline, each block holding the value's
			// description as a comment; an empty value list leaves only this line.
			txt.append("var test = <[REPLACE_STRING_HERE]> ;\n");

			Vector list = myEnum.getPossibleValues();
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				PossibleValue pv = (PossibleValue) iter.next();
				txt.append("if (test.equals(\"" + pv.getName() + "\")) {\n");
				txt.append("\t/*" + pv.getDescrption() + "*/\n");
				txt.append("}");
				if (iter.hasNext()) {
					txt.append(" else ");
				}
				else {
					txt.append("\n");
				}
			}
		}
	}
}

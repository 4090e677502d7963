package ch.dunes.gui.workflow.diff;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

/**
 * The differences between the items of two versions of a workflow, matched by item name: items
 * only in the right workflow are added, items only in the left one removed, and items in both
 * whose kind, display name or following items differ are changed.
 */
public class WorkflowDiff {

	public static final int ADDED = 1;
	public static final int REMOVED = 2;
	public static final int CHANGED = 3;

	/**
	 * One difference: the item name, its kind of change and the item on each side (null on the
	 * side that lacks it).
	 */
	public static class Element {
		private final int type;
		private final String itemName;
		private final WorkflowItem leftItem;
		private final WorkflowItem rightItem;

		public Element(int type, String itemName, WorkflowItem leftItem, WorkflowItem rightItem) {
			this.type = type;
			this.itemName = itemName;
			this.leftItem = leftItem;
			this.rightItem = rightItem;
		}

		public int getType() {
			return type;
		}

		public String getItemName() {
			return itemName;
		}

		public WorkflowItem getLeftItem() {
			return leftItem;
		}

		public WorkflowItem getRightItem() {
			return rightItem;
		}

		public String toString() {
			return (type == ADDED ? "+ " : type == REMOVED ? "- " : "* ") + itemName;
		}
	}

	private final Vector<Element> elements = new Vector<Element>();

	/**
	 * Either workflow may be null, which counts as a workflow without items.
	 */
	public WorkflowDiff(Workflow left, Workflow right) {
		Map<String, WorkflowItem> leftItems = itemsByName(left);
		Map<String, WorkflowItem> rightItems = itemsByName(right);
		for (Map.Entry<String, WorkflowItem> entry : leftItems.entrySet()) {
			WorkflowItem rightItem = rightItems.get(entry.getKey());
			if (rightItem == null) {
				elements.add(new Element(REMOVED, entry.getKey(), entry.getValue(), null));
			} else if (!sameItem(entry.getValue(), rightItem)) {
				elements.add(new Element(CHANGED, entry.getKey(), entry.getValue(), rightItem));
			}
		}
		for (Map.Entry<String, WorkflowItem> entry : rightItems.entrySet()) {
			if (!leftItems.containsKey(entry.getKey())) {
				elements.add(new Element(ADDED, entry.getKey(), null, entry.getValue()));
			}
		}
	}

	public Vector<Element> getElements() {
		return elements;
	}

	private static Map<String, WorkflowItem> itemsByName(Workflow workflow) {
		Map<String, WorkflowItem> items = new LinkedHashMap<String, WorkflowItem>();
		if (workflow != null && workflow.getWorkflowItems() != null) {
			for (WorkflowItem item : workflow.getWorkflowItems()) {
				items.put(item.getName(), item);
			}
		}
		return items;
	}

	private static boolean sameItem(WorkflowItem a, WorkflowItem b) {
		return a.getClass() == b.getClass()
				&& Objects.equals(a.getDisplayName(), b.getDisplayName())
				&& Objects.equals(nameOf(a.getOutItem()), nameOf(b.getOutItem()))
				&& Objects.equals(nameOf(a.getCatchItem()), nameOf(b.getCatchItem()));
	}

	private static String nameOf(WorkflowItem item) {
		return item == null ? null : item.getName();
	}
}

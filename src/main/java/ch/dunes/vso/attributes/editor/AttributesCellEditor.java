/*
 * Renders and edits the cells of an attribute table whose model is an AttributesView, sending each
 * cell down one of three paths. A value equal to AttributesView.LoadingObject shows a shared
 * loading label. An attribute linked to a configuration element shows a panel with a link button
 * that calls the delegate to navigate to that element. Any other attribute is drawn by an Editor
 * cached per type string, which gets the cell value and, when both sides allow it, the delegate's
 * factory. getTableCellEditorComponent records the editor it prepares, and getCellEditorValue and
 * stopCellEditing read it, so editing must start through that method.
 */
package ch.dunes.vso.attributes.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.ArrayEditor;
import ch.dunes.gui.editor.Editor;
import ch.dunes.gui.editor.EditorFactory;
import ch.dunes.gui.editor.FactoryEditor;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.Attribute;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;
import ch.dunes.vso.state.ConfigurationElementStateHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Hashtable;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class AttributesCellEditor extends AbstractCellEditor implements TableCellEditor,
		TableCellRenderer, ActionListener {

	/**
	 * Shares the attributes view's resource bundle; here it supplies only the loading cell text.
	 */
	private static Localizator _localizator = new Localizator(
			AttributesCellEditor.class.getClassLoader(),
			"ch/dunes/vso/attributes/editor/AttributesView");

	/**
	 * The three borders are static and lazily created by getFieldBorder and getNormalFieldBorder,
	 * so every instance hands out the same objects.
	 */
	static private Border fieldEditBorder;

	static private Border fieldNonEditBorder;

	static private Border fieldBorderNormal;

	/**
	 * Editor prepared by the last getTableCellEditorComponent call; null until the first edit.
	 */
	private Editor currentEditor;

	private String currentEditedType;

	/**
	 * Type string to Editor cache; one editor per distinct type serves both rendering and editing.
	 */
	private Hashtable editorMap = new Hashtable();

	private AttributesCellDelegate cellDelegate;

	private JLabel linkedLabel;

	/**
	 * Link target read by the link button when it is clicked, so it is the element resolved by the
	 * most recent getLinkedComponent call; null when that lookup failed.
	 */
	private ConfigurationElement toSelect;

	private String toSelectKey;

	/**
	 * One label reused for every loading cell; only its opacity and background change per call.
	 */
	private JLabel loadingComponent;

	public AttributesCellEditor(AttributesCellDelegate delegate) {

		// Rejected here because factory lookups, useFactory checks and navigation all dereference
		// the delegate without checking.
		if (delegate == null) {
			throw new NullPointerException("delegate is null");
		}
		this.cellDelegate = delegate;
	}

	protected Component getLoadingComponent(boolean sel) {

		if (loadingComponent == null) {

			loadingComponent = new JLabel(_localizator.getResourceString("LOADING_CELL_TEXT"));
			loadingComponent.setFont(UIUtils.getListDisabledTextFont());
		}

		// Opaque only when selected so the selection color shows; otherwise the table background
		// shows through.
		if (sel) {
			loadingComponent.setOpaque(true);
			loadingComponent.setBackground(UIUtils.dunesBlueSelection);
		} else {
			loadingComponent.setOpaque(false);
		}

		return loadingComponent;
	}

	protected Component getLinkedComponent(Attribute att, boolean isSelected) {

		// Panel, label and button are built anew on every call; only the label reference and link
		// target are kept in fields.
		JPanel linkedPanel = new JPanel(new BorderLayout());
		this.linkedLabel = new JLabel();
		this.linkedLabel.setForeground(UIUtils.dunesGrayText);

		linkedPanel.add(linkedLabel);

		Border in = new EmptyBorder(1, 1, 1, 1);

		linkedPanel.setBorder(in);
		
		linkedLabel.setFont(new Font(UIUtils.getFontFamilyName(), Font.ITALIC, 11));

		// The configuration element icon is scaled to fit 16 pixels so it fits a table row.
		ImageIcon icon = UIUtils.getIconImage(this, VCOIcons.CONFIGURATION.ELEMENT);
		Image img = icon.getImage();
		img = UIUtils.getImageFittingSize(img, 16);

		icon = new ImageIcon(img);

		JButton linkButton = new JButton(icon);

		linkButton.setBorderPainted(false);
		linkButton.setFocusPainted(false);
		linkButton.setFocusable(false);
		linkButton.setOpaque(false);
		linkButton.setBorder(new EmptyBorder(0, 0, 0, 4));

		linkButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (cellDelegate != null && toSelect != null) {
					cellDelegate.navigateConfigurationElement(toSelect, toSelectKey);
				}

			}
		});

		linkedPanel.add(linkButton, BorderLayout.WEST);

		// Cleared before the lookup so a throwing lookup leaves no target from an earlier cell and
		// the button does nothing.
		toSelect = null;
		toSelectKey = null;

		try {
			ConfigurationElement elm = cellDelegate.getFactory().getConfigurationElementForId(
					att.getConfigurationElementId());

			toSelect = elm;
			toSelectKey = null;

			// Found element: the label reads name and key, e.g. element "Mail" with key "host"
			// gives "Mail : host", and the tooltip gives category path then name.
			if (elm != null) {
				this.linkedLabel.setIcon(null);
				this.linkedLabel.setText(elm.getName() + " : "
						+ att.getConfigurationElementKey());

				toSelectKey = att.getConfigurationElementKey();
				this.linkedLabel.setToolTipText(elm.getCategoryPath() + " / " + elm.getName());
			} else {

				// the linked configuration element could not be found
				Icon warningIcon = UIUtils.getIconImage(
						ConfigurationElementStateHelper.class, VCOIcons.EVENTLOG.ERROR);
				linkedLabel.setIcon(warningIcon);
				linkedLabel.setText("Missing resource");
				linkedLabel.setToolTipText("");
			}

		} catch (Exception e) {

			Icon warningIcon = UIUtils.getIconImage(ConfigurationElementStateHelper.class,
					VCOIcons.EVENTLOG.ERROR);
			linkedLabel.setIcon(warningIcon);
			linkedLabel.setText("ERROR - " + e.getMessage());
		}

		if (isSelected) {
			linkedPanel.setOpaque(true);
			linkedPanel.setBackground(UIUtils.dunesBlueSelection);
		} else {
			linkedPanel.setOpaque(false);
		}

		return linkedPanel;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {

		// Cells being edited are always drawn as selected, whatever the table's selection state.
		isSelected = true;

		if (value == AttributesView.LoadingObject) {
			return getLoadingComponent(isSelected);
		}

		// Requires the table model to be an AttributesView; any other model fails with a
		// ClassCastException.
		Attribute att = ((AttributesView) table.getModel()).getAttributeAt(row);

		if (att.isUsingConfigurationElement()) {
			return getLinkedComponent(att, isSelected);
		}

		currentEditor = getEditorForType(att.getTypeAsString());

		// The editor is reset with no type qualifiers before every edit, since it is shared with
		// rendering.
		TypeQualifierValue[] tqvs = new TypeQualifierValue[] {};
		currentEditor.setupEditor(tqvs, null);
		currentEditedType = att.getTypeAsString();

		// A value of the wrong class for the editor is shown as empty instead of aborting the
		// edit.
		try {
			currentEditor.setEditorValue(value);
		} catch (ClassCastException e) {
			currentEditor.setEditorValue(null);
		}

		// The factory is passed only when the editor can take one and the delegate wants it used.
		if (currentEditor instanceof FactoryEditor && cellDelegate.useFactory()) {

			((FactoryEditor) currentEditor).setFactory(cellDelegate.getFactory());
		}

		// Editability comes from the view as a whole, not from the single attribute.
		boolean edit = ((AttributesView) table.getModel()).isEditable();

		if (att.isUsingConfigurationElement()) {
			edit = false;
		}

		return currentEditor.getComponent(edit, isSelected);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		// Same routing as the editor path, but the table's real selection state is kept.
		if (value == AttributesView.LoadingObject) {
			return getLoadingComponent(isSelected);
		}

		Attribute att = ((AttributesView) table.getModel()).getAttributeAt(row);

		if (att.isUsingConfigurationElement()) {
			return getLinkedComponent(att, isSelected);
		}

		// Any exception from editor lookup or rendering becomes a label with its message, so a bad
		// cell does not stop painting of the table.
		try {
			// we have to be robust to errors
			// it may be possible that a Tuple doesnt have the correct types
			// when the user deletes or changes the types sometimes
			// there can be ClassCastExceptions

			Editor view = getEditorForType(att.getTypeAsString());

			if (view == null) {
				return null; // unknown type
			}

			try {
				view.setEditorValue(value);
			} catch (ClassCastException e) {
				view.setEditorValue(null);
			}

			boolean edit = ((AttributesView) table.getModel()).isEditable();

			if (view instanceof FactoryEditor && cellDelegate.useFactory()) {

				((FactoryEditor) view).setFactory(cellDelegate.getFactory());
			}

			return view.getComponent(edit, isSelected);

		} catch (Exception e) {
			return new JLabel(e.getMessage());
		}
	}
	
	/**
	 * Called whenever any cached editor fires an action; empty here so subclasses can react to
	 * edits.
	 */
	protected void editorChanged() {}

	/**
	 * Returns an editor viewer used to display the value of the cell and edit
	 * the cell. Editors are cached per type.
	 */
	public Editor getEditorForType(String type) {

		if (type != null) {
			Editor editor = (Editor) editorMap.get(type);

			// On a cache miss the editor is created once and gets its action listener once, so
			// listeners never pile up on repeated lookups.
			if (editor == null) {

				editor = EditorFactory.getSharedFactory().createEditorForType(type);
				editor.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						editorChanged();
					}
				});

				editorMap.put(type, editor);
			}

			// Array editors get their element type on every lookup, e.g. "Array/string" sets
			// generic type "string"; the prefix check here is case sensitive.
			if (editor instanceof ArrayEditor) {

				if (type.startsWith("Array/")) {

					// we delete the array part !
					String subtype = type
							.substring("Array/".length());

					((ArrayEditor) editor).setGenericType(subtype);
				}
			}

			return editor;
		}

		// A null type is refused with a NullPointerException rather than cached.
		throw new NullPointerException("Type is null !");
	}

	/**
	 * Implementation of the CellEditor method
	 */
	public Object getCellEditorValue() {

		// Null before any edit has started.
		if (currentEditor == null)
			return null;

		return currentEditor.getEditorValue();
	}

	public boolean isCellEditable(EventObject anEvent) {

		// the default behaviour is to edit a cell when the source of the event
		// is the
		// JTable, the number of click is 2 and the editor for the cell has a
		// defined
		// click count.
		// We don't want to lose click, so we check the click count when the
		// event is a
		// MouseEvent; we accept the 2 clicks needed by the browser editor
		// click any made once and once only.

		if (anEvent instanceof MouseEvent) {
			// Takes the row under the mouse; assumes the event source is a JTable backed by an
			// AttributesView.
			JTable t = (JTable) anEvent.getSource();
			int row = t.rowAtPoint(((MouseEvent) anEvent).getPoint());
			Attribute att = ((AttributesView) t.getModel()).getAttributeAt(row);

			Editor view = getEditorForType(att.getTypeAsString());

			// Editing starts only once the click count reaches the editor's own threshold, e.g. an
			// editor with clickCount 2 ignores a single click.
			return (((MouseEvent) anEvent).getClickCount() >= view.clickCount());
		}
		// Non-mouse events such as key strokes always start editing.
		return true;
	}

	public boolean stopCellEditing() {

		if (currentEditor != null) {
			// The editor finishes its edit before super notifies listeners, which then read
			// getCellEditorValue and so see the final value.
			currentEditor.endEdition();
		}

		return super.stopCellEditing();
	}

	public void actionPerformed(ActionEvent e) {
		// stop editing when an action is delivered
		this.stopCellEditing();
	}

	public String getResourceString(String key) {

		// the key itself is returned, not a localized string
		return key;
	}
	
	/**
	 * Edit and non-edit borders differ only in line color; both keep 3 pixels of padding on the
	 * left and right inside the line.
	 */
	public static Border getFieldBorder(boolean edit) {

		if (edit) {

			if (fieldEditBorder == null) {

				Border in = new EmptyBorder(0, 3, 0, 3);
				Border out = new LineBorder(UIUtils.dunesGrayBorder);

				fieldEditBorder = new CompoundBorder(out, in);
			}

			return fieldEditBorder;
		}

		if (fieldNonEditBorder == null) {

			Border in = new EmptyBorder(0, 3, 0, 3);
			Border out = new LineBorder(UIUtils.dunesGray50);

			fieldNonEditBorder = new CompoundBorder(out, in);
		}

		return fieldNonEditBorder;
	}
	/**
	 * Plain 4 pixel horizontal padding with no line.
	 */
	public static Border getNormalFieldBorder() {
		if (fieldBorderNormal == null) {
			fieldBorderNormal = new EmptyBorder(0, 4, 0, 4);
		}
		return fieldBorderNormal;
	}
}

/*
 * Shows a typed SDK reference as a clickable button, lets the user choose one object from a
 * dialog, and reports whether a required value is missing. Type qualifiers passed to setupEditor
 * supply either a fixed list of FinderResults or a query string, and selectElement reads that
 * state to fill the chooser. A chosen object is stored by its "name" attribute, the clear button
 * resets the value to TypeConverter.NULL_OBJECT, and both paths notify registered ActionListeners.
 * Each setEditorValue or invalidateTitle call re-runs validateInput, which decides whether the red
 * error button at the east edge is shown.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.type.qualifier.TQMandatory;
import ch.dunes.model.type.qualifier.TQSDKQuery;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.FinderResultListPanel;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;

import org.jboss.logging.Logger;

public class SDKEnumerationEditor extends BaseEditor implements FactoryEditor
{
	/**
	 * Holds a FinderResult, a String name, TypeConverter.NULL_OBJECT or null; a chooser selection
	 * stores the name String, not the FinderResult itself.
	 */
	private Object internalValue;

	private JButton button;
	private JButton clearButton;
	private String type;
	private IVSOFactoryClient factory;

	/**
	 * Rebuilt on every setupEditor(tqv, map) call and read again by validateInput on each value
	 * change.
	 */
	private Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();
	/**
	 * Non-null only when a TQGenericEnumeration qualifier produced an array; while set,
	 * selectElement lists these entries and skips the server query.
	 */
	protected Vector<FinderResult> possibleValues;
	/**
	 * Value of the last TQSDKQuery qualifier seen, or null when none is present.
	 */
	private String queryString;

	private String errorString = null;

	private JButton errorComponent;
	/**
	 * Tracks whether the error button is shown, so refresh only touches the component when the
	 * state actually changes.
	 */
	private boolean errorActivated;

	private JPanel insidePanel;

	private Map<String, ?> ognlMap;

	public SDKEnumerationEditor(String type)
	{
		super(new BorderLayout());
		setOpaque(false);
		this.type = type;

		// Inside Panel
		insidePanel = new JPanel(new BorderLayout());
		insidePanel.setOpaque(false);

		// Select Button
		button = UIUtils.getActionButton(
			"NOTHING",
			"select", null, null); //$NON-NLS-1$
		button.setBorder(new EmptyBorder(0, 4, 0, 4));
		button.setOpaque(false);
		button.setBackground(UIUtils.dunesControlBackground);
		button.setToolTipText(type);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				selectElement();
			}

		});
		insidePanel.add(button);

		// Clear Button
		clearButton = createActionButtons(
			"/ch/dunes/gui/graphics/buttons/clean_12x12.png", "clear"); //$NON-NLS-1$ //$NON-NLS-2$
		clearButton.setFocusable(false);

		clearButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				unlinkElement();
			}

		});

		insidePanel.add(clearButton, BorderLayout.EAST);
		add(insidePanel);

		// Error Button
		setupErrorComponent();

		// Runs last because it writes to button and clearButton and calls refresh, which uses
		// errorComponent; with no qualifiers yet, the initial state has no error.
		setEditorValue(TypeConverter.NULL_OBJECT);
	}

	private JButton createActionButtons(String iconName, String cmd)
	{
		JButton button = new JButton(UIUtils.getIconImage(this, iconName));
		button.setFocusPainted(false);
		button.setPreferredSize(new Dimension(18, 18));
		button.setMaximumSize(new Dimension(18, 18));
		button.setActionCommand(cmd);
		button.setBorder(UIUtils.getBevelButtonBorder());
		button.setFocusable(false);

		return button;
	}

	@Override
	public JComponent getComponent(boolean editableMode, boolean isSelected)
	{
		if (editableMode)
		{
			insidePanel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		}
		else
		{
			insidePanel.setBorder(new EmptyBorder(1, 1, 1, 1));
		}

		setBorder(null);

		button.setEnabled(editableMode);
		clearButton.setVisible(editableMode);

		if (isSelected)
		{
			setOpaque(true);
			setBackground(UIUtils.dunesBlueSelection);
		}
		else
		{
			setOpaque(false);
		}

		return this;
	}

	@Override
	public void setEditorValue(Object val)
	{
		// The button text depends on the value's kind: a FinderResult shows its "name", a String
		// shows itself, NULL_OBJECT or null show the not-set text, and anything else shows "?".
		String txt = getNotSetDisplayText();
		internalValue = val;
		if (internalValue != null)
		{
			if (internalValue instanceof FinderResult)
			{
				txt = ((FinderResult) internalValue).get("name"); //$NON-NLS-1$
			}
			else if (internalValue instanceof String)
			{
				txt = (String) internalValue;
			}
			else if (internalValue instanceof TypeConverter.NullObject)
			{
				txt = getNotSetDisplayText();
			}
			else
			{
				txt = "?"; //$NON-NLS-1$
			}
		}

		// The check is by identity, so a plain null value still leaves the clear button enabled.
		clearButton.setEnabled(internalValue != TypeConverter.NULL_OBJECT);
		button.setText(txt);

		errorString = validateInput(getEditorValue());
		refresh();
	}

	@Override
	public Object getEditorValue()
	{
		return internalValue;
	}

	@Override
	public void endEdition()
	{
	}

	@Override
	public int clickCount()
	{
		return 1;
	}

	@Override
	public void setEditable(boolean f)
	{
		button.setEnabled(f);
		clearButton.setVisible(f);
	}

	public void selectElement()
	{
		// Chooser
		Window win = UIUtils.getParentWindow(button);

		// Switches the button to a loading state, builds the list panel from the factory's finder
		// attributes, loads candidates in a process dialog, then shows the chooser. If the list
		// panel cannot be built, the old text is restored and nothing else happens.
		Collection elements = null;

		// Save the current Text
		String oldText = button.getText();
		button.setText("Loading..."); //$NON-NLS-1$
		button.setEnabled(false);

		GenericListPanel list = null;

		try
		{
			FinderAttribute[] finderAttributes = factory.getAttributesForType(type);
			Icon icon = ModuleInfoHelper.getIconForType(factory, type);
			list = new FinderResultListPanel(type, finderAttributes, icon);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			button.setText(oldText);
			button.setEnabled(true);
			return;
		}

		Processable proc = new Processable()
		{
			@Override
			public Object execute() throws Exception
			{
				Collection objects = null;
				Thread.sleep(500);
				objects = new Vector();

				// A fixed enumeration takes precedence over the query, and entries whose type
				// differs from the editor type (ignoring case) are dropped. For example, with type
				// "VM", an entry of type "vm" is kept but one of type "Host" is skipped.
				if (possibleValues != null)
				{
					for (FinderResult object : possibleValues)
					{
						String objectType = object.getType();
						if (objectType != null && objectType.equalsIgnoreCase(type))
						{
							objects.add(object);
						}
						else
						{
							System.out.println("Not a good object : " + object //$NON-NLS-1$
									+ " needs : " + type); //$NON-NLS-1$
						}
					}
				}
				else
				{
					// Without a fixed list, asks the factory for objects of this type matching
					// queryString, evaluated in the server context.
					List elms = factory.find(type, queryString, ConvertorContext.SERVER_CONTEXT).getElements();
					if (elms != null)
					{
						objects.addAll(elms);
					}
				}
				return objects;
			}
		};

		try
		{
			elements = (Collection) ProcessDialog.executeProcess(win, proc,
					"Loading...", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failed load leaves elements null, so the chooser still opens with whatever the
			// list panel does with null.
			elements = null;
		}
		finally
		{
			button.setText("Selecting..."); //$NON-NLS-1$
			button.setEnabled(true);
		}

		list.setElements(elements);

		GenericChooser chooser = new GenericChooser(list, false, type);

		// / show chooser
		Collection result = chooser.show(win);
		button.setText(oldText);

		DunesObject object = null;

		// object found return it
		if (result != null && result.size() > 0)
		{
			// Only the first selected entry is used, and its "name" string becomes the new value
			// before listeners are notified.
			FinderResult ret = (FinderResult) result.iterator().next();
			setEditorValue(ret.get("name"));
			fireActionPerformed();
		}
		else
		{
			// / no object selected on the chooser, invalidate title
			invalidateTitle();
		}
	}

	/**
	 * invalidate the title of the button.
	 */
	@Override
	public void invalidateTitle()
	{
		String txt = getNotSetDisplayText();
		if (internalValue != null)
		{
			if (internalValue instanceof TypeConverter.NullObject)
			{
				txt = getNotSetDisplayText();
			}
			else
			{
				// Non-null, non-NULL_OBJECT values take their text from the shared ModelObjectInfo
				// display name rather than from the "name" attribute, and the tooltip is set to
				// the same text.
				txt = ModelObjectInfo.getSharedInfo().getDisplayableName(
					internalValue);
			}
		}

		button.setText(txt);
		button.setToolTipText(txt);

		// Update error state
		errorString = validateInput(getEditorValue());
		refresh();
	}

	/**
	 * when the unlink button is selected, clear the value
	 */
	public void unlinkElement()
	{
		// Notifies listeners after the reset, so they read NULL_OBJECT and see any "required"
		// error that validation produces.
		setEditorValue(TypeConverter.NULL_OBJECT);
		fireActionPerformed();
	}

	/**
	 * Set the factory used to look up elements
	 */
	@Override
	public void setFactory(IVSOFactoryClient factory)
	{
		this.factory = factory;
	}

	// Action performer support

	protected EventListenerList listenerList = new EventListenerList();
	protected String actionCommand;

	@Override
	public void setActionCommand(String val)
	{
		actionCommand = val;
	}

	@Override
	public void addActionListener(ActionListener l)
	{
		listenerList.add(ActionListener.class, l);
	}

	@Override
	public void removeActionListener(ActionListener l)
	{
		listenerList.remove(ActionListener.class, l);
	}

	public void fireActionPerformed()
	{
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				actionCommand);

		Object[] listeners = listenerList.getListenerList();

		// EventListenerList stores alternating class and listener entries, so the loop steps by
		// two from the end. With two listeners the array has four slots, and i takes 2 then 0, so
		// the listener added last is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ActionListener.class)
			{
				((ActionListener) listeners[i + 1]).actionPerformed(ae);
			}
		}
	}

	@Override
	public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap)
	{
		// Replaces the qualifier list as a whole under the list's lock; a null array leaves it
		// empty, which clears any query and fixed list in setupEditor().
		synchronized (qualifierValues)
		{
			qualifierValues.clear();
			if (tqv != null)
			{
				Collections.addAll(qualifierValues, tqv);
			}
		}
		this.ognlMap = ognlMap;
		setupEditor();
	}

	private void setupEditor()
	{
		// Evaluates each qualifier against the factory and OGNL map in remote mode. A conversion
		// failure is printed and that qualifier is skipped, while the others are still applied.
		Object[] arrayOfPossible = null;
		boolean hasQuery = false;
		if (qualifierValues != null)
		{
			for (TypeQualifierValue tqv : qualifierValues)
			{
				try
				{
					if (tqv.getTypeQualifier() instanceof TQSDKQuery)
					{
						hasQuery = true;
						queryString = tqv.getValue(
							factory,
							ognlMap,
							false,
							new ConvertorContext(ConvertorContext.Mode.Remote))
								.toString();
					}
					else if (tqv.getTypeQualifier() instanceof TQGenericEnumeration)
					{
						arrayOfPossible = (Object[]) tqv.getValue(
							factory,
							ognlMap,
							false,
							new ConvertorContext(ConvertorContext.Mode.Remote));
					}
				}
				catch (ValueConvertionException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Without this reset, a query from an earlier setup would survive when the new qualifiers
		// contain none.
		if (!hasQuery)
		{
			queryString = null;
		}

		if (arrayOfPossible != null)
		{
			possibleValues = new Vector<FinderResult>();
			for (Object object : arrayOfPossible)
			{
				// Each array element is cast to FinderResult; the array produced by the qualifier
				// is expected to hold only such objects.
				possibleValues.add((FinderResult) object);
			}
		}
		else
		{
			possibleValues = null;
		}
	}

	@Override
	public void revalidateEditor()
	{
		// Re-evaluates the stored qualifiers with the current factory and OGNL map, which can
		// change the query or the fixed list without new qualifiers.
		setupEditor();
	}

	@Override
	public void selectAll()
	{
		// not implemented
	}

	private void setErrorButtonAnbled(boolean b)
	{
		errorActivated = b;
		errorComponent.setVisible(b);
		// Marks the layout invalid so the east slot grows or shrinks when the icon appears or
		// disappears.
		invalidate();
	}

	/**
	 * show or hide the error button according to the current error
	 */
	public void refresh()
	{
		if (errorString != null)
		{
			if (!errorActivated)
			{
				setErrorButtonAnbled(true);
			}
		}
		else
		{
			if (errorActivated)
			{
				setErrorButtonAnbled(false);
			}
		}
	}

	/**
	 * build the error button
	 */
	private void setupErrorComponent()
	{
		errorComponent = new JButton(UIUtils
				.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
		errorComponent.setBorder(new EmptyBorder(2, 4, 0, 0));
		errorComponent.setHorizontalAlignment(JButton.CENTER);
		errorComponent.setVerticalAlignment(JButton.CENTER);
		errorComponent.setForeground(UIUtils.dunesControlBackground);
		errorComponent.setVisible(false);
		errorComponent.setBackground(UIUtils.dunesControlBackground);
		// A click opens a popup that shows errorString next to the icon.
		errorComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		errorComponent.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				popupMenuButton();
			}
		});
		errorComponent.setFocusable(false);
		this.add(errorComponent, BorderLayout.EAST);
	}

	/**
	 * open the popupmenu button
	 */
	private void popupMenuButton()
	{
		JPopupMenu popupMenu = UIUtils.getContextualMenu();
		popupMenu.setBorder(new EmptyBorder(0, 0, 0, 0));

		Color base = new Color(255, 255, 255);

		JLabel label = new JLabel(errorString);
		label.setForeground(new Color(255, 0, 0));
		label.setBackground(base);
		label.setOpaque(true);
		Border inB = new EmptyBorder(0, 4, 0, 4);
		Border outB = new LineBorder(Color.black);
		label.setBorder(new CompoundBorder(outB, inB));
		label.setFont(UIUtils.getNormalTextFont());

		popupMenu.add(label);

		Rectangle bnd = errorComponent.getBounds();
		Insets in = errorComponent.getInsets();
		// Places the popup 5 pixels past the icon's right edge. For example, bounds x=100,
		// width=16 and left inset 0 give x=121.
		Point pos = new Point(bnd.x - in.left + bnd.width + 5, bnd.y + 0
				- in.bottom);

		popupMenu.revalidate();
		popupMenu.setSize(popupMenu.getPreferredSize());

		// Check if good location
		Point test = new Point(pos.x + popupMenu.getWidth(), pos.y
				+ popupMenu.getHeight());

		// Only the popup's far corner is converted to screen coordinates for the edge test, while
		// pos stays relative to this editor for show().
		SwingUtilities.convertPointToScreen(test, this);

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

		// If the popup would pass the right or bottom screen edge, it is moved back by its own
		// width or height, flipping it to the other side of the anchor point.
		if (test.x >= d.width)
		{
			pos.x = pos.x - popupMenu.getWidth();
		}

		if (test.y >= d.height)
		{
			pos.y = pos.y - popupMenu.getHeight();
		}

		popupMenu.show(this, pos.x, pos.y);
		popupMenu.grabFocus();
	}

	/**
	 * Validate the input (check if <code>TQMandatory</code> is not a null object)
	 * 
	 * @param input
	 *            the input
	 * @return the error String that comes from the <code>TQMandatory</code> typeQualifier, null if no error
	 */
	public String validateInput(Object input)
	{
		// Returns the message of the first TQMandatory qualifier that fails: a required value that
		// is null or equals NULL_OBJECT gives "This field is required.", and an OGNL evaluation
		// failure gives its message. Qualifiers with no resolved TypeQualifier are only logged,
		// and an empty list always yields null.
		for (TypeQualifierValue qualifierValue : qualifierValues)
		{
			TypeQualifier qualifier = qualifierValue.getTypeQualifier();
			if (qualifier instanceof TQMandatory)
			{
				try
				{
					boolean mandatory = qualifierValue.getBooleanValue(factory,
							ognlMap);
					if (mandatory && (input == null
							|| TypeConverter.NULL_OBJECT.equals(input)))
					{
						return "This field is required."; //$NON-NLS-1$
					}

				}
				catch (ValueConvertionException e)
				{
					return "OGNL Error : " + e.getMessage(); //$NON-NLS-1$
				}
			}
			else
			{
				if (qualifier == null)
				{
					Logger.getLogger(ValidatedDocument.class).warn(
						"Unable to find TypeQualifier with name : " //$NON-NLS-1$
								+ qualifierValue.getName());
				}

			}
		}

		return null;
	}

}

/*
 * Provides an editor that shows one file attachment value as a label with upload, download and
 * clear buttons, plus a red error button that appears when validation fails. setEditorValue stores
 * the value, enables or disables the actions, and calls invalidateTitle. invalidateTitle rebuilds
 * the label, reruns validateInput against the stored type qualifiers, and lets refresh show or
 * hide the error button. Until setupEditor supplies qualifier values, the qualifier list is empty
 * and every value passes validation. Upload and download open a file chooser in the remembered
 * directory, run the transfer inside a ProcessDialog, and send failures to the exception center.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.fileattachment.FileAttachment;
import ch.dunes.model.fileattachment.FileAttachmentHelper;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.type.qualifier.TQMandatory;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

import org.jboss.logging.Logger;

/**
 * Editor of a file attachment
 */
public class FileAttachmentEditor extends BaseEditor
	implements FactoryEditor 
{

	//
	// variables
	//
	private static Localizator _localizator = new Localizator(
			FileAttachmentEditor.class.getClassLoader(),
			"ch/dunes/gui/editor/Editors");
	/**
	 * Holds either TypeConverter.NULL_OBJECT or the last value passed to setEditorValue; this
	 * class never stores null here, because setEditorValue replaces null with the marker.
	 */
	protected Object internalValue;
	protected JLabel faLabel;
	protected JPanel buttonPanel;
		
	/**
	 * Passed to every qualifier evaluation; it stays null until setFactory is called.
	 */
	protected IVSOFactory factory;
	/**
	 * Qualifier values from the last public setupEditor call; validateInput scans them for a
	 * mandatory flag and setupEditor reads enumerations from them.
	 */
	protected java.util.Vector<TypeQualifierValue> qualifierValues = new java.util.Vector<TypeQualifierValue>();
	/**
	 * Copy of the array from the last enumeration qualifier that evaluated without an exception,
	 * or null if that array was null or no enumeration qualifier exists.
	 */
	protected java.util.Vector possibleValues;
	
	/**
	 * Result of the latest validateInput run in invalidateTitle; null means valid, refresh uses it
	 * to decide the error button's visibility, and the error popup displays it.
	 */
	private String errorString = null;
	private JButton errorComponent;
	/**
	 * Mirrors the error button's visibility, so refresh only toggles the button when the state
	 * actually changes.
	 */
	private boolean errorActivated;

	private JPanel insidePanel;
	/**
	 * Context map handed to qualifier evaluation together with the factory.
	 */
	private Map<String, ?> ognlMap;
	
	/* contextual action*/
	private Action action_upload = new AbstractAction(
		null,
		UIUtils.getIconImage(
			this, 
			"/ch/dunes/gui/graphics/buttons/upload_16x16.png" 
		)
	)
	{
		// Starts the chooser and transfer flow of uploadFile.
		public void actionPerformed(
			ActionEvent e
		) 
		{
			uploadFile();	
		}
		// Supplies the tooltip lazily: Swing buttons read the ShortDescription key of their action
		// for the tooltip, so the localized text is returned here instead of being stored in the
		// action.
		public Object getValue(String key)
		{
			if ("ShortDescription".equals(key))
			{
				return _localizator.getResourceString("UPLOAD_FILE");
			}
			return super.getValue(key);
		}
	
	};	
	
	/**
	 * Enabled only while a value is set (see setEditorValue); it uses the same lazy tooltip
	 * pattern as the upload action.
	 */
	private Action action_download = new AbstractAction(
		null,
		UIUtils.getIconImage(
			this, 
			"/ch/dunes/gui/graphics/buttons/download_16x16.png" 
		)
	)
	{
		public void actionPerformed(
			ActionEvent e
		) 
		{
			downloadFile();
		}
		public Object getValue(String key)
		{
			if ("ShortDescription".equals(key))
			{
				return _localizator.getResourceString("DOWNLOAD_FILE");
			}
			return super.getValue(key);
		}
	
	};	
	
	/**
	 * Clears through unlinkElement, which also notifies the action listeners.
	 */
	private Action action_clear = new AbstractAction(
		null,
		UIUtils.getIconImage(
			this, 
			"/ch/dunes/gui/graphics/buttons/clean_12x12.png" 
		)
	)
	{
		public void actionPerformed(
			ActionEvent e
		) 
		{
			unlinkElement();
		}
		public Object getValue(String key)
		{
			if ("ShortDescription".equals(key))
			{
				return _localizator.getResourceString("CLEAR");
			}
			return super.getValue(key);
		}
	
	};	
	
	
	
//
// Constuctor
//

	/**
	 * constructor
	 */
	protected FileAttachmentEditor()
	{
		// A border layout lets insidePanel fill the center while the error button sits in the east
		// slot.
		super (new BorderLayout());
		initialize();
	}
	
	protected void initialize()
	{
		insidePanel = new JPanel(new BorderLayout());
		insidePanel.setOpaque(false);
		setOpaque(false);
		faLabel = new JLabel("NOTHING");
		faLabel.setFont(
			UIUtils.getNormalTextFont()
		);
		faLabel.setForeground(
			UIUtils.dunesGrayText
		);
		faLabel.setBorder(
			new EmptyBorder(0,4,0,4)
		);
		insidePanel.add(faLabel);
		// Three equal cells, one per action, in the order upload, download, clear.
		buttonPanel = new JPanel(new GridLayout(1,3));	
		
		buttonPanel.add(createActionButtons(action_upload));
		buttonPanel.add(createActionButtons(action_download));
		buttonPanel.add(createActionButtons(action_clear));
		insidePanel.add(
			buttonPanel,
			BorderLayout.EAST
		);
		add(insidePanel);
		// Puts the error button in the editor's own east slot, outside insidePanel, so hiding
		// buttonPanel in display mode leaves it visible.
		setupErrorComponent();
		
		// force disable state
		setEditorValue(TypeConverter.NULL_OBJECT);
	}

	/**
	 * Wraps an action in an 18 by 18 bevel button that never takes focus; the action's enabled
	 * state and tooltip then drive the button.
	 */
	private JButton createActionButtons(Action action) 
	{
		JButton button = new JButton(action);
		button.setFocusPainted(false);
		setFocusable(false);
		button.setPreferredSize(new Dimension(18,18));
		button.setMaximumSize(new Dimension(18,18));
		button.setBorder(
			UIUtils.getBevelButtonBorder()
		);
		button.setFocusable(false);
		return button;
	}

	/**
	 * Get the component to renderer the value.
	 * @param editableMode true to render as a editor
	 * @param isSelected true to render as selected component 
	 * @return the component to use for renderer
	 */
	public JComponent getComponent(
		boolean editableMode,
		boolean isSelected
	)
	{
		if (editableMode)
		{
			insidePanel.setBorder(
				new LineBorder(UIUtils.dunesGrayBorder)
			);
		}
		else
		{
			insidePanel.setBorder(
				new EmptyBorder(1,1,1,1)
			);

		}
		// In display mode only the buttons are hidden; the label keeps showing the attachment.
		buttonPanel.setVisible(editableMode);
		
		// Selected rows get the opaque selection background; otherwise the editor stays
		// transparent so the parent's background shows through.
		if (isSelected)
		{
			setOpaque(true);
			setBackground(
				UIUtils.dunesBlueSelection
			);
		}
		else
			setOpaque(false);
		// Returns the editor itself, so one instance serves both rendering and editing.
		return this;
	}
	
	/**
	 * Null is normalized to NULL_OBJECT so the identity checks below have only one empty case.
	 * Upload stays enabled in every state, while clear and download need a value. Example:
	 * setEditorValue(null) stores NULL_OBJECT, disables clear and download, and shows the not-set
	 * text.
	 */
	public void setEditorValue(Object val)
	{
		if (val == null)
		{
			val = TypeConverter.NULL_OBJECT;
		}
		this.internalValue = val;
		action_clear.setEnabled(
			internalValue != TypeConverter.NULL_OBJECT
		);
		action_upload.setEnabled(
			true				
		);
		action_download.setEnabled(
			internalValue != TypeConverter.NULL_OBJECT				
		);
		invalidateTitle();
	}

	public void invalidateTitle() 
	{
		// A FileAttachment named report.pdf of type application/pdf reads "report.pdf
		// (application/pdf)" with the MIME type as tooltip; the null marker keeps the not-set
		// text, and any other object also keeps the "click to select" tooltip.
		String txt = this.getNotSetDisplayText();
		String tt = "click to select";
		if (internalValue != null)
		{
			if (internalValue instanceof TypeConverter.NullObject)
			{
				txt =this.getNotSetDisplayText();
			}
			else if (internalValue instanceof FileAttachment)
			{
				FileAttachment fa = (FileAttachment)internalValue;
				txt = fa.getName() + " (" + fa.getMimeType() + ")";
				tt = fa.getMimeType();
			}
		}
		faLabel.setText(txt);
		faLabel.setToolTipText(tt);
		// Validation runs on every value change, so the error button always follows the current
		// value.
		errorString = validateInput(getEditorValue());
		refresh();
	}

	public Object getEditorValue()
	{
		return internalValue;
	}

	public void endEdition() {
	}

	public int clickCount()
	{
		return 1;
	}

	/**
	 * Only hides or shows the buttons; unlike getComponent it leaves the border and background
	 * unchanged.
	 */
	public void setEditable(
		boolean editable
	) 
	{
		buttonPanel.setVisible(editable);
	}


	/**
	 * Stores the empty value before notifying, so listeners read the cleared state.
	 */
	public void unlinkElement() 
	{
		this.setEditorValue(TypeConverter.NULL_OBJECT);
		this.fireActionPerformed();							
	}

	public void setFactory(IVSOFactoryClient factory) 
	{
		this.factory = factory;
	}
	
	
	/**
	 * Holds the action listeners notified by fireActionPerformed.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	protected String actionCommand;
	/**
	 * Set the command that will be included in the event
	 * sent to <code>ActionListeners</code>.
	 * @param val the new action command
	 */
	public void setActionCommand(String val)
	{
		actionCommand = val;
	}

	/**
	 * Adds an <code>ActionListener</code>.  The
	 * <code>ActionListener</code> will receive an <code>ActionEvent</code>
	 * when a "selection" has occurred. 
	 *
	 * @param l  the <code>ActionListener</code> to be added
	 */
	public void addActionListener(ActionListener l)
	{
		listenerList.add(ActionListener.class, l);
	}

	/**
	 * Removes an <code>ActionListener</code>.
	 * @param l  the listener to be removed
	 */
	public void removeActionListener(ActionListener l)
	{
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Notifies all listeners that have registered interest for
	 * notification on this event type.
	 *
	 * @see EventListenerList
	 */
	public void fireActionPerformed()
	{
		// The event carries whatever actionCommand was last set, which is null if setActionCommand
		// was never called.
		ActionEvent ae = new ActionEvent(this,
		                                 ActionEvent.ACTION_PERFORMED,
		                                 actionCommand);

		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) 
		{
			// The list stores class and listener pairs, so index i is the type and i+1 the
			// listener. With A registered before B, B is notified first.
			if (listeners[i] == ActionListener.class) 
			{
				((ActionListener)listeners[i+1]).actionPerformed(ae);
			}
		}
	}

	/**
	 * Replaces the qualifier list under its lock, so a null array simply empties it;
	 * possibleValues is then recomputed.
	 */
	public void setupEditor(
		TypeQualifierValue[] tqv, 
		Map<String, ?> ognlMap
	)
	{		
		this.ognlMap = ognlMap;
		synchronized (qualifierValues)
		{
			qualifierValues.clear();
			if (tqv != null)
			{
				Collections.addAll(qualifierValues, tqv);
			}
		}
		
		setupEditor();		
	}

	/**
	 * Every enumeration qualifier is evaluated in list order in Remote converter mode, and the
	 * last one that does not throw wins. Conversion errors are printed and skipped.
	 */
	private void setupEditor() 
	{
		Object[] arrayOfPossible = null;
		
		if (qualifierValues != null) {
			for(TypeQualifierValue tqv : qualifierValues) {
				try
				{
					if (tqv.getTypeQualifier() instanceof TQGenericEnumeration)
					{
						 arrayOfPossible = 
							(Object[])tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					}
					
				}
				catch (ValueConvertionException e)
				{
					e.printStackTrace();
				}	
			}
		}
		if (arrayOfPossible != null)
		{
			possibleValues = new java.util.Vector<Object>();	
			Collections.addAll(possibleValues, arrayOfPossible);
		}
		else
		{
			possibleValues = null;
		}
	}

	/**
	 * Re-evaluates the enumeration with the current factory and map without changing the qualifier
	 * list, for example after setFactory.
	 */
	public void revalidateEditor() 
	{
		setupEditor();
	}
	
	public void selectAll() 
	{
	}
	
	
	/**
	 * invalidate marks the layout dirty so the east slot can grow or shrink at the next
	 * validation.
	 */
	private void setErrorButtonAnbled(
		boolean b
	)
	{
		errorActivated = b;
		errorComponent.setVisible(
			b
		);
		this.invalidate();
	}

	
	/**
	 * Shows the error button when errorString is set and hides it when cleared, acting only on a
	 * change of state.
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
		else if (errorActivated)
		{
			setErrorButtonAnbled(false);
		}
	}
	
	/**
	 * The button opens a popup that shows the current error message.
	 */
	private void setupErrorComponent()
	{
		// setup red exclamation mark
		errorComponent = new JButton(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
		errorComponent.setBorder(new EmptyBorder(2,4,0,0));
		errorComponent.setHorizontalAlignment(AbstractButton.CENTER);
		errorComponent.setVerticalAlignment(AbstractButton.CENTER);
		errorComponent.setForeground(UIUtils.dunesControlBackground);
		errorComponent.setVisible(false);
		errorComponent.setBackground(UIUtils.dunesControlBackground);
		errorComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		errorComponent.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				popupMenuButton();
			}
		});
		errorComponent.setFocusable(false);
		add(errorComponent, BorderLayout.EAST);
	}


	/**
	 * Shows errorString in red inside a borderless popup next to the error button, in this
	 * editor's coordinates.
	 */
	private void popupMenuButton()
	{
		JPopupMenu popupMenu = UIUtils.getContextualMenu();
		popupMenu.setBorder(new EmptyBorder(0,0,0,0));
		Color base = new Color(255,255,255);
		JLabel label = new JLabel(errorString);
		label.setForeground(new Color(255,0,0));
		label.setBackground(base);
		label.setOpaque(true);
 		Border inB = new EmptyBorder(0, 4, 0, 4);
 		Border outB = new LineBorder(Color.black);
 		label.setBorder(new CompoundBorder(outB, inB));		
		label.setFont(UIUtils.getNormalTextFont());
		popupMenu.add(label);


		// get bounds
		Rectangle bnd = errorComponent.getBounds();
		Insets in = errorComponent.getInsets();
		// x starts five pixels past the button's right edge; y aligns with its top, less the
		// bottom inset.
		Point pos = new Point(bnd.x-in.left+bnd.width+5, bnd.y+0-in.bottom);

		popupMenu.revalidate();
		popupMenu.setSize(popupMenu.getPreferredSize());
		// The popup's far corner is converted to screen coordinates so it can be compared with the
		// screen size.
		Point test = new Point(pos.x+popupMenu.getWidth(), pos.y+popupMenu.getHeight());
		SwingUtilities.convertPointToScreen(test, this);
		
		// screen limit
  		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
  		// A popup whose far corner passes the screen edge shifts back by its own size. Example: on
  		// a 1920-pixel-wide screen, a far corner at x 2000 moves the popup left by its width.
  		if (test.x >= d.width)
  			pos.x -= popupMenu.getWidth();
  		if (test.y >= d.height)
  			pos.y -= popupMenu.getHeight();

		popupMenu.show(this, pos.x, pos.y);
		popupMenu.grabFocus();
	}

	/**
	 * Returns the first message found, or null when no mandatory qualifier fails; a value counts
	 * as missing when it is null or equals NULL_OBJECT. A mandatory flag that throws while
	 * evaluating yields an OGNL error message, and a qualifier value without a TypeQualifier is
	 * only logged.
	 */
	public String validateInput(Object input) {
		for(TypeQualifierValue qualifierValue : qualifierValues) {
			TypeQualifier qualifier = qualifierValue.getTypeQualifier();
			if (qualifier instanceof TQMandatory)
			{
				boolean mandatory;
				try {
					mandatory = qualifierValue.getBooleanValue(factory, ognlMap);
					if (mandatory == true && (input == null || TypeConverter.NULL_OBJECT.equals(input)))
						return "This field is required.";
				} catch (ValueConvertionException e) {
					return "OGNL error : " + e.getMessage();
				}
			}
			else if (qualifier == null)
			{
				Logger.getLogger(ValidatedDocument.class).warn("Unable to find TypeQualifier with name : "+ qualifierValue.getName());
			}
		}
		return null;
	}
	
	/**
	 * Returns null for the empty marker or for any value that is not a FileAttachment.
	 */
	protected FileAttachment getFileAttachment() 
	{
		if (internalValue instanceof FileAttachment)
		{
			return (FileAttachment)internalValue;
		}
		else
		{
			return null;
		}
	}


	/**
	 * When an attachment with a MIME type exists, the chooser's filter and preselected name follow
	 * it. The directory preference is saved only after ProcessDialog returns without an exception;
	 * any exception goes to errorHandler.
	 */
	protected void uploadFile()
	{
		String old = null;
		// Without a default application the path stays null and JFileChooser opens in its default
		// directory.
		if (Application.getDefaultApplication() != null)
		{
			old = Application.getDefaultApplication().getPreference("FILE_ATTACHMENT_DIRECTORY");
		}
		JFileChooser chooser = new JFileChooser(old);
		if (getFileAttachment() != null && getFileAttachment().getMimeType() != null)
		{
			String mimeType = getFileAttachment().getMimeType();
			FileFilter ff = new FAFileFilter(mimeType);
			chooser.setFileFilter(ff);
			chooser.setSelectedFile(
				new File(getFileAttachment().getName())	
			);
		}
		int ret = chooser.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION)
		{
			final File selection = chooser.getSelectedFile();
			// The helper reads getFileAttachment when the process executes, so it uses the value
			// current at that moment.
			Processable proc = 
				new Processable() 
				{
					public Object execute() throws Exception 
					{
						FileAttachmentHelper.uploadFile(
							selection,
							getFileAttachment(),
				            null
						);									
						return null;
					}
				};
			try 
			{
				Window win = UIUtils.getParentWindow(faLabel);
				ProcessDialog.executeProcess(
					win, 
					proc, 
					_localizator.getResourceString("UPLOADING"),
					_localizator.getResourceString("UPLOADING_TEXT")
				);
				if (Application.getDefaultApplication() != null)
				{
					String dir = FileHelper.getDirectory(
						selection.getAbsolutePath()
					);
					Application.getDefaultApplication().setPreference(
						"FILE_ATTACHMENT_DIRECTORY",
						dir
					);
				}
			} 
			catch (Exception e) 
			{
				errorHandler(e);
			} 
		}
				
	}


	/**
	 * Unlike upload, this reads the attachment without a check; the download action is only
	 * enabled while a value is set.
	 */
	protected void downloadFile()
	{
		String old = null;
		if (Application.getDefaultApplication() != null)
		{
			old = Application.getDefaultApplication().getPreference("FILE_ATTACHMENT_DIRECTORY");
		}
		String mimeType = getFileAttachment().getMimeType();
		JFileChooser chooser = new JFileChooser(old);
		FileFilter ff = new FAFileFilter(mimeType);
		chooser.setFileFilter(ff);
		chooser.setSelectedFile(
			new File(getFileAttachment().getName())	
		);
		int ret = chooser.showSaveDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION)
		{
			try {
				final File selection = chooser.getSelectedFile();
				Processable proc = 
					new Processable() 
					{
						public Object execute() throws Exception 
						{
							// Splits the chosen path into a directory and a file name for the
							// download helper.
							String dir = FileHelper.getDirectory(
								selection.getAbsolutePath()
							);
							String fname = FileHelper.getFileName(
								selection.getAbsolutePath()
							);
							FileAttachmentHelper.downloadFile(
								dir,
								fname,
								getFileAttachment()
							);
							return null;
						}
					};
				Window win = UIUtils.getParentWindow(faLabel);
				ProcessDialog.executeProcess(
					win, 
					proc, 
					_localizator.getResourceString("DOWNLOADING"),
					_localizator.getResourceString("DOWNLOADING_TEXT")
				);
				
				if (Application.getDefaultApplication() != null)
				{
					String dir = FileHelper.getDirectory(
						selection.getAbsolutePath()
					);
					Application.getDefaultApplication().setPreference(
						"FILE_ATTACHMENT_DIRECTORY",
						dir
					);
				}
			}
			catch (Exception e) 
			{
				errorHandler(e);
			} 
		}
	}
	
	/**
	 * Prints the trace and reports the error against the enclosing frame through the exception
	 * center.
	 */
	protected void errorHandler(
		Exception ex
	)
	{
		Frame frame = UIUtils.getParentFrame(this);
		ex.printStackTrace();
		ExceptionCenter.getDefaultCenter().raisesException(frame, ex, false);		
	}
	
	/**
	 * Limits the chooser to the extensions MimeTypeHelper maps to a MIME type and lists them in
	 * the description. Example: a type mapped to jpg and jpeg yields "image/jpeg ( *.jpg *.jpeg
	 * )", with two spaces before the closing parenthesis.
	 */
	class FAFileFilter extends FileFilter
	{
		private String ffTitle;
		
		FAFileFilter(
			String mimeType
		)
		{
			super();
			availableExt = MimeTypeHelper.getSharedHelper().getPossibleExtensions(
				mimeType	
			);
			StringBuffer title = new StringBuffer(
				mimeType + " ( " 
			);
			for (String ext : availableExt)
			{
				title.append("*." + ext + " ");
			}
			title.append(" )");
			this.ffTitle = title.toString();				
		}
		
		
		/**
		 * Filled once in the constructor and read by accept.
		 */
		Collection<String> availableExt;
		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
		 */
		public boolean accept(
			File f
		) 
		{
			// Directories always pass so the user can navigate; files pass on a case-sensitive
			// suffix match, so a.PDF fails against the extension pdf.
			if (f.isDirectory()) return true;
			for (String ext : availableExt)
			{
				if (f.getName().endsWith("." + ext))
				{
					return true;
				}
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#getDescription()
		 */
		public String getDescription() 
		{
			return ffTitle;
		}
		
	}
	
}

/*
 * Swing editor for a MIME attachment value. A central button shows the attached file's name and
 * MIME type and opens a file chooser that loads a new attachment; two small buttons beside it save
 * the current attachment to disk or clear it. The value lives in internalValue, where
 * TypeConverter.NULL_OBJECT means "not set", and every setEditorValue call refreshes the action
 * states, the title and the validation error icon. Qualifier values passed to setupEditor feed
 * both the mandatory check and the list of possible values. Only user-driven changes (select,
 * clear) notify ActionListeners. Upload and download share one application preference holding the
 * last-used directory.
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
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.type.qualifier.TQMandatory;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

import org.jboss.logging.Logger;

public class MimeAttachmentEditor extends BaseEditor implements FactoryEditor {
    private static Localizator _localizator = new Localizator(MimeAttachmentEditor.class.getClassLoader(), "ch/dunes/gui/editor/Editors");
    /**
     * Holds either a MimeAttachment or TypeConverter.NULL_OBJECT; setEditorValue turns null into
     * NULL_OBJECT, so code that goes through it never stores null here.
     */
    protected Object internalValue;
    protected JButton button;
    protected JPanel buttonPanel;
    protected IVSOFactory factory;

    /**
     * Replaced as a whole by setupEditor(tqv, ognlMap) and read by the private setupEditor and by
     * validateInput.
     */
    protected Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();

    protected Vector possibleValues;
    private String errorString = null;


    private JButton errorComponent;
    /**
     * Mirrors the visibility of errorComponent, so refresh only touches the component when the
     * error state actually flips.
     */
    private boolean errorActivated;

    /**
     * Field initializers, including action_download and action_clear, run after super(...) and
     * before initialize(), so both actions already exist when initialize wires them into buttons.
     */
    protected MimeAttachmentEditor() {
        super(new BorderLayout());
        initialize();
    }

    /**
     * Puts the select button in the centre of insidePanel and the download/clear pair at its east
     * side; the error icon goes to the east of the editor itself. setEditorValue must come last
     * because it updates the button text, both actions and, through refresh, errorComponent.
     */
    protected void initialize() {
        insidePanel = new JPanel(new BorderLayout());
        insidePanel.setOpaque(false);

        button = UIUtils.getActionButton("NOTHING", "select", null, null);
        button.setBorder(new EmptyBorder(0, 4, 0, 4));
        button.setOpaque(false);
        button.setBackground(UIUtils.dunesControlBackground);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectElement();
            }
        });
        insidePanel.add(button);

        // One row, two columns gives download and clear equal cells side by side.
        buttonPanel = new JPanel(new GridLayout(1, 2));

        buttonPanel.add(createActionButtons(action_download));
        buttonPanel.add(createActionButtons(action_clear));
        insidePanel.add(buttonPanel, BorderLayout.EAST);

        add(insidePanel);

        setupErrorComponent();
        setEditorValue(TypeConverter.NULL_OBJECT);
    }

    /**
     * Wraps an action in a compact, non-focusable 18x18 bevelled button; the icon and tooltip come
     * from the action.
     */
    private JButton createActionButtons(Action action) {
        JButton button = new JButton(action);
        button.setFocusPainted(false);
        setFocusable(false);
        button.setPreferredSize(new Dimension(18, 18));
        button.setMaximumSize(new Dimension(18, 18));
        button.setBorder(UIUtils.getBevelButtonBorder());
        button.setFocusable(false);
        return button;
    }

    private JPanel insidePanel;

    /**
     * Returns the editor itself, restyled in place. The 1-pixel empty border in display mode
     * matches the 1-pixel line border in edit mode, so the content does not shift when switching
     * modes.
     */
    @Override
    public JComponent getComponent(boolean editableMode, boolean isSelected) {

        if (editableMode) {
            insidePanel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        } else {
            insidePanel.setBorder(new EmptyBorder(1, 1, 1, 1));
        }

        button.setEnabled(editableMode);
        buttonPanel.setVisible(editableMode);

        // When not selected the editor turns transparent so the parent's background shows; the
        // blue background stays set but is not painted.
        if (isSelected) {
            setOpaque(true);
            setBackground(UIUtils.dunesBlueSelection);
        } else {
            setOpaque(false);
        }
        return this;
    }

    @Override
    public void setEditorValue(Object val) {
        if (val == null) val = TypeConverter.NULL_OBJECT;
        internalValue = val;
        action_download.setEnabled(internalValue != TypeConverter.NULL_OBJECT);
        action_clear.setEnabled(internalValue != TypeConverter.NULL_OBJECT);
        invalidateTitle();
    }

    @Override
    public void invalidateTitle() {
        String txt = getNotSetDisplayText();
        String tt = "click to select";
        if (internalValue != null) {
            if (internalValue instanceof TypeConverter.NullObject) {
                txt = getNotSetDisplayText();
            } else if (internalValue instanceof MimeAttachment) {
                MimeAttachment fa = (MimeAttachment) internalValue;
                txt = fa.getName() + " (" + fa.getMimeType() + ")";
                tt = fa.getMimeType();
            }
        }
        button.setText(txt);
        button.setToolTipText(tt);

        // Validation runs on every title refresh, so the error icon follows each value change.
        errorString = validateInput(getEditorValue());
        refresh();
    }

    @Override
    public Object getEditorValue() {
        return internalValue;
    }

    @Override
    public void endEdition() {
    }

    @Override
    public int clickCount() {
        return 1;
    }

    @Override
    public void setEditable(boolean editable) {
        button.setEnabled(editable);
        buttonPanel.setVisible(editable);
    }

    /**
     * Clears the value and then notifies listeners, because this path is always user-initiated.
     */
    public void unlinkElement() {
        setEditorValue(TypeConverter.NULL_OBJECT);
        fireActionPerformed();
    }

    @Override
    public void setFactory(IVSOFactoryClient factory) {
        this.factory = factory;
    }

    protected EventListenerList listenerList = new EventListenerList();
    protected String actionCommand;

    @Override
    public void setActionCommand(String val) {
        actionCommand = val;
    }

    @Override
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * EventListenerList stores flat (class, listener) pairs, so the loop steps by two from the end
     * and notifies the most recently added listener first. The command is whatever
     * setActionCommand last set, and null if it was never called.
     */
    public void fireActionPerformed() {
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(ae);
            }
        }
    }

    private Map<String, ?> ognlMap;

    @Override
    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
        synchronized (qualifierValues) {
            qualifierValues.clear();
            if (tqv != null) Collections.addAll(qualifierValues, tqv);
        }
        this.ognlMap = ognlMap;
        setupEditor();
    }

    /**
     * Each TQGenericEnumeration qualifier is evaluated in remote mode, and each one overwrites the
     * previous result, so the last one wins. A conversion failure is printed and skipped. With no
     * usable enumeration, possibleValues becomes null rather than empty.
     */
    private void setupEditor() {
        Object[] arrayOfPossible = null;
        if (qualifierValues != null) {
            for (TypeQualifierValue tqv : qualifierValues) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQGenericEnumeration) {
                        arrayOfPossible = (Object[]) tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                } catch (ValueConvertionException e) {
                    e.printStackTrace();
                }
            }
        }
        if (arrayOfPossible != null) {
            possibleValues = new Vector();
            Collections.addAll(possibleValues, arrayOfPossible);
        } else {
            possibleValues = null;
        }
    }

    @Override
    public void revalidateEditor() {
        setupEditor();
    }

    @Override
    public void selectAll() {
    }

    /**
     * invalidate marks the layout stale so the east slot gains or loses the icon's width on the
     * next layout pass.
     */
    private void setErrorButtonAnbled(boolean b) {
        errorActivated = b;
        errorComponent.setVisible(b);
        invalidate();
    }

    /**
     * Shows the error icon when the last validation returned a message and hides it otherwise.
     */
    public void refresh() {
        if (errorString != null) {
            if (!errorActivated) {
                setErrorButtonAnbled(true);
            }
        } else {
            if (errorActivated) {
                setErrorButtonAnbled(false);
            }
        }
    }

    /**
     * The icon starts hidden and sits in the editor's own east slot, next to insidePanel in the
     * centre. Clicking it pops up the current error message.
     */
    private void setupErrorComponent() {
        errorComponent = new JButton(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
        errorComponent.setBorder(new EmptyBorder(2, 4, 0, 0));
        errorComponent.setHorizontalAlignment(SwingConstants.CENTER);
        errorComponent.setVerticalAlignment(SwingConstants.CENTER);
        errorComponent.setForeground(UIUtils.dunesControlBackground);
        errorComponent.setVisible(false);
        errorComponent.setBackground(UIUtils.dunesControlBackground);
        errorComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        errorComponent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuButton();
            }
        });
        errorComponent.setFocusable(false);
        add(errorComponent, BorderLayout.EAST);
    }

    /**
     * Builds a popup holding the error message in red on white with a black outline, and places it
     * just to the right of the error icon.
     */
    private void popupMenuButton() {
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
        // Starts five pixels past the icon's right edge, in this editor's coordinates. Example:
        // bounds x=100, width=20, left inset 4 gives x = 100 - 4 + 20 + 5 = 121.
        Point pos = new Point(bnd.x - in.left + bnd.width + 5, bnd.y + 0 - in.bottom);
        popupMenu.revalidate();
        // The popup must be sized before its far corner can be measured.
        popupMenu.setSize(popupMenu.getPreferredSize());

        // Bottom-right corner of the popup converted to screen coordinates, so it can be compared
        // with the screen size.
        Point test = new Point(pos.x + popupMenu.getWidth(), pos.y + popupMenu.getHeight());
        SwingUtilities.convertPointToScreen(test, this);

        // Keep the popup on screen
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // If the popup would cross the right or bottom screen edge, it is shifted back by its own
        // width or height.
        if (test.x >= d.width) {
            pos.x -= popupMenu.getWidth();
        }
        if (test.y >= d.height) {
            pos.y -= popupMenu.getHeight();
        }
        popupMenu.show(this, pos.x, pos.y);
        popupMenu.grabFocus();
    }

    /**
     * Returns the first error message, or null when the input passes. Only TQMandatory qualifiers
     * can fail: when one evaluates to true and the input is null or NULL_OBJECT, the result is
     * "This field is required."; an evaluation failure returns the OGNL error text. Other
     * qualifiers are ignored, and one with no TypeQualifier is only logged.
     */
    public String validateInput(Object input) {
        for (TypeQualifierValue qualifierValue : qualifierValues) {
            TypeQualifier qualifier = qualifierValue.getTypeQualifier();
            if (qualifier instanceof TQMandatory) {
                try {
                    boolean mandatory = qualifierValue.getBooleanValue(factory, ognlMap);
                    if (mandatory && (input == null || TypeConverter.NULL_OBJECT.equals(input))) {
                        return "This field is required.";
                    }
                } catch (ValueConvertionException e) {
                    return "OGNL Error : " + e.getMessage();
                }
            } else if (qualifier == null) {
                Logger.getLogger(ValidatedDocument.class).warn("Unable to find TypeQualifier with name : " + qualifierValue.getName());
            }
        }

        return null;
    }

    /**
     * Icon-only action; the tooltip is looked up from the localized CLEAR resource each time Swing
     * asks for SHORT_DESCRIPTION.
     */
    private Action action_clear = new AbstractAction(null, UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/clean_12x12.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            unlinkElement();
        }

        @Override
        public Object getValue(String key) {
            if (Action.SHORT_DESCRIPTION.equals(key)) {
                return _localizator.getResourceString("CLEAR");
            } else {
                return super.getValue(key);
            }
        }
    };

    /**
     * Enabled only while a value is set; the tooltip comes from the localized DOWNLOAD_FILE
     * resource.
     */
    private Action action_download = new AbstractAction(null, UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/download_16x16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // An exception returned by downloadFile is reported to the user. getMimeAttachment()
            // returns null when the value is not a MimeAttachment.
            Exception ex = downloadFile(MimeAttachmentEditor.this, getMimeAttachment());
            if (ex != null) {
                ExceptionCenter.getDefaultCenter().raisesException(UIUtils.getParentFrame(MimeAttachmentEditor.this), ex, false);
            }
        }

        @Override
        public Object getValue(String key) {
            if (Action.SHORT_DESCRIPTION.equals(key)) {
                return _localizator.getResourceString("DOWNLOAD_FILE");
            } else {
                return super.getValue(key);
            }
        }
    };


    /**
     * Narrows internalValue to an attachment, with null for the not-set marker or any other value.
     */
    protected MimeAttachment getMimeAttachment() {
        if (internalValue instanceof MimeAttachment) {
            return (MimeAttachment) internalValue;
        } else {
            return null;
        }
    }

    /**
     * Opens in the remembered directory. When an attachment with a MIME type is already set, the
     * chooser filters by that type's extensions and preselects its name. Cancelling leaves the
     * value unchanged, and so does a failed load, whose exception goes to errorHandler.
     */
    protected void selectElement() {
        String old = null;
        if (Application.getDefaultApplication() != null) {
            old = Application.getDefaultApplication().getPreference("FILE_ATTACHMENT_DIRECTORY");
        }
        JFileChooser chooser = new JFileChooser(old);
        chooser.setApproveButtonText(_localizator.getResourceString("ATTACH_FILE"));
        if (getMimeAttachment() != null && getMimeAttachment().getMimeType() != null) {
            String mimeType = getMimeAttachment().getMimeType();
            FileFilter ff = new FAFileFilter(mimeType);
            chooser.setFileFilter(ff);
            chooser.setSelectedFile(new File(getMimeAttachment().getName()));
        }
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            final File selection = chooser.getSelectedFile();
            // Files are rejected before any reading when they are longer than the limit in bytes;
            // a file exactly at the limit is accepted.
            if (selection.length() > MimeAttachment.MAXIMUM_FILE_SIZE_ERROR) {
                Window win = UIUtils.getParentWindow(button);
                DialogHelper.fileSizeTooBig(win, selection, MimeAttachment.MAXIMUM_FILE_SIZE_ERROR);
                return;
            }
            Processable proc = new Processable() {
                @Override
                public Object execute() throws Exception {
                    return MimeAttachment.loadFromFile(selection);
                }
            };
            try {
                Window win = UIUtils.getParentWindow(button);
                // The file is read through MimeAttachment.loadFromFile under a progress dialog
                // labelled with the UPLOADING texts.
                MimeAttachment ma = (MimeAttachment) ProcessDialog.executeProcess(win, proc, _localizator.getResourceString("UPLOADING"), _localizator.getResourceString("UPLOADING_TEXT"));
                setEditorValue(ma);
                fireActionPerformed();
                // The directory preference is updated only after a successful load, so a failed
                // upload does not move the chooser's start directory.
                if (Application.getDefaultApplication() != null) {
                    String dir = FileHelper.getDirectory(selection.getAbsolutePath());
                    Application.getDefaultApplication().setPreference("FILE_ATTACHMENT_DIRECTORY", dir);
                }
            } catch (Exception e) {
                errorHandler(e);
            }
        }
    }

    /**
     * Returns a failure instead of reporting it, so each caller decides how to show it. It returns
     * null both on success and when the user cancels the save dialog, which preselects the
     * attachment's name and a filter for its MIME type.
     */
    public static Exception downloadFile(Component cmp, final MimeAttachment attachment) {
        String old = null;
        if (Application.getDefaultApplication() != null) {
            old = Application.getDefaultApplication().getPreference("FILE_ATTACHMENT_DIRECTORY");
        }
        String mimeType = attachment.getMimeType();
        JFileChooser chooser = new JFileChooser(old);
        FileFilter ff = new FAFileFilter(mimeType);
        chooser.setFileFilter(ff);
        chooser.setSelectedFile(new File(attachment.getName()));
        int ret = chooser.showSaveDialog(cmp);
        if (ret == JFileChooser.APPROVE_OPTION) {
            try {
                final File selection = chooser.getSelectedFile();
                Processable proc = new Processable() {
                    @Override
                    public Object execute() throws Exception {
                        // The chosen path is split into directory and file name because
                        // writeToFile takes the two separately.
                        String dir = FileHelper.getDirectory(selection.getAbsolutePath());
                        String fname = FileHelper.getFileName(selection.getAbsolutePath());
                        attachment.writeToFile(dir, fname);
                        return null;
                    }
                };
                Window win = UIUtils.getParentWindow(cmp);
                ProcessDialog.executeProcess(win, proc, _localizator.getResourceString("DOWNLOADING"), _localizator.getResourceString("DOWNLOADING_TEXT"));
                // As with uploads, the directory is remembered only after the write succeeded.
                if (Application.getDefaultApplication() != null) {
                    String dir = FileHelper.getDirectory(selection.getAbsolutePath());
                    Application.getDefaultApplication().setPreference("FILE_ATTACHMENT_DIRECTORY", dir);
                }
            } catch (Exception e) {
                return e;
            }
        }
        return null;
    }

    /**
     * The exception is reported to the ExceptionCenter; the editor stays shown.
     */
    protected void errorHandler(Exception ex) {
        Frame frame = UIUtils.getParentFrame(this);
        ex.printStackTrace();
        ExceptionCenter.getDefaultCenter().raisesException(frame, ex, false);
    }


    /**
     * Filters by the extensions MimeTypeHelper lists for a MIME type. Example: for a type
     * "image/x" whose extensions are png and jpg, the title is "image/x ( *.png *.jpg  )", with a
     * double space before the closing parenthesis from the trailing space added after each
     * extension.
     */
    static class FAFileFilter extends FileFilter {
        private String ffTitle;
        Collection<String> availableExt;

        FAFileFilter(String mimeType) {
            availableExt = MimeTypeHelper.getSharedHelper().getPossibleExtensions(mimeType);
            StringBuffer title = new StringBuffer(mimeType + " ( ");
            for (String ext : availableExt) {
                title.append("*." + ext + " ");
            }
            title.append(" )");
            ffTitle = title.toString();
        }

        @Override
        public boolean accept(File file) {
            // Directories always pass so the user can navigate through them.
            if (file.isDirectory()) return true;
            for (String ext : availableExt) {
                // The match is a case-sensitive suffix test on ".ext", so with extension png the
                // name "A.PNG" does not match.
                if (file.getName().endsWith("." + ext)) return true;
            }
            return false;
        }

        @Override
        public String getDescription() {
            return ffTitle;
        }

    }


}

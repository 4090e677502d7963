/*
 * A Swing panel that edits a boolean as a pair of mutually exclusive Yes/No radio buttons, and
 * also offers a separate read-only label for display. setEditorValue pushes a value into both the
 * buttons and the label, while getEditorValue reads the state back from the Yes button alone. A
 * click on either button is re-fired as an action event whose source is the panel itself.
 * setupEditor evaluates type qualifiers to find a default value, using whatever factory setFactory
 * stored before the call, and applies that default at once. Later null values fall back to the
 * same default.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VCORadioButtonUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

public class BooleanEditor2 extends JPanel implements FactoryEditor {

    private static final long serialVersionUID = 1L;
    
    Icon yesIcon = UIUtils.getIconImage(UIUtils.class, VCOIcons.CHECKED);
    Icon noIcon = UIUtils.getIconImage(UIUtils.class, VCOIcons.UNCHECKED);
    private AbstractButton yesButton;
    private AbstractButton noButton;

    /**
     * These captions serve as both the radio button texts and the renderer label text.
     */
    private static final String YES_VALUE = "Yes";
    private static final String NO_VALUE = "No";
    private JLabel rendererLabel;
    /**
     * Set by setupEditor from a TQDefaultValue qualifier; setEditorValue uses it in place of a
     * null argument.
     */
    private Object defaultValue;
    
    private Map<String, ?> ognlMap;
    
    private IVSOFactoryClient factory;

    /**
     * Because getCheckButton(true) selects the Yes button, the editor starts out reading TRUE,
     * while the renderer label stays empty until setEditorValue runs.
     */
    public BooleanEditor2() {
        setOpaque(false);
        this.setPreferredSize(new Dimension(150, 18));

        FlowLayout layout = new FlowLayout(FlowLayout.LEADING);
        layout.setHgap(3);
        layout.setVgap(1);
        setLayout(layout);

        // The group keeps at most one button selected, which is why getEditorValue only has to
        // check yesButton.
        ButtonGroup bg = new ButtonGroup();

        yesButton = getCheckButton(true);
        bg.add(yesButton);
        add(yesButton);

        noButton = getCheckButton(false);
        bg.add(noButton);
        add(noButton);

        this.setFont(UIUtils.getNormalTextFont());
        
        rendererLabel = new JLabel();
        rendererLabel.setUI(new VMOLabelUI());
        rendererLabel.setFont(VCOFonts.FIELD);
        rendererLabel.setForeground(VCOColors.FIELDTEXT_DISABLED);
        rendererLabel.setBorder(new EmptyBorder(0, 2, 0, 2));
    }

    /**
     * The checked flag chooses both the caption and the initial selection. The listener forwards
     * each click as the panel's own action event, so registered listeners never see the inner
     * button as the source.
     */
    private AbstractButton getCheckButton(boolean checked) {
        JRadioButton button = new JRadioButton(checked ? YES_VALUE : NO_VALUE);
        button.setSelected(checked);

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BooleanEditor2.this.fireActionPerformed();
            }
        });
        button.setBorder(null);
        button.setOpaque(false);
        button.setFont(VCOFonts.FIELD);
        button.setForeground(VCOColors.FIELDTEXT_EDITABLE);
        button.setUI(new VCORadioButtonUI());

        return button;
    }

    public void endEdition() {
    }

    /**
     * Editable mode returns this panel with a selection-dependent background; display mode returns
     * the detached rendererLabel instead. That label is opaque only while selected, so unselected
     * cells show their parent's background.
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        if (editableMode) {
            // editor
            if (isSelected) {
                setBackground(UIUtils.dunesBlueSelection);
            } else {
                setBackground(UIUtils.dunesControlBackground);
            }

            return this;
        } else {
            // renderer
            if (isSelected) {
                rendererLabel.setOpaque(true);
                rendererLabel.setBackground(UIUtils.dunesBlueSelection);
            } else {
                rendererLabel.setOpaque(false);
            }
            
            return rendererLabel;
        }
    }

    /**
     * A null argument becomes defaultValue, and anything still not a Boolean, including null when
     * no default exists, is shown as No. For example, the String "true" selects No and sets the
     * label to "No". Calling setSelected does not fire an ActionEvent, so programmatic updates do
     * not notify listeners.
     */
    public void setEditorValue(Object val) {
        if (val == null) {
            val = defaultValue;
        }
        if (!(val instanceof Boolean)) {
            noButton.setSelected(true);
            rendererLabel.setText(NO_VALUE);
        } else {
            if (((Boolean) val).booleanValue()) {
                yesButton.setSelected(true);
            } else {
                noButton.setSelected(true);
            }
            rendererLabel.setText(((Boolean) val).booleanValue()?YES_VALUE:NO_VALUE);
        }
    }

    /**
     * The result is never null: it is TRUE exactly when Yes is selected and FALSE otherwise, even
     * after a non-Boolean value was set.
     */
    public Object getEditorValue() {
        return new Boolean(yesButton.isSelected());
    }

    public int clickCount() {
        return 1;
    }

    /**
     * Only the two buttons change state; rendererLabel is left as it is.
     */
    public void setEditable(boolean f) {
        UIUtils.setComponentState(yesButton, f);
        UIUtils.setComponentState(noButton, f);
    }
    
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * This string is carried by every fired event and stays null until setActionCommand is called.
     */
    protected String actionCommand;

    public void setActionCommand(String val) {
        actionCommand = val;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * EventListenerList stores alternating class/listener entries, so the loop starts at the last
     * pair and steps back by two, calling listeners in reverse order of registration.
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

    /**
     * Every TQDefaultValue qualifier overwrites defaultValue, so the last one wins, and a failed
     * conversion is printed and skipped. If no default qualifier is present, the value from an
     * earlier call remains in place.
     */
    public void setupEditor(TypeQualifierValue[] tqvs, Map<String, ?> ognlMap) {
        this.ognlMap = ognlMap;
        if (tqvs != null) {
            for (TypeQualifierValue tqv : tqvs) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQDefaultValue) {
                        // The factory is whatever setFactory stored earlier, or null if it has not
                        // been called yet.
                        defaultValue = tqv.getValue(factory, this.ognlMap, false,
                                new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                } catch (ValueConvertionException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Only a non-null default replaces the current selection.
        if (defaultValue != null) {
            setEditorValue(defaultValue);
        }
    }

    public void revalidateEditor() {
    }

    public void selectAll() {
    }

    public void setFactory(IVSOFactoryClient factory) {
        this.factory = factory;
    }
}

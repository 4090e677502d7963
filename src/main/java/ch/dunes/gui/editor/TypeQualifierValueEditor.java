/*
 * Edits a type-qualifier value either as a static value, through a type-specific editor from
 * EditorFactory, or as an OGNL expression typed into a text field. A mode selector sits on the
 * west and an editor panel in the center. changeEditorMode swaps both according to the current
 * qualifier's edition mode mask and the allowStaticValue flag. setEditorValue accepts new-style
 * TypeQualifierValue objects or legacy values, turns legacy forms into a static value or an
 * expression, then sets qualifier, editor type, mode and content. getEditorValue turns the current
 * mode and content back into a TypeQualifierValue. Static editors are cached per editor type and
 * receive the factory, qualifier values and OGNL map each time they are fetched for use, so
 * setFactory and setupEditor must run before values are set.
 */
package ch.dunes.gui.editor;

import ch.dunes.diagram.shape.ArrowHead;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.presentation.editor.LinkedAttributeChooser;
import ch.dunes.gui.presentation.editor.LinkedScriptModuleChooser;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.DefaultValue;
import ch.dunes.model.type.DefaultValueConvertor;
import ch.dunes.model.type.DynamicLinkedParameter;
import ch.dunes.model.type.DynamicLinkedParameterConvertor;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierFactory;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQLinkedEnumeration;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQSDKExpression;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.reflection.Reflector;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

import org.jboss.logging.Logger;

/**
 * The component itself is what getComponent returns. It builds the expression panel once and
 * reuses the static editors it caches, showing one of them at a time in editorPanel.
 */
public class TypeQualifierValueEditor
    extends BaseEditor
    implements FactoryEditor
{

  /**
   * Pale background of the expression field; setEditable(true) restores it.
   */
  private static final Color linkColor = new Color(255, 255, 200);
  /**
   * Resource strings for the placeholder label and tooltips are looked up through the class loader
   * of TypeChooser.
   */
  private static Localizator _localizator = new Localizator(TypeChooser.class.getClassLoader(), "ch/dunes/gui/editor/Editors");

  /**
   * These three disabled single-entry combos only display the mode; changeEditorMode shows one of
   * them instead of cbType when fewer than two modes are allowed.
   */
  private JComboBox ognlCell;
  private JComboBox staticCell;
  private JComboBox noneCell;

  /**
   * Static editors cached by editor type, so switching back to a type reuses the same editor
   * instance.
   */
  private Hashtable<String, Editor> dynamicEditorMap = new Hashtable<String, Editor>();

  private TypeQualifier currentQualifier;
  private String editorType;
  private String presentationType;
  /**
   * Index 0 means static and index 1 means OGNL; changeEditorMode, setEditorValue and
   * getEditorValue all rely on that order.
   */
  private JComboBox cbType;
  private JPanel editorPanel;
  private JTextField dynamicTextField;
  private JComponent dynamicComponent;

  private IVSOFactoryClient factory;

  private JPanel linkPanel;
  private JButton chooseButton;
  private JButton scriptModuleButton;

  /**
   * Null until getOrCreateEditor(true) first runs; getOrCreateEditor(false) returns it unchanged,
   * which is why callers test it for null.
   */
  private Editor currentStaticEditor;
  private JComponent uneditableComponent;
  private JPanel buttonPanel;

  private boolean allowActionLinking = true;
  /**
   * When false, static mode is withheld even if the qualifier's mask allows it.
   */
  private boolean allowStaticValue = true;

  public TypeQualifierValueEditor()
  {
    super(new BorderLayout());
    // Children must exist before any setter here touches cbType, the text field or the buttons.
    initialize();
  }

  protected void initialize()
  {
    setOpaque(false);

    // Single-cell grid that holds whichever mode selector changeEditorMode picks.
    buttonPanel = new JPanel(new GridLayout(1, 1));
    buttonPanel.setOpaque(false);

    // Placeholder shown when the qualifier is missing or allows no mode.
    uneditableComponent = new JLabel(_localizator.getResourceString("NOTHING_TO_EDIT"));
    ((JLabel) uneditableComponent).setUI(new VMOLabelUI());
    uneditableComponent.setBorder(new EmptyBorder(1, 1, 1, 1));
    uneditableComponent.setFont(VCOFonts.FIELD_DISABLED);
    uneditableComponent.setForeground(VCOColors.FIELDTEXT_DISABLED);

    ognlCell = new JComboBox(new Object[]{"OGNL"});
    ognlCell.setEnabled(false);
    ognlCell.setUI(new VCOComboBoxUI());
    ognlCell.setRenderer(new LocalComboBoxRenderer());
    ognlCell.setEditor(new VCOComboBoxEditor());
    ognlCell.setBorder(VCOBorders.COMBOBOX);

    staticCell = new JComboBox(new Object[]{"Static"});
    staticCell.setEnabled(false);
    staticCell.setUI(new VCOComboBoxUI());
    staticCell.setRenderer(new LocalComboBoxRenderer());
    staticCell.setEditor(new VCOComboBoxEditor());
    staticCell.setBorder(VCOBorders.COMBOBOX);

    noneCell = new JComboBox(new Object[]{""});
    noneCell.setEnabled(false);
    noneCell.setUI(new VCOComboBoxUI());
    noneCell.setRenderer(new LocalComboBoxRenderer());
    noneCell.setEditor(new VCOComboBoxEditor());
    noneCell.setBorder(VCOBorders.COMBOBOX);

    // The renderer chooses icons by the first letter of these entries, S for static and O for
    // OGNL.
    cbType = new JComboBox(new Object[]{"Static", "OGNL"});
    cbType.setOpaque(false);
    cbType.setUI(new VCOComboBoxUI());
    cbType.setEditor(new VCOComboBoxEditor());
    cbType.setFont(VCOFonts.FIELD);
    cbType.setBorder(VCOBorders.COMBOBOX);
    // tooltip management
    ToolTipManager.sharedInstance().registerComponent(cbType);
    cbType.setRenderer(new LocalComboBoxRenderer());
    buttonPanel.add(cbType);
    // cbType is shown first; changeEditorMode later replaces it with a fixed cell if only one mode
    // applies.
    add(buttonPanel, BorderLayout.WEST);
    editorPanel = new JPanel(new GridLayout(1, 1));
    editorPanel.setOpaque(false);
    add(editorPanel, BorderLayout.CENTER);
    // Swing also fires action events for programmatic selections, so the setSelectedIndex calls
    // elsewhere in this class reach changeEditorMode too.
    ActionListener actionSelectMode = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        changeEditorMode();
      }
    };
    cbType.addActionListener(actionSelectMode);
    dynamicTextField = new JTextField();
    dynamicTextField.setBackground(linkColor);
    dynamicTextField.setFont(VCOFonts.FIELD);

    // Line border with 3 pixels of padding left and right; setupDynamicTextFieldBorderColor
    // rebuilds the same shape with a status color.
    Border in = new EmptyBorder(0, 3, 0, 3);
    Border out = new LineBorder(UIUtils.dunesGrayBorder);
    Border full = new CompoundBorder(out, in);
    dynamicTextField.setBorder(full);

    // Every insert, removal or attribute change re-checks the expression and recolors the field.
    dynamicTextField.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void changedUpdate(DocumentEvent e)
      {
        setupDynamicTextFieldBorderColor();
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        setupDynamicTextFieldBorderColor();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        setupDynamicTextFieldBorderColor();
      }
    });

    // Text field in the center and the two helper buttons on the east.
    dynamicComponent = new JPanel(new BorderLayout());
    dynamicComponent.setOpaque(false);
    dynamicComponent.add(dynamicTextField);
    // The command is null, so these buttons are told apart only by their own listeners.
    chooseButton =
        createActionButtons("/ch/dunes/gui/graphics/buttons/helpEditingOgnl_16x16.png",
                            "/ch/dunes/gui/graphics/buttons/helpEditingOgnl_16x16-selected.png",
                            "/ch/dunes/gui/graphics/buttons/helpEditingOgnl_16x16-disabled.png", null);
    chooseButton.setToolTipText(_localizator.getResourceString("EDIT_OGNL_TOOLTIP"));
    chooseButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        chooseLink();
      }
    });

    scriptModuleButton =
        createActionButtons("/ch/dunes/gui/graphics/buttons/helpCreateActionCall_16x16.png",
                            "/ch/dunes/gui/graphics/buttons/helpCreateActionCall_16x16-selected.png",
                            "/ch/dunes/gui/graphics/buttons/helpCreateActionCall_16x16-disabled.png", null);
    scriptModuleButton.setToolTipText(_localizator.getResourceString("CHOOSE_ACTION_TOOLTIP"));
    scriptModuleButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        chooseScriptModule();
      }
    });

    linkPanel = new JPanel(new GridLayout(1, 2));
    linkPanel.add(chooseButton);
    linkPanel.add(scriptModuleButton);
    linkPanel.setOpaque(false);
    dynamicComponent.add(linkPanel, BorderLayout.EAST);
    // The expression panel fills the editor panel until changeEditorMode chooses otherwise.
    editorPanel.add(dynamicComponent);
  }

  /**
   * Builds a gray line border inside a one-pixel empty margin on top, right and bottom, with none
   * on the left.
   */
  private Border reateCellborder()
  {
    Border in = new LineBorder(UIUtils.dunesGrayBorder);
    Border out = new EmptyBorder(1, 0, 1, 1);
    return new CompoundBorder(out, in);
  }

  /**
   * Makes a borderless, non-focusable square icon button, 20 pixels on macOS and 18 elsewhere; the
   * pressed icon doubles as the selected icon.
   */
  private JButton createActionButtons(String iconName, String iconSelectedName, String iconDisabledName, String cmd)
  {
    int size = UIUtils.isMacOs() ? 20 : 18;
    JButton button = new JButton(UIUtils.getIconImage(this, iconName));
    button.setPressedIcon(UIUtils.getIconImage(this, iconSelectedName));
    button.setSelectedIcon(button.getPressedIcon());
    button.setDisabledIcon(UIUtils.getIconImage(this, iconDisabledName));
    button.setFocusPainted(false);
    button.setPreferredSize(new Dimension(size, size));
    button.setMaximumSize(new Dimension(size, size));
    button.setActionCommand(cmd);
    button.setBorder(null);
    button.setFocusable(false);
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    return button;
  }

  // decide if can select ognl, static or both
  protected void changeEditorMode()
  {
    JComponent toPlace = null;
    Component buttonPlace = null;

    if(getTypeQualifier() == null || getTypeQualifier().getEditionModeMask() == 0) {
      toPlace = uneditableComponent;
    }
    else if(cbType.getSelectedIndex() == 1) {
      toPlace = dynamicComponent;
    }
    else {
      // getOrCreateEditor throws when no editor type is set, so setEditorType must precede any
      // static selection.
      Editor editor = getOrCreateEditor(true);
      toPlace = editor.getComponent(true, false);
    }

    // mask bit 2: OGNL value allowed, bit 1: static value allowed
    int modeMask = getTypeQualifier() != null ? getTypeQualifier().getEditionModeMask() : 0;
    boolean ognlCapable = (modeMask & 2) > 0;
    boolean staticCapable = allowStaticValue && (modeMask & 1) > 0;

    if(ognlCapable && staticCapable) {
      buttonPlace = cbType;
    }
    else if(ognlCapable) {
      buttonPlace = ognlCell;
      cbType.setSelectedIndex(1);
      toPlace = dynamicComponent;
    }
    else if(staticCapable) {
      buttonPlace = staticCell;
      cbType.setSelectedIndex(0);
      Editor editor = getOrCreateEditor(true);
      toPlace = editor.getComponent(true, false);
    }
    else {
      buttonPlace = noneCell;
      toPlace = uneditableComponent;
    }

    // Selector width is 60 on macOS and 40 elsewhere; height is only a preferred hint inside the
    // grid.
    buttonPlace.setPreferredSize(new Dimension(UIUtils.isMacOs() ? 60 : 40, 10));
    // The selector is swapped only when a different component is showing, so the current one is
    // not needlessly removed and re-added.
    if(buttonPanel.getComponentCount() > 0 && buttonPanel.getComponent(0) != buttonPlace) {
      buttonPanel.removeAll();
      buttonPanel.add(buttonPlace);
    }
    // Adds the content when the panel is empty, replaces it when a different one is showing, and
    // otherwise leaves the panel as it is.
    if(editorPanel.getComponentCount() == 0) {
      editorPanel.add(toPlace);
      editorPanel.repaint();
    }
    else if(editorPanel.getComponentCount() > 0 && editorPanel.getComponent(0) != toPlace) {
      editorPanel.removeAll();
      editorPanel.add(toPlace);
      editorPanel.repaint();
    }
    // validate lays out the swapped children before the repaint.
    validate();
    repaint();
  }

  // get or create an editor
  private Editor getOrCreateEditor(boolean setMode)
  {
    String type = getEditorType();
    if(type == null) {
      throw new NullPointerException("type is null");
    }
    if(!setMode) {
      return currentStaticEditor;
    }
    // get the editor
    Editor ed = dynamicEditorMap.get(type);
    if(ed == null) {
      ed = EditorFactory.getSharedFactory().createEditorForType(type);
      dynamicEditorMap.put(type, ed);
    }
    currentStaticEditor = ed;
    // Editors that accept a factory get this editor's factory, so setFactory must run before
    // static editing.
    if(ed instanceof FactoryEditor) {
      // give the parent vs object id factory
      ((FactoryEditor) ed).setFactory(getFactory());
    }
    // Array editors get the presentation type as generic type unless the editor type itself begins
    // with Array/, ignoring case; for example, Array/string yields string.
    if(ed instanceof ArrayEditor) {
      ArrayEditor arrEd = (ArrayEditor) ed;
      String genericType = getPresentationType();
      if(type != null && type.toLowerCase().startsWith("Array/".toLowerCase())) {
        genericType = type.substring("Array/".length());
      }
      arrEd.setGenericType(genericType);
    }
    // Runs on every fetch, even for cached editors, so they always see the current qualifier
    // values and OGNL map.
    ed.setupEditor(getQualifierValues(), getOgnlMap());
    return ed;
  }

  public void setEditorValue(Object value)
  {
    // Uses any as the presentation type.
    setEditorValue(value, "any");
  }

  /**
   * Kinds ognl and static of a TypeQualifierValue are applied directly and return. Other kinds are
   * first converted, by qualifier class, into a legacy object; non-TypeQualifierValue inputs are
   * treated as legacy objects as they are. The legacy block below then sets qualifier, type, mode
   * and content. A null value throws.
   */
  public void setEditorValue(Object val, String presentationType)
  {
    setPresentationType(presentationType);

    // Cleared first so an earlier expression cannot survive into a static value.
    dynamicTextField.setText("");

    if(val == null) {
      throw new RuntimeException("Value cannot be null");
    }
    Object oldStyleValue = null;

    if(val instanceof TypeQualifierValue) {
      TypeQualifierValue editorValue = (TypeQualifierValue) val;
      setTypeQualifier(editorValue.getTypeQualifier());
      setEditorType(((TypeQualifierValue) val).getType());
      // new style expression parser
      // set transient TypeQualifierValue
      if("ognl".equals(editorValue.getKind())) {
        // Index 1 plus changeEditorMode shows the expression field before the raw content is
        // written into it.
        cbType.setSelectedIndex(1);
        changeEditorMode();
        dynamicTextField.setText(editorValue.getContentValue());
        return;
      }
      else if("static".equals(editorValue.getKind())) {
        // setup the static editor
        cbType.setSelectedIndex(0);
        changeEditorMode();
        try {
          // The stored string is converted to an object of the value's type; on any failure the
          // static editor is given null and a debug message is logged.
          Object value = TypeConverter.getSharedConverter().toObject(editorValue.getType(), editorValue.getContentValue(), getFactory());
          getOrCreateEditor(true).setEditorValue(value);
        }
        catch(Exception e) {
          Logger.getLogger(this.getClass()).debug("Convertion error : " + e.getMessage());
          getOrCreateEditor(true).setEditorValue(null);
        }
        dynamicTextField.setText("");
        return;
      }
      else {

        // On an exception the trace is printed and oldStyleValue stays null, which then reaches
        // the final branch below, where the static editor receives null.
        try {
          // get the old style object
          if(getTypeQualifier() instanceof TQDefaultValue) {
            String content = editorValue.getContentValue();
            oldStyleValue = (DefaultValue) new DefaultValueConvertor().toObject(content, factory, new ConvertorContext());
          }
          else if(getTypeQualifier() instanceof TQLinkedEnumeration) {
            String content = editorValue.getContentValue();
            oldStyleValue = (DynamicLinkedParameter) new DynamicLinkedParameterConvertor().toObject(content, factory, new ConvertorContext());
          }
          else if(getTypeQualifier() instanceof TQVisibleEditor) {
            String content = editorValue.getContentValue();
            if(content != null && content.indexOf('/') != -1) {
              content = content.substring(0, content.indexOf('/'));
            }
            if(content.startsWith("#")) {
              content = content.substring(1);
            }
            oldStyleValue = new LegacyTransformation("#" + content, "boolean");
          }
          else if(getTypeQualifier() instanceof TQNotVisibleEditor) {
            String content = editorValue.getContentValue();
            if(content != null && content.indexOf('/') != -1) {
              content = content.substring(0, content.indexOf('/'));
            }
            if(content.startsWith("#")) {
              content = content.substring(1);
            }
            oldStyleValue = new LegacyTransformation("#" + content, "boolean");
          }
          else if(getTypeQualifier() instanceof TQSDKExpression) {
            String content = editorValue.getContentValue();
            content = content.replace("#this.", "#__current.");
            oldStyleValue = new LegacyTransformation(content, "boolean");
          }
          else {


            // Any other qualifier falls back to the value the TypeQualifierValue resolves through
            // the factory.
            oldStyleValue = editorValue.getDirectValue(factory);

          }
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    else {
      oldStyleValue = val;
    }

    // ==== old code

    // default value old style legacy support
    if(oldStyleValue instanceof DefaultValue) {

      setTypeQualifier(TypeQualifierFactory.getDefaultFactory().getTypeQualifier("defaultValue"));

      DefaultValue value = (DefaultValue) oldStyleValue;

      if(value.getType() == 1) {
        setEditorType(getTypeQualifier().getEditorType(presentationType));
        cbType.setSelectedIndex(1);
        dynamicTextField.setText("#" + value.getContentValue());
      }
      else if(value.getType() == 0) {
        setEditorType(value.getStaticType());
        cbType.setSelectedIndex(0);
        try {
          // A conversion failure leaves the static editor holding null instead of aborting.
          Object staticValue = TypeConverter.getSharedConverter().toObject(value.getStaticType(),
                                                                           value.getContentValue(), getFactory());
          getOrCreateEditor(true).setEditorValue(staticValue);
        }
        catch(Exception e) {
          getOrCreateEditor(true).setEditorValue(null);
        }
        dynamicTextField.setText("");
      }
      else {
        dynamicTextField.setText("");
      }
    }
    else if(oldStyleValue instanceof DynamicLinkedParameter) {
      setTypeQualifier(TypeQualifierFactory.getDefaultFactory().getTypeQualifier("linkedEnumeration"));
      DynamicLinkedParameter value = (DynamicLinkedParameter) oldStyleValue;
      setEditorType(getTypeQualifier().getEditorType(presentationType));
      cbType.setSelectedIndex(1);
      changeEditorMode();
      String txt = "#" + value.getParameterName() + "." +
                   value.getDerivedAttributeName();
      dynamicTextField.setText(txt);
    }
    else if(oldStyleValue instanceof LegacyTransformation) {
      setEditorType(((LegacyTransformation) oldStyleValue).type);
      cbType.setSelectedIndex(1);
      changeEditorMode();
      String txt = ((LegacyTransformation) oldStyleValue).ognlString;
      dynamicTextField.setText(txt);
    }
    else {

      // Plain values need a current qualifier, whose editor type for the presentation type decides
      // which static editor receives the value.
      String type = getTypeQualifier().getEditorType(presentationType);
      setEditorType(type);

      cbType.setSelectedIndex(0);
      changeEditorMode();
      Editor editor = getOrCreateEditor(true);

      editor.setEditorValue(oldStyleValue);

      dynamicTextField.setText("");
    }
  }

  /**
   * Returns this component itself; a selected row gets an opaque blue background, otherwise it
   * stays transparent.
   */
  public JComponent getComponent(boolean editableMode, boolean isSelected)
  {
    setEditable(editableMode);
    if(isSelected) {
      setOpaque(true);
      setBackground(UIUtils.dunesBlueSelection);
    }
    else {
      setOpaque(false);
    }
    return this;
  }

  /**
   * All carry elements are accessed through this method
   */
  public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap)
  {
    setOgnlMap(ognlMap);
    setQualifierValues(tqv);
  }

  /**
   * In OGNL mode the field text is wrapped unchanged with the current qualifier and type. In
   * static mode the cached editor's value is converted to a string for the editor type; any
   * exception prints its stack trace and the result is null.
   */
  public Object getEditorValue()
  {
    // new style value management
    if(cbType.getSelectedIndex() == 1) { // OGNL value
      String str = dynamicTextField.getText();
      String type = getEditorType();
      return TypeQualifierValue.createOgnlTypeQualifierValue(getTypeQualifier(), type, str);
    }
    else { // static value
      try {
        Object val = getOrCreateEditor(false).getEditorValue();
        String str = TypeConverter.getSharedConverter().toString(getEditorType(), val);
        String type = getEditorType();
        return TypeQualifierValue.createStaticTypeQualifierValue(getTypeQualifier(), type, str);
      }
      catch(Exception e) { // Type Conversion error
        e.printStackTrace();
        return null;
      }
    }
  }

  /**
   * Only the cached static editor is ended; no new one is created here.
   */
  public void endEdition()
  {
    if(getOrCreateEditor(false) != null) {
      getOrCreateEditor(false).endEdition();
    }
    dynamicComponent.repaint();
  }

  public int clickCount()
  {
    return 0;
  }

  /**
   * Turns the mode combo, the cached static editor and the helper buttons on or off together. The
   * script button still stays disabled when action linking is not allowed. A read-only expression
   * field turns transparent with gray text.
   */
  public void setEditable(boolean editable)
  {
    cbType.setEnabled(editable);
    if(getOrCreateEditor(false) != null) {
      getOrCreateEditor(false).setEditable(editable);
    }
    linkPanel.setVisible(editable);
    chooseButton.setVisible(editable);
    scriptModuleButton.setVisible(editable);
    scriptModuleButton.setEnabled(allowActionLinking);
    if(editable) {
      dynamicTextField.setEnabled(true);
      dynamicTextField.setEditable(true);
      dynamicTextField.setOpaque(true);
      dynamicTextField.setBackground(linkColor);
    }
    else {
      dynamicTextField.setEnabled(false);
      dynamicTextField.setEditable(false);
      dynamicTextField.setOpaque(false);
      dynamicTextField.setForeground(UIUtils.dunesGray50);
    }
  }

  /**
   * Holds class-and-listener pairs, which is why fireActionPerformed steps through the array by
   * two.
   */
  protected EventListenerList listenerList = new EventListenerList();
  protected String actionCommand;

  public void setActionCommand(String command)
  {
    actionCommand = command;
  }

  public void addActionListener(ActionListener l)
  {
    listenerList.add(ActionListener.class, l);
  }

  public void removeActionListener(ActionListener l)
  {
    listenerList.remove(ActionListener.class, l);
  }

  /**
   * Sends one event, with this editor as source and the stored command, to every registered
   * ActionListener, last-added first.
   */
  public void fireActionPerformed()
  {
    // Guaranteed to return a non-null array
    ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for(int i = listeners.length - 2; i >= 0; i -= 2) {
      if(listeners[i] == ActionListener.class) {
        ((ActionListener) listeners[i + 1]).actionPerformed(ae);
      }
    }
  }

  public void revalidateEditor()
  {
    repaint();
  }

  public void selectAll()
  {
  }

  public void setFactory(IVSOFactoryClient factory)
  {
    this.factory = factory;
  }

  public IVSOFactoryClient getFactory()
  {
    return factory;
  }

  /**
   * Builds a fresh label per cell. Entries starting with S get the static icon, those starting
   * with O the dynamic icon, and the empty entry none. Focus and selection share the same
   * highlight, and the full text becomes the tooltip.
   */
  private static class LocalComboBoxRenderer
      extends JLabel
      implements ListCellRenderer
  {
    private static Icon _iconStatic = UIUtils.getIconImage(LocalComboBoxRenderer.class, VCOIcons.WORKFLOWS.PRESENTATION.STATIC);
    private static Icon _iconDynamic = UIUtils.getIconImage(LocalComboBoxRenderer.class, VCOIcons.WORKFLOWS.PRESENTATION.DYNAMIC);

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus)
    {
      JLabel item = new JLabel();
      item.setBorder(new EmptyBorder(0, 2, 0, 2));
      item.setUI(new VMOLabelUI());
      item.setFont(VCOFonts.FIELD);
      item.setForeground(VCOColors.FIELDTEXT_EDITABLE);
      item.setOpaque(true);

      if(cellHasFocus) {
        item.setBackground(VCOColors.SELECTION);
      }
      else if(isSelected) {
        item.setBackground(VCOColors.SELECTION);
      }
      else {
        item.setBackground(VCOColors.FIELDBACKGROUND_EDITABLE_COLOR2);
      }
      Icon icon = null;
      if(value instanceof String && ((String) value).startsWith("S")) {
        icon = _iconStatic;
      }
      else if(value instanceof String && ((String) value).startsWith("O")) {
        icon = _iconDynamic;
      }
      item.setToolTipText(value.toString());
      item.setIcon(icon);
      return item;
    }
  }

  /**
   * A 16 by 16 icon. Mode 1 draws a filled arrow head, and any other mode draws a rectangle inset
   * by 2 pixels, 12 by 12, in gray that is lighter when the component is disabled.
   */
  private class LocalCheckIcon
      implements Icon
  {
    int mode;
    boolean enabled;

    public LocalCheckIcon(int mode, boolean enabled)
    {
      this.mode = mode;
      this.enabled = enabled;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      // Antialiasing is switched on only when the ch.dunes.gui.antialiasing system property is
      // true, and reset to default after drawing.
      if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }
      if(c.isEnabled()) {
        g.setColor(UIUtils.dunesGrayText);
      }
      else {
        g.setColor(UIUtils.dunesGray50);
      }
      if(mode == 1) {
        int size = 12;
        int px = x + size;
        int py = y + size / 2;
        GeneralPath path = ArrowHead.createArrowHead2(size, px, py, null);
        // Rotating by pi about the point (x+12, y+6) flips the arrow head to point the other way.
        path.transform(AffineTransform.getRotateInstance(Math.PI, px, py));
        ((Graphics2D) g).fill(path);
      }
      else {
        g.drawRect(x + 2, y + 2, getIconWidth() - 4, getIconHeight() - 4);
      }
      if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                          RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      }
    }

    public int getIconWidth()
    {
      return 16;
    }

    public int getIconHeight()
    {
      return 16;
    }
  }

  public void setTypeQualifier(TypeQualifier qual)
  {
    currentQualifier = qual;
  }

  public TypeQualifier getTypeQualifier()
  {
    return currentQualifier;
  }

  /**
   * The OGNL map is copied so the chooser cannot alter the stored one. Text starting with # is
   * passed, without the #, as the current selection. A null result leaves the field unchanged.
   */
  protected void chooseLink()
  {
    Window w = UIUtils.getParentWindow(this);
    Map map = new Hashtable(getOgnlMap());

    // get the DynamicLinkedParameter
    DynamicLinkedParameter old = null;
    String oldStr = dynamicTextField.getText();
    if(oldStr.startsWith("#")) {
      old = new DynamicLinkedParameter(oldStr.substring(1), null);
    }
    DynamicLinkedParameter result = LinkedAttributeChooser.chooserLinkedElement(w, getEditorType(), old, map);
    if(result != null) {
      dynamicTextField.setText(result.getOgnlInvocation());
    }
  }

  /**
   * Passes the current field text and the factory to the chooser; only a non-null result replaces
   * the text.
   */
  protected void chooseScriptModule()
  {
    Window w = UIUtils.getParentWindow(this);
    Map map = new Hashtable(getOgnlMap());
    // get the ScripModule
    String old = dynamicTextField.getText();
    String result = LinkedScriptModuleChooser.chooseLinkedElement(w, getEditorType(), old, map, getFactory());
    if(result != null) {
      dynamicTextField.setText(result);
    }
  }

  public void invalidateTitle()
  {
  }

  protected String getEditorType()
  {
    return editorType;
  }

  /**
   * Each pass drops the first six characters while Array/ still occurs after position 0. For
   * example, Array/Array/string becomes Array/string and then stops, and getOrCreateEditor later
   * derives string as the generic type.
   */
  protected void setEditorType(String editorType)
  {
    while(editorType != null && editorType.length() > 1 &&
          editorType.indexOf("Array/", /*not at the very begin*/1) != -1) {
      editorType = editorType.substring("Array/".length());
    }
    this.editorType = editorType;
  }

  public Editor getStaticEditor()
  {
    return getOrCreateEditor(false);
  }

  public String getPresentationType()
  {
    return presentationType;
  }

  public void setPresentationType(String presentationType)
  {
    this.presentationType = presentationType;
  }

  public boolean isAllowActionLinking()
  {
    return allowActionLinking;
  }

  /**
   * The button updates at once; setEditable re-applies the same flag on each call.
   */
  public void setAllowActionLinking(boolean allowActionLinking)
  {
    this.allowActionLinking = allowActionLinking;
    scriptModuleButton.setEnabled(allowActionLinking);
  }

  /**
   * A parse error colors border and text red and shows the error as tooltip; otherwise gray colors
   * and the localized hint are used.
   */
  private void setupDynamicTextFieldBorderColor()
  {
    Color bColor = UIUtils.dunesGrayBorder;
    Color fColor = UIUtils.dunesGrayText;

    String error = getOgnlError(dynamicTextField.getText());
    if(error != null) {
      bColor = Color.red;
      fColor = Color.red;
      dynamicTextField.setToolTipText(error);
    }
    else {
      dynamicTextField.setToolTipText(_localizator.getResourceString("OGNL_INVOCATION"));
    }
    Border in = new EmptyBorder(0, 3, 0, 3);
    Border out = new LineBorder(bColor);
    Border full = new CompoundBorder(out, in);
    dynamicTextField.setBorder(full);
    dynamicTextField.setForeground(fColor);
  }

  /**
   * returns error of ognl expression or null if no error
   */
  public String getOgnlError(String expression)
  {
    if(Application.getDefaultApplication().getBooleanPreference("CHECK_OGNL_EXPRESSION")) {
      try {
        Reflector.parseExpression(expression);
      }
      catch(Exception e) {
        return e.getMessage();
      }
    }
    return null;
  }

  /**
   * Carries an expression and editor type from the legacy conversion in setEditorValue to the
   * branch that applies them.
   */
  private class LegacyTransformation
  {
    public String ognlString;
    public String type;

    public LegacyTransformation(String ognl, String type)
    {
      this.ognlString = ognl;
      this.type = type;
    }
  }

  public boolean isAllowStaticValue()
  {
    return allowStaticValue;
  }

  /**
   * Takes effect on the next changeEditorMode; the current display is not rebuilt here.
   */
  public void setAllowStaticValue(boolean allowStaticValue)
  {
    this.allowStaticValue = allowStaticValue;
  }
}

/*
 * Edits an array value in a Swing panel. The panel shows a summary of the value in an
 * ElementComponent, opens ArrayEditorElementsChooser when an element is selected, and resets to
 * TypeConverter.NULL_OBJECT when the component is cleared. setupEditor stores the qualifiers and
 * any default value, and setGenericType sets the element type that turns editing on. selectElement
 * hands the chooser only the qualifiers that are valid in arrays. Each change made through the
 * component is reported to the registered ActionListeners by fireActionPerformed.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.plaf.ActionButtonUI;
import ch.dunes.gui.tooltip.HyperTextToolTip;
import ch.dunes.gui.widget.ElementComponent;
import ch.dunes.gui.widget.ElementComponentListener;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

/**
 * An editor component to edit arrays.
 */
public class ArrayEditor extends BaseEditor implements FactoryEditor 
{
  private static Localizator _local = new Localizator(FileAttachmentEditor.class.getClassLoader(), "ch/dunes/gui/editor/Editors");
  /**
   * Holds the qualifiers from setupEditor, which also locks on this vector while it refills it.
   * selectElement reads a filtered copy of it and validateInput reads it unfiltered.
   */
  private Vector qualifierValues = new Vector(); 

  /**
   * setEditorValue never leaves this null: it is either TypeConverter.NULL_OBJECT or a real value,
   * and it is an Object[] when the value comes from the chooser.
   */
  private Object internalValue;
  private ElementComponent mainComponent;
  
  private String       type;
  private IVSOFactoryClient factory;
  private boolean      editable;
  /**
   * Comes from a TQDefaultValue qualifier in setupEditor and replaces a null passed to
   * setEditorValue.
   */
  private Object       defaultValue;
  private Map<String,?> ognlMap;

  /**
   * Creates a <code>ArrayEditor</code> with BorderLayout
   */
  public ArrayEditor()
  {
    super(new BorderLayout());
    
    setOpaque(false);
    mainComponent = new ElementComponent();
    mainComponent.addElementComponentListener(new ElementComponentListener() {
      
      @Override
      public void elementComponentSelected(ElementComponent ec) {
         selectElement();
      }
      
      @Override
      public void elementComponentClearing(ElementComponent ec) {
        unlinkElement();
      }
    });
   
    add(mainComponent);
    // Starts at NULL_OBJECT so the title shows the not-set text and clearing is disabled;
    // defaultValue is still null at this point.
    setEditorValue(TypeConverter.NULL_OBJECT);
  }
  
  /**
   * The tooltip reads as ARRAY_OF_PATTERN filled with the element type. The component is enabled
   * only once a type is set and the editor is also editable.
   */
  public void setGenericType(String type) {
    this.type = type;
    String pattern = _local.getResourceString("ARRAY_OF_PATTERN");
    String txt = MessageFormat.format(pattern, type);
    mainComponent.setToolTipText(txt);
    updateButtonState();
  }
  
	/**
	 * The same panel is returned for display and for editing; a selected row paints the selection
	 * background, other rows stay transparent.
	 */
	public JComponent getComponent(boolean editableMode, boolean isSelected) 
	{
    setBorder(null);
    setEditable(editableMode);
		
    if (isSelected) {
      setOpaque(true);
      setBackground(UIUtils.dunesBlueSelection);
    } 
    else {
      setOpaque(false);
    }
		return this;		
	}
	
	public void setEditorValue(Object val) 
	{
	  // A null falls back to the default first and then to NULL_OBJECT. Passing NULL_OBJECT itself
	  // skips the default, which unlinkElement relies on.
	  if (val==null) val = defaultValue;
	  
	  if (val==null)
	    val = TypeConverter.NULL_OBJECT;
		
	  internalValue = val;
	  
	   
	  // The clear action is offered only when a real value is held.
	  mainComponent.setClearEnabled(internalValue != TypeConverter.NULL_OBJECT);
	  invalidateTitle();
	}

  /**
   * Builds a text listing the display value of each element, one per line.
   */
  private String getArrayInfo(Object[] objects)
  {
    // Joins the display values with newlines and no trailing newline, so two elements "a" and "b"
    // give "a\nb" and an empty array gives "".
    StringBuffer buffer = new StringBuffer("");

    for (int i=0; i<objects.length; i++)
    {
      buffer.append(TypeConverter.getSharedConverter().toDisplayValue(objects[i]));
      if (i < objects.length-1)
      {
        buffer.append("\n");
      }
    }

    return buffer.toString();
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

  public void setEditable(boolean f) 
  {
    editable = f;
    updateButtonState();
  }
  
  
  public void selectElement()
  {
    // An unknown element type is reported through ExceptionCenter and stops the selection before
    // the chooser opens, with the loading state reset and the title redrawn.
    Window win = UIUtils.getParentWindow(mainComponent);
    
		try { 
			if (!TypeConverter.getSharedConverter().hasType(type))
				throw new SDKNoSuchTypeException(type);
    
		} catch (Exception ex) {
			ExceptionCenter.getDefaultCenter().raisesException(win, ex, false);
			invalidateTitle();
			mainComponent.setLoading(false);
			return;
		}					  
    
    Object[] val = null;
    // Any held value that is not an Object[], including NULL_OBJECT, gives the chooser no initial
    // elements.
    if (internalValue instanceof Object[])
      val = (Object[])internalValue;
    
    TypeQualifierValue[] qualifiers = null; 
    
    if (qualifierValues != null) {
      //When editing arrays, the QualifierValues included are the 
      //valid ones for the element type. We must remove the others
      //since there is a validation done with them later
      Vector realValues = new Vector(qualifierValues);
      // The filtering runs on a copy, so qualifierValues keeps every qualifier for validateInput.
      for (Iterator it = realValues.iterator(); it.hasNext();) {
        TypeQualifierValue tqv = (TypeQualifierValue) it.next();
        if (!tqv.getTypeQualifier().isValidInArray()) {
          it.remove();
        }
      }
      
      qualifiers = new TypeQualifierValue[ realValues.size() ];  
      realValues.toArray(qualifiers);
    }

    Object[] ret = ArrayEditorElementsChooser.chooserArray(win, type, val, 
        factory, qualifiers, ognlMap);
    // A null result from the chooser leaves the value unchanged and fires no event.
    if (ret!=null) {
      setEditorValue(ret);
      fireActionPerformed();
    }
  }
  
  /**
   * Clear the element
   */
  public void unlinkElement()
  {
    // Passes NULL_OBJECT rather than null so setEditorValue does not put the default value back.
    setEditorValue(TypeConverter.NULL_OBJECT);
    fireActionPerformed();
  }

  public void setFactory(IVSOFactoryClient factory) {
    this.factory = factory;
  }

  // Actions Listeners

  protected EventListenerList listenerList = new EventListenerList();
  protected String actionCommand;

  /**
   * Sets the command string used for action events.
   */
  public void setActionCommand(String val) {
    actionCommand = val;
  }

  /**
   * Adds an <code>ActionListener</code> to this editor.
   */
  public void addActionListener(ActionListener l) {
    listenerList.add(ActionListener.class, l);
  }

  /**
   * Removes an <code>ActionListener</code> from this editor.
   */
  public void removeActionListener(ActionListener l) {
    listenerList.remove(ActionListener.class, l);
  }

  /*
   * Notify all listeners that have registered interest for
   * notification on this event type.
   * @see EventListenerList
   */
  public void fireActionPerformed() {
    ActionEvent ae = new ActionEvent(this,
        ActionEvent.ACTION_PERFORMED,
        actionCommand);
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // The listener array stores class and listener in pairs, so stepping by two from the end
    // notifies the most recently added listener first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ActionListener.class) {
        ((ActionListener) listeners[i + 1]).actionPerformed(ae);
      }
    }
  }


  /**
   * Replaces the previous qualifiers. When several TQDefaultValue qualifiers are present, the last
   * one that converts wins. A failed conversion is printed and skipped. The values are resolved
   * with whatever factory setFactory supplied, so setFactory is meant to run first.
   */
  public void setupEditor(TypeQualifierValue[] tqvs, Map<String,?> ognlMap) {
    synchronized (qualifierValues) {
      qualifierValues.clear();
      this.ognlMap = ognlMap;
      //Simple array the QualifierValues are the same of the generic type are the general one 
      //are applied to the array.
      if (tqvs!=null)
        Collections.addAll(qualifierValues,tqvs);
    
      for (int i=0;qualifierValues!=null && i<qualifierValues.size();i++) { 
        TypeQualifierValue tqv = (TypeQualifierValue) qualifierValues.get(i);
        if (tqv.getTypeQualifier() instanceof TQDefaultValue ) {                
          try {
            defaultValue = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
          } catch (ValueConvertionException ex) {
            ex.printStackTrace();
          }
        }
      }
      
      // Shows the default at once, without firing an action event.
      if (defaultValue!=null)
        setEditorValue(defaultValue);
    }
	}
  
  
  /**
   * Validate input using qualifiers of this editor.
   * 
   * @param input Editor input
   * 
   * @return <code>true</code> if validation has succeeded, 
   * otherwise <code>false</code>
   */
  public boolean validateInput(String input) {
    // Converts the text with the stored type and validates it against the full unfiltered
    // qualifier list. A null result from ValidatedDocument.validate means no error. Any exception
    // is printed and counts as invalid.
    try {
      Object val = TypeConverter.getSharedConverter().toObject(type, input, factory);
      return ValidatedDocument.validate(qualifierValues, val, factory, getOgnlMap()) == null;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } 
  }

  public void revalidateEditor() {
    // Nothing to do here
  }
  
  // -------------------------------------------------------------
  //    Actions
  // -------------------------------------------------------------

  public void selectAll() {
    // no need for selection here
  }    


  protected void updateButtonState() {
    // Needs both editable mode and a known type. Without a type the text shows "Uneditable" until
    // invalidateTitle writes new text.
    mainComponent.setEnabled(editable && (type != null));
    if (type == null) {
      mainComponent.setText("Uneditable");
    }
  }

 
  /**
   * With NULL_OBJECT the text is the not-set text and there is no info. A null type gives the
   * generic ARRAY title. A SecureString type hides the elements behind a fixed text and sets no
   * info title. Any other type gives ARRAY_OF_PATTERN with the type filled in.
   */
  public void invalidateTitle() 
  {
		String txt = getNotSetDisplayText();
		
    Object info = null;
    String infoTitle = null;
    if (internalValue!=null) {
      if (internalValue instanceof TypeConverter.NullObject) 
        txt = getNotSetDisplayText();
      else {
        txt = TypeConverter.getSharedConverter().toDisplayValue(internalValue);
        if (type==null)
          infoTitle = _local.getResourceString("ARRAY");
        else
        if (type.equals("SecureString"))
          txt = TypeConverter.getSharedConverter().toDisplayValue(_local.getResourceString("SECURESTRING_ARRAY"));
        else {
          String pattern = _local.getResourceString("ARRAY_OF_PATTERN");
          infoTitle = MessageFormat.format(pattern, type);
        }
  	  
        info = getInfoProperties(internalValue);
      }
    }
    mainComponent.setText(txt);
    mainComponent.setInfoObject(infoTitle, info);
	}

  
  // -------------------------------------------------------------
  //    Static functions
  // -------------------------------------------------------------
  
  public static ToolTipButton getActionButton(String title, String action, String icon, Object target) {
  
    // Builds a rollover-styled link button whose icon is looked up relative to target.
    Font bFont = UIUtils.getNormalTextFont();
    Icon image = UIUtils.getIconImage(target, icon); 
  
    ToolTipButton result = new ToolTipButton(title, image);
    result.setUI(new ActionButtonUI(UIUtils.dunesRolloverButtonColor));
    result.setActionCommand(action);
    // The target receives the button's actions only when it implements ActionListener.
    if( target instanceof ActionListener)
      result.addActionListener((ActionListener)target);  
    
    // The application font is applied everywhere except on macOS, which keeps its default button
    // font.
    if( !UIUtils.isMacOs())
      result.setFont(bFont);
    
    result.setHorizontalAlignment(SwingConstants.LEFT);
    result.setFocusPainted(true);
    result.setBorderPainted(false);
    result.setBorder(new EmptyBorder(8, 1, 8, 1));
    result.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    result.setForeground(Color.blue);
    result.setRolloverEnabled(true);
    result.setMargin(new Insets(2, 8, 2, 8));
    result.setOpaque(false);
    result.setBackground(UIUtils.backgroundColor);

    // Clear the rollover state when the button loses focus.
    result.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent ev) {
        ((JButton)ev.getSource()).getModel().setRollover(false);
      }
    });
  
    return result;
  }

  /**
   * A JButton whose tooltip is a HyperTextToolTip instead of the standard Swing tooltip.
   */
  public static class ToolTipButton extends JButton
  {
    public ToolTipButton(String title, Icon image) {
      super(title, image);
    }

    public JToolTip createToolTip() {
      return new HyperTextToolTip();
    }
  }
  
  
  /**
   * Fills the size and element-list fields only for Object[] values and returns an empty
   * Properties for anything else. The plural label is used only above one element, so a length of
   * 1 gives "1 " plus ELEMENT, and so does a length of 0.
   */
  private Properties getInfoProperties(Object val) 
  {
    Properties prop = new Properties();
    
    if (val instanceof Object[]) {
      
      if ( ((Object[])val).length > 1)
        setProperty(prop, _local.getResourceString("SIZE_FIELD"), ((Object[])val).length+" "+_local.getResourceString("ELEMENTS"));
      else
        setProperty(prop, _local.getResourceString("SIZE_FIELD"), ((Object[])val).length+" "+_local.getResourceString("ELEMENT"));
      
      String elements = getArrayInfo((Object[])val);
      setProperty(prop, _local.getResourceString("ELEMENTS_FIELD"), elements);
    }
    return prop;
  }
  
  private static void setProperty(Properties prop, String key, String value)
  {
    // Properties, as a Hashtable, rejects null values, so a missing value is stored as an empty
    // string.
    prop.setProperty(key, (value != null)? value : "");
  }
}

/*
 * Describes one change made during conversion as a row of an owner object, a message and an icon.
 * Static factory methods fill a MessageFormat pattern from the ConvertionMessages bundle with
 * their arguments and pick an icon for the kind of change, either a fixed one or one chosen from a
 * parameter type code. The owner is kept as a plain Object, and only workflows, policies, policy
 * templates and script modules get a display name and icon; getCellValue and getOwnerDisplayInfo
 * return icon-and-text pairs for table cells.
 */
package ch.dunes.vso.app.tools.convertion;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOButtons;
import ch.dunes.gui.workflow.param.ParameterReferenceCellRender;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.state.PolicyStateHelper;
import ch.dunes.vso.state.PolicyTemplateStateHelper;
import ch.dunes.vso.state.ScriptModuleStateHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.text.MessageFormat;

import javax.swing.Icon;

public class ConvertionElement {
	
	/**
	 * Type codes understood by setIconByType; any other value selects the empty icon.
	 */
	public static final int TYPE_IN_PARAMETER = 1;
	public static final int TYPE_OUT_PARAMETER = 2;
	public static final int TYPE_ATTRIBUTE = 3;
	public static final int TYPE_IN_BINDING = 4;
	public static final int TYPE_OUT_BINDING = 5;
	
	
  protected static Localizator _local = new Localizator(
      ConvertionElement.class.getClassLoader(),
      "ch/dunes/vso/app/tools/convertion/ConvertionMessages");

  
  /**
   * These icons are loaded once, when the class is initialized, and are shared by every element.
   */
  protected static Icon icon_script = UIUtils.getIconImage(ConvertionElement.class, "/ch/dunes/gui/resources/images/File_16.gif");
  protected static Icon icon_in = UIUtils.getIconImage(ConvertionElement.class, VCOButtons.MAIN.RIGHT_12);
  protected static Icon icon_out = UIUtils.getIconImage(ConvertionElement.class, VCOButtons.MAIN.LEFT_12);
  protected static Icon icon_end = UIUtils.getIconImage(ConvertionElement.class, "end-12x12.png");
  protected static Icon icon_qualifier = UIUtils.getIconImage(ConvertionElement.class, "/ch/dunes/gui/workflow/param/Property-12x12.png");
  
  /**
   * Public and mutable; setPackageable replaces it, which changes the owner name and icon reported
   * afterwards.
   */
  public Object packageable;
  public String message;
  /**
   * Starts as the empty parameter icon, which the owner-and-message constructor keeps; the icon
   * constructor may set null, which makes getCellValue return the bare message.
   */
  public Icon icon = ParameterReferenceCellRender.icon_empty;
  public ConvertionElement(Object owner, String aMessage) {
    super();
    message = aMessage;
    this.packageable = owner;
  }
  public ConvertionElement(Object owner, Icon aIcon, String aMessage) {
    super();
    message = aMessage;
    icon = aIcon;
    this.packageable = owner;
  }
  public ConvertionElement(Object owner, int aType, String aMessage) {
    super();
    message = aMessage;
    this.packageable = owner;
    setIconByType(aType);
  }  
	public String getMessage() {
		return message;
	}
	public Icon getIcon() {
		return icon;
	}
	private void setIcon( Icon icon) {
		this.icon = icon;
	}
  
  /**
   * Returns an icon and message pair for renderers that draw both, or just the message string when
   * the icon is null.
   */
  public Object getCellValue() {
    if (getIcon() != null) {
      return new Object[] {getIcon(), getMessage()};
    } else {
      return getMessage();
    }
  }

  /**
   * The activity, old name and new name are passed in that order as the positional MessageFormat
   * arguments, and the element shows the script icon.
   */
  public static ConvertionElement createServerFunctionReplaceMessage(Object owner,String activity, String oldName, String newName) {
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString("SERVER_FUNCTION_REPLACE_MESSAGE"));
    String newMs = messageFormat.format(new Object[] {activity, oldName, newName});
    return new ConvertionElement(owner, icon_script, newMs);
  }

  public static ConvertionElement createScriptingObjectReplaceMessage(Object owner,String activity, String oldName, String newName) {
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString("SCRIPTING_OBJECT_REPLACE_MESSAGE"));
    String newMs = messageFormat.format(new Object[] {activity, oldName, newName});
    return new ConvertionElement(owner, icon_script, newMs);
  }
  
  /**
   * Unlike the other factories, the icon comes from the type code, so the same message can show an
   * input, output, attribute or binding icon; e.g. TYPE_ATTRIBUTE picks the attribute icon.
   */
  public static ConvertionElement createParameterTypeReplaceMessage(Object owner, int type, String activity, String name, String oldType, String newType) {
    final String resourceName = "PARAMETER_REPLACE_MESSAGE";
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString(resourceName));
    String newMs = messageFormat.format(new Object[] {activity, name, oldType, newType});
    return new ConvertionElement(owner, type, newMs);    
  }
  
  /**
   * Keeps the default empty icon; policy, activity and parameter are passed in that order as the
   * format arguments.
   */
  public static ConvertionElement createPolicyElementChanger(Object owner, String policy, String activity, String parameter) {
    final String resourceName = "POLIY_ITEM_REPLACE_MESSAGE";
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString(resourceName));
    String newMs = messageFormat.format(new Object[] {policy, activity, parameter});
    return new ConvertionElement(owner, newMs);    
  }  
  
  /**
   * Maps a TYPE_ constant to its icon: parameter types use ParameterReferenceCellRender icons,
   * bindings use this class's right and left button icons, and unknown codes reset to the empty
   * icon.
   */
  public void setIconByType(int aType) {
    
  	switch (aType) {
  	case TYPE_IN_PARAMETER: setIcon(ParameterReferenceCellRender.icon_parameterInput); break;
  	case TYPE_OUT_PARAMETER: setIcon(ParameterReferenceCellRender.icon_parameterOutput); break;
  	case TYPE_ATTRIBUTE: setIcon(ParameterReferenceCellRender.icon_parameterAttribute); break;
  	case TYPE_IN_BINDING: setIcon(icon_in); break;
  	case TYPE_OUT_BINDING: setIcon(icon_out); break;
  	default: setIcon(ParameterReferenceCellRender.icon_empty); break;
  	}
    
  } 
  
  /**
   * Formats one attribute-type message with sample strings and prints it to standard output;
   * loading the class first initializes the static bundle and icons, so those resources must be on
   * the class path.
   */
  public static void main(String[] args) {
    ConvertionElement convertionElement = ConvertionElement.createParameterTypeReplaceMessage(null, ConvertionElement.TYPE_ATTRIBUTE, "who", "parameterName", "oldType", "newType");
    System.out.println("M : " + convertionElement.getMessage());
  }
  /**
   * The policy name then the activity are the format arguments, and the element keeps the empty
   * icon.
   */
  public static ConvertionElement createConditionReplaceMessage(Object owner, String policyName, String activity) {
    final String resourceName = "CONDITION_REPLACE_MESSAGE";
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString(resourceName));
    String newMs = messageFormat.format(new Object[] {policyName, activity});
    return new ConvertionElement(owner, newMs);        
  }
  
  /**
   * Only the path is passed as a format argument, and the element shows the end icon.
   */
  public static ConvertionElement createEndAdded(Object owner, String path, boolean custom) {
    final String resourceName = "END_ITEM_CREATED";
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString(resourceName));
    String newMs = messageFormat.format(new Object[] {path});
    return new ConvertionElement(owner, icon_end, newMs);   
  }
  public Object getPackageable() {
    return packageable;
  }
  public void setPackageable(Object packageable) {
    this.packageable = packageable;
  }
  
  /**
   * Tests the owner against the four supported model types in the same order as
   * getOwnerDisplayName and pairs that type's state icon with the name; any other owner, including
   * null, gives an empty string instead of a pair.
   */
  public Object getOwnerDisplayInfo() {
    if (getPackageable() instanceof Workflow) {
      Workflow wf = (Workflow) getPackageable();
      return new Object[] {WorkflowStateHelper.getIcon(wf, false), getOwnerDisplayName()};
    } else if (getPackageable() instanceof Policy) {
      Policy policy = (Policy) getPackageable();
      return new Object[] {PolicyStateHelper.getPolicyIcon(policy, false), getOwnerDisplayName()};
    } else if (getPackageable() instanceof PolicyTemplate) {
      PolicyTemplate policyTemplate = (PolicyTemplate) getPackageable();
      return new Object[] {PolicyTemplateStateHelper.getIcon(policyTemplate, false), getOwnerDisplayName()};
    } else if (getPackageable() instanceof ScriptModule) {
    	ScriptModule scriptModule = (ScriptModule) getPackageable(); 
      return new Object[] {ScriptModuleStateHelper.getIcon(scriptModule, false), getOwnerDisplayName()};
    } else {
      return "";
    }
  }
  
  /**
   * Returns the name of a workflow, policy, policy template or script module owner, and an empty
   * string for null or any other type; the list panel sorts and searches on this value.
   */
  public String getOwnerDisplayName() {
    if (getPackageable() instanceof Workflow) {
      Workflow wf = (Workflow) getPackageable();
      return wf.getName();
    } else if (getPackageable() instanceof Policy) {
      Policy policy = (Policy) getPackageable();
      return policy.getName();
    } else if (getPackageable() instanceof PolicyTemplate) {
      PolicyTemplate policyTemplate = (PolicyTemplate) getPackageable();
      return policyTemplate.getName();
    } else if (getPackageable() instanceof ScriptModule) {
    	ScriptModule scriptModule = (ScriptModule) getPackageable(); 
      return scriptModule.getName();
    } else {
      return "";
    }
  }
  
  /**
   * Same shape as the server function message: activity, old name and new name, shown with the
   * script icon.
   */
  public static  ConvertionElement createServerVMStateReplaceMessage(Object owner, String activity, String oldName, String newName) {
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString("SERVER_VM_STATE_REPLACE_MESSAGE"));
    String newMs = messageFormat.format(new Object[] {activity, oldName, newName});
    return new ConvertionElement(owner, icon_script, newMs);
    
  }
  
  /**
   * Only the parameter name is formatted into the message, which is shown with the qualifier icon.
   */
  public static  ConvertionElement createDynamicQueryStringChanged(Object owner, String parameter) {
    MessageFormat messageFormat = new MessageFormat(_local.getResourceString("PARAMETER_ATTRIBUTE_OGNL_CHANGED"));
    String newMs = messageFormat.format(new Object[] {parameter});
    return new ConvertionElement(owner, icon_qualifier, newMs);
  }
  
}

/*
 * Holds classpath locations of the client's icon images as strings. Each one joins the private
 * icons-directory prefix with a file name; for example, TREEROOT becomes
 * "/ch/dunes/gui/graphics/icons/vmoTreeRoot_16x16.png". The leading slash makes the string an
 * absolute resource name for Class.getResource-style lookups. The values are computed once, when
 * the class initializes. The fields are public static but not final, so any code may reassign one,
 * and every later reader sees the new path. Nested static classes group icons by area of the
 * client; the file name's suffix gives the pixel size.
 */
package ch.dunes.gui.graphics;

/**
 * <b>VCOIcons</b> contains all icons resource used by the client.
 */
public class VCOIcons {

   /**
    * the path to the VCO icons directory
    */
   private static final String path = "/ch/dunes/gui/graphics/icons/";

   /**
    * the default, empty icon.
    */
   public static String EMPTY = path + "blank_16x16.png";

   /**
    * the vmo tree root icon.
    */
   public static String TREEROOT = path + "vmoTreeRoot_16x16.png";

   /**
    * the server icon.
    */
   public static String VSOSERVER = path + "server_16x16.png";

   /**
    * the trigger icon.
    */
   public static String TRIGGER = path + "triggerEvent_16x16.png";

   /**
    * the periodic task icon.
    */
   public static String PERIODICTASK = path + "periodicTask_16x16.png";

   /**
    * the checked icon.
    */
   public static String CHECKED = path + "yes_16x16.png";

   /**
    * the unchecked icon.
    */
   public static String UNCHECKED = path + "no_16x16.png";

   // icon that can be displayed on indicators (progressbar).
   public static String GAUGE = path + "gauge_16x16.png";

   /**
    * an info icon.
    */
   public static String INFO_12 = path + "info_12x12.png";

   /**
    * an "online" icon.
    */
   public static String ONLINE = path + "online_16x16.png";

   /**
    * an "offline" icon.
    */
   public static String OFFLINE = path + "offline_16x16.png";

   /**
    * a "warning" icon, used to indicate that a specification has been
    * locally modified.
    */
   public static String LOCALLYMODIFIED = path + "warning_12x12.png";

   /**
    * the collapse icon.
    */
   public static String COLLAPSE = path + "collapse_10x10.png";

   /**
    * the expand icon.
    */
   public static String EXPAND = path + "expand_10x10.png";

   /**
    * Workflow-state badges, all 10x10. Nested static classes can read the outer private path field
    * directly, which is how every group here builds its values. LOCKED is the only entry whose
    * file name lacks the "state" prefix.
    */
   public static class STATES {
      public static String RUNNING = path + "stateRunning_10x10.png";
      public static String WARNING = path + "stateWarning_10x10.png";
      public static String ERROR = path + "stateError_10x10.png";
      public static String SUCCESS = path + "stateSuccess_10x10.png";
      public static String INIT = path + "stateInit_10x10.png";
      public static String CANCELED = path + "stateCanceled_10x10.png";
      public static String USERINPUT = path + "stateUserInput_10x10.png";
      public static String SUSPENDED = path + "stateSuspended_10x10.png";
      public static String LOCKED = path + "locked_10x10.png";
   }

   /**
    * WARNING resolves to the same file as the outer LOCALLYMODIFIED,
    * "/ch/dunes/gui/graphics/icons/warning_12x12.png", so both show one image. ERROR points at the
    * configNotSet file, not at an error-named one.
    */
   public static class MYVMO {
      public static String M_24x24 = path + "myVMO_24x24.png";
      public static String L_32x32 = path + "myVMO_32x32.png";
      public static String DIAMOND = path + "bullet_12x12.png";
      public static String WARNING = path + "warning_12x12.png";
      public static String ERROR = path + "configNotSet_12x12.png";
   }

   /**
    * This group sets the pattern that most of the following groups repeat: M_24x24 and L_32x32 are
    * the medium and large images for the area, and the remaining fields are 16x16 icons for its
    * tree entries.
    */
   public static class CONFIGURATION {
      public static String M_24x24 = path + "configurations_24x24.png";
      public static String L_32x32 = path + "configurations_32x32.png";
      public static String CATEGORY = path + "configCategory_16x16.png";
      public static String ELEMENT = path + "configElement_16x16.png";
   }

   public static class PACKAGES {
      public static String M_24x24 = path + "packages_24x24.png";
      public static String L_32x32 = path + "packages_32x32.png";
      public static String PACKAGE = path + "package_16x16.png";
   }

   public static class WEBVIEWS {
      public static String M_24x24 = path + "webviews_24x24.png";
      public static String L_32x32 = path + "webviews_32x32.png";
      public static String WEBVIEW = path + "webview_16x16.png";
   }

   public static class TASKS {
      public static String M_24x24 = path + "tasks_24x24.png";
      public static String L_32x32 = path + "tasks_32x32.png";
      public static String TASK = path + "task_16x16.png";
   }

   /**
    * Workflow editor icons. INPUTPARAMETER and INPARAMETER are different files, and so are
    * OUTPUTPARAMETER and OUTPARAMETER, so check the name before swapping one for the other.
    */
   public static class WORKFLOWS {
      public static String M_24x24 = path + "workflows_24x24.png";
      public static String L_32x32 = path + "workflows_32x32.png";
      public static String CATEGORY = path + "workflowCategory_16x16.png";
      public static String ELEMENT = path + "workflow_16x16.png";
      public static String TOKEN = path + "workflowExecution_16x16.png";
      public static String INPUTPARAMETER = path + "input_16x16.png";
      public static String OUTPUTPARAMETER = path + "output_16x16.png";
      public static String ATTRIBUTE = path + "attribute_16x16.png";
      public static String ATTRIBUTELIST = path + "attributeList_16x16.png";
      public static String PROPERTY = path + "property_16x16.png";
      public static String REMOTEWORKFLOW = path + "remoteWorkflow_16x16.png";
      public static String WORKFLOWINPUT = path + "workflowInput_16x16.png";
      /**
       * INPARAMETER and OUTPARAMETER are the only non-square images in this class, at 24 wide by
       * 12 high, so code that assumes square icons must allow for them.
       */
      public static String INPARAMETER = path + "in_24x12.png";
      public static String OUTPARAMETER = path + "out_24x12.png";
      
      /**
       * Nested two levels deep, so callers write VCOIcons.WORKFLOWS.PRESENTATION.STEP. The field
       * PRESENTATION has the same simple name as its class, which Java accepts; it is reached as
       * VCOIcons.WORKFLOWS.PRESENTATION.PRESENTATION.
       */
      public static class PRESENTATION {
         public static String PRESENTATION = path + "presentation_16x16.png";
         public static String STEP = path + "step_16x16.png";
         public static String DISPLAYGROUP = path + "displayGroup_16x16.png";
         public static String DISPLAYELEMENT = path + "displayElement_16x16.png";
         /**
          * Unlike the camelCase names elsewhere, these two file names are capitalized and
          * hyphenated. Resource names are matched exactly as written, so the strings must keep
          * this spelling for the lookups to succeed.
          */
         public static String STATIC = path + "Default-static-16x16.png";
         public static String DYNAMIC = path + "Default-dynamic-16x16.png";
      }
   }

   public static class ACTIONS {
      public static String M_24x24 = path + "actions_24x24.png";
      public static String L_32x32 = path + "actions_32x32.png";
      public static String MODULE = path + "actionModule_16x16.png";
      public static String ACTION = path + "action_16x16.png";
   }

   public static class RESOURCES {
      public static String M_24x24 = path + "resources_24x24.png";
      public static String L_32x32 = path + "resources_32x32.png";
      public static String CATEGORY = path + "resourcesCategory_16x16.png";
      public static String RESOURCE = path + "resourceElement_16x16.png";
   }

   public static class POLICYTEMPLATES {
      public static String M_24x24 = path + "policyTemplates_24x24.png";
      public static String L_32x32 = path + "policyTemplates_32x32.png";
      public static String CATEGORY = path + "templateCategory_16x16.png";
      public static String POLICYTEMPLATE = path + "policyTemplate_16x16.png";
      public static String POLICYEDITOR = path + "policyEditor_16x16.png";
   }

   public static class POLICIES {
      public static String M_24x24 = path + "policies_24x24.png";
      public static String L_32x32 = path + "policies_32x32.png";
      public static String POLICY = path + "policy_16x16.png";
      public static String EVENT = path + "policyEvent_16x16.png";
   }

   /**
    * GROUP here names authorizationGroup_16x16.png. It is a different image from
    * ACCESSRIGHT.GROUP, despite the shared field name.
    */
   public static class AUTHORIZATIONS {
      public static String M_24x24 = path + "authorizations_24x24.png";
      public static String L_32x32 = path + "authorizations_32x32.png";
      public static String AUTHORIZATION = path + "authorization_16x16.png";
      public static String AUTHORIZATIONREFERENCE = path + "authorizationReference_16x16.png";
      public static String GROUP = path + "authorizationGroup_16x16.png";
   }

   /**
    * Only the two area-sized images are defined here, with no 16x16 entry icon.
    */
   public static class INVENTORY {
      public static String M_24x24 = path + "inventory_24x24.png";
      public static String L_32x32 = path + "inventory_32x32.png";
   }

   /**
    * file type icons.
    */
   public static class FILETYPE {
      /**
       * One 16x16 icon for each kind of stored file content. Picking an icon for a given file is
       * left to the callers.
       */
      public static String CSS = path + "cssElement_16x16.png";
      public static String TEXT = path + "textElement_16x16.png";
      public static String IMAGE = path + "imageElement_16x16.png";
      public static String HTML = path + "htmlElement_16x16.png";
      public static String BINARY = path + "binaryElement_16x16.png";
      public static String XML = path + "xmlElement_16x16.png";
   }

   /**
    * Icons for the two kinds of principal, a single user and a group of users.
    */
   public static class ACCESSRIGHT {
      public static String USER = path + "user_16x16.png";
      public static String GROUP = path + "usersGroup_16x16.png";
   }

   /**
    * Severity icons for event log rows, all 16x16. They differ from same-named entries elsewhere:
    * INFO here is info_16x16.png, while the outer INFO_12 is info_12x12.png. Likewise, WARNING
    * here is the 16x16 file, while MYVMO.WARNING uses the 12x12 one.
    */
   public static class EVENTLOG {
      public static String EVENT = path + "event_16x16.png";
      public static String INFO = path + "info_16x16.png";
      public static String WARNING = path + "warning_16x16.png";
      public static String ERROR = path + "error_16x16.png";
      public static String SUCCESS = path + "success_16x16.png";
   }

}

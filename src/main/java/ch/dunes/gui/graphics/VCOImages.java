package ch.dunes.gui.graphics;

/**
 * VCOImages groups together all vCO images resources.
 */
public class VCOImages {

   /**
    * the path to the VCO images directory
    */
   private static final String path1 = "/ch/dunes/gui/graphics/images/";

   /**
    * the path to the VCO images directory, without the leading slash
    */
   private static final String path2 = "ch/dunes/gui/graphics/images/";

   /**
    * the splash screen image.
    */
   public static final String SPLASH = path2 + "splash.png";

   /**
    * the about box background.
    */
   public static final String ABOUTBACKGROUND = path1 + "AboutBackground-465x465.jpg";

   /**
    * the wizard's banner image.
    */
   public static final String WIZARD = path1 + "vCOwizard.png";

   /**
    * the login image.
    */
   public static final String LOGINIMAGE = path1 + "LoginBackground-350x256.jpg";

   /**
    * the company logo
    */
   public static final String COMPANYLOGO = path1 + "VMware-Logo-Title.png";

   /**
    * an animated large sized progress bar.
    */
   public static final String PROGRESSBAR = path1 + "workingBar.gif";

   /**
    * an animated progress round cycle.
    */
   public static final String PROGRESSROUND = path1 + "progress_16x16.gif";

   /**
    * an animated validating icon 1.
    */
   public static final String VALIDATING = path1 + "validating_16x16.gif";

   /**
    * an animated validating icon 2.
    */
   public static final String VALIDATING2 = path1 + "validating2_16x16.gif";

   /**
    * a blue, empty icon.
    */
   public static final String BLUEEMPTYICON = path1 + "emptyIcon_120x120.png";

   /**
    * a white, empty icon.
    */
   public static final String WHITEEMPTYICON = path1 + "emptyIcon_80x80.png";

   /**
    * the loading image, the same white, empty icon.
    */
   public static final String LOADING = path1 + "emptyIcon_80x80.png";

   /*
    * contains file references for the various popup message.
    */
   public static class POPUPMESSAGE {
      /**
       * The popup images are all 104x104. They use path1, whose leading slash makes
       * Class.getResource resolve them from the classpath root rather than relative to this
       * package.
       */
      public static final String PROMPT = path1 + "msgPrompt_104x104.png";
      public static final String QUESTION = path1 + "msgQuestion_104x104.png";
      public static final String INFORMATION = path1 + "msgInfo_104x104.png";
      public static final String OK = path1 + "msgOk_104x104.png";
      public static final String WARNING = path1 + "msgWarning_104x104.png";
   }

   /**
    * The full reference is VCOImages.CONTROLLER.MYVMO.WELCOMIMAGE. This MYVMO is a separate class
    * from VCOIcons.MYVMO.
    */
   public static class CONTROLLER {

      public static class MYVMO {

         public static final String WELCOMIMAGE = path1 + "TodayCornerImage.png";
      }
   }

   /**
    * The workflow figures are 24x48, twice as tall as they are wide.
    */
   public static class FIGURE {
      public static final String SCRIPTABLETASK = path1 + "figure-task-24x48.png";
      public static final String DECISION = path1 + "figure-condition-24x48.png";
      public static final String CUSTOMDECISION = path1 + "figure-condition-custom-24x48.png";
      public static final String NESTEDWORKFLOW = path1 + "figure-multiple-24x48.png";
      public static final String USERINTERACTION = path1 + "figure-input-24x48.png";
      public static final String WAITINGTIMER = path1 + "figure-waiting-timer-24x48.png";
      public static final String WAITINGEVENT = path1 + "figure-waiting-event-24x48.png";
      public static final String ENDWORKFLOW = path1 + "figure-end-24x48.png";
      public static final String THROWEXCEPTION = path1 + "figure-throw-24x48.png";
      /**
       * This is the only figure file without the "figure-" prefix.
       */
      public static final String WORKFLOWNOTE = path1 + "note-24x48.png";

      /**
       * These five constants share one generic library-task image, and MULTIPLEWORKFLOWSELEMENT
       * shares the NESTEDWORKFLOW file. Swapping one of these files changes every figure that
       * points to it, so give an element its own file before restyling it alone.
       */
      public static final String WAITINGELEMENT = path1 + "figure-task-lib-24x48.png";
      public static final String INCREMENTELEMENT = path1 + "figure-task-lib-24x48.png";
      public static final String DECREMENTELEMENT = path1 + "figure-task-lib-24x48.png";
      public static final String WAITUNTILELEMENT = path1 + "figure-task-lib-24x48.png";
      public static final String PALETTEELEMENT = path1 + "figure-task-lib-24x48.png";
      public static final String MULTIPLEWORKFLOWSELEMENT = path1 + "figure-multiple-24x48.png";
      public static final String ACTION = path1 + "figure-action-24x48.png";
      public static final String WORKFLOW = path1 + "figure-workflow-24x48.png";
      
      public static final String ASYNCHRONOUSWORKFLOW = path1 + "figure-launch-workflow-24x48.png";
      public static final String SCHEDULEWORKFLOW = path1 + "figure-schedule-workflow-24x48.png";

      /**
       * TITLE holds 16x16 header icons, not 24x48 figures.
       */
      public static class TITLE {
         public static final String WORKFLOWPALETTE = path1 + "workflow-palette-16x16.png";
      }
   }

}

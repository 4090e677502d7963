/*
 * Builds the palette groups offered by the workflow editor. The generic group is assembled in
 * code, each entry pairing a localized title and description with a freshly built figure whose
 * workflow item carries a localized display name. Other groups are read through
 * PaletteGroupXmlReader, either from bundled resources or from .dwpalette files in two user
 * directories, and a search group wraps a caller-supplied adaptor. Every label is looked up by key
 * in one shared Localizator bound to the PaletteView bundle.
 */
package ch.dunes.gui.workflow.editor.palette;

import ch.dunes.diagram.Figure;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.CustomConditionFigure;
import ch.dunes.gui.workflow.EndFigure;
import ch.dunes.gui.workflow.GenericConditionFigure;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemInputFigure;
import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.gui.workflow.WorkflowItemWaitingEventFigure;
import ch.dunes.gui.workflow.WorkflowItemWaitingTimerFigure;
import ch.dunes.gui.workflow.WorkflowNoteFigure;
import ch.dunes.io.FileHelper;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.model.workflow.WorkflowNote;
import ch.dunes.util.Localizator;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

import org.jboss.logging.Logger;

public class PaletteGroupFactory
{
 private static Logger log = Logger.getLogger ( PaletteGroupFactory.class ) ;
 /**
  * Keys are resolved against the PaletteView bundle through this class's class loader; the same
  * instance serves every static method.
  */
 private static Localizator _localizator = new Localizator(PaletteGroupFactory.class.getClassLoader(), "ch/dunes/gui/workflow/editor/palette/PaletteView");
 
	/**
	 * Adds entries in a fixed order that becomes the row order: task, condition, custom condition,
	 * input, waiting timer, waiting event, end, throw and note. Each element is a new object, so
	 * the duplicate check in addElement never drops one.
	 */
	public static PaletteGroup createGenericPaletteGroup()
	{
	  PaletteGroup genericGroup = new PaletteGroup ( _localizator.getResourceString("GENERIC") ) ;
	  // Every entry follows the same pattern: title key X, description key X_DESC, a 24x48 image
	  // and a prototype from the matching create method.
	  PaletteElement pe  = new PaletteElement ( _localizator.getResourceString("TASK_ELEMENT"), UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-task-24x48.png" ), createTaskFigure() )  ;
	  pe.setDescription(_localizator.getResourceString("TASK_ELEMENT_DESC"));
	  genericGroup.addElement (  pe ) ;

	  pe  = new PaletteElement ( _localizator.getResourceString("CONDITION_ELEMENT"), 
					 UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-condition-24x48.png" ), 
					 createGenericConditionFigure() )  ;
	  pe.setDescription(_localizator.getResourceString("CONDITION_ELEMENT_DESC"));
	  genericGroup.addElement (  pe ) ;

	  pe  = new PaletteElement ( _localizator.getResourceString("CUSTOM_CONDITION_ELEMENT"), 
					 UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-condition-custom-24x48.png" ), 
					 createCustomConditionFigure() )  ;
	  pe.setDescription(_localizator.getResourceString("CUSTOM_CONDITION_ELEMENT_DESC"));
	  genericGroup.addElement (  pe ) ;
	  
	  pe  = new PaletteElement ( _localizator.getResourceString("INPUT_ELEMENT"), UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-input-24x48.png" ), createInputFigure() )  ;
	  pe.setDescription(_localizator.getResourceString("INPUT_ELEMENT_DESC"));
	  genericGroup.addElement (  pe ) ;

	  pe  = new PaletteElement ( _localizator.getResourceString("WAITING_TIMER"), 
	                UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-waiting-timer-24x48.png" ), 
	                createWaitingTimerFigure())  ;
	  pe.setDescription(_localizator.getResourceString("WAITING_TIMER_DESC"));
	  genericGroup.addElement (  pe ) ;

	  pe  = new PaletteElement ( _localizator.getResourceString("WAITING_EVENT"), 
	                UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-waiting-event-24x48.png" ), 
	                createWaitingEventFigure() )  ;
	  pe.setDescription(_localizator.getResourceString("WAITING_EVENT_DESC"));
	  genericGroup.addElement (  pe ) ;
	  
	  // End and throw both produce an EndFigure; they differ only in the end mode that
	  // createExceptionFigure sets.
	  pe  = new PaletteElement ( _localizator.getResourceString("END_ELEMENT"), UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-end-24x48.png" ), createEndFigure() )  ;
      pe.setDescription(_localizator.getResourceString("END_ELEMENT_DESC"));
	  genericGroup.addElement (  pe ) ;

	  pe  = new PaletteElement ( _localizator.getResourceString("THROW_ELEMENT"), UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-throw-24x48.png" ), createExceptionFigure() )  ;
	  pe.setDescription(_localizator.getResourceString("THROW_ELEMENT_DESC"));
	  genericGroup.addElement (  pe ) ;

      pe  = new PaletteElement ( _localizator.getResourceString("NOTE_ELEMENT"), UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/note-24x48.png" ), createNoteFigure() );
      pe.setDescription(_localizator.getResourceString("NOTE_ELEMENT_DESC"));
      genericGroup.addElement (  pe ) ;
      return genericGroup ;
	}

	public static Figure createNoteFigure()
	{
		// The item's 200 by 200 graph size matches the figure bounds set below, so change both
		// together to keep the note and its figure the same size.
		WorkflowNote note = new WorkflowNote () ;
		note.setGraphHeight(200.0) ;
		note.setGraphWidth( 200.0 ) ;
		note.setText(_localizator.getResourceString("NOTE_TEXT"));
		WorkflowNoteFigure figure = new WorkflowNoteFigure( note ) ;
		figure.setBounds(0.0,0.0,200.0,200.0);
		return figure ;
	}
	
	public static Figure createGenericConditionFigure()
	{
		// The display name uses the same key as the palette title, so a dropped condition starts
		// with the label shown in the palette.
		WorkflowItemGenericCondition wiCond = new WorkflowItemGenericCondition() ;
		wiCond.setDisplayName(_localizator.getResourceString("CONDITION_ELEMENT"));
		return new GenericConditionFigure( wiCond ) ;
	}

	public static Figure createCustomConditionFigure()
	{
		WorkflowItemCustomCondition wiCond = new WorkflowItemCustomCondition() ;
		// Reuses the CONDITION_ELEMENT key, so a custom condition starts with the same display
		// name as a generic one.
		wiCond.setDisplayName(_localizator.getResourceString("CONDITION_ELEMENT"));
		return new CustomConditionFigure( wiCond ) ;
	}

	public static Figure createTaskFigure(){

		// The task starts with only a localized display name and no script or bindings.
		WorkflowItemTask wiTask = new WorkflowItemTask  () ;
		wiTask.setDisplayName(_localizator.getResourceString("TASK_ELEMENT"));
		return new TaskFigure ( wiTask ) ;
	}

	public static Figure createInputFigure()
	{
		WorkflowItemInput wiInput = new WorkflowItemInput () ;
		// Default inputs are created first, then a new empty presentation is attached and the name
		// is set.
		wiInput.createDefaultInputs();
		wiInput.setPresentation( new ParameterPresentation () ) ;
		wiInput.setDisplayName(_localizator.getResourceString("INPUT_ELEMENT"));
		return new WorkflowItemInputFigure ( wiInput ) ;
	}
	
	public static Figure createWaitingTimerFigure()
	{
		WorkflowItemWaitingTimer wiInput = new WorkflowItemWaitingTimer () ;
		// Like the input item, the timer and event items get their default inputs before the name
		// is set.
		wiInput.createDefaultInputs();
		wiInput.setDisplayName(_localizator.getResourceString("WAITING_TIMER"));
		return new WorkflowItemWaitingTimerFigure ( wiInput ) ;
	}

	public static Figure createWaitingEventFigure()
	{
		WorkflowItemWaitingEvent wiInput = new WorkflowItemWaitingEvent () ;
		wiInput.createDefaultInputs();
		wiInput.setDisplayName(_localizator.getResourceString("WAITING_EVENT"));
		return new WorkflowItemWaitingEventFigure ( wiInput ) ;
	}

	public static Figure createEndFigure()
	{
		// Left in its default end mode, which distinguishes it from the throw variant below.
		WorkflowItemEnd wiInput = new WorkflowItemEnd () ;
		wiInput.setDisplayName(_localizator.getResourceString("END_ELEMENT"));
		return new EndFigure ( wiInput ) ;
	}

	public static Figure createExceptionFigure()
	{
		WorkflowItemEnd wiInput = new WorkflowItemEnd () ;
		wiInput.setDisplayName(_localizator.getResourceString("THROW_ELEMENT"));
		// end mode 1: the end item throws an exception
		wiInput.setEndMode(1);
		return new EndFigure ( wiInput ) ;
	}
	
	public static Figure createSubElementsFigure()
	{
		// Builds a sample container with two in bindings and two out bindings, then two sub
		// elements whose bindings name container bindings in their second string. The first sub
		// element takes in_e_01 (String) and feeds out_e_02 (Number); the second takes in_e_02
		// (Number) and feeds out_e_01 (String), so each link pairs matching types.
		WorkflowItemSubElements wises = new WorkflowItemSubElements() ;
		wises.setDisplayName(_localizator.getResourceString("MULTIPLE_WORKFLOWS_ELEMENT"));
		WorkflowItemSubElementsFigure figure = new WorkflowItemSubElementsFigure(wises) ;
		wises.addInBinding( new BindingElement("in_e_01","in_01","String") ) ;
		wises.addInBinding( new BindingElement("in_e_02","in_02","Number") ) ;
		wises.addOutBinding( new BindingElement("out_e_01","out_01","String") ) ;
		wises.addOutBinding( new BindingElement("out_e_02","out_02","Number") ) ;
		//First sub element
		WorkflowItemSubElement sub = new WorkflowItemSubElement() ;
		// Sub-element titles and descriptions are fixed English strings, not localized keys.
		sub.setDescription("desc 01");
		sub.setDisplayName("Title 01");
		sub.addInBinding( new BindingElement("in_sub_01","in_e_01","String") ) ;
		sub.addOutBinding( new BindingElement("out_sub_02","out_e_02","Number") ) ;
		wises.addWfItemSubElement(sub) ;

		sub = new WorkflowItemSubElement() ;
		sub.setDescription("desc 02");
		sub.setDisplayName("Title 02");
		sub.addInBinding( new BindingElement("in_sub_02","in_e_02","Number") ) ;
		sub.addOutBinding( new BindingElement("out_sub_01","out_e_01","String") ) ;
		wises.addWfItemSubElement(sub) ;
		return figure ;
	}

	/**
	 * @return Returns the wizard palettes bundled with the application
	 */
	public static Collection createAdvancedPaletteGroups()
	{
	  // Reads three bundled resources in a fixed order, dunes, log and notify, and the returned
	  // collection keeps that order.
	  Vector v = new Vector() ;
	  PaletteGroup group = PaletteGroupXmlReader.readPaletteGroupFromResource("/ch/dunes/gui/workflow/editor/palette/lib/dunes-wpalette.xml") ;
	  v.add ( group ) ;
	  group = PaletteGroupXmlReader.readPaletteGroupFromResource("/ch/dunes/gui/workflow/editor/palette/lib/log-wpalette.xml") ;
	  v.add ( group ) ;
	  group = PaletteGroupXmlReader.readPaletteGroupFromResource("/ch/dunes/gui/workflow/editor/palette/lib/notify-wpalette.xml") ;
	  v.add ( group ) ;
	  return v ;
	}
	
	/**
	 * @return Returns the set of palettes defined by user
	 */
	public static Collection createCustomPaletteGroups () 
	{
	  Vector result = new Vector () ;
	  // First looks under Dunes/workflow-palettes in the user's home directory.
	  File parentDir = new File( FileHelper.appendToPath(System.getProperty("user.home"), "Dunes/workflow-palettes" )  );
	  log.debug("Look palettes in : " + parentDir.getAbsolutePath()) ;
	  Collection all = PaletteGroupFactory.getAllPalettesInDirectory(parentDir) ;
	  result.addAll(all);

      // Then checks a relative directory resolved against the process working directory; its
      // groups are appended after the home-directory ones, with no check for a group appearing in
      // both.
      parentDir = new File( "workflow-palettes");
      log.debug("Look palettes in : " + parentDir.getAbsolutePath()) ;
      all = PaletteGroupFactory.getAllPalettesInDirectory(parentDir);
      result.addAll(all) ;

      return result ;
	}
	
	public static PaletteGroup createSearchPaletteGroup( PaletteGroupSearchAdaptor adaptor )
	{
	  // Each call returns a new search group around the given adaptor.
	  return new PaletteGroupSearch ( adaptor ) ;
	}


    /**
     * @return Returns the palettes read from the .dwpalette files of the given directory;
     * corrupted files are logged and skipped
     */
    public static Collection getAllPalettesInDirectory (File dir)
    {
       Vector result = new Vector () ; 
      // A path that is missing or is a plain file yields an empty collection.
      if ( dir.isDirectory())
      {
         File[] list = dir.listFiles() ;
         for ( int i = 0 ; i < list.length ; i++ ) 
         {
            File file = list[i];
            // Only names ending exactly in .dwpalette are read; the check is case-sensitive, so a
            // file ending in .DWPALETTE is skipped.
            if ( file.getName().endsWith(".dwpalette") )
            {
               // The per-file try lets one unreadable palette be logged and skipped while the rest
               // still load; result order follows listFiles, which the platform does not
               // guarantee.
               try 
               {
               PaletteGroup group = PaletteGroupXmlReader.readPaletteGroupFromFile ( file.getAbsolutePath() ) ;
               result.add( group ) ;
               }
               catch ( Exception e )
               {
                  log.error("Corrupted palette : " + file.getAbsolutePath());
               }
            } // Ends if
         } // Ends for table of files
      } // Ends if dir
      
      return result ;
     
    }
    
	   
	// ------------------
    // Private methods 
    
    
    /**
     * Create a wpalette element to wait a number of seconds
     * @return PaletteElement
     */
   private static PaletteElement createWaitElement()
   {
      // Each private builder below wraps a scripted TaskFigure in a PaletteElement that uses the
      // shared library-task icon, with its title key doubling as the item display name.
      WorkflowItemTask wiTask = new WorkflowItemTask  () ;
      wiTask.setDisplayName(_localizator.getResourceString("WAITING_ELEMENT"));
      
      // The script multiplies the bound waitingtime by 1000 before calling System.sleep, so an
      // input of 5 passes 5000.
      wiTask.setScriptContent("//Generated script\nSystem.sleep(waitingtime*1000) ;");
      // The binding name matches the variable the script reads; the element has no out binding.
      BindingElement beIn = new BindingElement("waitingtime", null , "number") ;
      wiTask.addInBinding( beIn );
      TaskFigure figure = new TaskFigure ( wiTask ) ;
      PaletteElement pe  = new PaletteElement ( _localizator.getResourceString("WAITING_ELEMENT"),
                                                UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-task-lib-24x48.png" ), 
                                                figure )  ;
      pe.setDescription(_localizator.getResourceString("WAITING_ELEMENT_DESC"));
        
      return pe ;

   }
   
   /**
    * Create a wpalette element to increment a number
    * @return PaletteElement
    */
  private static PaletteElement createIncrementElement()
  {
     WorkflowItemTask wiTask = new WorkflowItemTask  () ;
     wiTask.setDisplayName(_localizator.getResourceString("INCREMENT_ELEMENT"));
     
     // In and out bindings share the name toIncrement, so the value is read, incremented and
     // written back under the same name; for example, 3 comes out as 4.
     wiTask.setScriptContent("//Generated script\ntoIncrement++ ;");
     BindingElement beIn = new BindingElement("toIncrement", null , "number") ;
     BindingElement beOut = new BindingElement("toIncrement", null , "number") ;
     wiTask.addInBinding( beIn );
     wiTask.addOutBinding( beOut ) ;
     TaskFigure figure = new TaskFigure ( wiTask ) ;
     PaletteElement pe  = new PaletteElement ( _localizator.getResourceString("INCREMENT_ELEMENT"),
                                               UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-task-lib-24x48.png" ), 
                                               figure )  ;
     pe.setDescription(_localizator.getResourceString("INCREMENT_ELEMENT_DESC"));
       
     return pe ;

  }   
   
  /**
   * Create a wpalette element to decrement a number
   * @return PaletteElement
   */
 private static PaletteElement createDecrementElement()
 {
    WorkflowItemTask wiTask = new WorkflowItemTask  () ;
    wiTask.setDisplayName(_localizator.getResourceString("DECREMENT_ELEMENT"));
    
    // Mirrors the increment element with the same in/out name, so 3 comes out as 2.
    wiTask.setScriptContent("//Generated script\ntoDecrement-- ;");
    BindingElement beIn = new BindingElement("toDecrement", null , "number") ;
    BindingElement beOut = new BindingElement("toDecrement", null , "number") ;
    wiTask.addInBinding( beIn );
    wiTask.addOutBinding( beOut ) ;
    TaskFigure figure = new TaskFigure ( wiTask ) ;
    PaletteElement pe  = new PaletteElement ( _localizator.getResourceString("DECREMENT_ELEMENT"),
                                              UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-task-lib-24x48.png" ), 
                                              figure )  ;
    pe.setDescription(_localizator.getResourceString("DECREMENT_ELEMENT_DESC"));
      
    return pe ;

 }   
   
   

 /**
  * Builds a palette element whose task script waits until a date supplied through its single in
  * binding.
  */
 private static PaletteElement createWaitUntilElement()
 {
	    WorkflowItemTask wiTask = new WorkflowItemTask  () ;
	    wiTask.setDisplayName(_localizator.getResourceString("WAIT_UNTIL_ELEMENT"));
	    
	    wiTask.setScriptContent("//Generated script\nSystem.waitUntil(waitDate,1000) ;");
	    // Named waitDate to match the variable the script reads, and typed as a date rather than a
	    // number.
	    BindingElement beIn = new BindingElement("waitDate", null , "date") ;
	    
	    wiTask.addInBinding( beIn );
	      
	    TaskFigure figure = new TaskFigure ( wiTask ) ;
	    // As with the other library elements, the title key also serves as the task's display
	    // name.
	    PaletteElement pe  = new PaletteElement ( _localizator.getResourceString("WAIT_UNTIL_ELEMENT"),
	                                              UIUtils.getIconImage( PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-task-lib-24x48.png" ), 
	                                              figure )  ;
	    pe.setDescription(_localizator.getResourceString("WAIT_UNTIL_ELEMENT_DESC"));
	      
	    return pe ;
 }
   
   
}

package ch.dunes.vso.web.webform;

import ch.dunes.model.task.Task;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.UtilDate;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Used to mapp values from the scheduler page.
 *
 */
public class ScheduleFormFields implements Serializable {

  /**
   *  For serialization
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * The prefix used for all scheduler input
   */
  private static final String SCHEDULE_PREFIX = "schdl_";
  
  /**
   * The name of the task (of the task form)
   */
  protected String taskName;
  
  /**
   * The form variable name for the taskName.
   */
  public String getFormTaskName() { return SCHEDULE_PREFIX+"taskName"; }
  
  /**
   * The form variable name for the executionDate.
   */
  public String getFormExecutionDate() { return SCHEDULE_PREFIX+"executionDate"; }
  
  /**
   * The form variable name for the endDate.
   */
  public String getFormEndDate() { return SCHEDULE_PREFIX+"endDate"; }
  
  /**
   * The form variable name for the endDate rd-button ain/ NOT ain.
   */
  public String getFormSpecifiedEndDate() { return SCHEDULE_PREFIX+"specifiedEndDate"; }
  
  /**
   * The prefix for all schedule variables.
   */
  public String getForm() { return SCHEDULE_PREFIX; }
  
  /**
   * If the form value taskName is valid or not.
   */
  protected boolean taskNameValid = true;
  
  /**
   * The displayed error message (only used if the taskName is not valid).
   */
  protected String taskNameErrorMessage = "Task name not valid.";
  
  /**
   * The recurrence-pattern object placed into the recurrence-pattern block (right side).
   */
  protected RecurrencePattern recurrencePattern;
  
  /**
   * The result of validation of the recurrence pattern.
   */
  protected boolean validRecurrencePattern = true;
  
  /**
   * Line 1 of the error message for the recurrence-pattern block.
   */
  protected String recurrenceErrorMessage1;

  /**
   * Line 2 of the error message for the recurrence-pattern block.
   */
  protected String recurrenceErrorMessage2;

  /**
   * Line 3 of the error message for the recurrence-pattern block.
   */
  protected String recurrenceErrorMessage3;
  
  /**
   * Flag indicating if there is the default schedule used (no endDate) or
   * a specified end date
   */
  protected boolean specifiedEndDate = false;
  
  /**
   * This parameter points to the executionDate value (date) entered in the 
   * schedule page.
   */
  protected WebformParameter executionDateParameter;
  
  /**
   * This parameter points to the endDate value (date) entered in the 
   * schedule page. (If set)
   */
  protected WebformParameter endDateParameter;
  
  
  /**
   * Constructor initializes all variables with default values
   * 
   * @param taskName  The name of the task, which should be scheduled.
   */
  public ScheduleFormFields(String taskName) {
    super();
    // Starts with an empty recurrence pattern and empty date fields. specifiedEndDate stays false.
    this.taskName = taskName;
    this.recurrencePattern = new RecurrencePattern();
    this.executionDateParameter = new WebformParameter(getFormExecutionDate(), "Date");
    this.endDateParameter = new WebformParameter(getFormEndDate(), "Date");
  }

  /**
   * Fills the form from an existing task. Throws ParseException when the task's recurrence pattern
   * cannot be parsed for its cycle.
   */
  public ScheduleFormFields(Task task) throws ParseException {
    super();
    taskName = task.getName();
    this.executionDateParameter = new WebformParameter(getFormExecutionDate(), "Date");
    this.executionDateParameter.setEditorValue(task.getExecutionDate());
    this.endDateParameter = new WebformParameter(getFormEndDate(), "Date");
    // Without a recurrence end date, the end-date field gets a default value and is marked as not
    // specified.
    if (task.getRecurrenceEndDate() == null) {
      setSpecifiedEndDate(false);
      // The default is now plus five minutes, with seconds zeroed, plus one hour. At 10:12:40 this
      // gives 11:17:00. Milliseconds are left as they are.
      Calendar gc = Calendar.getInstance();
      gc.add(Calendar.MINUTE, 5);
      gc.set(Calendar.SECOND, 0);
      gc.add(Calendar.HOUR, 1);
      this.endDateParameter.setEditorValue(UtilDate.Convert(gc));
    } else {
      setSpecifiedEndDate(true);
      this.endDateParameter.setEditorValue(task.getRecurrenceEndDate());
    }
    
    this.recurrencePattern = new RecurrencePattern();
    // The cycle name is turned into its int code, and the pattern text is parsed against that
    // code.
    int cycle = RecurrencePattern.getCycleAsInt(task.getRecurrenceCycle());
    try {
      recurrencePattern.setRecurrencePattern(cycle, task.getRecurrencePattern());
    } catch (ParseException e) {
      throw e;
    }
  }
  
  /**
   * Assumes the editor value of a "Date" parameter is a Date or null. Anything else fails with
   * ClassCastException.
   */
  public Date getEndDate() {
    return (Date) getEndDateParameter().getEditorValue();
  }
    
  public Date getExecutionDate() {
    return (Date) getExecutionDateParameter().getEditorValue();
  }

  public RecurrencePattern getRecurrencePattern() {
    return recurrencePattern;
  }

  public void setRecurrencePattern(RecurrencePattern recurrencePattern) {
    this.recurrencePattern = recurrencePattern;
  }
  
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public String getTaskNameErrorMessage() {
    return taskNameErrorMessage;
  }

  public boolean isTaskNameValid() {
    return taskNameValid;
  }

  public boolean isSpecifiedEndDate() {
    return specifiedEndDate;
  }

  public void setSpecifiedEndDate(boolean specifiedEndDate) {
    this.specifiedEndDate = specifiedEndDate;
  }

  public WebformParameter getEndDateParameter() {
    return endDateParameter;
  }

  public void setEndDateParameter(WebformParameter endDateParameter) {
    this.endDateParameter = endDateParameter;
  }

  public WebformParameter getExecutionDateParameter() {
    return executionDateParameter;
  }

  public void setExecutionDateParameter(WebformParameter executionDateParameter) {
    this.executionDateParameter = executionDateParameter;
  }

  public boolean isValidRecurrencePattern() {
    return validRecurrencePattern;
  }

  public void setValidRecurrencePattern(boolean validRecurrencePattern) {
    this.validRecurrencePattern = validRecurrencePattern;
  }

  /**
   * @param noLine Line number of the error message (0-2)
   * @return The error message of that line, or an empty string for any other line number
   */
  public String getRecurrenceErrorMessage(int noLine) {
    // A line that was never set, or was reset, returns null rather than an empty string.
    switch (noLine) {
      case 0: return recurrenceErrorMessage1;
      case 1: return recurrenceErrorMessage2;
      case 2: return recurrenceErrorMessage3;
    }
    
    return "";
  }
  
  public void reinitializeRecurrenceErrorMessages() {
    recurrenceErrorMessage1 = null;
    recurrenceErrorMessage2 = null;
    recurrenceErrorMessage3 = null;
  }
  
  /**
   * Line numbers outside 0 to 2 are ignored. Repeated messages on one line are joined with a
   * single space.
   */
  public void addRecurrenceErrorMessage(int noLine, String message) {
    switch (noLine) {
      case 0: 
        recurrenceErrorMessage1 = addOrSet(recurrenceErrorMessage1, message);
        break;
      case 1:
        recurrenceErrorMessage2 = addOrSet(recurrenceErrorMessage2, message);
        break;
      case 2:
        recurrenceErrorMessage3 = addOrSet(recurrenceErrorMessage3, message);
        break;
    }
  }
    
  private String addOrSet(String oldData, String newMessage) {
    // A blank existing message is replaced rather than appended to, so no leading space appears.
    if (!StringUtil.isBlank(oldData))
      return oldData + " " + newMessage;
    return newMessage;
  }
  
  /**
   * Validates all form fields. This method sets the flag
   * taskNameValid to the correct value.
   * 
   * @return  True if th eform fields are all valid OR false else.
   */
  public boolean validParameters() {
    // Only the task name is checked here. validRecurrencePattern must already have been set by the
    // caller, and the dates are not checked.
    taskNameValid = !StringUtil.isBlank(taskName);
    
    return taskNameValid && validRecurrencePattern;
  }
  
}

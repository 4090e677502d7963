/*
 * Lists scheduled tasks with columns for name, state, last run and next run. Each cell value is
 * derived from the Task, its state helpers, and the next execution date computed relative to the
 * current time. The information area shows the recurrence end date, and the search filter matches
 * text in the name or the state label.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.task.Task;
import ch.dunes.model.task.TaskHelper;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.TaskStateHelper;

import java.util.Date;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class TaskListPanel extends GenericListPanel
{
   private Icon taskIcon;
   
   @Override
   protected void initialize()
   {
      super.initialize();         
      VMATableCell resultTableCell = createTableCell();
      resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
      getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
      // Loaded in initialize, but column 0 takes its icon from TaskStateHelper instead.
      this.taskIcon = UIUtils.getIconImage(this,VCOIcons.TASKS.TASK);
   }

   @Override
   protected String[] getInformationKeys(Object value)
   {
      String[] keys = new String[] {
        _localizator.getResourceString("RECURRENCE_END")
        };
      return keys;
   }

   @Override
   protected String[] getInformationValues(Object value)
   {      
      Task task = (Task)value;
      // Defaults to the localized NEVER when the task has no recurrence end date.
      String end = _localizator.getResourceString("NEVER");
      if(task.getRecurrenceEndDate() != null)
         end = TimeHelper.formatDate(task.getRecurrenceEndDate());
      String[] values = new String[] {
         end
      };
      return values;
   }

   @Override
   protected String[] getColumnsTitle()
   {
      String[] values = new String[] {
         _localizator.getResourceString("NAME_COLUMN"),
         _localizator.getResourceString("STATE_COLUMN"),
         _localizator.getResourceString("LAST_DATE_COLUMN"),
         _localizator.getResourceString("NEXT_DATE_COLUMN")
      };
      return values;
   }

   @Override
   protected Object getObjectValue(Object value, int column)
   {
      Task task = (Task)value;            
      switch(column)
      {
      case 0:
         return new Object[] { TaskStateHelper.getTaskIcon(task), task.getName() };
      case 1:
         // The state cell pairs a state icon with a readable state label.
         return new Object[] { TaskStateHelper.getTaskCellState(task), TaskStateHelper.getStateString( task.getState() ) };
      case 2:
         // Tasks that have never run show NEVER instead of a date.
         if(task.getLastExecutionDate() != null)
            return TimeHelper.formatDate(task.getLastExecutionDate());
         else 
           return _localizator.getResourceString("NEVER");
      case 3:
         return getNextExecutionTitle(task);
      default: 
         return "";
      }
   }   
   
   private String getNextExecutionTitle(Task task)
   { 
      task.getRecurrencePattern();
      task.getRecurrenceCycle();
      // Computed from the current time, so the shown value can change on each repaint without the
      // task itself changing. A null result shows NEVER.
      Date next = TaskHelper.getNextExecutionDateFromNow(task);
      if(next == null)
        return _localizator.getResourceString("NEVER");
      else
        return TimeHelper.formatDate(next);
   }
   
   @Override
   protected Comparable getComparisonValue(int column, Object value)
   {
      Task task = (Task)value;
      switch(column)
      {
        case 0: return task.getName();
        case 1: return TaskStateHelper.getStateString(task.getState());
        // Dates are null for tasks that never ran or have no next run.
        case 2: return task.getLastExecutionDate();
        case 3: return TaskHelper.getNextExecutionDateFromNow(task);
        default: return "";
      }
   }

   @Override
   protected boolean matchSearch(Object value, String string)
   {
      Task t = (Task)value;
      // A plain, case-sensitive substring test on the name and then on the state label; it does
      // not use matchInputString. An empty search string matches every task.
      boolean found = (t.getName().indexOf(string) != -1);
      if(found == false)
         found = (TaskStateHelper.getStateString( t.getState() ).indexOf(string) != -1);
      return found;
   }
}

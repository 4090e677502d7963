/*
 * Lists script module categories, showing each with a module icon and its name, plus a localized
 * count of the modules it holds. Sorting is by name or numerically by count; the local filter
 * searches the name only.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class ScriptModuleCategoryListPanel extends GenericListPanel 
{
   /**
    * Loaded in initialize; cells read before that get a null icon.
    */
   private Icon templateCategoryIcon; 
   
   @Override
   protected void initialize()
   {
      super.initialize();
      VMATableCell resultTableCell = createTableCell();
      resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
      // Column 1, the count, is left-aligned by its own renderer.
      getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
      this.templateCategoryIcon = UIUtils.getIconImage(this,VCOIcons.ACTIONS.MODULE);
   }

   @Override
   protected String[] getInformationKeys(Object value)
   {
      // Kept the same length and order as getInformationValues: index 0 labels the description.
      String[] keys = new String[] {
         _localizator.getResourceString("DESCRIPTION")
         };
      return keys;
   }
   
   @Override
   protected String[] getInformationValues(Object value)
   {
      ScriptModuleCategory cat = (ScriptModuleCategory)value;
      String[] values = new String[] {
         cat.getDescription()
      };
      return values;
   }
   
   @Override
   protected String[] getColumnsTitle()
   {
      String[] values = new String[] {
        _localizator.getResourceString("NAME_COLUMN"),
        _localizator.getResourceString("COUNT_COLUMN")
      };
      return values;
    }

    @Override
    protected Object getObjectValue(Object value, int column)
    {
        ScriptModuleCategory cat = (ScriptModuleCategory)value;
       switch(column)
       {
       case 0: return new Object[] { this.templateCategoryIcon, cat.getName() };
       case 1: 
       {
          // Chooses the singular or plural key: 1 gives "1 " plus ELEMENT, while 0 or 3 give "0 "
          // or "3 " plus ELEMENT(S).
          if(cat.getScriptModules().size() == 1)
          {
             return cat.getScriptModules().size() + " " + _localizator.getResourceString("ELEMENT");
          }
          else
          {
             return cat.getScriptModules().size() + " " + _localizator.getResourceString("ELEMENT(S)");
          }
       }
       default: return "";
       }
    }

   @Override
   protected Comparable getComparisonValue(int column, Object value)
   {
      ScriptModuleCategory cat = (ScriptModuleCategory)value;
      switch(column)
      {
        case 0: return cat.getName();
        // Boxed as an Integer so counts sort numerically, with 9 before 10, and not as text.
        case 1: return new Integer(cat.getScriptModules().size());
        default: return "";
      }
   }

   @Override
   protected boolean matchSearch(Object value, String string)
   {
      ScriptModuleCategory cat = (ScriptModuleCategory)value;
      // Only the category name is matched.
      return matchInputString(cat.getName(), string);
   }
}

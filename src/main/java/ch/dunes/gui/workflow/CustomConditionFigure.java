package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItemCustomCondition;

/**
 * figure of a custom workflow condition
 */
public class CustomConditionFigure extends ConditionFigure
{
  public CustomConditionFigure(WorkflowItemCustomCondition wi)
  {
    super(wi);
  }

  @Override
  public Object clone()
  {
    // The item is cloned too, so the copy does not share its model item with the original.
    WorkflowItemCustomCondition item = (WorkflowItemCustomCondition) getWorkflowItem();
    WorkflowItemCustomCondition newWI = (WorkflowItemCustomCondition) item.clone();
    return new CustomConditionFigure(newWI);
  }

   /**
    * Each figure gets a new hash from a static counter added to the class hash, clones included.
    */
   private static int generateLocalHash()
   {
        final Class c = CustomConditionFigure.class;
        return c.hashCode()+figureId++;
   }

    private static int figureId = 0;
    private int hash = CustomConditionFigure.generateLocalHash(); 

   @Override
   public int hashCode()
    {
        return hash;
    }

  @Override
  public double getPreferedWidth()
  {
    return 120.0f;
  }

  @Override
  public double getPreferedHeight()
  {
    return 40.0f;
  }

}

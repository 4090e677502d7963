package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItemGenericCondition;

/**
 * A {@link ch.dunes.diagram.Figure} displaying a generic workflow condition item ({@link ch.dunes.model.workflow.WorkflowItemGenericCondition}) in a {@link ch.dunes.diagram.Diagram} displaying a workflow.
 */

public class GenericConditionFigure extends ConditionFigure {
	
	public GenericConditionFigure(WorkflowItemGenericCondition wi){
		super(wi);
		
	}
	
	/**
	 * The copy wraps a cloned item and gets a fresh hash.
	 */
	public Object clone()
	{
		WorkflowItemGenericCondition item = (WorkflowItemGenericCondition) getWorkflowItem();
		WorkflowItemGenericCondition newWI = (WorkflowItemGenericCondition) item.clone();
		return new GenericConditionFigure(newWI);
	}
	
	/**
	 * Each figure class keeps its own counter, so hashes here start from this class's hash code
	 * and do not share numbering with other figures.
	 */
	private static int generateLocalHash(){
		Class c = GenericConditionFigure.class;
		return c.hashCode()+ (figureId++);
	}
	
	private static int figureId = 0;
	private int hash = generateLocalHash();
	public int hashCode(){
		return hash;
	}
	
	public double getPreferedWidth() {
		return 120;
	}
	/* (non-Javadoc)
	 * @see ch.dunes.diagram.Figure#getPreferedHeight()
	 */
	public double getPreferedHeight() {
		return 40;
	}
}

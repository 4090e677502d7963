package ch.dunes.gui.application;

/**
 * 
 * Classe <code>ActionValidation</code> :
 * <pre>
 *	interface implemente pour valider l'execution d'une action demandee.
 *	Les actions multiples devraient toutes disposer d'un tag unique
 * </pre>
 */
public interface ActionValidation
{

	/**
	 * Returns true when the action with this name may run.
	 */
	public boolean isActionValide( String actionName );

}

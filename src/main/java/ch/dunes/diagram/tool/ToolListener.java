package ch.dunes.diagram.tool;

/**
 * Receives start and finish notifications from a Tool it is registered with.
 */
public interface  	ToolListener
{
  /**
	 * Notified when a tool becomes the active tool.
	 */
	void toolStarted( Tool tool );

	/**
	 * Notified when a tool completes an interactive cycle.
	 */
	void toolFinished( Tool tool );
}

/*
 * Interface for diagram tools that take ToolListeners and install on or uninstall from a Diagram.
 */
package ch.dunes.diagram.tool;

import ch.dunes.diagram.Diagram;

public interface  	Tool
{
	void addToolListener( ToolListener toolListener );

	void removeToolListener( ToolListener toolListener );

	void install( Diagram diagram );

	void uninstall( Diagram diagram );
}

/*
 * Builds a Swing menu tree from a composite of menu items. An AppMenu keeps its child AppMenuItem
 * entries in the order they were added, and createMenu asks each child for its own component,
 * recursing into nested menus. For the normal type, the result holds the children's components.
 * For any other type, it returns a styled SelectionMenu and ignores the children. Children must be
 * added before createMenu runs.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**<CODE>AppMenu</CODE> : <BR>
<CODE>AppMenu</CODE> est une implementation du patron de Composite
appliqué aux menus d'une application.
<BR>*/


public class AppMenu extends AppMenuItem
{
//=============================================================================================
// PRIVATE VARIABLES
//=============================================================================================
	private Vector subElements = new Vector();
	/**
	 * Kept apart from title and never read while building the menu.
	 */
	private String name = null;

//=============================================================================================
// PUBLIC METHODS
//=============================================================================================
public	AppMenu(String title, javax.swing.Icon icon)
{
	super(title, icon);
}
//-------------------------------------------------------------------------------
public void setName( String value )
{
	this.name = value;
}
//-------------------------------------------------------------------------------
public String getName()
{
	return this.name;
}
//-------------------------------------------------------------------------------
public boolean isLeaf ()
{
	// Always false so callers treat this node as a container; plain AppMenuItem returns true.
	return false;
}
//-------------------------------------------------------------------------------
public void addAppMenuItem(AppMenuItem item)
{
	this.subElements.add(item);
}
//-------------------------------------------------------------------------------
public JComponent createMenu(Application app, ApplicationFrame frame, Localizator local)
{
	JMenu result = null;
	if ( this.getType() == AppMenuItem.TYPE_NORMAL ) {
		// title is a resource key resolved through the localizator, not display text.
		result = UIUtils.getMenu(local.getResourceString(this.title), this.icon);
		result.setOpaque( false );
		Enumeration loop = this.subElements.elements();
		while(loop.hasMoreElements())
		{
			AppMenuItem mi = (AppMenuItem)loop.nextElement();
			JComponent jmi = mi.createMenu(app, frame, local);
			if (jmi != null)
			{
				result.add(jmi);
			}
			else
			{
				// The menu is still built without this child; an AppMenuItem returns null when
				// neither the application nor the frame has an action for its command.
				Logger.getLogger(this.getClass()).error("Unable to create AppMenuItem with name : " + mi.getActionCommand());
			}
		}
	}
	else {
		// No child components are added on this path, so subElements stay unused for selection
		// menus.
		result = new SelectionMenu( local.getResourceString(this.title) );
		result.setOpaque( true );
		result.setBackground( UIUtils.dunesGray50 );
		result.setForeground( UIUtils.dunesControlBorder );
		result.setFont( UIUtils.getMenuTextFont() );
		result.setBorderPainted( false );
		result.getPopupMenu().setBorder( new LineBorder( UIUtils.dunesControlBorder, 1 ) );
	}
	
	return result;
}
//-------------------------------------------------------------------------------
}

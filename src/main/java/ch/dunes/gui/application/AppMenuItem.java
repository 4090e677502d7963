package ch.dunes.gui.application;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

//=======================================================================================
/**
 * <CODE>AppMenuItem</CODE> : <BR>
 * <CODE>AppMenuItem</CODE> l'element de base d'un pattern composite permettant de
 * gerer les Menus.
 * <BR>
 */
public class AppMenuItem
{
//=============================================================================================
// PUBLIC VARIABLES
//=============================================================================================
	/** Item de selection qui se comportera comme un combobox.
	  */
	static public final int TYPE_SELECTION 	= 1;
	
	/**
	 * Default type of every item; see AppMenu.createMenu for how the type is used.
	 */
	static public final int TYPE_NORMAL 	= 0;
	
//=============================================================================================
// PRIVATE VARIABLES
//=============================================================================================
/** type de l'item : normal (simple menu) ou selection (combo)
 */
 	private int 		type		 	= AppMenuItem.TYPE_NORMAL;
	protected String	title			= null;
	protected Icon		icon			= null;
	protected String	cmd				= null;
	protected String	acceleratorString	= null;
	protected boolean	isSeparator		= false;


//	public
//=============================================================================================

public boolean isLeaf ()
{
	return true;
}
//-----------------------------------------------------------
public AppMenuItem(String title, Icon icon) {
	this.title=title;
	this.icon=icon;
}
//-----------------------------------------------------------
/**
 * Cree un separateur de menu.
 */
public AppMenuItem() {
	this.isSeparator=true;
}
//-----------------------------------------------------------
public void setActionCommand( String value )
{
	this.cmd = value;
}
//-----------------------------------------------------------
public String getActionCommand()
{
	return this.cmd;
}
//-----------------------------------------------------------
public void setAcceleratorString( String value )
{
	this.acceleratorString = value;
}
//-----------------------------------------------------------
/**
 * <CODE>createMenu</CODE> :
 * <B>cree l'element de menu associe a l'appMenuItem</B>
 *	<PRE>
 *	Recherche l'action associee a cette AppMenu
 * et cree l'AppMenu correspondante pour la retourner
 *	</PRE>
 */
public JComponent createMenu(Application app, ApplicationFrame frame, Localizator local)
{
	if (this.isSeparator) {
		return UIUtils.getMenuSeparator();
	}
	else {
		// The application is searched first, so its action wins over a frame action of the same
		// name.
		Action action = app.getActionNamed(this.cmd);
		if (action == null)
			action = frame.getActionNamed(this.cmd);
		if (action!= null) {
			JMenuItem result = UIUtils.getMenuItem(action, icon);
			// The localized title replaces the text the item took from the action.
			result.setText(local.getResourceString(this.title));
			if (this.acceleratorString != null) {
				// Uses the KeyStroke text form, e.g. "control S"; text that cannot be parsed gives
				// a null KeyStroke, and the item has no accelerator.
				KeyStroke msEdit = KeyStroke.getKeyStroke(this.acceleratorString);
				result.setAccelerator(msEdit);
			}
			
			return result;
		}
	}
	return null;
}
//-------------------------------------------------------------------------------
public String getResourceString(String value,
								ResourceBundle bundle)
{
	String result = value;
	if (bundle!=null)
	{
		try
		{
			result = bundle.getString(value);
		}
		catch (MissingResourceException e)
		{
			result = "["+value+"]";
		}
	}
	return result;
}
//-------------------------------------------------------------------------------
/**
 * Definit le type d'item de menu.
 *
 */
public void setType(int t)
{
	// The value is not checked against the TYPE_ constants.
	this.type = t;
}
//-------------------------------------------------------------------------------
/**
 * @return le type d'item de menu. 
 * @see AppMenuItem#TYPE_NORMAL
 * @see AppMenuItem#TYPE_SELECTION
 */
public int getType()
{
	return this.type;
}
//-------------------------------------------------------------------------------
}

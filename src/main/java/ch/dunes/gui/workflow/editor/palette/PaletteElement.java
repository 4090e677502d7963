/*
 * Describes one entry of the workflow editor palette: a title, an icon, an optional description
 * and a Figure prototype, plus an optional delegate that decides the outcome when the entry is
 * dropped.
 */
package ch.dunes.gui.workflow.editor.palette;

import ch.dunes.diagram.Figure;
import ch.dunes.gui.UIUtils;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PaletteElement
{

 /**
  * Loaded once when the class initialises and shared by every element built with the two-argument
  * constructor.
  */
 private static ImageIcon defaultIcon = UIUtils.getIconImage(PaletteElement.class, "/ch/dunes/gui/graphics/buttons/newCondition_16x16.png") ;  
 private Figure  figurePrototype ;
 private String title ;
 private String description ;
 private Icon icon ;
 private PaletteElementDelegate delegate ; 
 
 public PaletteElement ( String title ,  Figure prototype )
 {
	 this ( title, defaultIcon, prototype ) ;
 }
 
 public PaletteElement ( String title , Icon icon , Figure prototype )
 {
  this.figurePrototype = prototype ;
  this.title = title ;
  this.icon = icon ; 
 }

public String getDescription()
{
	return description;
}
public void setDescription(String description)
{
	this.description = description;
}
public Figure getFigurePrototype()
{
	return figurePrototype;
}
public void setFigurePrototype(Figure figurePrototype)
{
	this.figurePrototype = figurePrototype;
}


/**
 * @return Returns the icon.
 */
public Icon getIcon() {
	return icon;
}
/**
 * @param icon The icon to set.
 */
public void setIcon(Icon icon) {
	this.icon = icon;
}


public String getTitle()
{
	return title;
}
public void setTitle(String title)
{
	this.title = title;
}

public boolean executeDrop()
{
	// Without a delegate a drop is always reported as successful; with one, the delegate's answer
	// is returned unchanged.
	if ( delegate != null )
	  return this.delegate.elementDropped(this) ;
	else
	  return true ;
}

public PaletteElementDelegate getDelegate()
{
	return delegate;
}

public void setDelegate(PaletteElementDelegate delegate)
{
	this.delegate = delegate;
}


/**
 * No state is checked, so every element reports itself enabled.
 */
public boolean isEnabled()
{
	return true;
}



}

/*
 * Paints a filled, downward-pointing triangle whose size comes from the public width and height
 * fields. paintIcon uses the component's foreground color, or that color blended halfway with the
 * background when the component is disabled. It draws relative to the given origin, then undoes
 * the translation and restores the previous color.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

public class ArrowDownIcon implements Icon, Serializable
{

	public int width;
	public int height;

	public ArrowDownIcon()
	{
		this( 6, 3 );
	}

	public ArrowDownIcon( Dimension dim )
	{
		width = dim.width;
		height = dim.height;
	}
    
    public ArrowDownIcon( int w, int h ) {
        width = w;
        height = h;
    }
    
    public ArrowDownIcon( int size ) {
        width = size;
        // Integer division halves the height, so a size of 9 gives a 9 x 4 icon.
        height = size/2;
    }
    
    public void paintIcon( Component c, Graphics g, int x, int y ) {
        Color col = g.getColor() ;
        if ( c.isEnabled() )
            g.setColor( c.getForeground() ) ;
        else 
            g.setColor( ColorHelper.blendColor( c.getForeground(), c.getBackground(), 0.5 ) ); 
        g.translate( x, y );
        // Vertices are top-left, top-right and bottom-centre, giving a downward point.
        int[] px = new int[] { 0, getIconWidth(), getIconWidth()/2 } ;
        int[] py = new int[] { 0, 0, getIconHeight() };
        g.fillPolygon( px, py, 3 );
        g.translate( -x, -y );
        g.setColor( col ) ;
    }
	public int getIconWidth()
	{
		return width;
	}

	public int getIconHeight()
	{
		return height;
	}
}

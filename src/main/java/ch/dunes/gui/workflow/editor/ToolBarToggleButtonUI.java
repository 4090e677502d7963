/*
 * Paints a toolbar toggle button whose icon follows its state: while selected or pressed it shows
 * the pressed icon, and otherwise the icon it had on first paint. When no pressed icon was given,
 * the pressed look is instead a frame three pixels thick in the system text highlight colour.
 */
package ch.dunes.gui.workflow.editor;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class ToolBarToggleButtonUI extends BasicToggleButtonUI
{
    /**
     * Captured on the first paint from the button's own icon, and put back whenever the button is
     * neither selected nor pressed.
     */
    Icon defaultIcon = null ;
    Icon pressedIcon = null ;

    /**
     * Constructeur
     */
    public ToolBarToggleButtonUI(Icon pressedIcon)
    {
        super();
        this.pressedIcon = pressedIcon ;
    }

   /**
     * Constructeur par défaut
     */
    public ToolBarToggleButtonUI()
    {
        super();
    }

    /**
     * Methode de dessin bouton appuyé (Préssé)
     * Sans icône de pression, un cadre est dessiné
     */
    protected void paintButtonPressed(Graphics g, AbstractButton b)
    {
        if(pressedIcon==null)
        {
            g.setColor(SystemColor.textHighlight);
            Rectangle r = b.getBounds();
            // Three nested rectangles, each inset one pixel further and two pixels narrower, make
            // the frame; for a 20 by 10 button they are drawn 19x9 from 0, 17x7 from 1 and 15x5
            // from 2.
            g.drawRect( 0, 0, r.width-1, r.height-1 );
            g.drawRect( 1, 1, r.width-3, r.height-3 );
            g.drawRect( 2, 2, r.width-5, r.height-5 );
        }
    }

    /**
     * Methode de dessin
     */
    public void paint( Graphics g, JComponent c )
    {
        AbstractButton abstractButton = ( AbstractButton ) c ;
        ButtonModel model = abstractButton.getModel() ;

        // The icon is swapped only after the superclass has painted, so a changed icon shows on a
        // later paint rather than this one.
        super.paint(g,c) ;

        if(defaultIcon==null)
            defaultIcon = abstractButton.getIcon();

        if( model.isSelected()==true )
            abstractButton.setIcon(pressedIcon!=null ? pressedIcon : defaultIcon);
        else if( model.isPressed()==true )
            abstractButton.setIcon(pressedIcon!=null ? pressedIcon : defaultIcon);
        else
            abstractButton.setIcon(defaultIcon);
    }
}

/*
 * Wraps a base icon and overlays a small state badge on it, or draws it faded when the state is
 * disabled. The state is held as an int. The String constructor and setter translate names through
 * getStateValue, and paintIcon asks getStateIcon for the badge of the current state. The reported
 * size is always that of the base icon, so a StateIcon can take the base icon's place in a layout
 * without moving anything. The nine badge icons are loaded once, when the class is initialised,
 * and all instances share them.
 */
package ch.dunes.gui.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.DunesState;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Icon replacement with states and statelabels. 
 */
public class StateIcon implements Icon, DunesState
{
    /**
     * Static badge icons, one per displayable state; getStateIcon returns these shared objects
     * themselves.
     */
    public static Icon runningIcon = UIUtils.getIconImage(
        StateIcon.class, "State-running-10x10.png");
    public static Icon warningIcon = UIUtils.getIconImage(
        StateIcon.class, "State-warning-10x10.png");
    public static Icon errorIcon = UIUtils.getIconImage(
        StateIcon.class, "State-error-10x10.png");
    public static Icon canceledIcon = UIUtils.getIconImage(
        StateIcon.class, "State-canceled-10x10.png");
    public static Icon initIcon = UIUtils.getIconImage(
        StateIcon.class, "State-init-10x10.gif");
    public static Icon pausedIcon = UIUtils.getIconImage(
        StateIcon.class, "State-paused-10x10.png");
    public static Icon successIcon = UIUtils.getIconImage(
        StateIcon.class, "State-success-10x10.png");
    public static Icon userinputIcon = UIUtils.getIconImage(
        StateIcon.class, "State-userinput-10x10.png");
    public static Icon waitingIcon = UIUtils.getIconImage(
        StateIcon.class, "State-waiting-10x10.png");

    /**
     * The base icon supplies the size and is painted in every state. It must not be null, because
     * the size queries and paintIcon call it directly.
     */
    private Icon originalIcon;
    /**
     * The current state as an int. It is 0 (none) until set, and any value is accepted without
     * checking.
     */
    private int state;
    
    /**
     * Creates a stateIcon based on the given original icon.
     *
     * @param originalIcon Icon original icon (base icon for stateIcon).
     */
    public StateIcon(Icon originalIcon)
    {
	this.originalIcon = originalIcon;
    }

    /**
     * Creates a stateIcon based on the given original icon and the given state.
     *
     * @param originalIcon Icon origina icon (base icon for stateIcon).
     * @param state The initial state.  
     */
    public StateIcon(Icon originalIcon, String state)
    {
	this(originalIcon);
	// The name goes through getStateValue, so an unknown name or null becomes 0 (none).
	setState(state);
    }
    
    /**
     * Creates a stateIcon based on the given original icon and the given state.
     *
     * @param originalIcon Icon original icon (base icon for stateIcon).
     * @param state The initial state.  
     */
    public StateIcon(Icon originalIcon, int state)
    {
	this(originalIcon);
	setState(state);
    }
    
    /**
     * Sets the current depicted state.
     *
     * @param state The state (one of DunesState).  
     * DunesState
     */
    public void setState(int state)
    {
	// Any value that getStateIcon and paintIcon do not know simply paints the base icon with no
	// badge.
	this.state = state;
    }

    /**
     * Sets the current depicted state.
     *
     * @param state The state identifier ("warning", "canceled", ...).  
     * DunesState
     */
    public void setState(String state)
    {
	this.state = getStateValue(state);
    }
    
    /**
     * Returns the current state.
     *
     * @return int The currents state as DunesState value.  
     * @see DunesState
     */
    public int getState()
    {
	return state;
    }

    /**
     * Returns the icon belonging to the given state.
     *
     * @param state int The relevant state, one of {@link DunesState}.
     * @return Icon The icon belonging to the state. (Null, if the state is not
     * displayable by an icon).  
     * DunesState
     */

    public static Icon getStateIcon(int state)
    {
	// The cases map state values to badges. 0, 20 (disabled) and every unlisted value return null,
	// which paintIcon treats as no badge.
	switch (state)
        {
	case 3: // init
	    return initIcon;
	case 4: // waiting
	    return waitingIcon;
	case 5: // user input
	    return userinputIcon;
	case 1: // paused
	    return pausedIcon;
	case 2: // running
	    return runningIcon;
	case 10: // success
	    return successIcon;
	case -2: // warning
	    return warningIcon;
	case -3: // error
	    return errorIcon;
	case 11: // canceled
	    return canceledIcon;
	case 0: // none
	default:
	    return null;
        }
    }

    
    /**
     * Returns the integer value of the given state.
     *
     * @param state The relevant state identifier. ("warning", "canceled", ...)
     * @return int The value of the states constant. See {@link DunesState}.
     * See DunesState
     */
    public static int getStateValue(String state)
    {
	// Names are matched exactly and case-sensitively, and the user input name is spelled with a
	// hyphen. A null or unmatched name falls through to 0, the same as none, so a misspelt name
	// shows no badge instead of failing.
	if ("none".equals(state))  return 0;
	if ("error".equals(state))  return -3;
	if ("warning".equals(state))  return -2;
	if ("paused".equals(state))  return 1;
	if ("running".equals(state))  return 2;
	if ("init".equals(state))  return 3;
	if ("waiting".equals(state))  return 4;
	if ("user-input".equals(state))  return 5;
	if ("success".equals(state))  return 10;
	if ("canceled".equals(state))  return 11;
	if ("disabled".equals(state))  return 20;
	return 0;
    }
    
    
    /**
     * Returns the height of the icon (delegated to base icon).
     *
     * @return int Height of the icon.
     */ 
    public int getIconHeight()
    {
	// The badge is not counted, so a badge that overhangs the base icon lies outside the reported
	// bounds.
	return originalIcon.getIconHeight();
    }

    /**
     * Returns the width of the icon (delegated to base icon).
     *
     * @return int Width of the icon.
     */
    public int getIconWidth()
    {
	return originalIcon.getIconWidth();
    }

    /**
     * Paints the icon at given position.
     *
     * @param c Paints relative to this component.
     * @param g Graphics context.
     * @param x The horizontal position to paint. 
     * @param y The vertical position to paint.  
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
	// State 20 replaces the badge with transparency: the base icon alone is painted, at reduced
	// alpha.
	if (state == 20) // disabled
        {
	    // paint at 30% alpha.
	    Composite alphaComp = ((Graphics2D) g).getComposite();
	    ((Graphics2D) g).setComposite(AlphaComposite.getInstance(
                                              AlphaComposite.SRC_OVER, 0.3f));
	    // The caller's Composite was saved just above and is restored right after, so later
	    // painting with this Graphics is not left translucent.
	    originalIcon.paintIcon(c, g, x, y);
	    ((Graphics2D) g).setComposite(alphaComp);
        }
	else
        {
	    // paint original
	    originalIcon.paintIcon(c, g, x, y);
	    
	    // paint state icon
	    Icon posIcon = getStateIcon(state);
	    
	    if (posIcon != null)
            {
		// The badge is aligned to the bottom-right corner and pushed 2 px further out. With a
		// 16x16 base and a 10x10 badge it is drawn at (x + 8, y + 8) and spans to x + 17,
		// overhanging the base by 2 px on the right and at the bottom.
		posIcon.paintIcon(
                    c, g, x + getIconWidth() - posIcon.getIconWidth() + 2,
		    y + getIconHeight() - posIcon.getIconHeight() + 2);
	    }
        }
    }
    
} // StateIcon

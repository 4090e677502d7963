/*
 * Turns a task's integer state into icons and localized text. getTaskIcon returns one of several
 * composite icons built at class initialization, each drawing the task icon with a state overlay.
 * getTaskCellState pairs a small status icon with the text from getStateString, which reads the
 * shared "State" resource bundle. One composite draws its base at half opacity and then restores
 * the caller's composite.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.task.Task;
import ch.dunes.util.Localizator;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

public class TaskStateHelper
{
    private static Localizator _stateLocalizator = new Localizator(TaskStateHelper.class.getClassLoader(),
                                                                   "ch/dunes/vso/resources/State");
    private static Icon emptyIcon = UIUtils.getIconImage(TaskStateHelper.class, "/ch/dunes/vso/app/resources/images/Empty-16x16.gif");
    private static Icon startedIcon = UIUtils.getIconImage(TaskStateHelper.class,
                                                           "/ch/dunes/vso/app/resources/images/State-started-16x16.png");
    private static Icon erroredIcon = UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.EVENTLOG.ERROR);
    static Icon neutralIcon = new TaskCompositeIcon(null);
    static Icon runningIcon = new TaskCompositeIcon(UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.STATES.RUNNING));
    static Icon warningIcon = new TaskCompositeIcon(UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.STATES.WARNING));
    static Icon errorIcon = new TaskCompositeIcon(UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.STATES.ERROR));
    static Icon successIcon = new TaskCompositeIcon(UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.STATES.SUCCESS));
    static Icon initIcon = new TaskCompositeIcon(UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.STATES.INIT));
    static Icon canceledIcon = new TaskCompositeIcon(UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.STATES.CANCELED));
    /**
     * The 0.5 alpha makes this composite paint its task base at half opacity; the other composites
     * keep the default of -1, which paints normally.
     */
    static Icon suspendedIcon = new TaskCompositeIcon(UIUtils.getIconImage(TaskStateHelper.class, VCOIcons.STATES.SUSPENDED), 0.5f);

    // State codes: 2 running, 0 unknown, -1 error, 3 finished, 1 pending, -2 canceled, 4 suspended
    public static Icon getTaskIcon(Task task)
    {
        // getState is called afresh for each comparison. STATE_UNKNOWN gets the same error overlay
        // as an actual error, while pending and any unlisted code fall through to the base with no
        // overlay.
        if (task.getState() == Task.STATE_RUNNING)
            return runningIcon;
        else if (task.getState() == Task.STATE_UNKNOWN)
            return errorIcon;
        else if (task.getState() == Task.STATE_ERROR)
            return errorIcon;
        else if (task.getState() == Task.STATE_FINISHED)
            return successIcon;
        else if (task.getState() == Task.STATE_CANCELED)
            return canceledIcon;
        else if (task.getState() == Task.STATE_SUSPENDED)
            return suspendedIcon;
        else
            return neutralIcon;
    }

    public static Object[] getTaskCellState(Task task)
    {
        int state = task.getState();
        // Running and finished both show the started icon, and error shows the event-log error
        // icon. Pending, canceled, suspended, unknown and any other code show the empty
        // placeholder.
        Icon i = emptyIcon;
        if (state == Task.STATE_RUNNING)
            i = startedIcon;
        else if (state == Task.STATE_FINISHED)
            i = startedIcon;
        else if (state == Task.STATE_ERROR)
            i = erroredIcon;
        String text = getStateString(state);
        return new Object[] { i, text };
    }

    /**
     * The resource keys are fixed upper-case names, not the numeric state. Any code not listed,
     * for example 99, reads the "UNKNOWN" string, the same as STATE_UNKNOWN.
     */
    public static String getStateString(int state)
    {
        if (state == Task.STATE_RUNNING)
            return _stateLocalizator.getResourceString("RUNNING");
        else if (state == Task.STATE_UNKNOWN)
            return _stateLocalizator.getResourceString("UNKNOWN");
        else if (state == Task.STATE_ERROR)
            return _stateLocalizator.getResourceString("ERROR");
        else if (state == Task.STATE_FINISHED)
            return _stateLocalizator.getResourceString("FINISHED");
        else if (state == Task.STATE_PENDING)
            return _stateLocalizator.getResourceString("PENDING");
        else if (state == Task.STATE_CANCELED)
            return _stateLocalizator.getResourceString("CANCELED");
        else if (state == Task.STATE_SUSPENDED)
            return _stateLocalizator.getResourceString("SUSPENDED");
        else
            return _stateLocalizator.getResourceString("UNKNOWN");
    }

    public static class TaskCompositeIcon implements Icon
    {

        Icon baseIcon;
        Icon otherIcon;
        /**
         * Any value outside 0 to 1, including this default of -1, leaves the base opaque.
         */
        float alpha = -1;

        public TaskCompositeIcon(Icon plus)
        {
            // Each instance asks UIUtils for the task base icon, passing itself as the context.
            baseIcon = UIUtils.getIconImage(this, VCOIcons.TASKS.TASK);
            otherIcon = plus;
        }

        public TaskCompositeIcon(Icon plus, float alphaValue)
        {
            baseIcon = UIUtils.getIconImage(this, VCOIcons.TASKS.TASK);
            otherIcon = plus;
            alpha = alphaValue;
        }

        public int getIconHeight()
        {
            return baseIcon.getIconHeight();
        }

        public int getIconWidth()
        {
            return baseIcon.getIconWidth();
        }

        public void paintIcon(Component c, Graphics gr, int x, int y)
        {
            // The caller's composite is saved first so it can be restored after the base is drawn.
            // gr must be a Graphics2D, or this cast throws ClassCastException.
            Composite composite = ((Graphics2D)gr).getComposite();
            if (alpha >= 0 && alpha <= 1)
            {
                composite = ((Graphics2D)gr).getComposite();
                ((Graphics2D)gr).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }
            baseIcon.paintIcon(c, gr, x, y);
            // The caller's composite is put back before the overlay is drawn, so the overlay and
            // any later painting use it rather than the applied alpha.
            if (((Graphics2D)gr).getComposite() != composite)
                ((Graphics2D)gr).setComposite(composite);
            if (otherIcon != null)
            {
                // Here the overlay sits flush in the base's bottom-right corner: with a 16x16 base
                // and an 8x8 overlay at x=0, nx is 0+(16-8) = 8, so it spans 8 to 15.
                int nx = x + ((getIconWidth() - otherIcon.getIconWidth()) / 1);
                int ny = y + ((getIconHeight() - otherIcon.getIconHeight()) / 1);
                otherIcon.paintIcon(c, gr, nx, ny);
            }
        }
    }
}

/*
 * Maps a workflow token's global state string to a localized label with a small cell icon, and to
 * a status icon that is the token icon with a state overlay. The label comes from the same "State"
 * resource bundle the policy and task helpers use, keyed by the raw state string. Every icon is
 * loaded with PolicyStateHelper as the class argument, and all of them, plain or composite, are
 * built once at class initialization and shared.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class WorkflowTokenStateHelper
{
    /**
     * Uses PolicyStateHelper's class loader, so the bundle is looked up the same way as in that
     * class.
     */
    private static Localizator _stateLocalizator = new Localizator(PolicyStateHelper.class.getClassLoader(),
                                                                   "ch/dunes/vso/resources/State");
    private static Icon emptyIcon = UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.EMPTY);

    private static Icon startedIcon = UIUtils.getIconImage(PolicyStateHelper.class,
                                                           "/ch/dunes/vso/app/resources/images/State-started-16x16.png");
    private static Icon waitingInputIcon = UIUtils.getIconImage(PolicyStateHelper.class,
                                                                "/ch/dunes/vso/app/resources/images/State-waiting-16x16.png");
    static Icon neutralIcon = new WorkflowTokenCompositeIcon(null);
    static Icon runningIcon = new WorkflowTokenCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class,
                                                                                  VCOIcons.STATES.RUNNING));
    static Icon warningIcon = new WorkflowTokenCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class,
                                                                                  VCOIcons.STATES.WARNING));
    static Icon errorIcon = new WorkflowTokenCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class,
                                                                                VCOIcons.STATES.ERROR));
    static Icon successIcon = new WorkflowTokenCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class,
                                                                                  VCOIcons.STATES.SUCCESS));
    static Icon initIcon = new WorkflowTokenCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class,
                                                                                   VCOIcons.STATES.INIT));
    static Icon canceledIcon = new WorkflowTokenCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class,
                                                                                   VCOIcons.STATES.CANCELED));
    static Icon waitingIcon = new WorkflowTokenCompositeIcon(
            UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.STATES.USERINPUT));
    static Icon suspendedIcon = new WorkflowTokenCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class,
                                                                                    VCOIcons.STATES.SUSPENDED));


    public static Object[] getWorkflowTokenCellState(WorkflowToken pol)
    {
        String state = pol.getGlobalState();
        // A null global state is looked up under "unknown" and keeps the empty placeholder icon.
        if (state == null)
            state = "unknown";
        Icon i = emptyIcon;
        // Only three states change the icon. "running" and "waiting" get the plain started and
        // waiting-input images. "waiting-signal" gets the suspended composite, so that cell shows
        // the token icon with an overlay instead of a small status image. Every other state keeps
        // the empty placeholder.
        if (state.equals("running"))
            i = startedIcon;
        else if (state.equals("completed"))
            i = emptyIcon;
        else if (state.equals("running"))
            i = emptyIcon;
        else if (state.equals("failed"))
            i = emptyIcon;
        else if (state.equals("waiting"))
            i = waitingInputIcon;
        else if (state.equals("waiting-signal"))
            i = suspendedIcon;
        // The array holds the icon first and the text second, the same layout as the policy and
        // task cell states.
        String text = _stateLocalizator.getResourceString(state);
        return new Object[]{i, text};
    }

    public static Icon getWorkflowTokenIcon(WorkflowToken token)
    {
        // This method has no null guard, unlike the cell-state method: getGlobalState must return
        // non-null here, or equals throws NullPointerException. Branches are tested in order and
        // the first match wins. "suspended" and "waiting-signal" share the suspended overlay, and
        // an unmatched state such as "unknown" gets the bare token icon.
        if (token.getGlobalState().equals("running"))
            return runningIcon;
        else if (token.getGlobalState().equals("running"))
            return runningIcon;
        else if (token.getGlobalState().equals("failed"))
            return errorIcon;
        else if (token.getGlobalState().equals("completed"))
            return successIcon;
        else if (token.getGlobalState().equals("running"))
            return initIcon;
        else if (token.getGlobalState().equals("canceled"))
            return canceledIcon;
        else if (token.getGlobalState().equals("waiting"))
            return waitingIcon;
        else if (token.getGlobalState().equals("suspended"))
            return suspendedIcon;
        else if (token.getGlobalState().equals("waiting-signal"))
            return suspendedIcon;
        else
            return neutralIcon;
    }

    public static class WorkflowTokenCompositeIcon implements Icon
    {

        Icon baseIcon;
        Icon otherIcon;

        public WorkflowTokenCompositeIcon(Icon plus)
        {
            // Each instance asks UIUtils for the token base icon, passing itself as the context.
            baseIcon = UIUtils.getIconImage(this, VCOIcons.WORKFLOWS.TOKEN);
            otherIcon = plus;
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
            baseIcon.paintIcon(c, gr, x, y);
            if (otherIcon != null)
            {
                // The overlay sits flush in the bottom-right corner: with a 16x16 base and an 8x8
                // overlay at x=0, nx is 0+(16-8) = 8, so it spans 8 to 15.
                int nx = x + ((getIconWidth() - otherIcon.getIconWidth()) / 1);
                int ny = y + ((getIconHeight() - otherIcon.getIconHeight()) / 1);
                otherIcon.paintIcon(c, gr, nx, ny);
            }
        }
    }
}

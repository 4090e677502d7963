/*
 * Gathers a form step's parameters by walking its groups in list order, and filters them by
 * visibility or validity for rendering and focus. Every parameter and group query goes through
 * getGroups, so the first such call fixes where the shared ungrouped-parameter group sits relative
 * to later groups. getParameters builds a new vector on each call, so lookups that call it twice
 * walk the groups twice. Visibility filters combine a group's own flag with each parameter's flag.
 */
package ch.dunes.vso.web.webform;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.stats.CallTracer;
import ch.dunes.web.webview.WebApplication;

import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * A step keeps its groups in order. Parameters added without a group go into one shared group,
 * which is appended to the list the first time getGroups runs, or when it is created if getGroups
 * has already run.
 */
public class WebformStep extends WebformGroup {
    private static final Logger log = Logger.getLogger(WebformStep.class);

	/**
	 * Groups in display order; the orphan group joins this list at most once, either in getGroups
	 * or in add(WebformParameter).
	 */
	private Vector<WebformGroup> groups = new Vector<WebformGroup>();
	/**
	 * Only stored and returned here; starts at 0.
	 */
	private int position = 0;
    /**
     * Created by the first add(WebformParameter); null means no parameter has been added without a
     * group.
     */
    private WebformGroup groupForOrphanParameters = null;

    public WebformStep() {
    }

    public WebformStep(String title) {
        super(title);
    }

    public WebformStep(PresentationStep presentationStep, OgnlMapDelegate ognlMapDelegate, IVSOFactoryClient factory) {
        super(presentationStep, ognlMapDelegate, factory);
    }

    /**
     * Calls getEditorValue on every parameter in group order and discards the results; it also
     * triggers the first getGroups, which fixes the orphan group's place.
     */
    public void initializeEditorValues()
    {
        for (WebformParameter p: getParameters()) {
            p.getEditorValue();
        }
    }

    /**
     * Returns a fresh vector of every group's parameters in order, hidden ones included, so adding
     * to the result does not change any group.
     */
    @Override
    public Vector<WebformParameter> getParameters() {
        Vector<WebformParameter> ret = new Vector<WebformParameter>();
        for (WebformGroup g: getGroups()) {
            for (WebformParameter p: g.getParameters()) {
                ret.add(p);
            }
        }
        return ret;
    }

    /**
     * Gives the form name of the first parameter of the first non-empty group, or an empty string
     * when the step has no parameters.
     */
    public String getFirstParameterFormName() {
        if (getParameters().size() > 0) {
            return getParameters().get(0).getFormName();
        } else {
            return "";
        }
    }

    /**
     * Returns the form name of the first invalid parameter in group order, or an empty string when
     * all parameters are valid or there are none.
     */
    public String getFirstParameterFormNameWithValidationError() {
        for (WebformParameter p: getParameters()) {
            if (!p.isValid()) {
                return p.getFormName();
            }
        }
        return "";
    }

    public Vector<WebformParameter> getVisibleAndEditableParameters() {
        // A parameter qualifies only if both its group and itself are visible; for example, a
        // visible parameter inside a hidden group is left out.
        CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("WebformStep.getVisibleAndEditableParameters");
        Vector<WebformParameter> ret = new Vector<WebformParameter>();
        for (WebformGroup g: getGroups()) {
            if (g.isVisible()) {
                for (WebformParameter p: g.getParameters()) {
                    if (p.isVisible()) {
                        ret.add(p);
                    }
                }
            }
        }
        w.end();
        return ret;
    }



   /**
    * Complement of getVisibleAndEditableParameters: a parameter is included when its group or
    * itself is hidden, so each parameter lands in exactly one of the two lists.
    */
   public Vector<WebformParameter> getNotVisibleAndNotEditableParameters() {
        CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("WebformStep.getVisibleAndEditableParameters");
        Vector<WebformParameter> ret = new Vector<WebformParameter>();
        for (WebformGroup g: getGroups()) {
            for (WebformParameter p: g.getParameters()) {
                if (!g.isVisible() || !p.isVisible()) {
                    ret.add(p);
                }
            }
        }
        w.end();
        return ret;
    }


    /**
     * Records whether getGroups has run; add(WebformParameter) reads it to decide whether it must
     * append a newly created orphan group itself.
     */
    private boolean alreadyCalledOnce = false;

    /**
     * The orphan group, when it already exists, is appended on the first call. Groups added later
     * through add(WebformGroup) therefore come after it.
     */
    public Vector<WebformGroup> getGroups() {
        if (!alreadyCalledOnce) {
            alreadyCalledOnce = true;
            // If no ungrouped parameter exists yet, nothing is appended here, and
            // add(WebformParameter) appends the group when it creates it.
            if (groupForOrphanParameters != null) {
                groups.add(groupForOrphanParameters);
            }
        }
		return groups;
	}

	/**
	 * Appends without checking for duplicates or null. For example, add(p), then add(groupA), then
	 * getGroups yields [groupA, orphan], because the orphan group is only appended at that first
	 * getGroups.
	 */
	public void add(WebformGroup webformGroup)
	{
		groups.add(webformGroup);
	}

	/**
	 * The orphan group is appended here only when getGroups already ran, and otherwise by
	 * getGroups, so it is never listed twice. For example, getGroups(), then add(groupA), then
	 * add(p) yields [groupA, orphan].
	 */
	public void add(WebformParameter webformParameter) {
        if (groupForOrphanParameters == null) {
            groupForOrphanParameters = new WebformGroup();
            if (alreadyCalledOnce) {
                groups.add(groupForOrphanParameters);
            }
        }
        groupForOrphanParameters.getParameters().add(webformParameter);
	}

	/**
	 * True as soon as any group exists, even an empty one; a step holding only an empty group
	 * returns true here but false from hasParameters.
	 */
	public boolean hasParametersOrGroups() {
	    return !getGroups().isEmpty();
    }

    public boolean hasParameters() {
        for (WebformGroup g: getGroups()) {
            if (!g.getParameters().isEmpty()) {
                return true;
            }
        }
	    return false;
    }

    public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}

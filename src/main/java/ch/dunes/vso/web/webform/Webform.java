/*
 * Builds a web form model from a workflow, from a workflow input that answers a waiting token, or
 * from a task. For the first two it walks the presentation tree of steps, groups and parameters,
 * builds matching WebformStep, WebformGroup and WebformParameter objects, and records each in
 * m_map under the element it came from. It then drives step-by-step navigation through
 * activeStepIndex and validates the active step. It fills editor values from request values or a
 * custom property, and writes parameter values back into workflow token attributes. An OGNL name
 * map, built once from the additional attributes and the parameter attributes, is shared by
 * description formatting and by evaluation of the rendering mode.
 */
package ch.dunes.vso.web.webform;

import ch.dunes.model.Attribute;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.IParameter;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryWebClient;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationDescriptionFormat;
import ch.dunes.model.presentation.PresentationDescriptionFormatDelegate;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationHelper;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.model.type.qualifier.TQWebRendering;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.StringUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

/**
 * Implements OgnlMapDelegate through getOgnlMap, which gives OGNL expressions access to attributes
 * and parameter attributes by name.
 */
public class Webform implements Serializable, OgnlMapDelegate
{
    private static final Logger log = Logger.getLogger(Webform.class);
    
    private static final long serialVersionUID = 1L;

    /**
     * Built lazily by getOgnlMap on first use and never rebuilt, so it holds only what m_map and
     * additionalAttributes contained at that moment.
     */
    private Hashtable<String, Object> ognlMap = null;
    
    /**
     * The Task constructor sets CMD_EDIT_TASK and the WorkflowInput constructor sets
     * CMD_ANSWER_WORKFLOW; the Workflow constructor takes the command from its caller.
     */
    public final static String CMD_EXECUTE_WORKFLOW = "execute";
    public final static String CMD_SCHEDULE_WORKFLOW = "schedule";
    public final static String CMD_ANSWER_WORKFLOW = "answer";
    public final static String CMD_EDIT_TASK = "taskedit";
    
    public final static String CMD_EXECUTE_WORKFLOW_IN_SYNC_MODE = "executesync";
    public final static String CMD_ANSWER_WORKFLOW_IN_SYNC_MODE = "answersync";
    
    /**
     * A fresh random value per construction; setValuesFromWebfom overwrites it with another form's
     * value.
     */
    protected String uuid;
    protected String cmd;
    protected String workflowId;
    /**
     * Set only by the WorkflowInput constructor; reinitializeWebform treats a non-null value as a
     * user interaction and rebinds values from the token's attribute stack.
     */
    protected String workflowTokenId;
    protected String onCancel = "";
    protected String cancelUrl = "";
    protected String onReturn = "";
    protected String returnUrl = "";
    
    protected String title;
    protected String description;
    protected String webviewUrl;
    protected String returnUrlAttribute;
    protected boolean saveParametersInSession = true;
    /**
     * Cleared by reinitializeWebform; activePreviousStep consumes a true value instead of moving
     * back a step.
     */
    protected boolean displayReadyToSubmit = false;
    
    protected Collection<? extends IParameter> m_parameters;
    protected ParameterPresentation m_presentation;
    /**
     * Workflow attributes, or the token's current attribute stack converted to Attribute; stays
     * null for a task form.
     */
    protected Collection<Attribute> additionalAttributes;
    /**
     * Every fillPresentation call adds its element here, and lookups by parameter name scan the
     * key set; any value stored under a PresentationParameter key is a WebformParameter.
     */
    protected Hashtable<PresentationElement, WebformElement> m_map = new Hashtable<PresentationElement, WebformElement>();
    /**
     * activeStepIndex indexes this vector directly, hidden steps included; setScheduleFormVisible
     * inserts at the front and shifts every later index by one.
     */
    protected Vector<WebformStep> steps = new Vector<WebformStep>();
    protected IVSOFactoryClient factory;
    /**
     * Left true unless the presentation's web-rendering qualifier evaluates to "tabs"; see
     * setWizardMode.
     */
    protected boolean wizardMode = true;
    
    protected int activeStepIndex = 0;
    
    protected boolean scheduleFormVisible = false;
    protected ScheduleFormFields scheduleFormFields = null;
    
    public void generateUUID()
    {
        uuid = UUID.randomUUID().toString();
    }
    
    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getWebviewUrl()
    {
        return webviewUrl;
    }
    
    /**
     * Builds from the workflow's own presentation, parameters and attributes; workflowTokenId
     * stays null, so no stack values are bound now or on reinitialization.
     */
    public Webform(Workflow workflow, String cmd, String webviewUrl)
    {
        generateUUID();
        this.cmd = cmd;
        this.webviewUrl = webviewUrl;
        this.workflowId = workflow.getId();
        workflow.getWorkflowItems();
        initialize((IVSOFactoryClient)workflow.getFactory(), workflow.getName(), workflow.getDescription(), workflow.getPresentation(), workflow.getParameters(), workflow.getAttributes());
    }
    
    /**
     * Builds the form that answers a waiting workflow token, taking its starting values from the
     * token's current attribute stack.
     */
    public Webform(WorkflowInput workflowInput, String webviewUrl)
    {
        generateUUID();
        this.cmd = CMD_ANSWER_WORKFLOW;
        this.webviewUrl = webviewUrl;
        this.workflowTokenId = workflowInput.getWorkflowTokenId();
        
        try
        {
            // The factory must be a VSOFactoryWebClient; a ClassCastException or a failed lookup
            // lands in the catch below.
            WorkflowToken workflowToken = ((VSOFactoryWebClient) workflowInput.getFactory()).getWorkflowTokenForId(workflowTokenId);
            Collection atts = workflowToken.getCurrentAttributeStack();
            List<Attribute> a = new Vector<Attribute>();
            Iterator iter = atts.iterator();
            while (iter.hasNext())
            {
                WorkflowTokenAttribute att = (WorkflowTokenAttribute)iter.next();
                a.add(att.toAttribute());
            }
            
            initialize((IVSOFactoryClient)workflowInput.getFactory(), workflowInput.getName(), workflowInput.getDescription(), workflowInput.getPresentation(), workflowInput.getParameters(), a);
            
            // Runs after initialize because it needs the built parameters; each resetable
            // parameter takes the value of the stack attribute with the same name.
            for(WebformParameter p: getAllParameters())
            {
                bindStackAttribute(p);
            }
        }
        catch (Exception e)
        {
           // Any failure is only logged and the constructor still returns; if the token lookup
           // fails, initialize never runs and steps stays empty.
           log.warn("Error : " + e.getMessage());
        }
    }
    
    /**
     * Binds only the first stack attribute whose name equals the parameter's attribute name. A
     * parameter that is not resetable (fillInputValues clears that flag) or that has a
     * default-value qualifier keeps its value. A failed fetch is logged and leaves the value as it
     * was.
     */
    private void bindStackAttribute(WebformParameter inputParameter)
    {
        if (!inputParameter.isResetable())
            return;
        
        // look for an attribute of the stack with the same name as the parameter
        for (Attribute stackAtt : additionalAttributes)
        {
            if (stackAtt.getName().equals(inputParameter.getAttribute().getName()))
            {
                if (inputParameter.hasDefaultValueQualifier())
                    // don't bind the attribute value
                    break;
                
                try
                {
                    inputParameter.attribute.setValue(stackAtt.fetchValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote)));
                }
                catch (Exception e)
                {
                    log.warn("Unable to fetch value for attribute " + stackAtt.getName());
                }
                // Stops at the first match, so a later stack attribute with a duplicate name is
                // never used.
                break;
            }
        }
    }
    
    /**
     * A task form has no presentation: m_presentation, m_parameters and additionalAttributes stay
     * null and m_map stays empty.
     */
    public Webform(Task task)
    {
        generateUUID();
        this.cmd = CMD_EDIT_TASK;
        
        factory = (IVSOFactoryClient) task.getFactory();
        title = task.getName();
        description = task.getDescription();
        
        // A single empty step gives getActiveStep something to return at index 0 and makes
        // hasNoParameters false.
        steps.add(0,new WebformStep());
        displayStepTabs = false;
    }
    
    /**
     * The order of the steps matters. The presentation is synchronized with the parameter list
     * before steps are built so the elements match the parameters. fillSteps must run before
     * setWizardMode because setWizardMode calls getOgnlMap, which caches the map from m_map;
     * building that map earlier would leave every parameter out of it.
     */
    protected void initialize(IVSOFactoryClient factory, String title, String description, ParameterPresentation presentation, Collection<? extends IParameter> parameters, Collection<Attribute> attributes)        
    {
        CallTracer.CallWatcher w = WebformStats.INSTANCE.beginNewWatcher("Webform.initialize: " + title);
        this.factory = factory;
        this.title = title;
        this.description = description;
        this.m_parameters = parameters;
        this.additionalAttributes = attributes;
        
        m_presentation = presentation;
        m_presentation.synchronizeWithParameterList(m_parameters);
        String presentationDescription = m_presentation.getDescription();
        // A presentation description that is not blank replaces the description passed in; a blank
        // one is ignored.
        if (presentationDescription != null && presentationDescription.trim().length() > 0)
        {
            this.description = presentationDescription;
        }
        
        fillSteps(m_presentation.getElements());
        setWizardMode();
        
        // Positions follow the order of steps at this point, starting at 0.
        int pos = 0;
        for(WebformStep step: getSteps())
        {
            step.setPosition(pos++);
            setFireOnChange(step);
        }
        w.end();
    }
    
    /**
     * Marks a parameter fire-on-change if an element depending on it is a group or parameter of
     * this same step, or is a step whose OGNL visibility qualifier (not a validator) names it.
     * Elements are compared by reference. For example, parameter a in step 0 fires when a group of
     * step 0 or step 2's visibility expression uses a. It does not fire when only a parameter of
     * step 1 uses a.
     */
    private void setFireOnChange(WebformStep step)
    {
        Vector<WebformParameter> paramList = step.getParameters();
        Vector<WebformGroup> groupList = step.getGroups();
        for(WebformParameter p:paramList)
        {
            for (PresentationElement dependentElement : p.dependentElements) 
            {
                
                
                boolean found = false;
                for(WebformGroup g:groupList)
                {
                    if(g.presentationElement == dependentElement)
                    {
                        found = true;
                        break;
                    }
                }
                if(!found)
                {
                    for (WebformParameter wp:paramList)
                    {
                        if (wp.presentationElement == dependentElement)
                        {
                            found = true;
                            break;
                        }
                    }
                }
                
                if(!found)
                {
                    // Only a step's OGNL visibility qualifiers count here; other qualifier kinds,
                    // validators and non-step elements found elsewhere leave found false.
                    if (dependentElement instanceof PresentationStep)
                    {
                        for(TypeQualifierValue tqv: dependentElement.getTypeQualifierValues())
                        {
                            if (tqv.getKind() != null && tqv.getKind().equals("ognl") && !tqv.getTypeQualifier().isValidator() &&  PresentationHelper.containsReference(tqv.getContentValue(), p.getName()))
                            {
                                TypeQualifier qual = tqv.getTypeQualifier();
                                if (qual instanceof TQVisibleEditor || qual instanceof TQNotVisibleEditor)
                                {
                                    found = true;
                                    // Leaves only the qualifier loop; the found check below then
                                    // stops the scan of dependents.
                                    break;
                                }
                            }
                        }
                    }
                }
                
                if (found)
                {
                    p.setFireOnChange(true);
                    // one dependency is enough to fire on change
                    break;
                }
                
            }
        }
        
    }
    
    /**
     * Built fresh on each call in step order, so changing the returned vector does not change the
     * steps.
     */
    public Vector<WebformParameter> getAllParameters()
    {
        Vector<WebformParameter> params = new Vector<WebformParameter>();
        for (WebformStep step : steps)
        {
            for(WebformParameter p: step.getParameters())
            {
                params.add(p);
            }
        }
        return params;
    }
    
    /**
     * Returns null for an element that was never built into this form.
     */
    public WebformElement getWebformElement(PresentationElement el)
    {
        return m_map.get(el);
    }
    
    /**
     * Each top-level step becomes its own WebformStep in order. All top-level groups and
     * parameters are gathered into one untitled step, appended after every explicit step wherever
     * they appear. For example, [param x, step A, group g] gives steps [A, untitled(x, g)]. Tabs
     * are shown only if at least one explicit step exists. A null list leaves steps empty.
     */
    protected void fillSteps(List<PresentationElement> elements)
    {
        WebformStep stepForOrphanElements = null;
        displayStepTabs = false;
        if (elements != null)
        {
            for (PresentationElement pe : elements)
            {
                if (pe instanceof PresentationStep)
                {
                    displayStepTabs = true;
                    steps.add(fillPresentation((PresentationStep) pe));
                }
                else if (pe instanceof PresentationGroup)
                {
                    if (stepForOrphanElements == null)
                        stepForOrphanElements = new WebformStep(""); 
                    stepForOrphanElements.add(fillPresentation((PresentationGroup) pe));
                }
                else if (pe instanceof PresentationParameter)
                {
                    if (stepForOrphanElements == null)
                        stepForOrphanElements = new WebformStep(""); 
                    stepForOrphanElements.add(fillPresentation((PresentationParameter) pe));
                }
                else
                    log.error("Unknown instance of PresentationElement");
            }
            if (stepForOrphanElements != null)
                steps.add(stepForOrphanElements);
        }
    }
    
    /**
     * Returns every step, group and parameter to its initial state, then goes back to the first
     * step and initializes its editor values and step visibility.
     */
    public void reinitializeWebform()
    {
        CallTracer.CallWatcher w = WebformStats.INSTANCE.beginNewWatcher("Webform.reinitializeWebform: " + getTitle());
        displayReadyToSubmit = false;
        boolean isUserInteraction = (workflowTokenId != null);
        for(WebformStep s: getSteps())
        {
            s.reinitializeVisibility();
            for(WebformGroup g: s.getGroups())
            {
                g.reinitializeVisibility();
            }
            for(WebformParameter p: s.getParameters())
            {
                // The reset comes before bindStackAttribute; in the other order the bound stack
                // value would be erased.
                p.resetEditorValue();
                if (isUserInteraction)
                    bindStackAttribute(p);
                p.reinitializeMandatority();
                p.reinitializeVisibility();
                p.reinitializePredefinedEnumeration();
            }
        }
        this.setActiveStepIndex(0);
        this.getActiveStep().initializeEditorValues();
        this.initializeStepsVisibility();
        
        w.end();
    }
    
    
    /**
     * Registers the step in m_map before its children. A nested step is only logged: it is not
     * built and not mapped.
     */
    protected WebformStep fillPresentation(PresentationStep pstep)
    {
        WebformStep webformStep = new WebformStep(pstep, this, factory); 
        m_map.put(pstep, webformStep);
        
        List<PresentationElement> elements = pstep.getElements();
        if (elements == null)
        {
            return webformStep;
        }
        
        for (PresentationElement pe : elements)
        {
            if (pe instanceof PresentationGroup)
                webformStep.add(fillPresentation((PresentationGroup) pe));
            else if (pe instanceof PresentationParameter)
                webformStep.add(fillPresentation((PresentationParameter) pe));
            else if (pe instanceof PresentationStep)
                log.error("A step cannot be into a step.");
            else
                log.error("Unknown instance of PresentationElement");
        }
        return webformStep;
    }

    /**
     * A group holds parameters only; nested groups and steps are logged and dropped.
     */
    protected WebformGroup fillPresentation(PresentationGroup pgroup)
    {
        WebformGroup webformGroup = new WebformGroup(pgroup, this, factory); 
        m_map.put(pgroup, webformGroup);
        
        List<PresentationElement> elements = pgroup.getElements();
        if (elements == null)
        {
            return webformGroup;
        }
        
        for (PresentationElement pe : elements)
        {
            if (pe instanceof PresentationParameter)
                webformGroup.getParameters().add(fillPresentation((PresentationParameter) pe));
            else if (pe instanceof PresentationStep)
                log.error("A step cannot be into a group.");
            else if (pe instanceof PresentationGroup)
                log.error("A group cannot be into a group.");
            else
                log.error("Unknown instance of PresentationElement");
        }
        return webformGroup;
    }

    /**
     * Dependents are searched in the whole of m_presentation by parameter name, so m_presentation
     * must be set before steps are built, as initialize does.
     */
    protected WebformParameter fillPresentation(PresentationParameter pparam)
    {
        String pName = pparam.getParameterName();
        Vector<PresentationElement> dependentElements = PresentationHelper.findPresentationElementsUsingParameter(m_presentation, pName, true);
        
        WebformParameter webformParameter = new WebformParameter(pparam, this, factory);
        webformParameter.setDependentElements(dependentElements);
        m_map.put(pparam, webformParameter);
        
        return webformParameter;
    }

    

    /**
     * Returns null when pp is null or was not built here, and maps TypeConverter.NullObject to
     * null, so callers see a plain null for an empty value.
     */
    private Object getPresentationParameterValue(PresentationParameter pp)
    {
        if (pp != null)
        {
            WebformParameter eh = ((WebformParameter)m_map.get(pp));
            if (eh != null)
            {
                Object ret = eh.getObjectValue();
                if (ret instanceof TypeConverter.NullObject)
                    ret = null;
                return ret;
            }
        }
        return null;
    }
    
    /**
     * Looks up an additional attribute by exact name and returns its display value, or
     * "[ERROR:name]" if reading it fails. With no such attribute, the placeholder comes back
     * unchanged; for example "foo" returns "${foo}".
     */
    public String convertTextArgument(String value)
    {
        for (Attribute att : additionalAttributes)
        {
            if (att.getName().equals(value))
            {
                try
                {
                    Object obj = att.getValue(factory);
                    return TypeConverter.getSharedConverter().toDisplayValue(obj);
                }
                catch(Exception e)
                {
                    log.debug("Error while converting attribute : " + att.getName(), e);
                    return "[ERROR:" + value + "]";
                }
            }
        }
        
        return "${" + value + "}";
    }
    
    /**
     * A null text is returned as null, and any formatting exception returns the raw text, so a
     * description is always displayable.
     */
    public String formatDescriptionText(String text)
    {
        if (text != null)
        {
            try
            {
                // This field is set by its initializer, which runs before any constructor body, so
                // it is ready even during initialize.
                PresentationDescriptionFormat format = complexDescriptionFormat;
                return format.format(text);
            }
            catch(Exception ex)
            {
                return text;
            }
        }
        return text;
    }
    
    /**
     * Its delegate evaluates each argument of the description as an OGNL expression against
     * getOgnlMap, through a temporary defaultValue qualifier of kind ognl in remote mode. The
     * result is turned into display text. The anonymous delegate uses this Webform's factory and
     * map.
     */
    private final PresentationDescriptionFormat complexDescriptionFormat = new PresentationDescriptionFormat(new PresentationDescriptionFormatDelegate()
    {
        public String convertTextArgument(String value)
        {
            try
            {
                // Turns a bare name into a variable reference; for example "host" becomes "#host",
                // which resolves the map entry named host.
                if (!value.startsWith("#"))
                    value = "#" + value;
                
                TypeQualifierValue tqv = new TypeQualifierValue("defaultValue");
                tqv.setKind("ognl");
                tqv.setContentValue(value);
                Map <String, ?> map = getOgnlMap();
                Object obj = tqv.getValue(factory, map, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                return TypeConverter.getSharedConverter().toDisplayValue(obj);
            }
            catch(Exception e)
            {
                // A full stack trace is logged only at debug level; otherwise a one-line warning
                // is logged, and the description shows an error marker that names the expression.
                if (log.isDebugEnabled())
                    log.debug("Error while converting attribute: " + value, e);
                else
                    log.warn("Error while converting attribute: " + value);
                return "<e>[OGN-ERROR:" + value + "]</e>";
            }
        }
    });
    
    public String getTitle()
    {
        return title;
    }
    
    /**
     * Formats on each call, so OGNL arguments are evaluated again every time the description is
     * read.
     */
    public String getDescription()
    {
        return formatDescriptionText(this.description);
    }

    public Vector<WebformStep> getSteps()
    {
        return steps;
    }
    
    /**
     * The local vector shadows the steps field; only the steps whose isVisible is true are kept,
     * in order.
     */
    public Vector<WebformStep> getVisibleSteps()
    {
        Vector<WebformStep> steps = new Vector<WebformStep>();
        for (WebformStep step: getSteps())
            if (step.isVisible())
                steps.add(step);
        return steps;
    }
    
    /**
     * The untitled step for top-level groups and parameters has a blank title, so a form with only
     * that step returns false.
     */
    public boolean hasStepTitlesToDisplay()
    {
        Vector<WebformStep> steps = getVisibleSteps();
        if (steps.isEmpty())
            return false;
        else
        {
            for (WebformStep step: steps)
                if (!StringUtil.isBlank(step.getTitle()))
                    return true;
            return false;
        }
    }
    
    /**
     * True only when there are no steps at all; steps that hold no parameters still give false.
     */
    public boolean hasNoParameters()
    {
        return steps.isEmpty();
    }

    public boolean hasOneStepOrMore()
    {
        return steps.size() > 0;
    }

    public boolean hasMoreThanOneStep()
    {
        return steps.size() > 1;
    }
    
    /**
     * fillSteps and the Task constructor overwrite this default; for a workflow form it is true
     * exactly when the presentation has a top-level step.
     */
    private boolean displayStepTabs = true;
    public boolean isDisplayStepTabs()
    {
        return displayStepTabs;
    }
    
    public void setDisplayStepTabs(boolean value)
    {
        displayStepTabs = value;        
    }    
    
    /**
     * Counts every step, hidden ones included; for example, with 3 steps, index 1 gives true and
     * index 2 gives false.
     */
    public boolean hasMoreThanOneStepAndIsNotLastStep()
    {
        return hasMoreThanOneStep() && this.steps.size() > this.activeStepIndex + 1;
    }

    public boolean isFirstStep()
    {
        return 0 == activeStepIndex;
    }
    
    public boolean isLastStep()
    {
        return isLastStep(activeStepIndex);
    }

    /**
     * True when index is the final position, when there are no steps, or when every step after
     * index is hidden. For example, with [A, B, C] and C hidden, index 1 is last.
     */
    public boolean isLastStep(int index)
    {
        boolean isLastStep = steps.size() == index + 1 || hasNoParameters();
        if (isLastStep)
            return true;
        
        for(int i=index + 1;i<steps.size();i++)
        {
            if (steps.get(i).isVisible())
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Compares by identity with the final element and ignores visibility; Vector.lastElement
     * throws NoSuchElementException when steps is empty.
     */
    public boolean isLastStep(WebformStep step)
    {
        return steps.lastElement() == step;
    }
    
    public boolean isSameStep(WebformStep step1, WebformStep step2)
    {
        return step1 == step2;
    }
    
    /**
     * Walks the steps in order: the active step is checked first, so the active step itself gives
     * false. A step not in the list also gives false.
     */
    public boolean isStepBeforeActiveStep(WebformStep step)
    {
        for(WebformStep s:getSteps())
        {
            if (s == getActiveStep())
            {
                return false;
            }
            if (s == step)
            {
                return true;
            }
        }
        return false;
    }

    public int getActiveStepIndex()
    {
        return activeStepIndex;
    }

    /**
     * No bounds check: getActiveStep indexes steps directly, so callers must keep the value within
     * range when steps is not empty.
     */
    public void setActiveStepIndex(int activeStepIndex)
    {
        this.activeStepIndex = activeStepIndex;
    }

    public void initializeDefaultValuesFromQualifiers()
    {
        for (WebformParameter p: getAllParameters())
        {
            p.setDefaultValueFromQualifier();
        }
    }
    /**
     * The returned editor values are discarded; the call is made only for its effect on each
     * parameter.
     */
    public void initializeDefaultValues()
    {
        CallTracer.CallWatcher w = WebformStats.INSTANCE.beginNewWatcher("Webform.initializeDefaultValues");
        
        for (WebformParameter p: getAllParameters())
        {
            p.getEditorValue();
        }
        w.end();
    }
        

    /**
     * Collects every parameter that sits in an earlier step and lists a later step among its
     * dependents, so it steers that step's visibility, and calls getEditorValue on each. The
     * LinkedHashSet keeps each parameter once, in the order first found. For example, p in step 0
     * used by steps 1 and 2 is evaluated once.
     */
    public void initializeStepsVisibility()
    {
        LinkedHashSet<WebformParameter> paramUsedBySteps = new LinkedHashSet<WebformParameter>();
        for (WebformStep step: getSteps())
        {
            Vector<WebformParameter> parametersBeforeStep = new Vector<WebformParameter>();
            for(WebformStep s:steps)
            {
                if (s == step)
                {
                    break;
                }
                parametersBeforeStep.addAll(s.getParameters());
            }
            for(WebformParameter p:parametersBeforeStep)
            {
                for (PresentationElement pe : p.dependentElements) 
                {
                    if (pe == step.presentationElement)
                    {
                        paramUsedBySteps.add(p);
                        break;
                    }
                }
            }
        }
        
        for (WebformParameter p:paramUsedBySteps)
        {
            p.getEditorValue();
        }
    }
    
    /**
     * Adds one WorkflowTokenAttribute, named and typed after the parameter, for every mapped
     * parameter, including those on hidden steps. The order follows Hashtable key iteration, not
     * form order. A null value leaves the attribute without a string value.
     */
    public void fillWorkflowTokenAttributes(Vector<WorkflowTokenAttribute> attributes)
    {
        // ensure that all parameters of the wi have a wta
        Set<PresentationElement> elements = m_map.keySet();
        // Reused for every parameter; the finally block empties it so one parameter's text never
        // carries into the next.
        StringBuffer strValue = new StringBuffer();
        ConvertorContext converterContext = new ConvertorContext();
        for (PresentationElement element : elements)
        {
            if (element instanceof PresentationParameter)
            {
                PresentationParameter pp = (PresentationParameter)element;
                WorkflowTokenAttribute wta = new WorkflowTokenAttribute(pp.getParameterName(), ((WebformParameter)m_map.get(pp)).getType());
                Object editingValue = getPresentationParameterValue(pp);
                if ( editingValue != null )
                {
                    try
                    {
                        TypeConverter.getSharedConverter().toString(strValue, ((WebformParameter)m_map.get(pp)).getType(), editingValue, converterContext);
                        wta.setStringValue(strValue.toString());
                    }
                    catch (UnsupportedTypeException e) 
                    {
                        // Stores whatever text the buffer held when conversion failed, possibly
                        // partial, and logs the error.
                        wta.setStringValue(strValue.toString());
                        log.error("Error in method 'fillWorkflowTokenAttributes'", e);
                    }
                    catch (ConvertorException e) 
                    {
                        wta.setStringValue(strValue.toString());
                        log.error("Error in method 'fillWorkflowTokenAttributes'", e);
                    } 
                    finally
                    {
                        strValue.delete(0, strValue.length());
                    }
                }
                attributes.add(wta);
            }
        }
    }
    
    
    /*
     * Sets the editor values of the webform parameters named in inputValues.
     */
    public void fillInputValues(HashMap<String,String[]> inputValues)
    {
        CallTracer.CallWatcher w = WebformStats.INSTANCE.beginNewWatcher("Webform.fillInputValues");
        // Each key matches a mapped parameter by name, ignoring case; the first match wins, and
        // keys that match nothing are ignored.
        Iterator<Map.Entry<String, String[]>> iter = inputValues.entrySet().iterator();
        while(iter.hasNext()) 
        {
            Map.Entry<String, String[]> entry = iter.next();
            String key = entry.getKey();  
            String[] values = entry.getValue(); 
        
            Set<PresentationElement> elements = m_map.keySet();
            for (PresentationElement element : elements)
            {
                if (element instanceof PresentationParameter)
                {
                    if (((PresentationParameter)element).getParameterName().equalsIgnoreCase(key))
                    {
                        WebformParameter param = ((WebformParameter)m_map.get(element));
                        
                        String stringValue;
                        // A single value goes through getFromUrlParameterOrStringValue with the
                        // parameter's type. Otherwise each item must parse as a URL parameter, and
                        // the items are joined with STRING_VALUES_SEPARATOR and no trailing
                        // separator; for example ["a", "b"] gives a + SEP + b. An empty array
                        // gives "".
                        if (values.length == 1)
                        {
                            StringRepresentation sr = StringRepresentation.getFromUrlParameterOrStringValue(param.getType(), values[0],factory);
                            stringValue = sr.getStringValue();
                        }
                        else
                        {
                            String arrayStringValue = "";
                            for (int i = 0; i < values.length; i++)
                            {
                                try
                                {
                                    StringRepresentation iSr = StringRepresentation.getFromUrlParameter(values[i]);
                                    arrayStringValue += iSr.getStringValue();
                                    if (i < values.length - 1)
                                        arrayStringValue += WebformParameter.STRING_VALUES_SEPARATOR;
                                }
                                catch (ConvertorException e)
                                {
                                    // One bad item aborts the whole call. Parameters set from
                                    // earlier keys keep their new values, and the watcher is ended
                                    // before the throw.
                                    String msg = "Conversion error when retrieving the default value of " +  param.getName() + " (" +  values[i] + ")";
                                    log.error(msg);
                                    w.end();
                                    throw new ApplicationRuntimeException(msg);
                                }
                            }
                            stringValue = arrayStringValue;
                        }
                        param.convertAndSetEditorValue(stringValue);
                        param.initializePreviousStringValue();
                        // Once a parameter is explicitly set here, bindStackAttribute no longer
                        // replaces its value with a stack value.
                        param.setResetable(false);
                        break;
                    }
                }
            }
        }
        w.end();
    }
    
    public void initializeValuesWithCustomProperty(CustomProperty customProperty)
    {
        // the content of the custom property is only used when it is a Hashtable
        
        if ( (customProperty == null) || (!(customProperty.getContent() instanceof Hashtable)) )
            return;
        
        // recover parameters 
        Hashtable properties = (Hashtable)customProperty.getContent();
        // Each key must be a String or the cast throws. Values are passed to setEditorValue as raw
        // objects, with no string conversion, and the resetable flag is left unchanged.
        Enumeration k = properties.keys();
        while( k.hasMoreElements() )
        {
            Object okey = k.nextElement();
            String key = (String)okey;
            Object value = properties.get(okey);
            
            Set<PresentationElement> elements = m_map.keySet();
            for (PresentationElement element : elements)
            {
                if (element instanceof PresentationParameter)
                {
                    if (((PresentationParameter)element).getParameterName().equalsIgnoreCase(key))
                    {
                        WebformParameter param = ((WebformParameter)m_map.get(element));
                        
                        // set editor value
                        param.setEditorValue(value);
                        param.initializePreviousStringValue();
                        break;
                    }
                }
            }
        }
    }
    

  
    

    public boolean isAutoStart()
    {
        return WebformUtil.isWorkflowInAutoStartMode(m_presentation);
    }
    
    /**
     * Only the first TQWebRendering qualifier counts, and with none the mode is not changed here.
     * A value equal to "tabs" in any case, such as "TABS", selects tab mode. Any other value, a
     * failed evaluation, or a non-String result (through the ClassCastException) selects wizard
     * mode.
     */
    public void setWizardMode()
    {
        if (m_presentation == null)
        {
            wizardMode = true;
            return;
        }
        
        TypeQualifierValue qual;
        Object ret;
        TypeQualifierValue[] qualifiers = m_presentation.getTypeQualifierValuesAsArray();
        
        for(TypeQualifierValue qual2:qualifiers)
        {
            if (qual2.getTypeQualifier() instanceof TQWebRendering)
            {
                qual = qual2;
                try
                {
                    // This is the first getOgnlMap call during initialize, so it fixes the cached
                    // map's content.
                    ret = qual.getValue(factory, this.getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));                    
                    if (((String)ret).equalsIgnoreCase("tabs"))
                    {
                        wizardMode = false;
                    }
                    else
                    {
                        wizardMode = true;
                    }
                }
                catch(Exception ex)
                { 
                    wizardMode = true;
                }
                break;
            }
        }
    }
    
    public boolean isWizardDisplayMode()
    {
        return wizardMode;
    }
    public boolean isTabDisplayMode()
    {
        return !wizardMode;
    }
    
    /**
     * Additional attributes go in first and parameter attributes second, so a parameter replaces
     * an attribute with the same name. For example, with workflow attribute vm and parameter vm,
     * the map entry vm holds the parameter's attribute.
     */
    @Override
    public Map <String, Object> getOgnlMap()
    {
        if (ognlMap == null)
        {
            ognlMap = new Hashtable<String, Object>();
            if (additionalAttributes != null)
            {
                for (Attribute att : additionalAttributes)
                {
                    ognlMap.put(att.getName(), att);
                }
            }
            
            Set<PresentationElement> elements = m_map.keySet();
            for (PresentationElement element : elements)
            {
                if (element instanceof PresentationParameter)
                {
                    PresentationParameter pp = (PresentationParameter)element;
                    ognlMap.put(pp.getParameterName(), ((WebformParameter)m_map.get(pp)).getAttribute());
                }
            }
        }
        return ognlMap;
    }
    
    /**
     * Moves to the next step that is visible, or to one after which every step is hidden. For
     * example, from A in [A, B hidden, C hidden] it lands on B, because isLastStep(1) holds. The
     * new step's editor values are then initialized.
     */
    public void activeNextStep()
    {
        CallTracer.CallWatcher w =  WebformStats.INSTANCE.beginNewWatcher("Webform.activeNextStep: " + this.getTitle());
        for (int i=this.getActiveStepIndex()+1; i<this.getSteps().size();i++)
        {
            if ( isLastStep(i) || this.getSteps().get(i).isVisible() )
            {
                this.setActiveStepIndex(i);
                this.getActiveStep().initializeEditorValues();
                w.end();
                return;
            }
        }

        log.warn("should never get here");
        this.setActiveStepIndex(this.getActiveStepIndex() + 1);
        this.getActiveStep().initializeEditorValues();
        w.end();
    }
    
    /**
     * When the ready-to-submit view is shown, the first back action only clears it. Otherwise it
     * moves to the nearest earlier visible step, or to step 0 whatever its visibility, without
     * reinitializing editor values.
     */
    public void activePreviousStep()
    {
        if (displayReadyToSubmit)
        {
            displayReadyToSubmit = false;
            return;
        }
        for (int i=this.getActiveStepIndex()-1; i>-1;i--)
        {
            if (i == 0 || this.getSteps().get(i).isVisible())
            {
                this.setActiveStepIndex(i);
                return;
            }
        }

        log.warn("should never get here");
        this.setActiveStepIndex(this.getActiveStepIndex() - 1);
    }
    
    public WebformStep getActiveStep()
    {
        // With no steps, each call returns a new empty step, so changes made to it are not kept.
        if (getSteps().isEmpty())
        {
            return new WebformStep();
        }
        else
        {
            return getSteps().get(getActiveStepIndex());
        }
    }
    
    public boolean isScheduleFormVisible()
    {
        return scheduleFormVisible;
    }
    
    /**
     * The schedule step is inserted at index 0 and activeStepIndex is not adjusted; each call
     * inserts another step. The step holds only a described group, and its fields come from
     * getScheduleFormFields.
     */
    public void setScheduleFormVisible()
    {
        WebformStep step = new WebformStep("Schedule Information");
        WebformGroup group = new WebformGroup("Schedule Information");
        group.setDescription("<p>Specify the schedule informations, start date, recurrence, and end date for this execution.</p>" +
                "<p>Only execution date is mandatory.</p>");
        step.add(group);
        this.steps.add(0, step);
        scheduleFormVisible = true;
    }
    
    public ScheduleFormFields getScheduleFormFields()
    {
        // Created on first use with the form title and then reused.
        if (scheduleFormFields == null)
            scheduleFormFields = new ScheduleFormFields(this.getTitle());
        return scheduleFormFields;
    }
    
    /**
     * Reset at the start of each validActiveStepParameters call, and set by any failure during
     * that call.
     */
    private boolean validationError = false;

    public boolean isValidationError()
    {
        return validationError;
    }
    
    /**
     * Checks the active step and leaves the result in validationError and in each parameter's
     * valid flag.
     */
    public void validActiveStepParameters(boolean validMandatory)
    {
        CallTracer.CallWatcher w = WebformStats.INSTANCE.beginNewWatcher("Webform.validActiveStepParameters");
        validationError = false;
        WebformStep step = getActiveStep();
        // The schedule checks run only when a schedule form was added and the active step reports
        // position 0; they cover execution date, end date and the recurrence pattern.
        if (step.getPosition() == 0 && this.isScheduleFormVisible())
        {
            WebformParameter p = getScheduleFormFields().getExecutionDateParameter();
            if (!p.isConversionOk())
            {
                p.setValid(false);
                validationError = true;
            }
            else
            {
                p.setValid(true);
            }
            
            p = getScheduleFormFields().getEndDateParameter();
            if (!p.isConversionOk())
            {
                p.setValid(false);
                validationError = true;
            }
            else
            {
                p.setValid(true);
            }
            if (!this.getScheduleFormFields().isValidRecurrencePattern())
                validationError = true;
            else if (p.isConversionOk())
                p.setValid(true);
        }
        for (WebformParameter p : step.getVisibleAndEditableParameters())
        {
            // Each visible, editable parameter starts valid. It is checked only when
            // validMandatory is true or the parameter's own validMandatory says so; for example,
            // with both false it stays valid unchecked. A failed conversion, or a failed
            // validateEditorValue, marks it invalid.
            p.setValid(true);
            if (validMandatory || p.validMandatory())
            {
                if (!p.isConversionOk())
                {
                    p.setValid(false);
                    validationError = true;
                }
                else
                {
                    if (!p.validateEditorValue(validMandatory))
                    {
                        p.setValid(false);
                        validationError = true;
                    }
                }
            }
        }
        w.end();
    }

    public String getCancelUrl()
    {
        return cancelUrl;
    }

    public String getCmd()
    {
        return cmd;
    }

    public void setCmd(String cmd)
    {
        this.cmd = cmd;
    }

    public void setCancelUrl(String cancelUrl)
    {
        this.cancelUrl = cancelUrl;
    }

    public String getOnCancel()
    {
        return onCancel;
    }

    public void setOnCancel(String onCancel)
    {
        this.onCancel = onCancel;
    }

    public String getOnReturn()
    {
        return onReturn;
    }

    public void setOnReturn(String onReturn)
    {
        this.onReturn = onReturn;
    }

    public String getReturnUrl()
    {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl)
    {
        this.returnUrl = returnUrl;
    }

    public String getReturnUrlAttribute()
    {
        return returnUrlAttribute;
    }

    public void setReturnUrlAttribute(String returnUrlAttribute)
    {
        this.returnUrlAttribute = returnUrlAttribute;
    }

    public String getWorkflowId()
    {
        return workflowId;
    }
    
    public String getWorkflowTokenId()
    {
        return workflowTokenId;
    }
    
    /**
     * Copies only identity and navigation settings (uuid, cancel and return URLs and handlers,
     * return URL attribute); the command, steps and parameter values stay as they are.
     */
    public void setValuesFromWebfom(Webform from)
    {
        this.setUuid(from.getUuid());
        this.setCancelUrl(from.getCancelUrl());
        this.setOnCancel(from.getOnCancel());
        this.setReturnUrl(from.getReturnUrl());
        this.setOnReturn(from.getOnReturn());
        this.setReturnUrlAttribute(from.getReturnUrlAttribute());
    }
    
    public boolean isSaveParametersInSession()
    {
        return saveParametersInSession;
    }

    public void setSaveParametersInSession(boolean value)
    {
        saveParametersInSession = value;
    }
    
    public void setDisplayReadyToSubmit(boolean value)
    {
        this.displayReadyToSubmit = value;
    }
    
    public boolean isDisplayReadyToSubmit()
    {
        return this.displayReadyToSubmit;
    }

}

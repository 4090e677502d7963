/*
 * Holds one form field's value as an Attribute and ties it to the presentation parameter's
 * qualifiers. Browser input enters through convertAndSetEditorValue, which turns a string, or a
 * separator-joined array string, into typed objects via convert and stores them with
 * setEditorValue, keeping the prior string value. Reads through getEditorValue fill in a qualifier
 * or type-based default when the value is null. Mandatory status and predefined enumerations are
 * computed lazily and cached. updateDependentParameters clears those caches, values, visibility
 * and labels on elements whose ognl qualifiers refer to this parameter, and validation delegates
 * to the presentation parameter, keeping the first problem's messages.
 */
package ch.dunes.vso.web.webform;

import ch.dunes.model.Attribute;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.authorization.AuthorizationElementHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ParameterValidationProblem;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationHelper;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.SecureStringConvertor;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQAuthorizedOnly;
import ch.dunes.model.type.qualifier.TQDataBinding;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.type.qualifier.TQMandatory;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.UtilDate;
import ch.dunes.web.webview.WebApplication;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * A Parameter in a workflow.
 * Wraps a PresentationParameter.
 */
public class WebformParameter extends WebformElement
{

	private static final Logger log = Logger.getLogger(WebformParameter.class);


	/**
	 * Describes the separator used to separate the different string value of an array.
	 */
	// FIXME:  We would need to avoid to use a string as a separator.
	// probably it would be good to transform this myseen atribute in an iterface.
	// so that it can be implemented diferently per type (what is the separator for table)
	public static String STRING_VALUES_SEPARATOR = "STRING_VALUES_SEPARATOR_FOR_URL";

	/**
	 * In case that the input of a type could not be converted into a valid value
	 * of that type a simple message is generated to explain the user what went
	 * wrong.
	 */
	protected String simpleMessageInvalidUserInput;
	/**
	 * In case that the input of a type could not be converted into a valid value
	 * of that type a complex message is generated to explain the user what went
	 * wrong.
	 */
	protected String complexMessageInvalidUserInput;
	/**
	 * Set from outside through setValid; resetEditorValue puts it back to true.
	 */
	protected boolean valid = true;
	/**
	 * Cached result of isMandatory; null means not computed yet, and reinitializeMandatority sets
	 * it back to null so the next call evaluates the qualifier again.
	 */
	protected Boolean mandatory = null;
	/**
	 * When false, resetEditorValue leaves both the value and the validity flag untouched.
	 */
	protected boolean resetable = true;
	public boolean isFireOnChange()
	{
		return fireOnChange;
	}
	public boolean hasDefaultValueQualifier()
	{
		return hasDefaultValueQualifier;
	}
	public boolean hasPredefinedEnumeration()
	{
		return hasPredefinedEnumeration;
	}
	/**
	 * Some parameters have the property \@fireOnChange (ex: availability of the plane).
	 * <br>
	 * This property tells if it the value of the editor should be transfered in the parameter immediatly or just before the event is fired.
	 */
	public void setFireOnChange(boolean value)
	{
		this.fireOnChange = value;
	}

	/**
	 * The real value.
	 */
	protected Attribute attribute;

	/**
	 * Elements whose qualifiers may depend on this parameter. It starts null and must be set
	 * through setDependentElements before updateDependentParameters iterates it.
	 */
	protected Vector<PresentationElement> dependentElements = null;

	private boolean fireOnChange = false;
	/**
	 * String value from before the latest editor change; setEditorValue keeps the old one, while
	 * the other value setters reset it to the current value.
	 */
	private String previousStringValue;
	/**
	 * Both flags are set once by the qualifier-aware constructor and stay false for the name/type
	 * constructor.
	 */
	protected boolean hasDefaultValueQualifier = false;
	protected boolean hasPredefinedEnumeration = false;
	/**
	 * Lazy cache for getPredefinedEnumeration; null means it must be computed again.
	 */
	protected Object[] predefiniedEnumeration = null;

	protected Attribute getAttribute()
	{
		return attribute;
	}

	public String getStringValue()
	{
		return attribute.getStringValue();
	}

	/**
	 * Logs and returns null when the stored value cannot be converted, so callers see a conversion
	 * failure the same way as an empty value.
	 */
	public Object getObjectValue()
	{
		try
		{
			return attribute.getValue(factory);
		}
		catch (ConvertorException e)
		{
			log.error("Conversion error", e);
			return null;
		}
	}

	/**
	 * Logs and swallows a conversion failure. Either way it resets previousStringValue to the
	 * now-current string, so a plain set records no change.
	 */
	private void setAttributeValue(Object value){
		try
		{
			attribute.setValue(value);
		}
		catch (ConvertorException e)
		{
			log.error("Error when setting attribute value (att: "+attribute.getName()+")", e);
		}
		initializePreviousStringValue();
	}

	
	public void setEditorValue(Object val)
	{
		// A null value is stored as the converter's NULL_OBJECT marker rather than as null.
		if (val==null)
		{
			val=TypeConverter.NULL_OBJECT;
		}
		// Read before setting, because setAttributeValue overwrites previousStringValue with the
		// new string. Restoring it afterwards lets getPreviousStringValue report the replaced
		// value, e.g. "a" after "a" is changed to "b".
		String myLocalPreviousStringValue = attribute.getStringValue();
		setAttributeValue(val);
		previousStringValue = myLocalPreviousStringValue;
	}

	public String getPreviousStringValue()
	{
		return previousStringValue;
	}

	public void initializePreviousStringValue()
	{
		previousStringValue = getStringValue();
	}


	public void resetEditorValue()
	{
		// Clearing to null means the next getEditorValue fills in the default again.
		if (resetable)
		{
			setAttributeValue(null);
			setValid(true);
		}
	}

	public boolean isResetable()
	{
		return resetable;
	}

	public void setResetable(boolean value)
	{
		this.resetable = value;
	}

	public String getComplexMessageInvalidUserInput()
	{
		return complexMessageInvalidUserInput;
	}

	public void setSimpleMessageInvalidUserInput(String message)
	{
		this.simpleMessageInvalidUserInput = message;
	}

	public String getSimpleMessageInvalidUserInput()
	{
		return simpleMessageInvalidUserInput;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean value)
	{
		valid = value;
	}

	/*
	 * We are making that lazy to avoid to call qualifier values at the generation of the webform. (quite long time)
	 * I even believe that a cache of some seconds would be interesting here.
	 */
	public boolean isMandatory()
	{
		CallTracer.CallWatcher w=WebApplication.getWebApplication().beginNewWatcher("WebformParameter.isMandatory");
		// Only a computed answer is cached; without a presentation element it returns false on
		// every call without caching.
		if (mandatory == null)
		{
			if(presentationElement==null)
			{
				w.end();
				return false;
			}
			else
			{
				TypeQualifierValue qualifiers[] = presentationElement.getTypeQualifierValuesAsArray();
				// Defaults to false when no TQMandatory qualifier exists. The first one that
				// evaluates wins through the break; if evaluation throws, the loop goes on to any
				// later TQMandatory qualifier.
				mandatory = false;
				for (TypeQualifierValue qual : qualifiers)
				{
					if (qual.getTypeQualifier() instanceof TQMandatory)
					{
						try
						{
							mandatory = qual.getBooleanValue(factory, getOgnlMap());
							break;
						}
						catch(Exception ex)
						{
							log.error("Unable to determine if the parameter '"+getName()+"' is mandatory");
							mandatory=false;
						}
					}
				}
			}

		}
		w.end();
		return mandatory;
	}

	public void setDependentElements(Vector<PresentationElement> dependentElements)
	{
		this.dependentElements = dependentElements;
	}

	public WebformParameter(String name, String type)
	{
		super();
		// Without a presentation parameter, getName and getFormName fall back to this attribute's
		// name.
		attribute = new Attribute(name, type);
	}

	public WebformParameter(PresentationParameter presentationParameter, OgnlMapDelegate ognlMapDelegate, IVSOFactoryClient factory)
	{
		super(presentationParameter, ognlMapDelegate, factory);
		// Name and type come from the presentation parameter; the value itself starts empty.
		attribute = new Attribute(presentationParameter.getParameterName(), presentationParameter.getParameter().getType());

		//searching if the parameter has a defaultValueQualifier
		if (qualifierValues != null)
		{
			for (TypeQualifierValue tqv : getTypeQualifierValues())
			{
				TypeQualifier qual = tqv.getTypeQualifier();
				// TQDefaultValue or TQDataBinding means getDefaultValueFromQualifier can supply a
				// value; TQGenericEnumeration or TQAuthorizedOnly means getPredefinedEnumeration
				// has choices to offer.
				if (qual instanceof TQDefaultValue || qual instanceof TQDataBinding)
				{
					hasDefaultValueQualifier = true;
				}
				else if (qual instanceof TQGenericEnumeration || qual instanceof TQAuthorizedOnly)
				{
					hasPredefinedEnumeration = true;
				}
			}
		}
	}

	public PresentationParameter getPresentationParameter()
	{
		return (PresentationParameter) presentationElement;
	}

	public String getType()
	{
		return attribute.getType();
	}

	public void setType(String type)
	{
		attribute.setType(type);
	}

	public void setName(String name)
	{
		attribute.setName(name);
	}

	public String getName()
	{
		if(getPresentationParameter()!=null)
		{
			return getPresentationParameter().getParameterName();
		}
		else
		{
			return attribute.getName();
		}
	}

	private static String formPrefix = "wfpfw_";
	public String getFormName()
	{
		// Only presentation-backed names get formPrefix, so deductNameFromFormName suits only
		// those; e.g. name "vm" gives "wfpfw_vm".
		if(this.getPresentationParameter()!=null)
		{
			return WebformParameter.formPrefix+getName();
		}
		else
		{
			return attribute.getName();
		}
	}

	/**
	 * Millisecond timestamp fixed on the first id request and reused afterwards. Ids of one
	 * instance stay stable, while instances created at different times get different ids.
	 */
	private long timecode = 0L;
	public String getFormId(String prefix)
	{
		if (timecode == 0)
		{
			timecode = (new Date()).getTime(); 
		}
		return prefix + "_" + getName() + "_" + timecode;
	}

	public String getSelectableFormId()
	{
		// Uses timecode as it stands; it is still 0 if neither getFormId nor
		// getFormIdWithoutPrefix has run yet.
		return "ChooserFieldId" + "_" + getName() + "_" + timecode;
	}

	public String getFormIdWithoutPrefix()
	{
		if (timecode == 0)
		{
			timecode = (new Date()).getTime(); 
		}
		return getName()+"_"+timecode;
	}

	public static String deductFormNameFromFormId(String formId)
	{
		if(formId == null)
		{
			return null;
		}
		// Takes the part between the first and the last "_" as the parameter name. Example:
		// "edit_vm_42" gives "wfpfw_vm". A formId without "_" gives null.
		String arr[]=formId.split("_");
		if (arr.length > 2)
		{
			return formPrefix+formId.substring(arr[0].length()+1, formId.lastIndexOf('_'));
		}
		// With exactly one "_", e.g. "edit_vm", the second part is the name, giving "wfpfw_vm".
		if (arr.length > 1)
		{
			return formPrefix+arr[1];
		}
		return null;
	}


	public static String deductNameFromFormName(String formName)
	{
		// Strips as many leading characters as formPrefix has, without checking that the prefix is
		// present; e.g. "wfpfw_vm" gives "vm".
		return formName.substring(formPrefix.length());
	}

	@Override
  public String getTitle()
	{
		// Falls back from the presentation's description to the parameter's own description, then
		// to the parameter name, and returns the formatted, trimmed text.
		PresentationParameter pp = getPresentationParameter();
		//preference for the overriden description.
		String desc = pp.getDescription();
		if (desc == null || desc.length() == 0)
		{
			desc = pp.getParameter().getDescription();
		}

		if (desc == null || desc.length() == 0)
		{
			desc = pp.getParameterName();
		}

		if (desc != null)
		{
			desc=formatDescriptionText(desc);
			return desc.trim();
		}
		else
		{
			return "";
		}
	}
	
	@Override
  public String getDescription()
	{
		return getTitle();
	}


	/**
	 * Checks if a mandatory parameter was left empty
	 */
	public boolean validMandatory()
	{
		if (!isMandatory())
		{
			return true;
		}
		// Both null and the "__NULL__" string count as empty.
		if (attribute.getStringValue() == null || "__NULL__".equals(attribute.getStringValue()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Validates the edited value.
	 * This is in case a string can not be directly converted to it's correct type.
	 * It could happen that it is not possible to to extract a long integer out of a string.
	 */
	public boolean validateEditorValue(boolean validateMandatory)
	{
		// An optional parameter left empty is accepted without running the presentation
		// validators.
		if (!isMandatory() && "__NULL__".equals(attribute.getStringValue()))
		{
			return true;
		}

		CallTracer.CallWatcher w =WebApplication.getWebApplication().beginNewWatcher("WebformParamter.validateEditorValue");
		String simpleMessage = "";
		String complexMessage = "";
		boolean isValid = true;

		// getObjectValue yields null on a conversion failure, so in that case the validators see
		// null.
		Collection<ParameterValidationProblem> probs = getPresentationParameter().validate(getObjectValue(), factory, getOgnlMap());
		if (probs != null && probs.size() > 0)
		{
			// parameter is not valid
			isValid = false;
			// Only the first problem is reported.
			for (ParameterValidationProblem prob : probs){
				if(!validateMandatory)
				{
					// When mandatory checks are skipped and the first problem comes from the
					// mandatory qualifier, the whole result becomes valid and both messages are
					// cleared.
					if(prob.getQualifierName().equalsIgnoreCase("mandatory"))
					{
						isValid = true;
						this.simpleMessageInvalidUserInput = "";
						this.complexMessageInvalidUserInput ="";
						return isValid;
					}
				}
				if (simpleMessage.length() > 0)
				{
					simpleMessage += "<br>";
				}
				simpleMessage += prob.getSimpleDescription();
				
				if (complexMessage.length() > 0)
				{
					complexMessage += "<br>";
				}
				complexMessage += prob.getComplexDescription();
				break;
			}
		}

		this.simpleMessageInvalidUserInput = simpleMessage;
		this.complexMessageInvalidUserInput = complexMessage;
		w.end();
		return isValid;
	}

	public boolean isTypeFromPluggin()
	{
		String type = getType();
		// Returns true for every type not in this built-in list, compared case-insensitively.
		if (type.equalsIgnoreCase("boolean") ||
				type.equalsIgnoreCase("Date") ||
				type.equalsIgnoreCase("number") ||
				type.equalsIgnoreCase("path") ||
				type.equalsIgnoreCase("SecureString") ||
				type.equalsIgnoreCase("string") ||
				type.equalsIgnoreCase("Array/") ||
				type.equalsIgnoreCase("Array") ||
				type.equalsIgnoreCase("Any") ||
				type.equalsIgnoreCase("pojo")
		)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Reset to true by each convertAndSetEditorValue call and set to false by convert on any
	 * failed element, so for arrays one bad element marks the whole input.
	 */
	protected boolean conversionOk = true;
	
	public boolean isConversionOk()
	{
		return this.conversionOk;
	}
	public void setConversionOk(boolean value)
	{
		this.conversionOk=value;
	}
	
	private Object convert(String value)
	{
		CallTracer.CallWatcher w=WebApplication.getWebApplication().beginNewWatcher("WebformParamter.convert:");
		Object o=null;
		String type = getType();
		// Data validation for a number:
		if(type.equalsIgnoreCase("number"))
		{
			// A non-numeric string only flags the problem here; conversion still continues below
			// through the generic path.
			if(value!=null&&!value.trim().equals(""))
			{
				if(UtilDate.isNumber(value)==false)
				{
					this.conversionOk = false;
					setSimpleMessageInvalidUserInput("'" + value + "' is not a valid number.");
				}
			}
		}
		else if(type.equalsIgnoreCase("SecureString"))
		{
			// The input is run through SecureStringConvertor first, and the resulting string is
			// what the generic conversion below receives.
			if (value!=null)
			{
				StringBuffer buffer = new StringBuffer();
				(new SecureStringConvertor()).toString(buffer,value,null);
				value = buffer.toString();
			}
		}
		
		if (type.equalsIgnoreCase("Date"))
		{
			// Date input must be epoch milliseconds as a decimal long. Otherwise the problem is
			// flagged and the message is set.
			try
			{
				// Long.parseLong also throws NumberFormatException for null or empty input, so
				// those cases get the same message.
				o = new Date (Long.parseLong(value));
			}
			catch (NumberFormatException e1)
			{
				simpleMessageInvalidUserInput="'"+value+"' is not of type '"+type+"'.";
				this.conversionOk=false;
			}
		}
		else
		{
			// Other types go through StringRepresentation in remote mode. Both failure kinds leave
			// the result null and set the simple message.
			StringRepresentation sr = StringRepresentation.getFromUrlParameterOrStringValue(type, value, factory);
			try
			{
				o = sr.fetchObjectValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote));
			}
			catch (UnsupportedTypeException e1)
			{
				log.error("Unsupported error when trying to convert string to '"+type+"' value. (parameter name: "+getPresentationParameter().getParameterName()+")", e1);
				simpleMessageInvalidUserInput="Error: This value cannot be converted in the type '"+type+"'.";
				this.conversionOk=false;
			}
			catch (ConvertorException e1)
			{
				log.warn("Error when trying to convert string to '"+type+"' value. (parameter name: "+getPresentationParameter().getParameterName()+")", e1);
				simpleMessageInvalidUserInput="'"+value+"' is not of type '"+type+"'.";
				this.conversionOk=false;
			}
		}
		w.end();
		return o;
	}

	public void convertAndSetEditorValue(String value)
	{
		this.conversionOk=true;
		// Blank input stores the NULL_OBJECT marker through setEditorValue.
		if (StringUtil.isBlank(value))
		{
			setEditorValue(null);
			return;
		}
		boolean isArray = false;
		String orgiginalType = null;
		
		// For an "Array/" type, the type is switched to its element type while convert runs, e.g.
		// "string" for "Array/string", and restored afterwards.
		if (this.getType().startsWith("Array/"))
		{
			isArray = true;
			orgiginalType = this.getType();
			this.setType(orgiginalType.substring("Array/".length(), orgiginalType.length()));
		}

		Object o = null;
		if (!isArray)
		{
			o = convert (value);
		}
		else
		{

			if (!StringUtil.isBlank(value))
			{
				// Elements are joined with STRING_VALUES_SEPARATOR, e.g. "a" + separator + "b"
				// yields two converted elements. Any element may be null if its conversion failed.
				String values[] = value.split(STRING_VALUES_SEPARATOR);
				Object objects[] = new Object[values.length];
				for(int i=0; i< values.length; i++)
				{
					objects[i] = convert(values[i]);
				}
				o=objects;
			}
			else
			{
				o = TypeConverter.NULL_OBJECT;
			}
		}
		if (isArray)
		{
			this.setType(orgiginalType);
		}
		// set the read value to the attribute
		setEditorValue(o);
	}

	public Object getEditorValue()
	{
		if (this.getObjectValue()==null){
			// Lazily fills a null value with the default; this also resets previousStringValue.
			this.setAttributeValue(getDefaultValue());
		}
		return this.getObjectValue();
	}
	
	public void setDefaultValueFromQualifier()
	{
        // Unlike getEditorValue, applies only a qualifier default and leaves null if there is
        // none.
        if (this.getObjectValue()==null){
        	this.setAttributeValue(getDefaultValueFromQualifier());
        }
	}
	
	private Object getDefaultValueFromQualifier()
	{
		Object defaultValue = null;
		if (this.getTypeQualifierValues()!=null)
		{
			// The first TQDefaultValue or TQDataBinding qualifier decides. A failed evaluation
			// yields null without trying later qualifiers.
			for (TypeQualifierValue tqv : this.getTypeQualifierValues())
			{
				if (tqv.getTypeQualifier() instanceof TQDefaultValue)
				{
					CallTracer.CallWatcher w=WebApplication.getWebApplication().beginNewWatcher("WebformParamter.getDefaultValueFromQualifier: "+attribute.getName());

					try
					{
						defaultValue = tqv.getValue(factory, getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
					}
					catch (Exception e)
					{
						String msg ="Check the Default value of parameter '" +
							getName() + "' in the presentation. " +
							e.getMessage();
						log.warn(msg);
						defaultValue = null;
					}
					w.end();
					break;
				}
				else if(tqv.getTypeQualifier() instanceof TQDataBinding)
				{
					CallTracer.CallWatcher w=WebApplication.getWebApplication().beginNewWatcher("WebformParamter.getDefaultValueFromQualifier"+attribute.getName());
					try
					{
						// Only ValueConvertionException is caught here, unlike the broader catch
						// for TQDefaultValue.
						defaultValue = tqv.getValue(factory, getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
					}
					catch (ValueConvertionException e)
					{
						String msg ="Check the Data binding value of parameter '" +
							getName() + "' in the presentation. " +
							e.getMessage();
						log.warn(msg);
						defaultValue = null;
					}
					w.end();
					break;
				}
			}
		}
		return defaultValue;
	}
	
	private Object getDefaultValue()
	{
		Object defaultValue = getDefaultValueFromQualifier();
			
		// Transformation of the object into the NULL_OBJECT
		if (defaultValue == null)
		{
			defaultValue = TypeConverter.NULL_OBJECT;
		}

		String type = this.getType();

		/*
		 * If there is no default value setup in the presentation we do set a default implicit value for the basic type.
		 */
		if (defaultValue == TypeConverter.NULL_OBJECT || (type.equalsIgnoreCase("boolean") && defaultValue instanceof String && ((String)defaultValue).length()==0))
		{
			if (type.equalsIgnoreCase("boolean"))
			{
				defaultValue = new Boolean(false);
			}
			else if (type.equalsIgnoreCase("Date"))
			{
				Calendar c = Calendar.getInstance();
				// Rounds up to the next multiple of five minutes and always moves forward: 12
				// becomes 15, 15 becomes 20, and 57 becomes 60, which the lenient Calendar rolls
				// into the next hour. Seconds are then zeroed.
				int min = c.get(Calendar.MINUTE);
				min += 5 - (min % 5);
				c.set(Calendar.MINUTE, min);
				c.set(Calendar.SECOND,0);
				defaultValue = UtilDate.Convert(c);
			}
			else if (type.equalsIgnoreCase("string"))
			{
				defaultValue = "";
			}
		}

		return defaultValue;
	}
	

	public Object[] getPredefinedEnumeration()
	{
		// Without enumeration qualifiers it returns a new empty array each time and caches
		// nothing.
		if (!hasPredefinedEnumeration())
		{
			return new Object[0];
		}
		if (predefiniedEnumeration == null)
		{
			CallTracer.CallWatcher w=WebApplication.getWebApplication().beginNewWatcher("WebformParameter.getPredefinedEnum");
			// Every enumeration qualifier is evaluated, and each later one overwrites the earlier
			// result. A single value that is not an array or collection becomes a one-element
			// array.
			for (TypeQualifierValue tqv : this.getTypeQualifierValues())
			{
				TypeQualifier qual = tqv.getTypeQualifier();
				if (qual instanceof TQGenericEnumeration)
				{
					Object o = null;
					try
					{
						o = tqv.getValue(factory, getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
					} catch (Exception e)
					{
						log.error("Error for TQGenericEnumeration: "+e);
					}
					if (o != null)
					{
						if (o instanceof Object[])
						{
							predefiniedEnumeration=(Object[])o;
						}
						else if (o instanceof Collection)
						{
							predefiniedEnumeration = ((Collection) o).toArray();
						}
						else
						{
							predefiniedEnumeration = new Object[] { o };
						}
					}
					else
					{
						predefiniedEnumeration=null;
					}
				}
				else if (qual instanceof TQAuthorizedOnly)
				{
					try
					{
						// A failure here is logged and leaves whatever an earlier qualifier
						// stored.
						predefiniedEnumeration = AuthorizationElementHelper.findAllForCurrentUserAndType(factory, this.getType(), ConvertorContext.REMOTE_CONTEXT);
					}
					catch (Exception e)
					{
						log.error("Error for TQAuthorizedOnly: "+e);
					}
				}
			}
			// Caching an empty array instead of null stops recomputation until
			// reinitializePredefinedEnumeration clears it.
			if(predefiniedEnumeration==null)
			{
				predefiniedEnumeration=new Object[0];
			}
			w.end();
		}
		return predefiniedEnumeration;
	}
	
	private void updateDependentParameter(Webform webform, PresentationElement p)
	{
		CallTracer.CallWatcher w=WebApplication.getWebApplication().beginNewWatcher("WebformParameter.updateDependantParameter");
		log.debug("   for parameter: "+p.getTitle());
		WebformElement el = webform.getWebformElement(p);
		// Only non-validator ognl qualifiers whose content references this parameter's name
		// trigger a refresh.
		for (TypeQualifierValue tqv : el.getTypeQualifierValues())
		{
			if(tqv.getKind() != null &&
				tqv.getKind().equals("ognl") && ! tqv.getTypeQualifier().isValidator())
			{
				if(PresentationHelper.containsReference(tqv.getContentValue(), getName()))
				{
					TypeQualifier qual = tqv.getTypeQualifier();
					if ( qual instanceof TQVisibleEditor || qual instanceof TQNotVisibleEditor)
					{
						log.debug("      reinitialize visibility");
						el.reinitializeVisibility();
						// For elements that are not parameters, one visibility refresh is enough,
						// so scanning stops.
						if (!(el instanceof WebformParameter))
						{
							break;
						}
					}

					else if (el instanceof WebformParameter)
					{
						WebformParameter wp = (WebformParameter) el;

						if (qual instanceof TQMandatory)
						{
							log.debug("      reinitialize mandatority");
							wp.reinitializeMandatority();
						}

						if (wp != null && qual instanceof TQDefaultValue || qual instanceof TQDataBinding)
						{
							log.debug("      reinitialize value");
							// Clearing the value lets the next getEditorValue evaluate the default
							// or binding again.
							wp.setAttributeValue(null);
						}

						if (qual instanceof TQGenericEnumeration || qual instanceof TQAuthorizedOnly)
						{
							log.debug("      reinitialize predefined enum");
							wp.reinitializePredefinedEnumeration();
						}
					}
				}
			}
		}
		// Description and title are refreshed whenever their text references this parameter,
		// independently of the qualifiers.
		if(PresentationHelper.containsReference(p.getDescription(), getName()))
		{
			el.reinitializeDescriptionValue();
		}
		if(PresentationHelper.containsReference(p.getTitle(), getName()))
		{
			el.reinitializeTitleValue();
		}
		w.end();
	}
	
	public void updateDependentParameters(Webform webform)
	{
		CallTracer.CallWatcher w=WebApplication.getWebApplication().beginNewWatcher("WebformParamter.updateDependendParameters");
		if (log.isDebugEnabled())
		{
			if (this.dependentElements.size() > 0)
			{
				log.debug("Update dependent parameters for: " + getName());
			}
		}
		for (PresentationElement p : this.dependentElements)
		{
			updateDependentParameter(webform, p);
		}
		w.end();
	}

	public void reinitializeMandatority()
	{
		mandatory = null;
	}

	public void reinitializePredefinedEnumeration()
	{
		this.predefiniedEnumeration = null;
	}

	@Override
	public String toString()
	{
		return "<webformparameter name=\""+getName()+"\" value=\""+getStringValue()+"\"/>";
	}
}

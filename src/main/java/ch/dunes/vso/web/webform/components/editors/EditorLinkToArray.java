/*
 * Produces the strings a Tapestry template needs for an array parameter. These are the onclick
 * script that opens the array chooser or a plugin error page, the clear and update scripts, the
 * visible summary text and the hidden field value. Both the visible text and the hidden value come
 * from the parameter's current editor value. The hidden value takes its element type from the
 * matching parameter of the webform found by uuid.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.type.ArrayConvertor;
import ch.dunes.model.type.DefaultValue;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.vso.web.webform.Webform;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebviewHelper;

import java.util.Date;

import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

/**
 * Array chooser editor.
 */
public abstract class EditorLinkToArray extends EditorComponent 
{
	private static Logger log = Logger.getLogger( EditorLinkToArray.class);

	/**
	 * Identifies the webform; it is passed in every chooser URL and used to find the webform's own
	 * copy of the parameter.
	 */
	@Parameter(required = true)
	public abstract String getWebformUuid ();

	/**
	 * Get the onclick method
	 * @return See onclick method name
	 */
	public String getOnClickMethod()
	{         
		String url = null;
		boolean isPluginExist = true;
		// Only SDK types, which contain a colon, depend on a plugin; plain types always open the
		// array chooser.
		if( getParameter().getType().indexOf(':') != -1)
		{
			if( pluginExists(getParameter().getType()) && isPluginValid( getParameter().getType()))
			{
				isPluginExist = true;
			}
			else
			{
				isPluginExist = false;
			}
		}
		else
		{
			isPluginExist = true;
		}

		if( isPluginExist )
		{
		url = WebviewHelper.getWebviewUrl(this)
			+ "/app?service=page&page=vco:ChooserArray" + "&webformUuid="
			+ getWebformUuid() + "&parameterName=" + getParameter().getFormName()
			+ "&webView="+WebviewHelper.getWebviewFolder(getPage())
			+ "&formId=" + getParameter().getFormIdWithoutPrefix();
		}
		else
		{
			String type = getParameter().getType();
			// case type like Array/BW2:IBW2Interface
			type = type.substring("Array/".length(),type.length());
			int index  = type.indexOf(':');
			String pluginName = type.substring(0,index);
			url = WebviewHelper.getWebviewUrl(this)
			+ "/app?service=page&page=vco:ErrorPlugin" + "&webformUuid="
			+ getWebformUuid() + "&parameterName=" + getParameter().getFormName() + "&pluginExists="+"false"
			+ "&pluginName=" + pluginName + "&webView="+WebviewHelper.getWebviewFolder(getPage())
			+ "&formId=" + getParameter().getFormIdWithoutPrefix() 
			+ "&isRootNotFound="+"false";
		}
		
		// The third argument tells the script whether a real chooser or the error page is being
		// opened.
		String method = "vmo.open_chooser('" + url
                 + "','" + getParameter().getFormId("HiddenFieldId") + "','"+isPluginExist+"')";
		return method;
	}

	/**
	 * Get the onclick method to clear the field
	 */
	public String getOnClearField()
	{         
		String method = null;        
        // Empties both the visible chooser field and the hidden field that holds the value sent
        // with the form.
        method = "vmo.clearField('" 
            + getParameter().getFormId("ChooserFieldId") + "','" + getParameter().getFormId("HiddenFieldId") + "')";
		return method;
	}

	/**
	 * Get the id of the field
	 * @return the id of the field
	 */	
	public String getFieldId( String prefix)
	{
		return getParameter().getFormId(prefix);
	}
	
	/**
	 * Get the onclick method to notify the browser that the text has 
	 * been modified in the edit text field.
	 * @return the name of the javascript method
	 */
	public String getJsUpdateMethod()
	{
			return "vmo.updateStepFromParam('" + getParameter().getFormId("ChooserFieldId")+"')";
	}
	
	/**
	 * Get the text value
	 * @return the text representation of the parameter
	 */		
	public String getChooserValue()
	{
		Object defaultValue = null;
		ChooserHelper.getWebformFromUuid(getPage()
				.getRequestCycle(), getWebformUuid());
		defaultValue = getParameter().getEditorValue();
		// A missing value is treated like an explicit null so it shows the "Choose..." prompt.
		if( defaultValue == null)
		{
			defaultValue = TypeConverter.NULL_OBJECT;
		}

		if (defaultValue != null)
		{
			if ((defaultValue instanceof TypeConverter.NullObject) )
			{
				return ("Choose...");
			}

			if( (defaultValue instanceof DefaultValue))
			{
				return ("Choose...");
			}
			if( (defaultValue instanceof Object[]))
			{
				Object[] values =  (Object[]) defaultValue;
				Object[] converted = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					// Elements that no longer resolve are shown as "Not Found" in a copy, leaving
					// the stored array unchanged.
					if (values[i] instanceof NotFoundObject) {
						converted[i] = "Not Found";
					} else {
						converted[i] = values[i];
					}
				}
				return new ArrayConvertor().toDisplayValue(converted);
			} 
			else {
				// The class name is shown so a non-array value stays visible instead of failing
				// the conversion.
				return "Not an array : " + defaultValue.getClass().getSimpleName();
			}
		} else {
			return "Choose...";
		}
	}	

	/**
	 * Get the text value
	 * @return the hidden value of the parameter
	 */	
	public String getHiddenValue()
	{
		Object defaultValue = null;
		Webform webform = ChooserHelper.getWebformFromUuid(getPage()
				.getRequestCycle(), getWebformUuid());
		// The parameter is looked up by name in the webform because its declared type decides how
		// elements are serialized.
		WebformParameter param = ChooserHelper.getParameterFromName(webform,
				WebformParameter.deductNameFromFormName(getParameter().getFormName()));
		defaultValue = getParameter().getEditorValue();
		if( defaultValue == null)
		{
			defaultValue = TypeConverter.NULL_OBJECT;
		}

		if (defaultValue != null) 
		{
            if( (defaultValue instanceof NotFoundObject))
            {
                return "";
            }
            if ((defaultValue instanceof TypeConverter.NullObject) ) 
			{
				return ("");
			}

			if( (defaultValue instanceof Object[]))
			{
				Object[] values =  (Object[]) defaultValue;
				String hiddenValue = "";
				boolean hasValue = false;
				// Element type after the prefix, e.g. "Array/Date" gives "Date"; it is compared
				// case-insensitively below.
				String type = param.getType().substring("Array/".length(),param.getType().length());
				for (int i = 0; i < values.length; i++) 
				{
                    // Unresolved elements are left out of the hidden value.
                    if( (values[i] instanceof NotFoundObject))
                    {
                        continue;
                    }
                    				
					if( type.equalsIgnoreCase("Date"))
					{
						Date date = (Date) values[i];
						// Elements are joined with STRING_VALUES_SEPARATOR, which goes before every
						// added value but the first, e.g. two dates give "t1<sep>t2" in epoch milliseconds.
						if( hasValue)
						{
							hiddenValue = hiddenValue+WebformParameter.STRING_VALUES_SEPARATOR;
						}
						hiddenValue = hiddenValue+date.getTime();
						hasValue = true;
					}
					else if( type.equalsIgnoreCase("boolean") || type.equalsIgnoreCase("number") 
							|| type.equalsIgnoreCase("SecureString") || type.equalsIgnoreCase("string") )
					{

						try {
							// Simple types are sent as their plain string value, while all other
							// types below use the parameter form from toParam.
							StringRepresentation repr = new StringRepresentation(values[i]);
							String stringValue = repr.getStringValue();
							if( hasValue)
							{
								hiddenValue = hiddenValue+WebformParameter.STRING_VALUES_SEPARATOR;
							}
							hiddenValue = hiddenValue+stringValue;
							hasValue = true;
						} catch (Exception e) {
							// An element that cannot be converted is logged and left out; the rest
							// of the array is still serialized.
							log.error("Error when trying to get the StringRepresentation from the object : "+values[i]+"."+e.getMessage());
						}
					}
					else
					{
						try 
						{
							StringRepresentation repr = new StringRepresentation(values[i]);
							String stringValue = repr.toParam();
							if( hasValue)
							{
								hiddenValue = hiddenValue+WebformParameter.STRING_VALUES_SEPARATOR;
							}
							hiddenValue = hiddenValue+stringValue;
							hasValue = true;
						} 
						catch (Exception e) 
						{
							log.error("Error when trying to get the StringRepresentation from the object : "+values[i]+"."+e.getMessage());
						}
					}
				}
				return hiddenValue;
			} 
			else {
				return "";
			}
		} else {
			return "";
		}
	}		
	
}

/*
 * Renders a credential editor as a login text field and two password fields, filled from the
 * parameter's UserToken before any markup is written. The stored password is never echoed. Both
 * password fields show a star mask of the same length, and hasChanged lets form handling tell
 * whether the submitted password is still that mask.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.UserToken;
import ch.dunes.vso.web.webform.WebformParameter;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

/**
 * Credential editor
 */
public abstract class EditorCredential2 extends EditorParameterComponent 
{
	private static final Logger log = Logger.getLogger(EditorCredential2.class);
    public abstract String getUsername ();
    public abstract void setUsername (String username);
    public abstract String getPassword ();
    public abstract void setPassword (String password);

   protected void renderComponent( IMarkupWriter writer, IRequestCycle cycle) 
   {
		// Must run first: it sets the username and masked password properties that the value
		// attributes below read.
		getAndSetCredentialFromParameter();
		
		// main div
		writer.begin("div");
			writer.print("\nLogin name:\n");	
			writer.beginEmpty("br");
			// input text
			writer.begin("input");
				writer.attribute("type","text");
				writer.attribute("name",getParameter().getFormName());
				writer.attribute("id",getParameter().getFormId("ChooserFieldId"));
				writer.attribute("class","textLong");
				writer.attribute("value",getUsername());
				writer.attribute("size","40");
			writer.end();
			
			writer.beginEmpty("br");
			writer.print("\nPassword:\n");
			writer.beginEmpty("br");
			// input password
			writer.begin("input");
				writer.attribute("type","password");
				// The two password fields are told apart only by these name suffixes on the form
				// name.
				writer.attribute("name",getParameter().getFormName()+"_password1");
				writer.attribute("class","textLong");
				writer.attribute("value",getPassword());
				writer.attribute("size","40");
			writer.end();
			
			writer.beginEmpty("br");
			writer.print("\nRe-enter Password:\n");
			writer.beginEmpty("br");
			// input password
			writer.begin("input");
				writer.attribute("type","password");
				writer.attribute("name",getParameter().getFormName()+"_password2");
				writer.attribute("class","textLong");
				writer.attribute("value",getPassword());
				writer.attribute("size","40");
			writer.end();			
			
		writer.end();	
	}
	
	private void getAndSetCredentialFromParameter()
	{
		String type = getParameter().getType();
		// Array parameters have no single token to show, so all fields start empty.
		if( type.startsWith("Array/"))
		{
			type = type.substring("Array/".length(),type.length());
			setUsername("");
			setPassword("");
		}
		else
		{
			Object val = getParameter().getEditorValue();

			if( val == TypeConverter.NULL_OBJECT)
			{
				setUsername("");
				setPassword("");
			}
			else
			{
				UserToken user = (UserToken) val;
				setUsername(user.getUserName());
				// Only the mask is kept in the page property, e.g. a stored "abc" becomes "***".
				setPassword(getStarriedPassword(String.valueOf(user.getPassword())));
			}
		}
	}
	
	private static String getStarriedPassword(String psw)
	{
		if( psw==null)
		{
			return null;
		}
		String result = "";
		for( int i=0; i<psw.length();i++)
		{
			result = result+"*";
		}
		return result;
	}
	
	/**
	 * Returns true when there is no stored token; otherwise false only if newPwd equals the mask
	 * of the stored password, e.g. stored "abc" with submitted "***" gives false, while submitted
	 * "abd" gives true.
	 */
	public static boolean hasChanged(String newPwd,WebformParameter p)
	{
		if( p.getObjectValue()==null)
		{
			return true;
		}
		if( p.getObjectValue() == TypeConverter.NULL_OBJECT)
		{
			return true;
		}
		String oldPsw = String.valueOf(((UserToken)p.getObjectValue()).getPassword());
				
		if( newPwd.equals(getStarriedPassword(oldPsw)))
		{
			return false;
		}
		else
		{
			return true;
		}
		
	}
}

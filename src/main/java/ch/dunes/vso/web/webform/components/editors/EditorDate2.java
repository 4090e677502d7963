/*
 * Renders the date editor as a vmo:EditorDate dojo widget inside a div whose class reflects
 * parameter validity. The widget receives the date as epoch milliseconds and an optional display
 * format read from the webview's "displayDateFormat" attribute.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.web.webview.WebviewHelper;

import java.util.Date;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

// This component renders the dojo widget vmo:EditorDate
public abstract class EditorDate2 extends EditorParameterComponent {

	private static final Logger log = Logger.getLogger(EditorDate2.class);

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin("div");
		writer.attribute("class", getDivCssClass());
		writer.begin("div");
		writer.attribute("dojoType", "vmo:EditorDate");
		writer.attribute("name", getParameter().getFormName());
		writer.attribute("id", getParameter().getFormId("ChooserFieldId"));
		writer.attribute("value", getValue());
		// Written raw, without escaping, so the format text reaches the widget unchanged.
		writer.attributeRaw("dateFormat", getDateFormat());
		writer.end();
		writer.end();
	}

	public String getValue() {
		Date date;
		// Array parameters hold no single date, so the widget starts at the current time.
		if (getParameter().getType().startsWith("Array/")) {
			date = new Date();
		} else {
			Object value = getParameter().getEditorValue();
			date = (value instanceof Date) ? (Date) value : new Date();
		}
		return Long.toString(date.getTime());
	}
	
	public String getDateFormat() 
	{
		String attributeName = "displayDateFormat";
		String wvFolder = WebviewHelper.getWebviewFolder(this);
		if (WebviewHelper.hasAttribute(attributeName, getPage()	.getRequestCycle(), wvFolder)) 
		{
			Object att = WebviewHelper.getAttribute(attributeName, 
					getPage().getRequestCycle(), wvFolder);
			if (att != null) 
			{
				if (att instanceof String) 
				{
					return (String) att;
				}
			}
		}
		// Empty when the attribute is missing, null or not a String.
		return "";
	}
}

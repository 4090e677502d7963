/*
 * A Tapestry component that edits a schedule. It reads the recurrence mode from its required
 * scheduleFormFields binding and chooses CSS class names for a field box and its description from
 * a validity flag.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.vso.web.webform.ScheduleFormFields;
import ch.dunes.web.webview.WebviewComponent;

import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

public abstract class Scheduler extends WebviewComponent implements
		PageBeginRenderListener {
	private static final Logger log = Logger.getLogger(Scheduler.class);

	@Parameter(name = "scheduleFormFields", required = true)
	public abstract ScheduleFormFields getScheduleFormFields();

	public void initialize() {
	}

	public void pageBeginRender(PageEvent event) {
		/*
		 * Exclude "rewinding" cycle (This avoids to initialize the component
		 * twice during a request)
		 */
		if (!event.getRequestCycle().isRewinding()) {
		}
	}

	/**
	 * Converts the mode of the bound form's recurrence pattern to text with String.valueOf, so a
	 * null mode becomes the string "null".
	 */
	public String getMode() {
		return String.valueOf(getScheduleFormFields().getRecurrencePattern()
				.getMode());
	}

	/**
	 * Returns "webformFieldBox" for a valid field, and "webformFieldBox webformFieldError" for an
	 * invalid one, so the error style is added as a second class.
	 */
	public String getWebformFielClass(boolean isValid) {
		// init the class
		String className = "webformFieldBox";
		if (false == isValid) {
			className += " webformFieldError";
		}
		return className;
	}

	/**
	 * A valid field gets the empty string, which adds no class to the description.
	 */
	public String getDescriptionClass(boolean isValid) {
		if (false == isValid) {
			return "paramDescriptionNotValid";
		}
		return "";
	}
}

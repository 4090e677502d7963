package ch.dunes.web.webview.engine;

import javax.servlet.ServletContext;

import org.apache.hivemind.impl.RegistryBuilder;
import org.apache.tapestry.ApplicationServlet;

/**
 * The Tapestry servlet of the webviews: besides the application's own module (WEB-INF/hivemodule.xml),
 * it adds the components libraries of the plug-ins (WebviewApplicationServletHelper).
 */
public class WebviewApplicationServlet extends ApplicationServlet {

	protected void addModuleIfExists(RegistryBuilder builder, ServletContext context, String path) {
		super.addModuleIfExists(builder, context, path);
		if (path.equals("/WEB-INF/hivemodule.xml"))
			WebviewApplicationServletHelper.addExternalModuleIfExists(builder, context, createClassResolver());
	}
}

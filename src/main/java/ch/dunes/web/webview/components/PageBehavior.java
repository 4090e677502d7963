/*
 * renderComponent is empty, so this component writes no markup and only carries the
 * redirectToLoginPage property.
 */
package ch.dunes.web.webview.components;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

public abstract class PageBehavior extends AbstractComponent {
    public static final Logger log = Logger.getLogger(PageBehavior.class); 
    
    public abstract String getRedirectToLoginPage();
    
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
    }
}

/*
 * Checks access when the component renders. It reads group lists from the page attributes named in
 * the deny and allow parameters and compares them with the current user's memberships. Deny is
 * evaluated first: membership in any denied group ends the request with a 403. Allow is evaluated
 * next: the user passes as soon as one allowed attribute matches and gets the 403 otherwise. A
 * refusal can redirect to a configured URL with an optional message, and it ends by throwing an
 * ApplicationRuntimeException, so the page does not render further.
 */
package ch.dunes.web.webview.components;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.UtilWebviewComponent;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewPage;

import java.io.IOException;
import javax.servlet.http.HttpServletResponse;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

/**
 * If this component is added to a page, then the specified page attributes  
 * are checked to see if the user belongs to the groups they hold.
 * 
 * For LDAP groups
 *
 */
public abstract class PageAccessControl extends AbstractComponent {
    public static final Logger log = Logger.getLogger(PageAccessControl.class); 
    
    // Check if the user has any of the groups specified in 'allow'     
    @Parameter
    public abstract String getAllow();
    // Check if the user has none of the groups specified in 'deny' 
    @Parameter
    public abstract String getDeny();
    // Redirect url if access is denied
    @Parameter
    public abstract String getRedirectUrl();
    // Redirect message if access is denied
    @Parameter
    public abstract String getMessage();
    
    /**
     * When both parameters are blank, nothing is checked and the page renders normally. Each
     * parameter holds comma-separated attribute names, which are trimmed: 'admins, ops' checks the
     * attributes 'admins' and 'ops'.
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {       
        WebviewPage page = (WebviewPage)getPage();
        
        //Deny
        if (!StringUtil.isBlank(getDeny())) {
            String[] denies = getDeny().split(",");
            for (String deny : denies) {
                deny = deny.trim();
                Object groups = page.getAttribute(deny);
                boolean isGranted;
                // An attribute that resolves to the converter's null marker is treated as a
                // configuration error, not as a refusal.
                if (groups instanceof TypeConverter.NullObject) {
                    String msg = "PageAccesControl component error. The '" + deny + "' attribute is null.";
                    log.error(msg);
                    throw new ApplicationRuntimeException(msg);
                }
  
                // A single LdapGroup is tested directly. Any other value is cast to an array and
                // tested with isMemberOfGroups.
                if (groups instanceof LdapGroup) {
                    isGranted = !page.getUser().isMemberOfGroup(groups);
                } else {
                    isGranted = !page.getUser().isMemberOfGroups((Object[])groups);
                }
                if (!isGranted) {
                    returnError403(cycle);
                }
            }
        }
               
        //Allow
        if (!StringUtil.isBlank(getAllow())) {
            String[] allows = getAllow().split(",");
            for (String allow : allows) {
                allow = allow.trim();
                Object groups = page.getAttribute(allow);
                boolean isGranted;
                if (groups instanceof TypeConverter.NullObject) {
                    String msg = "PageAccesControl component error. The '" + allow + "' attribute is null.";
                    log.error(msg);
                    throw new ApplicationRuntimeException(msg);
                }
                
                if (groups instanceof LdapGroup) {
                    isGranted = page.getUser().isMemberOfGroup(groups);
                } else {
                    isGranted = page.getUser().isMemberOfGroups((Object[])groups);
                }
                if (isGranted) {
                    return;
                }
            }
            // Reached only when no allow attribute matched.
            returnError403(cycle);
        }
    }
    
    /**
     * Logs the refusal and redirects when a URL is set. The message, if any, is added as the 'msg'
     * query parameter, and the URL is resolved against the page when that page is a WebviewPage.
     * The method then sends a 403 and throws, so the caller does not continue rendering.
     */
    protected void returnError403(IRequestCycle cycle) {
        log.info("User " + WebVisitor.getWebVisitor(cycle).getUsername() + " has no privilege to access the page " + ((WebviewPage)getPage()).getPageName());
        if (!StringUtil.isBlank(getRedirectUrl())) {
            
            String pageName = getRedirectUrl();
            
            // Verify if there is a msg that we can display to the user
            if (!StringUtil.isBlank(getMessage())) {
                String msg = getMessage();
                pageName = UtilWebviewComponent.addQueyParameter(pageName, "msg", msg);
            }
            
            if (cycle.getPage() instanceof WebviewPage) {
                pageName = ((WebviewPage)cycle.getPage()).getAbsoluteUrl(pageName);
                cycle.sendRedirect(pageName);
            }
        }
        
        
        String msg = "You are not authorized to access this page.";
        // An IOException from sendError is only logged, and the exception below is thrown either
        // way.
        try {
            cycle.getInfrastructure().getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, msg);
        } catch (IOException e) {
            log.warn("Error when returning error 403");
        }
        log.warn("Send Error 403 failed");
        
        throw new ApplicationRuntimeException(msg);
    }
}

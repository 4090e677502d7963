/*
 * Decides whether the current webview user belongs to a group held in one or more page attributes,
 * optionally inverting the answer. The public isMemberOf validates the comma-separated attribute
 * parameter, and the private overload walks each named attribute, stopping at the first one that
 * grants membership; negate is applied to the final result.
 */
package ch.dunes.web.webview.components;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.WebviewComponent;

import java.util.List;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

public abstract class IfMemberOf extends WebviewComponent {
	
    public static final Logger log = Logger.getLogger(IfMemberOf.class);

    @Parameter(name = "attribute", required = false)
    public abstract String getAttribute();

    @Parameter(name = "negate", required = false, defaultValue = "ognl:false")
    public abstract boolean isNegate();

    @Parameter(name = "action", required = false)
    public abstract String getAction();

    @Parameter(name = "actionParameters", required = false)
    public abstract List getActionParameters();

    /**
     * The OGNL default makes this an empty string rather than null when the parameter is omitted.
     */
    @Parameter(name = "actionPageUrl", required = false, defaultValue = "ognl:new java.lang.String('')")
    public abstract String getActionPageUrl();

    @Parameter(name = "object", required = false)
    public abstract Object getObjectParameter();
	
    // *****************************************************************
    // Logic
    // *****************************************************************

    public boolean isMemberOf() {
        // A blank parameter throws instead of yielding false.
        if (StringUtil.isBlank(this.getAttribute())) {
            String msg = "IfMemberOf component error. The parameter 'attribute' is null or empty.";
            log.error(msg);
            throw new ApplicationRuntimeException(msg);
        }

        // Comma-separated list of attribute names
        String[] attributes = this.getAttribute().split(",");

        // Comparing with negate acts as an exclusive or: a member with negate=true gives false, a
        // non-member with negate=true gives true.
        return this.isMemberOf(attributes) != this.isNegate();
	}
    
    private boolean isMemberOf(String []attributes) {
    	
    	// Any match is enough: "groupA, groupB" splits into "groupA" and " groupB", each is
    	// trimmed, and attributes after the first match are not examined.
    	for (String att : attributes) {
        	// remove blanks
        	att = att.trim();

            // get the attribute value
            Object attribute = getWebviewPage().getAttribute(att);

            // Check
            if (attribute == null || attribute instanceof TypeConverter.NullObject) {
                // An unset attribute throws rather than counting as no membership, though only
                // when no earlier attribute already matched.
                String msg = "IfMemberOf component error. The '" + att + "' attribute is null.";
                log.error(msg);
                throw new ApplicationRuntimeException(msg);
            }

            // Check if the user is a member
            boolean isGranted = false;
            // A single LdapGroup is tested directly; any other value is passed on as an array of
            // groups.
            if (attribute instanceof LdapGroup) {
                isGranted = getWebviewPage().getUser().isMemberOfGroup(attribute);
            } else {
            	isGranted = getWebviewPage().getUser().isMemberOfGroups((Object[])attribute);
            }
            if (isGranted) {
            	return true;
            }
    	}

    	// no group match for any attribute
    	return false;
    }
}

package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.query.QueryExpression;
import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.WebviewPage;

import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.jboss.logging.Logger;

/**
 * This class provides methods to create a JasonFile in the Editors components.
 */
public abstract class MakeJasonFile extends WebviewPage implements PageBeginRenderListener {
    private final static Logger log = Logger.getLogger(MakeJasonFileForWorkflowTree.class);

    /**
     * Returns the parameter string representation for the object link
     * 
     * @param link
     *            the object
     */
    protected String getStringRepresentation(Object link) {
        String repr = null;
        StringRepresentation stringRepr = null;
        try {
            stringRepr = new StringRepresentation(link);
        } catch (UnsupportedTypeException e) {
            log.error("Component error: Impossible to retrieve object .");
        } catch (ConvertorException e) {
            log.error("Component error: Impossible to convert object .");
        }
        if (stringRepr != null) {
            repr = stringRepr.toParam();
        }
        return repr;
    }

    /**
     * Return the JasonText
     */
    public abstract String getJasonText();

    /**
     * Remove NotFoundObject from the Object[] parameter and return a new Object[].
     * 
     * @param array
     *            an input Object[]
     */
    public static Object[] removeNotFoundObjects(Object[] array) {
        if (array == null) {
            return null;
        }
        Vector<Object> newO = new Vector<Object>();
        for (int i = 0; i < array.length; i++) {
            if (!(array[i] instanceof NotFoundObject)) {
                newO.add(array[i]);
            }
        }
        return newO.toArray();
    }

    /**
     * Matches on "name" with the "==" operand, and the query string is the value exactly as given.
     */
    public static class SDKQueryExpression extends QueryExpression {

        private static final long serialVersionUID = 1L;

        private String q;

        public SDKQueryExpression(String val) {
            super("name", val);
            q = val;
        }

        public String getOperand() {
            return "==";
        }

        public String getQueryString() {
            return q;

        }
    }

    /**
     * Escape a string for json support.
     * 
     * @param text
     *            the text string to escape
     * 
     * @return the processed text
     */
    protected String escapeString(String text) {
        if (text != null) {
            return StringEscapeUtils.escapeJavaScript(StringUtil.toSecureHtml(text));
        } else {
            return "";
        }
    }
}

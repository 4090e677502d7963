package ch.dunes.vso.web.webform;

import java.util.Map;

/**
 * Gives the map of values (parameter name to value) that the OGNL expressions of a web form's
 * elements are evaluated against.
 */
public interface OgnlMapDelegate
{
    Map<String, Object> getOgnlMap();
}

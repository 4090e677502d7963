/*
 * Drop-down editor that builds the list of candidate objects for a parameter and stores it in a
 * property for the template. searchItem chooses a query by parameter type: built-in kinds use a
 * name pattern, LDAP kinds use an LDAP wildcard, and plugin types use a raw query string. It then
 * narrows the results by any predefined enumeration and by every SDK expression qualifier. For
 * plugin types only, a final case-insensitive display-name match is applied. getSearchObjectList
 * runs an empty search and returns the stored list, and getStringRepresentation turns a chosen
 * object into its URL parameter form.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQSDKExpression;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.stats.CallTracer;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

public abstract class DropDownField extends AutoCompleterItem {

  /**
   * Logger
   */
  private static final Logger log = Logger.getLogger(DropDownField.class);

  /**
   * Result of the latest searchItem call; it is left unchanged when a query yields no result.
   */
  public abstract Collection<?> getSearchObjectListInMemory();

  public abstract void setSearchObjectListInMemory(Collection<?> list);

  /**
   * Expression evaluator, created on the first expression qualifier and reused by later searches.
   */
  public abstract FinderResultComparison getComparison();

  public abstract void setComparison(FinderResultComparison finderResultComparison);

    /**
   * Returns a list of objects with given type.
   */
  public Collection<?> getSearchObjectList() {
    // Empty text applies no name filtering, so the whole candidate list is returned.
    searchItem("");
    return getSearchObjectListInMemory();
  }

    /**
   * Performs a server-side search for the string composed of all the previously
   * entered characters.
   */
  public void searchItem(String item) {
        // Timing watcher; both exit paths call end on it.
        CallTracer.CallWatcher w =WebApplication.getWebApplication().beginNewWatcher("DropDownField.searchItem");
        String type = getParameter().getType();
    // Perform the query to the vso server
    DunesQueryResult dunesQueryResult = null;
    try {
        IVSOFactoryClient vsofactory = getWebVisitor().getUserFactory();
        // If the type is one of the following 'simple' element get all the
        // elements of the type from the server
        if (type.equals("Task")) {
            dunesQueryResult = vsofactory.findForQuery("Task", computeQuery(item));
        } else if (type.equals("LdapGroup")) {
            dunesQueryResult = vsofactory.searchLdapElements(computeQueryLdap(item));
        } else if (type.equals("LdapUser")) {
            // For LDAP user searches, null input becomes empty, which computeQueryLdap turns into
            // a bare wildcard.
            if (item == null) {
                item = "";
            }
            dunesQueryResult = vsofactory.searchLdapElements(computeQueryLdap(item));
        } else if (type.equals("Policy")) {
            dunesQueryResult = vsofactory.findForQuery("Policy", computeQuery(item));
        } else if (type.equals("Action")) {
            // Action parameters are searched under the ScriptModule type.
            dunesQueryResult = vsofactory.findForQuery("ScriptModule", computeQuery(item));
        } else if (type.equals("Workflow")) {
            dunesQueryResult = vsofactory.findForQuery("Workflow", computeQuery(item));
        } else {
            if (item == null)
                item = "";
            // Any other type is treated as a plugin type, and the raw text is passed as its query.
            dunesQueryResult = findElements(computeQueryPlugin(item));
        }
    } catch (Exception e) {
        // Any failure leaves the result null, which the check just below handles.
        log.error("Error when trying to get the factory or on findForQuery() call", e);
    }
    // With no query result, the stored list keeps its previous contents.
    if(dunesQueryResult == null) {
        log.debug("Error when trying to get elements");
        w.end();
        return ;
    }
    Object[] arrayOfPossible = null;
    // Get of the values redefined by the user in the policy editor
    if (getParameter().hasPredefinedEnumeration()) {
        // A predefined enumeration replaces the query results as the candidate set.
        arrayOfPossible = getParameter().getPredefinedEnumeration();
    }

    // Eventually restricted values task editor

    if (getParameter().getTypeQualifierValues() != null) {
    for (TypeQualifierValue tqv : getParameter().getTypeQualifierValues()) {
        if (tqv.getTypeQualifier() instanceof TQSDKExpression) {
            try {
                // Built only once; it needs the parameter's OGNL map and the user factory.
                if (this.getComparison() == null)
                    this.setComparison(new FinderResultComparison(getParameter()
                            .getOgnlMap(), getWebVisitor().getUserFactory()));
                String filteringExpression = tqv.getContentValue();
                // 1st : do we have an array of candidates objects?
                Vector<Object> candidates = new Vector<Object>();
                // After the first qualifier, arrayOfPossible holds that qualifier's survivors, so
                // the next qualifier filters those. Several qualifiers therefore combine as AND.
                if (arrayOfPossible != null) {
                    Collections.addAll(candidates, arrayOfPossible);
                } else {
                    candidates.addAll(dunesQueryResult.getElements());
                }
                // 2nd, test now one by one the filtering expression
                Vector<Object> filtered = new Vector<Object>();
                Iterator<Object> i = candidates.iterator();
                while (i.hasNext()) {
                    FinderResult finderResult = (FinderResult) i.next();
                    // Each candidate is bound as the expression's "this" before the expression is
                    // evaluated.
                    this.getComparison().setThis(finderResult);
                    if (this.getComparison().computeResult(filteringExpression)) {
                        filtered.add(finderResult);
                    }
                }
                // replace
                arrayOfPossible = filtered.toArray();
            } catch (FactoryException e) {
                log.debug("Error when trying to get the factory", e);
            }
        }
    }
    }

    arrayOfPossible = MakeJasonFile.removeNotFoundObjects(arrayOfPossible);
    Vector<Object> possibleValues = new Vector<Object>();
    // Text filtering applies only to colon-qualified plugin types; other types keep the full
    // candidate list.
    if(type.indexOf(':')!=-1){
              if (arrayOfPossible != null) {
                  possibleValues.clear();
                  Collections.addAll(possibleValues, arrayOfPossible);
              } else {
                  // Null marks that no enumeration or qualifier narrowed the set, so the raw query
                  // results are used instead.
                  possibleValues = null;
              }
              if (item != null && !item.equals("")) {
                  List<Object> searchList = null;
                  if (possibleValues == null) {
                      searchList = dunesQueryResult.getElements();
                  } else {
                      searchList = possibleValues;
                  }

                  ArrayList<Object> list = new ArrayList<Object>();
                  for (int i = 0; i < searchList.size(); i++) {
                      FinderResult value = (FinderResult) searchList.get(i);
                      String objVal = value
                              .getDisplayName();
                      // Case-insensitive substring match: input "vm" keeps "MyVM01", because
                      // "MYVM01" contains "VM". Objects with no display name are dropped.
                      if (objVal != null
                              && objVal.toUpperCase().indexOf(
                                      item.toUpperCase()) != -1)
                          list.add(value);
                  }
                  setSearchObjectListInMemory(list);
              } else {
                  item = "";

                  if (possibleValues == null) {
                      setSearchObjectListInMemory(dunesQueryResult.getElements());
                  } else {
                      setSearchObjectListInMemory(possibleValues);
                  }
              }
     } else {

              if (arrayOfPossible != null) {
                  possibleValues.clear();
                  Collections.addAll(possibleValues, arrayOfPossible);
              } else {
                  possibleValues = null;
              }
              if (possibleValues == null) {
                  setSearchObjectListInMemory(dunesQueryResult.getElements());
              } else {
                  setSearchObjectListInMemory(possibleValues);
              }
      }
    w.end();
  }

  /**
   * Compute a query to search ldap elements from a name.
   * @param inputText the user input.
   * @return a DunesQuery object.
   */
  protected DunesQuery computeQueryLdap(String inputText)
  {
      DunesQuery result = null;
      // Stays 0 when the type is neither of the two LDAP kinds.
      int queryType = QueryExpressionLdap.NONE;
      // Example: "adm" becomes the prefix pattern "adm*", while null or empty input becomes "*".
      if (inputText !=null && inputText.length() > 0)
      {
          // add the wildcard
          inputText = inputText + "*";
      }
      else
      {
          // suppose user want a list of all rights
          inputText = "*";
      }
      // 1 for groups and 2 for users; the value is passed to the LDAP expression.
      if (getParameter().getType().equals("LdapGroup"))
      {
          queryType = QueryExpressionLdap.GROUP;
      }
      if (getParameter().getType().equals("LdapUser"))
      {
          queryType = QueryExpressionLdap.USER;
      }
      result = new DunesQuery(
              new QueryExpressionLdap(queryType, inputText), getApplcationDefaultFetchSize());
      return result;


  }


  /**
   * Compute a query to search elements from a name.
   * @param inputText the user input.
   * @return a DunesQuery object.
   */
  protected DunesQuery computeQuery(String inputText)
  {
      String likeValue = null;
      // Example: "web" becomes "*web*", matched against the name field; null or empty input
      // matches everything.
      if (inputText != null && inputText.length() > 0)
      {
          // add the wildcard
          likeValue = "*" + inputText + "*";
      }
      else
      {
          // suppose user want a list of all rights
          likeValue = "*";

      }
      QueryExpressionLike like = new QueryExpressionLike(
              "name", likeValue);
      return new DunesQuery(like, getApplcationDefaultFetchSize());
  }


  /**
   * Gets the current default fetch size defined for the application.
   */
  protected long getApplcationDefaultFetchSize()
  {
      // -1 is the fetch size given to every LDAP and name query built here.
      return -1l;
  }


  /**
   * Find (if possible) elements from the sending parameter.
   * @param query the dunes query.
   * @return a Dunes query result containing a list of elements.
   */
  protected DunesQueryResult findElements(DunesQuery query)
  {
      // Requires a query built by computeQueryPlugin, because its element is cast to
      // SDKQueryExpression.
      SDKQueryExpression eq = (SDKQueryExpression) query.getQueryElement();
      DunesQueryResult resultPlugin = null;

      // strip the "Cursor:" marker from the type
      String type = getParameter().getType();
      // Example: "P:Cursor:T" splits into "P:" and "T", which are rejoined as "P:T".
      if(type.indexOf("Cursor:")!=-1) {
          String[] types = type.split("Cursor:");
          type = types[0]+types[1];
      }

      try {

          // Sends the user's raw text as the plugin query string. On failure, a warning is logged
          // and null is returned, which searchItem treats as no result.
          resultPlugin = ((IVSOFactoryClient)getWebVisitor().getUserFactory())
                              .find(type,
                                      eq.getQueryString(),ConvertorContext.REMOTE_CONTEXT);
      } catch(Exception e) {
          log.warn("Error : " +e.getMessage());

      }
      return resultPlugin;
  }

  /**
   * Carries the input text unchanged as the query string, reported against "name" with the operand
   * "==".
   */
  private class SDKQueryExpression extends QueryExpression {
      private static final long serialVersionUID = 1L;
    private String q;
    public SDKQueryExpression(String val) {
      super("name", val);
      this.q = val;
    }

    public String getOperand() {
      return "==";
    }

    public String getQueryString() {
      return this.q;
    }
    
  }
  
  protected DunesQuery computeQueryPlugin(String inputText)
  {
      // Unlike the other builders, this one passes no fetch size.
      return new DunesQuery(new SDKQueryExpression(inputText));
  }

  /**
 * Returns the object used to represent the selected object.
 */
public abstract Object getLink();



/**
 * Returns an string representation of the Dunes object
 */
public String getStringRepresentation(Object link) {
	// Builds the URL parameter form of the given object; conversion errors are only logged.
	String repr = null;
	StringRepresentation stringRepr= null;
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

}

package ch.dunes.model.ejb.server.helper;

import java.io.Serializable;

/**
 * A query string together with its arguments.
 */
public class JBossQLQuery implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * This variable holds the query string.
   */
  protected String query ;

  /**
   * Stores arguments passed to the query string.
   */
  protected Object[] args ;

  /**
   * The array is kept as given, not copied, so later changes made by the caller show up through
   * getArgs.
   */
  public JBossQLQuery(String aQuery, Object[] someArgs) {
    query = aQuery ;
    args = someArgs ;
  }

  public String getQuery() {
    return query ;
  }

  public Object[] getArgs() {
    return args ;
  }

}

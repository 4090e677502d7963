/*
 * Query element built in one of two forms: a ready LDAP query string, or a type mask with input
 * text. The constructors fill separate fields. The string form leaves the mask at 0 and the input
 * text empty. The mask form leaves the query string null, which is what toString then returns.
 */
package ch.dunes.query;

public class QueryExpressionLdap extends QueryElement {

    private static final long serialVersionUID = 2L;

    // Queries definitions
    
    public final static int NONE = 0;
    public final static int GROUP = 1;
    public final static int USER = 2;
    public final static int OU = 4;
    public final static int USERWITHOUTCOMPUTER = 5;
    public final static int DOMAIN = 8;
    /**
     * The combined masks are bitwise ORs. USER_AND_GROUP is 1|2 = 3, DOMAIN_AND_OU is 8|4 = 12,
     * and CONTAINER is 1|8|4 = 13.
     */
    public final static int USER_AND_GROUP = GROUP | USER;
    public final static int DOMAIN_AND_OU = DOMAIN | OU;
    public final static int CONTAINER = GROUP | DOMAIN | OU;

    private String ldapQuery;
    private String inputText = "";
    private int mask;

    
    /**
     * Create the query des be sended to the server
     * @param query
     */    
    public QueryExpressionLdap(String query) {
        this.ldapQuery = query;
    }

    /**
     * Create the query element to be processed on the server
     * @param in_mask
     * @param input_text
     */
    public QueryExpressionLdap(int in_mask, String input_text) {
        mask = in_mask;
        inputText = input_text;
    }
    
    
    
    public int getMask() {
        return mask;
    }

    public String getInputText() {
        return inputText;
    }
    
    public String toString() {
        return ldapQuery;
    }

}

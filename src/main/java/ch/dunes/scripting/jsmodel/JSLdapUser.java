/*
 * Wraps an LdapUser for scripts: its names, distinguished name, email address and groups. The
 * distinguished name is the user's identity, as for LdapGroup.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Every getter reads the wrapped LdapUser on each call, so nothing is cached in this wrapper.
 */
public class JSLdapUser extends JSObject
{
  public static final String JS_NAME = "LdapUser";

  public static JSLdapUser createInstance(Scriptable scope, Object object) throws EvaluatorException
  {
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    try {
      JSLdapUser result = (JSLdapUser)context.newObject(scope, JS_NAME, null);
      // A model object that is not an LdapUser fails this cast; the ClassCastException is caught
      // below and rethrown as an EvaluatorException.
      result.setModelObject((LdapUser)object);
      return result;
    } catch (Exception e){
      throw new EvaluatorException("Cannot create LdapUser object : "+e);
    }
  }

  public String getClassName()
  {
    return JS_NAME;
  }

  protected LdapUser getLdapUser()
  {
    return (LdapUser)m_dbObject;
  }

  public String jsGet_commonName()
  {
    return getLdapUser().getCommonName();
  }

  public String jsGet_displayName()
  {
    return getLdapUser().getDisplayName();
  }

  public String jsGet_displayInfo()
  {
    return getLdapUser().getDisplayInfo();
  }

  public String jsGet_dn()
  {
    return getLdapUser().getDistinguishedName();
  }

  public String jsGet_loginName()
  {
    return getLdapUser().getLdapLoginName();
  }

  public String jsGet_userPrincipalName()
  {
    return getLdapUser().getUserPrincipalName();
  }

  public String jsGet_emailAddress()
  {
    return getLdapUser().getEmailAddress();
  }

  public String jsGet_givenName()
  {
    return getLdapUser().getGivenName();
  }

  public String jsGet_surname()
  {
    return getLdapUser().getSN();
  }

  /**
   * The groups the user is a direct member of.
   */
  public Object jsGet_memberOf()
  {
    return wrapGroups(getLdapUser().getGroups());
  }

  /**
   * The direct groups and the groups they belong to.
   */
  public Object jsGet_allGroups()
  {
    return wrapGroups(getLdapUser().getAllGroups());
  }

  public boolean jsFunction_isMemberOfGroup(Object group)
  {
    // Only a JSLdapGroup wrapper is checked; any other argument, such as a group name string,
    // gives false.
    if (group instanceof JSLdapGroup) {
      return getLdapUser().isMemberOfGroup(((JSLdapGroup)group).getLdapGroup());
    }
    return false;
  }

  /**
   * Sizes the array to the collection, wraps each LdapGroup through
   * Definitions.newScriptableObject, then wraps the array itself for the script. A null collection
   * gives an empty array, and three groups give an array of three JSLdapGroup objects in the
   * collection's iteration order.
   */
  private Object wrapGroups(Collection<LdapGroup> col)
  {
    JSLdapGroup[] groups = new JSLdapGroup[col == null ? 0 : col.size()];
    if (col != null) {
      int i = 0;
      for (Iterator<LdapGroup> iter = col.iterator(); iter.hasNext(); i++) {
        groups[i] = (JSLdapGroup)Definitions.newScriptableObject(this, iter.next());
      }
    }
    return Definitions.newScriptableObject(this, groups);
  }

  public String toString()
  {
    return jsGet_dn();
  }

  /**
   * Two wrappers count as equal when their distinguished names match under ObjectCompare.equals,
   * even if they hold different LdapUser instances; every other comparison is left to JSObject.
   */
  protected Object equivalentValues(Object other)
  {
    if (other instanceof JSLdapUser)
    {
      return ObjectCompare.equals(((JSLdapUser)other).jsGet_dn(), jsGet_dn()) ? Boolean.TRUE : Boolean.FALSE;
    }
    return super.equivalentValues(other);
  }
}

/*
 * Wraps an LdapGroup for scripts and exposes its common name, display info, distinguished name,
 * email address and related groups. Collection accessors copy the model collection into a
 * fixed-size wrapper array in iteration order. They then convert that array through
 * Definitions.newScriptableObject. The distinguished name serves as the group's identity: toString
 * returns it, and script equality between two group wrappers compares it.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.login.ldap.LdapUserHelper;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSLdapGroup extends JSObject
{
  public static final String JS_NAME = "LdapGroup";

  public static JSLdapGroup createInstance(
    Scriptable scope, Object object) throws EvaluatorException
  {
    JSLdapGroup result = null;
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    Object construct = null;
    try {
      // Built without constructor arguments and then bound to the model object; a value that is
      // not an LdapGroup fails the cast and surfaces as an EvaluatorException.
      result = (JSLdapGroup)context.newObject(scope, JS_NAME, null);
      result.setModelObject((LdapGroup)object);
    } catch (Exception e){
      throw new EvaluatorException("Cannot create Crendential object : "+e);
    }
    return result;
  }

  public String getClassName()
  {
    return JS_NAME;
  }

  public String jsGet_commonName()
  {
    return getLdapGroup().getCommonName();
  }

  public String jsGet_displayInfo()
  {
    return getLdapGroup().getDisplayInfo();
  }

  public String jsGet_dn()
  {
    return getLdapGroup().getDistinguishedName();
  }

  /**
   * Each parent group is wrapped on its own, in collection order, before the array is converted
   * for the script.
   */
  public Object jsGet_parentGroups()
  {
    Collection parentGroups = getLdapGroup().getParentGroups();
    JSLdapGroup[] groups = new JSLdapGroup[parentGroups.size()];
    int i=0;
    Iterator iter = parentGroups.iterator();
    LdapGroup item = null;
    while (iter.hasNext()) {
      item = (LdapGroup)iter.next();
      groups[i] = (JSLdapGroup)Definitions.newScriptableObject(this, item);
      i++;
    }
    return Definitions.newScriptableObject(this, groups);
  }

  /**
   * Same copy-and-wrap pattern as jsGet_parentGroups, applied to the group's subgroups.
   */
  public Object jsGet_subGroups()
  {
    Collection subGroups = getLdapGroup().getSubGroups();
    JSLdapGroup[] groups = new JSLdapGroup[subGroups.size()];
    int i=0;
    Iterator iter = subGroups.iterator();
    LdapGroup item = null;
    while (iter.hasNext()) {
      item = (LdapGroup)iter.next();
      groups[i] = (JSLdapGroup)Definitions.newScriptableObject(this, item);
      i++;
    }
    return Definitions.newScriptableObject(this, groups);
  }

  public Object jsGet_users()
  {
    Collection members = LdapUserHelper.convertDNCollection(getLdapGroup().getFactory(), getLdapGroup().getMembers());
    members.removeIf(m -> !(m instanceof LdapUser));
    JSLdapUser[] users = new JSLdapUser[members.size()];
    int i=0;
    Iterator iter = members.iterator();
    LdapUser user = null;
    while (iter.hasNext()) {
      user = (LdapUser)iter.next();
      users[i] = (JSLdapUser)Definitions.newScriptableObject(this, user);
      i++;
    }
    return Definitions.newScriptableObject(this, users);
  }

  /**
   * Returning the DN makes string conversion of a group in scripts show its distinguished name.
   */
  public String toString()
  {
    return jsGet_dn();
  }

  protected LdapGroup getLdapGroup()
  {
    return (LdapGroup)m_dbObject;
  }

  public String jsGet_emailAddress()
  {
    return getLdapGroup().getEmailAddress();
  }
  
  /**
   * Rhino consults equivalentValues for equality. Two group wrappers are equal when
   * ObjectCompare.equals finds their DNs equal, so wrappers of two distinct LdapGroup objects with
   * the same DN compare equal. Any other operand falls back to the inherited comparison.
   */
  protected Object equivalentValues(Object other)
  {
    if (other instanceof JSLdapGroup)
    {
      boolean equal = (ObjectCompare.equals(((JSLdapGroup)other).jsGet_dn(), jsGet_dn()));
      return equal ? Boolean.TRUE : Boolean.FALSE;
    }
    else
    {
      return super.equivalentValues(other);
    }
  }
}

/*
 * Script wrapper for an AuthorizationElement, letting scripts read it, rename it, bind it to an
 * LDAP element and manage its AuthorizationReference list. Every change first checks access rights
 * through AccessRightsHelper: edit rights for most changes, inspect rights to list references and
 * admin rights to clear them. It then edits the in-memory element and writes the change through
 * the factory from getFactory(). Reference changes keep the element's own reference collection in
 * step with the factory calls. Loops that remove entries walk a Vector copy, so removal from the
 * live collection does not disturb the iteration. Failures reach scripts as EvaluatorException.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSAuthorizationElement extends JSObject {

  private static final long serialVersionUID = 1L;
  public static final String JS_NAME = "AuthorizationElement";

  /**
   * Creates a link to a Java AuthorizationElement instance
   */
  public static JSObject createInstance(Scriptable scope, Object modelObject)
  throws EvaluatorException {
    if (modelObject == null) {
      return null;
    }
    Context ctx = Context.getCurrentContext();
    JSObject jsition = null;
    try {
      // AuthorizationElement must already be defined in scope; the model is passed as the
      // constructor argument and attached again through setModelObject.
      jsition = (JSObject) ctx.newObject(scope, JS_NAME, new Object[]{ modelObject });
      jsition.setModelObject(modelObject);
    }
    catch( Exception ex ) {
      throw new EvaluatorException("Cannot create AuthorizationElement object : " + ex );
    }
    return jsition;
  }

  public String getClassName() {
    return JS_NAME;
  }

  private AuthorizationElement getAuthorizationElement() {
    return (AuthorizationElement) m_dbObject;
  }


  /*=======================================================================
        JS getter/setter methods
    =======================================================================*/

  public String jsGet_name()
  {
    return getAuthorizationElement().getName();
  }

  public void jsSet_name(String name) {
    // Rights are checked before any change, so a script without edit rights leaves the element
    // untouched.
    if( !AccessRightsHelper.canEdit(getAuthorizationElement()) ) {
      throw new EvaluatorException("You have No edit rights for this element");
    }

    try
    {
      // The name is set on the local element before the update call; if the update throws, the
      // local object already carries the new name.
      getAuthorizationElement().setName( name );
      getFactory().updateAuthorizationElement( getAuthorizationElement() );
    }
    catch ( Exception ex )
    {
      throw new EvaluatorException("Unable to save authorization element, resaon : " + ex );
    }
  }

  public String jsGet_description()
  {
    return getAuthorizationElement().getDescription();
  }

  public String jsGet_ldapElementDn() {
    return getAuthorizationElement().getLdapDn();
  }

  /**
   * Resolves the stored DN through the factory on every read; ldapElementDn gives the DN without a
   * lookup.
   */
  public Object jsGet_ldapElement() {
    String ldapDn = getAuthorizationElement().getLdapDn();

    try {
      LdapElement ldapElement = getFactory().getLdapElement( ldapDn );
      return Definitions.newScriptableObject(this, ldapElement);
    }
    catch( Exception ex ) {
      throw new EvaluatorException("Unable to get LDAP element '" + ldapDn + "' , reason : " + ex.getMessage() );
    }
  }

  public void jsSet_ldapElement( Object obj )
  {
    if( !AccessRightsHelper.canEdit(getAuthorizationElement()) ) {
      throw new EvaluatorException("You have No edit rights for this element");
    }

    // Script wrappers are unwrapped first; null or any value that is not an LdapElement is
    // rejected before anything changes.
    Object val = Definitions.toJavaObject(obj);
    if( !(val instanceof LdapElement) ) {
      throw new EvaluatorException("Not an LdapGroup, nor LdapUser");
    }

    try
    {
      getAuthorizationElement().setLdapElement( (LdapElement) val );
      getFactory().updateAuthorizationElement( getAuthorizationElement() );
    }
    catch ( Exception ex )
    {
      throw new EvaluatorException("Unable to set LDAP element, reason : " + ex.getMessage() );
    }
  }

  public String jsGet_status()
  {
    // Only status 1 reads as enable; every other value, including 0 or negatives, reads as
    // disable.
    if( getAuthorizationElement().getStatus() == 1 ) {
      return "enable";
    }
    else {
      return "disable";
    }
  }

  public Object jsGet_references() {
    if( !AccessRightsHelper.canInspect(getAuthorizationElement()) ) {
      throw new EvaluatorException("You have No inspect rights for this element");
    }

    // Copies the references, in the collection's iteration order, into a plain array, which
    // Definitions turns into a script value.
    Collection objColl = getAuthorizationElement().getAuthorizationReferences();
    Object objArray[] = new Object[objColl.size()];

    int i = 0;
    Iterator it = objColl.iterator();
    while( it.hasNext() ) {
      AuthorizationReference val = (AuthorizationReference) it.next();
      objArray[i] = val;
      ++i;
    }

    return Definitions.newScriptableObject(this, objArray);
  }

  /**
   * @param obj
   * @param relation
   */
  public Object jsFunction_addReference( Object obj, Object relation )
  {
    if( !AccessRightsHelper.canEdit(getAuthorizationElement()) ) {
      throw new EvaluatorException("You have No edit rights for this element");
    }

    // The object is required and the relation is optional; a relation of any type is turned into a
    // name with toString.
    if( obj == null || obj instanceof Undefined ) {
      throw new EvaluatorException("First parameter (object) is not optional.");
    }

    String relationName = null;
    if( relation != null && !(relation instanceof Undefined) ) {
      relationName = relation.toString();
    }

    try
    {
      // Unwrap before the duplicate check, since hasDuplicateReference compares Java objects.
      obj = Definitions.toJavaObject(obj);

      if(hasDuplicateReference(obj, relationName)){
        throw new EvaluatorException("Reference with same object and relation already exist");
      }
      AuthorizationReference authOnj = addReference(obj, relationName);
      // The factory returns the stored reference, and that is what gets added locally and
      // returned; the contains check keeps an equal entry from being added twice.
      AuthorizationReference returnAufOnj = getFactory().insertAuthorizationReference( authOnj );
      if( !getAuthorizationElement().getAuthorizationReferences().contains(returnAufOnj) )
      {
        getAuthorizationElement().getAuthorizationReferences().add( returnAufOnj );
      }
      return Definitions.newScriptableObject(this, returnAufOnj);
    }catch(EvaluatorException e){
      throw e;
    }
    catch ( Exception ex )
    {
      throw new EvaluatorException("Unable to add reference, reason : " + ex.getMessage() );
    }
  }

  /**
   * A String argument names a type: any reference with that object type counts as a duplicate,
   * whatever its relation. Any other object is a duplicate only when both the referenced object
   * and the relation name match, so the same object may be added under a different relation.
   */
  private boolean hasDuplicateReference(Object obj, String relationName){
    if( !AccessRightsHelper.canEdit(getAuthorizationElement()) ) {
      throw new EvaluatorException("You have No edit rights for this element");
    }
    Vector<AuthorizationReference> vtResults = new Vector<AuthorizationReference>(getAuthorizationElement().getAuthorizationReferences());
    Iterator<AuthorizationReference> it = vtResults.iterator();

    while( it.hasNext() ){
      AuthorizationReference aufOnj = it.next();

      if(obj instanceof String){
        if(ObjectCompare.equals(obj, aufOnj.getObjType()))
        return true;
      } else {
        if(ObjectCompare.equals(obj, aufOnj.getReferenceObject()) &&
           ObjectCompare.equals(relationName, aufOnj.getRelationName()))
          return true;
      }
    }
    return false;
  }

  /**
   * Builds a reference linked to this element without inserting it; jsFunction_addReference
   * persists it. A String stands for a type and gets an empty string representation. Any other
   * object is described by the type and string value from StringRepresentation.
   */
  protected AuthorizationReference addReference(Object obj, String relationName)
   throws UnsupportedTypeException, ConvertorException, RemoteException, DunesServerException, SDKNoSuchTypeException {
    AuthorizationReference authOnj = new AuthorizationReference("new");
    authOnj.setAuthorizationElement( getAuthorizationElement() );

    String returnType  = null;
    String objType     = null;
    String objStringRep = null;

    Object objTmp = Definitions.toJavaObject(obj);
    if( objTmp instanceof String ) {
      objType = (String) objTmp;
      objStringRep = "";
      returnType = objType;

      authOnj.setObjType(objType);
      authOnj.setReturnType(returnType);
      authOnj.setObjStringRep(objStringRep);
    }
    else {
      StringRepresentation strRep = new StringRepresentation(objTmp);

      objType = strRep.getType();
      objStringRep = strRep.getStringValue();
      returnType = strRep.getType();

      authOnj.setObjType(objType);
      authOnj.setObjStringRep(objStringRep);
    }

    // Without a relation, the return type is the object's own type; with one, it is the type of
    // that relation as declared for objType.
    if( relationName == null ) {
      authOnj.setReturnType( returnType );
    }
    else {
      String relationType = null;

      // The element's factory must be a VSOFactoryClient for this cast; the first relation with a
      // matching name wins.
      SDKTypeRelation currentTypeRelation[] = (((VSOFactoryClient)getAuthorizationElement().getFactory()).getSDKTypeDescription(objType)).getTypeRelation();
      if(currentTypeRelation != null){
        for( int i = 0; i < currentTypeRelation.length; ++i ) {
          if( relationName.equals(currentTypeRelation[i].getRelationName()) ) {
            relationType = currentTypeRelation[i].getType();
            // A leading "[" is dropped: a declared type "[T" gives the return type "T".
            if( relationType.startsWith("[") ) {
              relationType = relationType.substring(1);
            }
            break;
          }
        }
      }

      if( relationType == null ) {
        // A relation name not declared for objType, or a type with no relations at all, is
        // rejected rather than stored.
        throw new EvaluatorException( "Relation '" + relationName + "' not found" );
      }

      authOnj.setReturnType(relationType);
      authOnj.setRelationName(relationName);
    }
    return authOnj;
  }

  public void jsFunction_removeAllReferences()
  {
    // Clearing needs admin rights, which are stricter than the edit rights required for single
    // changes.
    if( !AccessRightsHelper.canAdmin(getAuthorizationElement()) ) {
      throw new EvaluatorException("You have no admin rights for this element");
    }
      
    Vector<AuthorizationReference> vtResults = new Vector<AuthorizationReference>(getAuthorizationElement().getAuthorizationReferences());
    Iterator<AuthorizationReference> it = vtResults.iterator();

    try
    {
    	while( it.hasNext() )
    	{
    		AuthorizationReference aufOnj = it.next();
    		// Each reference is deleted in the factory and then dropped locally; if one delete
    		// throws, those before it stay deleted and the rest remain.
    		getFactory().deleteAuthorizationReference( aufOnj );
    		getAuthorizationElement().getAuthorizationReferences().remove( aufOnj );
    	}
    }
    catch ( Exception ex )
    {
      throw new EvaluatorException("Unable to remove authorization reference, reason : " + ex.getMessage() );
    }
  }

  /**
   *
   * @param obj
   * @param relation
   */
  public void jsFunction_removeReference( Object obj, Object relation )
  {
    if( !AccessRightsHelper.canEdit(getAuthorizationElement()) ) {
      throw new EvaluatorException("You have No edit rights for this element");
    }

    Vector<AuthorizationReference> vtResults = new Vector<AuthorizationReference>(getAuthorizationElement().getAuthorizationReferences());
    obj = Definitions.toJavaObject(obj);

    String relationName = null;
    if( relation != null && !(relation instanceof Undefined) ) {
      relationName = relation.toString();
    }

    try
    {
      // A reference object is deleted directly, without the relation filter below.
      if( obj instanceof AuthorizationReference ){
        if( !getAuthorizationElement().getAuthorizationReferences().contains(obj) ) {
          throw new EvaluatorException("Reference does not belong to this element");
        }
        getFactory().deleteAuthorizationReference( (AuthorizationReference) obj );
        getAuthorizationElement().getAuthorizationReferences().remove( (AuthorizationReference) obj );
        return;
      }
      else if( obj instanceof String ){
        Iterator<AuthorizationReference> iter = vtResults.iterator();
        while( iter.hasNext() ){
          AuthorizationReference auref = iter.next();

          if(!((auref.getObjStringRep() != null && !"".equals(auref.getObjStringRep())) ||
             ((String)obj).equals(auref.getObjType()))){

              continue;
          }
        }
      }

      // A String removes type-level references, those with an empty or null string representation,
      // whose object type equals it, ignoring relation. Any other object removes object references
      // whose referenced object equals it. For those, a null relation matches any relation, ""
      // matches only references without one, and any other name must match exactly. All matches
      // are removed, not just the first.
      Iterator<AuthorizationReference> iter = vtResults.iterator();
      while( iter.hasNext() ) {
        boolean doRemove = false;

        AuthorizationReference auref = iter.next();

        boolean strRepEmpty = (auref.getObjStringRep() == null || "".equals(auref.getObjStringRep()));

        if( obj instanceof String ) {
          if( strRepEmpty ) {
            doRemove = ((String)obj).equals(auref.getObjType());
          }
        }
        else {
          // strRepEmpty is checked first, so type-level references never reach getReferenceObject
          // here.
          if( !strRepEmpty && auref.getReferenceObject().equals(obj) ){
            if(relationName != null){
              if(auref.getRelationName() != null && relationName.equals(auref.getRelationName())){
                doRemove = true;
              }else if(auref.getRelationName() == null && relationName.equals("")){// an empty relation name matches references without relation
                doRemove = true;
              }
            }else{
              doRemove = true;
            }
          }
        }

        // The reference is deleted in the factory first and then dropped locally, so a failed
        // delete leaves the local list unchanged for that entry.
        if( doRemove ) {
          getFactory().deleteAuthorizationReference( auref );
          getAuthorizationElement().getAuthorizationReferences().remove( auref );
        }
      }
    }
    catch ( Exception ex )
    {
      throw new EvaluatorException("Unable to remove authorization reference, reason : " + ex.getMessage() );
    }
  }

}

/*
 * Decides what the current user may see, based on AuthorizationElement and AuthorizationReference
 * records read through an IVSOFactory. Both methods first look for references on the technology
 * prefix of the type, meaning the part up to and including the first ':'. They then look for
 * references on the full type. A reference grants access when its element's LDAP entry is the
 * current user or a group the user belongs to. Elements or LDAP entries that cannot be found grant
 * nothing. findAllForCurrentUserAndType collects the visible objects, and isAuthorized answers for
 * a single object id.
 */
package ch.dunes.model.authorization;

import ch.dunes.util.ObjectCompare;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * This class contains the authorization mechanism.
 */
public class AuthorizationElementHelper
{
    /**
     * Get array of objects the current user is authorized, based on a type.
     *
     * @param factory where to get data from.
     * @param type type to be get.
     * @param context conversion context
     *
     * @return array of objects current user is authorized for based on type
     */
    public static Object[] findAllForCurrentUserAndType(IVSOFactory factory, String type, ConvertorContext context) throws RemoteException, DunesServerException
    {
        //set once a technology wide query succeeded
        boolean managed = false;

        //elements
        Vector elements = new Vector();

        //current user
        LdapUser ldapUser = factory.getVSOUser().getLdapUser();

        //shortcut for types of a technology (prefix up to ':')
        int index = type.indexOf(':');
        // Example: type "VC:VirtualMachine" gives index 2 and prefix "VC:". A type without ':'
        // skips the technology phase entirely.
        if ( index != -1 )
        {
            /** Get authorization references for the technology prefix */
            Collection<AuthorizationReference> authReferences = factory.getAuthorizationReferencesForReturnType(type.substring(0, index+1));

            for(AuthorizationReference authRef : authReferences)
            {
                // References whose element id resolves to nothing are skipped silently.
                AuthorizationElement authElement = factory.getAuthorizationElementForId(authRef.getAuthorizationElementId());
                if ( authElement == null )
                    continue;
                LdapElement ldapElement = factory.getLdapElement(authElement.getLdapDn());

                boolean grant = false;

                /** Check if the current user is authorized */
                if ( ldapElement != null )
                {
                    // The direct match on the user is tried first. Group membership is only
                    // checked when the LDAP entry is a LdapGroup.
                    if (ldapElement.same(ldapUser) )
                        grant = true;

                    else if ( ldapElement instanceof LdapGroup )
                    {
                        if (ldapUser.isMemberOfGroup((LdapGroup)ldapElement) )
                            grant = true;
                    }
                }

                /** User authorized! */
                if ( grant && !managed )
                {
                    //query all objects of the type without a filter expression
                    DunesQueryResult result;
                    try
                    {
                        // A technology grant yields every object of the requested type, because
                        // the empty string is passed as the query filter.
                        result = factory.find( type, "", context);
                        if ( result != null && result.getElements()!=null )
                        {
                            elements.addAll( result.getElements() );
                        }
                        // This is set only after find returns without throwing, even when the
                        // result is empty. A failed query leaves managed false, so the type-level
                        // references below are still consulted.
                        managed=true;
                    }

                    //lookup failed, go on with the remaining references
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        //nothing found yet -> we check if there are authorization references for the type -> higher up than the technologies
        if (!managed)
        {
            // Type-level references can each name a whole type, one object or a relation, so the
            // objects come from fetchAuthorizedObjects. Its AuthorizationReferenceException is not
            // caught here and ends the whole call.
            Collection<AuthorizationReference> authReferences = factory.getAuthorizationReferencesForReturnType(type);

            for(AuthorizationReference authRef : authReferences)
            {
                AuthorizationElement authElement = factory.getAuthorizationElementForId(authRef.getAuthorizationElementId());
                if ( authElement == null )
                    continue;
                LdapElement ldapElement = factory.getLdapElement( authElement.getLdapDn() );

                boolean grant = false;

                if ( ldapElement != null )
                {
                    if ( ldapElement.same(ldapUser) )
                        grant = true;

                    else if ( ldapElement instanceof LdapGroup )
                    {
                        if (ldapUser.isMemberOfGroup((LdapGroup)ldapElement) )
                            grant = true;
                    }
                }

                if ( grant )
                {
                    //this will check the relationship and needs heavy processing
                    Object obj = authRef.fetchAuthorizedObjects(factory, context);

                    if ( obj != null )
                    {
                        // The result may be a collection (from a type query or a relation), an
                        // array or a single converted object. All three are flattened into the one
                        // list.
                        if ( obj instanceof Collection )
                        {
                            elements.addAll( (Collection)obj);
                        }
                        else if(obj.getClass().isArray())
                        {
                            int size = Array.getLength(obj);
                            for( int i = 0; i < size; i++ )
                                elements.add( Array.get(obj, i));
                        }
                        else
                            elements.add( obj );
                    }
                }
            }
        }
        // The array is sized to the collected count. With no grants the result is an empty array,
        // not null.
        return elements.toArray( new Object[ elements.size() ]);
    }

    /**
     * This method checks if an object is in the list of authorized objects for the returnType.
     *
     * @param factory where to get data from
     * @param returnType type of the object
     * @param id id of the object
     * @return true if the current user is authorized for the object
     * @throws RemoteException
     * @throws ch.dunes.util.DunesServerException
     */
    public static boolean isAuthorized(IVSOFactory factory, String returnType,  String id) throws RemoteException, DunesServerException
    {
        // This is returned only when no reference grants access, since every grant returns true
        // directly.
        boolean authorized = false;
        LdapUser ldapUser = factory.getVSOUser().getLdapUser();

        /** Technology search */
        int index = returnType.indexOf(':');
        // A grant on the technology prefix authorizes every id of every type under it, so the id
        // is not looked at in this loop.
        if ( index !=-1 )
        {
            Collection<AuthorizationReference> authReferences = factory.getAuthorizationReferencesForReturnType( returnType.substring(0, index+1) );

            for(AuthorizationReference ref:authReferences)
            {
                AuthorizationElement auth = factory.getAuthorizationElementForId( ref.getAuthorizationElementId() );
                if ( auth == null )
                    continue;
                LdapElement ldapElement = factory.getLdapElement( auth.getLdapDn() );

                boolean grant = false;

                if ( ldapElement != null )
                {
                    if ( ldapElement.same(ldapUser) )
                        grant = true;

                    else if ( ldapElement instanceof LdapGroup )
                    {
                        if ( ldapUser.isMemberOfGroup( (LdapGroup)ldapElement) )
                            grant = true;
                    }
                }

                if (grant)
                    return true;
            }
        }

        // Each reference falls into one of three cases, chosen by its string rep and relation
        // name: a whole type, a single object, or the objects reached through a relation of a
        // containing object.
        Collection<AuthorizationReference> authReferences = factory.getAuthorizationReferencesForReturnType(returnType);

        for(AuthorizationReference ref : authReferences)
        {

            String objStringRep = ref.getObjStringRep();
            try
            {
                /**
                 * If stringReps is empty then we whitelist a complete VSO technology. ex: dunes:///Service/ESX
                 */
                if ( objStringRep == null || "".equals( objStringRep ) )
                {
                    // Whole-type case: an empty or null string rep means the reference covers all
                    // objects of its objType.
                    AuthorizationElement auth = factory.getAuthorizationElementForId( ref.getAuthorizationElementId() );
                    if ( auth == null )
                    {
                        // A reference whose element is gone is logged and skipped. The other two
                        // cases do the same.
                        Logger.getLogger(AuthorizationElementHelper.class).warn("Orphane authorization reference , no authorization element with id '"+ref.getAuthorizationElementId()+"' found.");
                        continue;
                    }
                    LdapElement ldapElement = factory.getLdapElement( auth.getLdapDn() );
                    boolean grant = false;

                    if ( ldapElement != null )
                    {
                        if ( ldapElement.same(ldapUser) )
                            grant = true;

                        else if ( ldapElement instanceof LdapGroup )
                        {
                            if ( ldapUser.isMemberOfGroup( (LdapGroup)ldapElement) )
                                grant = true;
                        }
                    }
                    if (!grant)
                        continue;

                    // The first granted whole-type reference settles the answer, true or false,
                    // without looking at the remaining references. Example: objType
                    // "VC:VirtualMachine" with returnType "VC:VirtualMachine" gives true, while
                    // objType "VC:Host" gives false.
                    return returnType.startsWith(ref.getObjType());
                }

                /**
                 * Handle non relation type.
                 */
                if (ref.getRelationName()==null||ref.getRelationName().length()==0)
                {
                    // Single-object case: only the id parsed from the string rep is compared with
                    // the requested id. A non-matching id moves on to the next reference without
                    // loading the element.
                    URI objRef = new URI(objStringRep);
                    if (objRef.getId().equals(id))
                    {
                        AuthorizationElement auth = factory.getAuthorizationElementForId( ref.getAuthorizationElementId() );
                        if (auth!=null)
                        {
                            LdapElement ldapElement = factory.getLdapElement( auth.getLdapDn() );
    
                            boolean grant = false;
    
                            if ( ldapElement != null )
                            {
                                if ( ldapElement.same(ldapUser) )
                                    grant = true;
    
                                else if ( ldapElement instanceof LdapGroup )
                                {
                                    if ( ldapUser.isMemberOfGroup( (LdapGroup)ldapElement) )
                                        grant = true;
                                }
                            }
    
                            if (grant)
                                return true;
                        }
                        else
                        {
                            Logger.getLogger(AuthorizationElementHelper.class).warn("Orphane authorization reference , no authorization element with id '"+ref.getAuthorizationElementId()+"' found.");
                        }
                    }
                }
                else
                {
                    AuthorizationElement auth = factory.getAuthorizationElementForId( ref.getAuthorizationElementId() );
                    if ( auth == null )
                    {
                        Logger.getLogger(AuthorizationElementHelper.class).warn("Orphane authorization reference , no authorization element with id '"+ref.getAuthorizationElementId()+"' found.");
                        continue;
                    }
                    LdapElement ldapElement = factory.getLdapElement( auth.getLdapDn() );
                    boolean grant = false;

                    if ( ldapElement != null )
                    {
                        if ( ldapElement.same(ldapUser) )
                            grant = true;

                        else if ( ldapElement instanceof LdapGroup )
                        {
                            if ( ldapUser.isMemberOfGroup( (LdapGroup)ldapElement) )
                                grant = true;
                        }
                    }
                    if (!grant)
                        continue;

                    // Relation case: the related objects are always loaded with REMOTE_CONTEXT. An
                    // AuthorizationReferenceException from the lookup is not caught by the clause
                    // below and propagates out of isAuthorized.
                    List fetched = ref.fetchRelationObjects(factory, ConvertorContext.REMOTE_CONTEXT);
                    if (fetched==null)
                        continue;

                    for(Iterator i = fetched.iterator(); i.hasNext(); )
                    {
                        Object r = i.next();
                        // Each element is cast to FinderResult. A match needs the same id and the
                        // same type ignoring case, so "vc:vm" matches "VC:VM".
                        FinderResult result = (FinderResult) r;
                        if ( result.getId().equals( id ) && result.getType().equalsIgnoreCase(returnType) )
                            return true;
                    }
                }
            }
            catch (MalformedURIException e)
            {
                // A string rep that cannot be parsed as a URI skips only that reference.
                e.printStackTrace();
            }
        }

        return authorized;

    }

    /**
     * Whether another authorization element (another id) of the server already has the name.
     */
    public static boolean nameAlreadyExists(String name, IVSOFactory factory, AuthorizationElement element) throws RemoteException, DunesServerException
    {
        Collection all = factory.findAll("AuthorizationElement");
        if (all == null)
        {
            return false;
        }
        for (Object o : all)
        {
            AuthorizationElement other = (AuthorizationElement) o;
            if (ObjectCompare.equals(other.getName(), name) && !ObjectCompare.equals(other.getId(), element.getId()))
            {
                return true;
            }
        }
        return false;
    }
}

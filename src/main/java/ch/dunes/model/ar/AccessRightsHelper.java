package ch.dunes.model.ar;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;

public class AccessRightsHelper {
	private static final Logger log = Logger.getLogger(AccessRightsHelper.class);
	
	/**
	 * Check if a user has the right to register. r is needed to register an object.
	 * 
	 * @param owner
	 * @return true if the user has rights to register
	 */
	public static boolean canRegister(IAccessRightsOwner owner, IObjectFactory userFactory) {
		VSOUser user = null;
		
		if (owner == null) {
			return false;
		}
		// Factory may not be a vso factory
		if (userFactory instanceof IVSOFactoryClient && ((IVSOFactoryClient) userFactory).getVSOUser() != null) {
			user = ((IVSOFactoryClient) userFactory).getVSOUser();
		}
		
		// No vso user specified, who wants to save something ?!
		if (user == null) {
			// All is allowed on vso anonymous anyway
			return true;
		}
		
		// Admins may save always 
		if(user.hasAdminRights()){
			return true;
		}
		
		// Web-user may save server objects no matter what rights he really has.
		try {
			if (userFactory.isWebFactory()) {
				if (owner instanceof ServerDunesObject) {
					return true;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
		
		// check the rights for the current user
		if (userFactory instanceof IVSOFactoryClient) {
			return AccessRightsHelper.hasRights(owner, user.getLdapUser(), AccessRights.RIGHTS_VIEW);
		} else {
			return true;
		}		
	}
	
	/**
	 * Check if the current user has any rights on owner so that he can see
	 * the object. If no rights are present false is rturned.
	 * 
	 * @param owner
	 * @return true if the current user may see (a,i,r)
	 */
	public static boolean canView(IAccessRightsOwner owner) {
		if (hasRights(owner, AccessRights.RIGHTS_ADMIN)) {
			return true;
		}
		if (hasRights(owner, AccessRights.RIGHTS_INSPECT)) {
			return true;
		}
		if (hasRights(owner, AccessRights.RIGHTS_VIEW)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the current user has rights on owner so that he can inspect
	 * the object. If no rights are present false is rturned.
	 * 
	 * @param owner
	 * @return true if the current user may inspect (a,i)
	 */
	public static boolean canInspect(IAccessRightsOwner owner) {
		if (hasRights(owner, AccessRights.RIGHTS_ADMIN)) {
			return true;
		}
		if (hasRights(owner, AccessRights.RIGHTS_INSPECT)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the current user has rights on owner so that he can execute
	 * the object. If no rights are present false is rturned.
	 * 
	 * @param owner
	 * @return true if the current user may execute (a,x)
	 */
	public static boolean canExecute(IAccessRightsOwner owner) {
		if (hasRights(owner, AccessRights.RIGHTS_ADMIN)) {
			return true;
		}
		if (hasRights(owner, AccessRights.RIGHTS_EXECUTE)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the current user has rights on owner so that he can edit
	 * the object. If no rights are present false is rturned.
	 * 
	 * @param owner
	 * @return true if the current user may edit (a,c)
	 */
	public static boolean canEdit(IAccessRightsOwner owner) {
		if (hasRights(owner, AccessRights.RIGHTS_ADMIN)) {
			return true;
		}
		if (hasRights(owner, AccessRights.RIGHTS_EDIT)) {
			return true;
		}
		return false;
	}

	public static boolean canAdmin(IAccessRightsOwner owner) {
		return hasRights(owner, AccessRights.RIGHTS_ADMIN);
	}
	
	/**
	 * Check if the user has the requested rights to manage the specified objects.
	 * 
	 * @param owner
	 * 		The owner to validate.
	 * @param right
	 * 		The requested rights that the user is searching for.
	 * 
	 * @return 
	 * 		True if the current user has the requested rights, otherwise
	 * 		false. If the user has no rights at all false is returned.
	 */
	public static boolean hasRights(IAccessRightsOwner owner, char right) {
		VSOUser user = null;
		
		if (owner == null) {
			return false;
		}
		if (owner instanceof AccessRights) {
			return true;
		}
		if (owner.getFactory() instanceof IVSOFactoryClient && ((IVSOFactoryClient) owner.getFactory()).getVSOUser() != null) {
			user = ((IVSOFactoryClient) owner.getFactory()).getVSOUser();
		}
		
		return hasRights(owner, user, right);
	}
	

	/**
	 * Check if the user has the requested rights to manage the specified objects.
	 * 
	 * @param owner
	 * 		The owner to validate.
	 * @param user
	 * 		The user.
	 * @param right
	 * 		The requested rights that the user is searching for.
	 * 
	 * @return 
	 * 		True if the current user has the requested rights, otherwise
	 * 		false. If the user has no rights at all false is returned.
	 */
	public static boolean hasRights(IAccessRightsOwner owner, VSOUser user, char right) {

		if (owner == null) {
			log.debug("hasRights() : 'owner' is null");
			return false;
		}
		
		if (user == null) {
			log.debug("hasRights() : 'user' is null");
			return false;
		}
		 
		if (user.hasAdminRights()) {
			return true;
		}
		
		return hasRights(owner, user.getLdapUser(), right);
	}
	
	/**
	 * Check if the user has the requested rights to manage the specified objects.
	 * 
	 * @param owner
	 * 		The owner to validate.
	 * @param user
	 * 		The user to validate the rights.
	 * @param right
	 * 		The requested rights that the user is searching for.
	 * 
	 * @return 
	 * 		True if the current user has the requested rights, otherwise
	 * 		false. If the user has no rights at all false is returned.
	 */
	protected static boolean hasRights(IAccessRightsOwner owner, LdapUser user, char right) {
		
		AccessRights accessRights;
		boolean isAccessRightsFound;
		Collection allAccessRightForEntity;
		
		// if the owner is null, nothing is allowed
		if (owner == null) {
			log.debug("hasRights() : 'owner' is null");
			return false;
		}

		// If the owner is an accessrights class : allow anything !
		if (owner instanceof AccessRights) {
			return true;
		}
		
		if (user == null) {
			log.debug("hasRights() : 'user' is null");
			return false;
		}
		
		isAccessRightsFound = false;
		while (owner != null || isAccessRightsFound) {
			allAccessRightForEntity = owner.getAccessRights();
			for (Iterator i = allAccessRightForEntity.iterator(); i.hasNext(); ) {
				accessRights = (AccessRights) i.next();
				if (match(new Vector<LdapElement>(), accessRights.getLdapElements(), user)) {
					if (!matchRights(accessRights, right)) {
						log.debug("AccessRights for user {" + user + "} found, but user doesn't have rights '" + right + "'");
						return false;
					}
					isAccessRightsFound = true;
					break;
				}
			}
			
			// There are access rights so stop the parent searching
			if (isAccessRightsFound) {
				break;
			}
				
			// Goto the parent and try to find ar there
			owner = owner.getAccessRightsParent();
		}
		
		if (isAccessRightsFound) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Fetch access rights for the owner of the access rights. 
	 * Access rights are fetched by a remote call on the factory. 
	 * 
	 * @param factory
	 * 		The factory to use for fetching the rights.
	 * @param ownerId
	 * 		The id of the owner to fetch the access rights for.
	 * 
	 * @return
	 * 		A collection of AccessRights for the given owner
	 */
	private static Collection<AccessRights> fetchAccessRights(IVSOFactoryClient factory, String ownerId) {
		try {
			return (Collection<AccessRights>) factory.fetchAccessRightsForOwnerId(ownerId);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DunesServerException e) {
			e.printStackTrace();
		}
		return new Vector<AccessRights>();
	}

	private static boolean match(Vector<LdapElement> checkedGroupList, LdapElement ldapElement, LdapUser user) {
		// first check yourself, direct
		if (ldapElement instanceof LdapUser) {
			return matchUser(checkedGroupList,(LdapUser) ldapElement, user);
		}
		else if (ldapElement instanceof LdapGroup) {
			return isUserMemberOfGroup(checkedGroupList,(LdapGroup) ldapElement, user);
		}
		else {
			return false;
		}
	}

	// Check if the given user is a member of the searched group
	private static boolean isUserMemberOfGroup(Vector checkedGroupList, LdapGroup searchedGroup, LdapUser user) {
		Collection groups = user.getGroups();
		LdapGroup group;

		for (Iterator i = groups.iterator(); i.hasNext();) {
			group = (LdapGroup) i.next();
			if (matchGroup(checkedGroupList,group, searchedGroup)) {
				return true;
			}
			else if (isGroupMemberOfGroup(checkedGroupList,searchedGroup, group)) {
				return true;
			}
		}
		// user is not member of the group
		log.debug("User {" + user + "} is not member of group '" + searchedGroup + "' - ( " + dumpGroups(groups) + " )");
		return false;
	}

	private static boolean isGroupMemberOfGroup(Vector checkedGroupList, LdapGroup searchedGroup, LdapGroup group) {
		Collection parentGroups;
		LdapGroup parentGroup;

		parentGroups = group.getParentGroups();
		if (parentGroups != null) {
			for (Iterator i = parentGroups.iterator(); i.hasNext();) {
				parentGroup = (LdapGroup) i.next();
				// Skip parent groups already checked to avoid membership cycles.
				if (checkedGroupList.contains(parentGroup)) {
					continue;
				}

				// yup thats us.
				if (matchGroup(checkedGroupList,parentGroup, searchedGroup)) {
					return true;
				}

				// go up in the tree
				if (isGroupMemberOfGroup(checkedGroupList,searchedGroup, parentGroup)) {
					return true;
				}
			}
		}

		// set NOT member if group is not set etc.
		log.debug("Group {" + group + "} is not member of group '" + searchedGroup + "' - ( " + dumpGroups(parentGroups) + " )");
		return false;
	}

	private static boolean matchUser(Vector<LdapElement> checkedGroupList, LdapUser compareUser, LdapUser searchedUser) {
		// Check if already checked
		if (checkedGroupList.contains(compareUser)) {
			return false;
		}
		else {
			checkedGroupList.add(compareUser);
		}
		// Now compare the DN's
		if (compareUser.same(searchedUser)) {
			return true;
		}
		else {
			return false;
		}
	}

	private static boolean matchGroup(Vector<LdapElement> checkedGroupList, LdapGroup compareGroup, LdapGroup searchedGroup) {
		// Check if already checked
		if (checkedGroupList.contains(compareGroup)) {
			return false;
		}
		else {
			checkedGroupList.add(compareGroup);
		}
		// Now compare the DN's
		if (compareGroup.same(searchedGroup)) {
			return true;
		}
		else {
			return false;
		}
	}

	private static boolean matchRights(AccessRights accessRights, char right) {
		if (accessRights.getRights() != null && accessRights.getRights().length() > 0) {
			if (accessRights.getRights().indexOf(right) != -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return all AccessRights of the given owner, fetched from its factory
	 * @param accessRightsOwner
	 * @return All AccessRights of the owner
	 */
	public static Collection fetchAccessRightsForOwner(IAccessRightsOwner accessRightsOwner) {
		Collection allAccessRight;
		try {
			allAccessRight = ((IAccessRightsFactory) accessRightsOwner.getFactory()).getAccessRights(accessRightsOwner.getId());		
			AccessRights ar;
			for (Iterator it = allAccessRight.iterator(); it.hasNext();) {
				ar = (AccessRights) it.next();
				ar.setOwner(accessRightsOwner);
			}
		} catch (Exception e) {
			e.printStackTrace();
			allAccessRight = new Vector<AccessRights>();
		}
		
		return allAccessRight;
	}
	
	public static boolean isValidAccessRights(String accessRights) {
		if (accessRights != null && accessRights.matches("(" + AccessRights.RIGHTS_VIEW + "|" + AccessRights.RIGHTS_EXECUTE + "|" + AccessRights.RIGHTS_INSPECT + "|" + AccessRights.RIGHTS_EDIT + "|" + AccessRights.RIGHTS_ADMIN + ")*")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void main(String[] args) {
		System.out.println("Valid : " + isValidAccessRights("rxa"));
		System.out.println("not valid : " + isValidAccessRights("rxap"));
	}

	private static String dumpGroups(Collection<LdapGroup> groups) {
		StringBuilder sb = new StringBuilder();
		LdapGroup group;
		int count;
		
		count = 0;
		try {
			if (groups != null) {
				for (Iterator<LdapGroup> it = groups.iterator(); it.hasNext();) {
					group = it.next();
					if (count > 0) {
						sb.append(",");
					}
					count++;
					
					sb.append("{" + group.toString() + "}");
				}
			}
		}
		catch (Exception e) {
			log.debug("Unable to dump groups", e);
		}
		
		return sb.toString();
	}
	
	/**
	 * This function returns true if the current user may answer the given workflow input
	 * 
	 * @param input
	 * 		Input to check.
	 * @param factory
	 * 		Factory providing the current user; the input's factory is used if null.
	 * @return 
	 * 		True if the current user can provide an answer to the requested input, otherwise
	 * 		false. If there is no user false is returned.
	 */
	public static boolean canAnswer(WorkflowInput input, IObjectFactory factory) {
		boolean answerAllowed;
		VSOUser user = null;
		
		if (input == null) {
			return false;
		}
		if (factory == null) {
			factory = input.getFactory();
		}
		// Factory may not be a vso factory
		if (factory instanceof IVSOFactoryClient && ((IVSOFactoryClient) factory).getVSOUser() != null) {
			user = ((IVSOFactoryClient) factory).getVSOUser();
		}
		if (user == null) {
			return false;
		}
		
		answerAllowed = true;
		
		LdapGroup group = (LdapGroup) input.getLdapElement();
		if (group != null) {
			answerAllowed = user.getLdapUser().isMemberOfGroup(group);
		}
		
		// Admins may always answer
		if(user.hasAdminRights()){
			answerAllowed = true;
		}
		
		return answerAllowed;
	}
	
}

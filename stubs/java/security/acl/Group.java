/*
 * Stand-in for java.security.acl.Group, removed from the JDK in Java 14. Jetty 6's JAAS realm
 * (JAASUserRealm, JAASGroup), which the configuration application's JaasSsoUserRealm extends,
 * holds a user's roles in it. A java.* class loads only from the boot class path: start with
 * -Xbootclasspath/a:<folder holding java/security/acl/Group.class> (see the README).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

	boolean addMember(Principal user);

	Enumeration<? extends Principal> members();
}

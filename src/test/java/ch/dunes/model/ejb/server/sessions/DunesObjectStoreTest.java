/*
 * Runs against the started server harness through one remote VSOFactory session, opened in
 * connect() and shared by every test. Each test inserts its own objects and keeps the object the
 * insert returns, because that object carries the id that later lookups, links and deletes use. It
 * then reads the objects back through the factory's finders, changes them and deletes them. Each
 * test checks the server's answer after every step.
 */
package ch.dunes.model.ejb.server.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** Actions, policy templates, policies, version histories, access rights and custom properties through VSOFactoryBean. */
class DunesObjectStoreTest {

	private static VSOFactory factory;

	@BeforeAll
	static void connect() throws Exception {
		ServerHarness.start();
		// The harness's client settings become system properties, so the no-argument
		// InitialContext below picks up its JNDI environment.
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		// The JNDI reference is a remote object, so it is narrowed to the home interface before
		// create opens a session for the given user token.
		factory = ((VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class)).create(new UserToken("vcoadmin", "vcoadmin"), false);
	}

	@Test
	void actionWithScriptIsStoredFoundByModuleAndNameAndDeleted() throws Exception {
		ScriptModuleCategory module = new ScriptModuleCategory(null, null);
		module.setName("com.example.files");
		// Replaced by the returned category, whose id the action below is linked to.
		module = factory.insertScriptModuleCategory(module);

		ScriptModule action = new ScriptModule(null, null);
		action.setName("copyFile");
		action.setResultType("string");
		action.setScriptModuleCategoryId(module.getId());
		ScriptModuleContent script = new ScriptModuleContent(null, null);
		script.setScript("return 'copied';");
		// The action, its script content and an empty version history are inserted in one call,
		// and the returned action carries the new id.
		action = factory.insertNewScriptModule(action, script, new VersionHistory(null, null));
		assertNotNull(action);

		// The action is found again by its module's name and its own name.
		assertEquals(action.getId(), factory.getScriptModule("com.example.files", "copyFile").getId());
		assertEquals("return 'copied';", factory.getScriptModuleContent(action).getScript());
		assertEquals(1, factory.getScriptModules(module).size());
		// Both the listing and the child count are 1, because the module was created by this test
		// and holds only this action.
		assertEquals(1, factory.getChildsCountForScriptModueCategory(module));

		// The content is read back from the server, edited, and saved together with the action.
		// The next read shows the new script.
		script = factory.getScriptModuleContent(action);
		script.setScript("return 'moved';");
		factory.updateScriptModuleWithContent(action, script);
		assertEquals("return 'moved';", factory.getScriptModuleContent(action).getScript());

		VersionHistory history = factory.getVersionHistory(action.getId());
		// The item is added to the history fetched by the action's id. After the update,
		// getLastVersion returns it.
		history.addVersionHistoryItem(new VersionHistoryItem("1.0.0", "first release", "vcoadmin"));
		factory.updateVersionHistory(history);
		assertEquals("first release", factory.getVersionHistory(action.getId()).getLastVersion().getComment());

		factory.deleteScriptModule(action);
		// After the delete, the lookup by module and name returns null rather than throwing.
		assertNull(factory.getScriptModule("com.example.files", "copyFile"));
	}

	@Test
	void policyTemplateInCategoryAndPolicyAreStored() throws Exception {
		PolicyTemplateCategory category = new PolicyTemplateCategory(null, null);
		category.setName("Monitoring");
		category = factory.insertPolicyTemplateCategory(category);

		PolicyTemplate template = new PolicyTemplate(null, null);
		template.setName("Disk watch");
		template.setPolicyTemplateCategoryId(category.getId());
		PolicyContent templateContent = new PolicyContent(null, null);
		templateContent.setXmlContent("<policy/>");
		// The template goes in with its XML content and an empty history, linked to the category
		// just stored.
		template = factory.insertNewPolicyTemplate(template, templateContent, new VersionHistory(null, null));
		assertEquals("Disk watch", factory.getPolicyTemplateForId(template.getId()).getName());
		assertEquals(1, factory.getPolicyTemplates(category).size());
		assertEquals(1, factory.getChildsCountForPolicyTemplateCategory(category));

		Policy policy = new Policy(null, null);
		policy.setName("Disk watch on srv1");
		policy.setPolicyTemplateId(template.getId());
		// The policy refers to its template only by the template's id.
		policy = factory.insertPolicy(policy);
		assertEquals("Disk watch on srv1", factory.getPolicyForId(policy.getId()).getName());
		policy.setName("Disk watch on srv2");
		// updatePolicyOnly stores the renamed policy, and the name read back by id shows the
		// change.
		factory.updatePolicyOnly(policy);
		assertEquals("Disk watch on srv2", factory.getPolicyForId(policy.getId()).getName());

		factory.deletePolicy(policy);
		// A deleted policy is looked up by id as null.
		assertNull(factory.getPolicyForId(policy.getId()));
	}

	@Test
	void accessRightsOfAnObjectAreStoredUpdatedAndDeleted() throws Exception {
		AccessRights rights = new AccessRights(null, null);
		rights.setOwnerId("owner-1");
		rights.setLdapNamespace("vcoadmins");
		rights.setRights("rx");
		// Rights are stored against an owner id and listed by that id, so the new entry is the
		// only one for "owner-1".
		rights = factory.insertAccessRights(rights);
		assertEquals(1, factory.getAccessRights("owner-1").size());

		rights.setRights("rwx");
		factory.updateAccessRights(rights);
		// The listing's elements come back untyped, hence the cast before reading the updated
		// rights string.
		assertEquals("rwx", ((AccessRights) factory.getAccessRights("owner-1").iterator().next()).getRights());

		// After the delete, the listing for the owner is empty rather than null.
		factory.deleteAccessRights(rights);
		assertTrue(factory.getAccessRights("owner-1").isEmpty());
	}

	@Test
	void customPropertyKeysAreListedOnce() throws Exception {
		// Two properties with different owners share the key "site". Other tests may store more
		// keys, so only the occurrences of "site" are counted, and it must be listed exactly once.
		for (String owner : new String[] { "a", "b" }) {
			CustomProperty property = new CustomProperty(owner);
			property.setKey("site");
			property.setContentString(owner);
			factory.insertCustomProperty(property);
		}
		assertEquals(1, factory.getAllCustomPropertyPossibleKeys().stream().filter("site"::equals).count());
	}
}

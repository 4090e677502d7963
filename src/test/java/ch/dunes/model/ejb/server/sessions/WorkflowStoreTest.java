/*
 * Starts a server with ServerHarness and reaches the VSOFactory session bean through JNDI, then
 * stores workflows, categories, tasks and tokens and reads them back through that remote factory.
 * The connection is made once in connect, and all tests share it through the static factory field.
 * The store is therefore not reset between tests. Each test creates its own uniquely named
 * category and counts only objects it has just created under its own category, task, workflow or
 * token.
 */
package ch.dunes.model.ejb.server.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** Workflows, their categories, contents, version histories, tokens and tasks stored and read back through VSOFactoryBean. */
class WorkflowStoreTest {

	/**
	 * Remote factory set by connect; every test relies on connect having run first.
	 */
	private static VSOFactory factory;

	@BeforeAll
	static void connect() throws Exception {
		ServerHarness.start();
		// The no-argument InitialContext reads its JNDI environment from system properties, so the
		// harness client settings are copied there first; each key and value must be a String or
		// the cast fails.
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		// narrow is needed on an RMI-IIOP home reference before the cast; the session is opened as
		// the vcoadmin user.
		factory = ((VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class)).create(new UserToken("vcoadmin", "vcoadmin"), false);
	}

	/**
	 * Builds an unsaved workflow with a null id and version 0.0.0 under the given category, whose
	 * id must already have been assigned by insertWorkflowCategory.
	 */
	private static Workflow newWorkflow(String name, WorkflowCategory category) {
		Workflow workflow = new Workflow(null, null);
		workflow.setName(name);
		workflow.setVersion("0.0.0");
		workflow.setWorkflowCategoryId(category.getId());
		return workflow;
	}

	@Test
	void workflowInCategoryIsStoredCountedUpdatedAndDeleted() throws Exception {
		WorkflowCategory category = new WorkflowCategory(null, null);
		category.setName("store-test");
		// The copy returned by the insert carries the generated id, but the local object built
		// with a null id does not, so it is replaced.
		category = factory.insertWorkflowCategory(category);
		assertNotNull(category.getId());

		WorkflowContent content = new WorkflowContent(null, null);
		content.setXmlContent("<workflow/>");
		VersionHistory history = new VersionHistory(null, null);
		// Only this workflow is stored with content and a version history; the second one goes in
		// through insertWorkflow alone.
		Workflow workflow = factory.insertNewWorkflow(newWorkflow("Copy files", category), content, history);
		assertNotNull(workflow);
		factory.insertWorkflow(newWorkflow("Move files", category));
		WorkflowCategory sub = new WorkflowCategory(null, null);
		sub.setName("archive");
		sub.setParentWorkflowCategoryId(category.getId());
		factory.insertWorkflowCategory(sub);

		assertEquals("Copy files", factory.getWorkflowForId(workflow.getId()).getName());
		assertEquals("<workflow/>", factory.getWorkflowContent(workflow).getXmlContent());
		assertNotNull(factory.getVersionHistory(workflow.getId()));
		assertEquals(2, factory.getWorkflows(category).size());
		// Three children are expected: the two workflows plus the archive sub-category.
		assertEquals(3, factory.getChildsCountForWorkflowCategory(category));

		workflow.setName("Copy all files");
		// Reading the workflow again by id shows the new name was written to the store, not just
		// changed on the local object.
		factory.updateWorkflowOnly(workflow);
		assertEquals("Copy all files", factory.getWorkflowForId(workflow.getId()).getName());

		factory.deleteWorkflow(workflow);
		assertNull(factory.getWorkflowForId(workflow.getId()));
		// Deleting one workflow brings the category's children from 3 down to 2.
		assertEquals(2, factory.getChildsCountForWorkflowCategory(category));
	}

	@Test
	void tokensOfATaskAndOfAWorkflowAreCounted() throws Exception {
		WorkflowCategory category = new WorkflowCategory(null, null);
		category.setName("token-test");
		category = factory.insertWorkflowCategory(category);
		Workflow workflow = factory.insertWorkflow(newWorkflow("Backup", category));

		Task task = new Task(null, null);
		task.setName("Nightly backup");
		task.setWorkflowId(workflow.getId());
		// The execution date is one hour (3600000 ms) ahead of now.
		task.setExecutionDate(new Date(System.currentTimeMillis() + 3600000L));
		task = factory.insertTask(task);
		assertEquals("Nightly backup", factory.getTaskForId(task.getId()).getName());

		WorkflowToken stored = null;
		// Creates two completed tokens tied to the task and, through the execution stack, to the
		// workflow; after the loop, stored holds the second one.
		for (int i = 0; i < 2; i++) {
			WorkflowToken token = new WorkflowToken(null, null);
			token.setTitle("run " + i);
			token.setTaskId(task.getId());
			token.setGlobalState("completed");
			token.setStartDate(new Date());
			token.setWfExecutionStack(workflow.getId());
			WorkflowTokenContent tokenContent = new WorkflowTokenContent(null, null);
			stored = factory.insertWorkflowToken(token, tokenContent);
			assertEquals("run " + i, factory.getWorkflowTokenForId(stored.getId()).getTitle());
		}
		SubWorkflowToken sub = new SubWorkflowToken(null, null);
		sub.setWorkflowId(workflow.getId());
		sub.setParentWorkflowTokenId(stored.getId());
		// The sub-workflow token hangs under the last stored token, giving that token one child.
		sub = factory.insertSubWorkflowToken(sub, new SubWorkflowTokenContent(null, null));
		assertEquals(stored.getId(), factory.getSubWorkflowTokenForId(sub.getId()).getParentWorkflowTokenId());
		assertEquals(1, factory.getChildsCountForWorkflowToken(stored));
		assertEquals(2, factory.getChildsCountForTask(task));
		// The test expects 2 here, so the sub-workflow token is not counted under the workflow,
		// nor returned for its root id.
		assertEquals(2, factory.getChildsCountForWorkflow(workflow));
		assertEquals(2, factory.getWorkflowTokensForRootWorkflowId(workflow.getId()).size());

		// Both tokens are in the completed state, so all of them are removed and the workflow's
		// count falls to 0.
		factory.deleteCompletedWorkflowTokensForRootWorkflowId(workflow.getId());
		assertEquals(0, factory.getChildsCountForWorkflow(workflow));
		factory.deleteTask(task);
		assertNull(factory.getTaskForId(task.getId()));
	}

	@Test
	void purgeKeepsTheNewestCompletedTokensOfAnExecution() throws Exception {
		WorkflowCategory category = new WorkflowCategory(null, null);
		category.setName("purge-test");
		category = factory.insertWorkflowCategory(category);
		Workflow workflow = factory.insertWorkflow(newWorkflow("Report", category));
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			WorkflowToken token = new WorkflowToken(null, null);
			token.setTitle("run " + i);
			token.setGlobalState("completed");
			// Start times are 3, 2 and 1 hours before now for run 0, 1 and 2, so run 2 is the
			// newest.
			token.setStartDate(new Date(now - (3 - i) * 3600000L));
			token.setWfExecutionStack(workflow.getId());
			factory.insertWorkflowToken(token, new WorkflowTokenContent(null, null));
		}
		// Caps the number of kept tokens through this system property for the purge call only;
		// finally clears it even if the purge throws, so later code does not see the limit of 1.
		System.setProperty("ch.dunes.task.max-workflow-tokens", "1");
		try {
			factory.purgeWorkflowTokensByDistinctWorkflowId();
		}
		finally {
			System.clearProperty("ch.dunes.task.max-workflow-tokens");
		}
		Collection<?> left = factory.getWorkflowTokensForRootWorkflowId(workflow.getId());
		assertEquals(1, left.size());
		// The single survivor is run 2, the newest by start date.
		assertEquals("run 2", ((WorkflowToken) left.iterator().next()).getTitle());
	}
}

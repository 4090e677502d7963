package ch.dunes.model.ejb.server.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.task.Task;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** The server's services as a client reaches them through VSOFactoryBean: tasks, policies, notifications, certificates, locks. */
class VSOFactoryServicesTest {

	private static VSOFactoryHome factoryHome;

	/** A desktop client's factory, with its notifications. */
	private static VSOFactoryClient client;

	@AfterAll
	static void disconnect() throws Exception {
		client.disconnect();
	}

	@BeforeAll
	static void startServer() throws Exception {
		// the server home's conf/ldap.properties names the admin group, as an installed server's does
		Path home = Files.createTempDirectory("vso-services");
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/ldap.properties"), "ch.dunes.ldap.vso-admin-group=cn=vcoadmins,dc=vmo,dc=local\n");
		System.setProperty("jboss.server.home.dir", home.toString());
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		client = new VSOFactoryClient(true);
		client.connect("localhost:" + System.getProperty("vso.server.port", "4201"), new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		factoryHome = (VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class);
	}

	private static VSOFactory login() throws Exception {
		return factoryHome.create(new UserToken("vcoadmin", "vcoadmin"), false);
	}

	private static Workflow endOnlyWorkflow(VSOFactory factory, String name) throws Exception {
		Workflow wf = new Workflow(null, null);
		wf.initWorkflowContent();
		wf.setName(name);
		WorkflowItemEnd end = new WorkflowItemEnd();
		end.setName("item0");
		wf.getWorkflowItems().add(end);
		wf.setRootItemName("item0");
		WorkflowContent content = new WorkflowContent(null);
		content.setXmlContent(new XmlWorkflowContentWriter().writeAsXml(wf));
		return factory.insertNewWorkflow(wf, content, new VersionHistory(null));
	}

	/** A one-time task run as the demo admin, as the client's schedule dialog creates it. */
	private static Task newTask(String name, String workflowId, long delay) {
		Task task = new Task(null);
		task.setName(name);
		task.setWorkflowId(workflowId);
		task.setRecurrenceCycle("one-time");
		task.setExecutionDate(new Date(System.currentTimeMillis() + delay));
		task.setRunningUserName("vcoadmin");
		task.setRunningPassword(UserToken.encodePassword("vcoadmin"));
		return task;
	}

	private static Task waitForState(VSOFactory factory, String taskId, int state) throws Exception {
		Task task = factory.getTaskForId(taskId);
		for (int i = 0; i < 100 && task.getState() != state; i++) {
			Thread.sleep(100);
			task = factory.getTaskForId(taskId);
		}
		return task;
	}

	/** A policy whose start (OnInit) runs the given script. */
	private static Policy newPolicy(String name, String script) throws Exception {
		Policy policy = new Policy(null);
		policy.setName(name);
		policy = client.insertPolicy(policy);
		PolicyTriggerEventDescriptor onInit = new PolicyTriggerEventDescriptor(PolicyEventDescriptor.ON_INIT);
		onInit.setScript(script);
		policy.addEvent(onInit);
		policy.saveContent();
		return policy;
	}

	private static String waitForPolicyState(Policy policy, String state) throws Exception {
		String current = client.getPolicyState(policy);
		for (int i = 0; i < 100 && !state.equals(current); i++) {
			Thread.sleep(100);
			current = client.getPolicyState(policy);
		}
		return current;
	}

	/** S6: a policy created through the factory starts, runs its script, stops; its execution log reaches the client. */
	@Test
	void policyRunsAndLogs() throws Exception {
		Policy policy = newPolicy("logging policy", "System.log('policy ran');");
		client.startPolicy(policy);
		assertEquals("started", waitForPolicyState(policy, "started"));
		Collection log = null;
		for (int i = 0; i < 100 && (log == null || log.isEmpty()); i++) {
			Thread.sleep(100);
			log = client.getExecutionLog(policy.getId());
		}
		assertNotNull(log, "no execution log reached the client");
		assertEquals("policy ran", ((ScriptingExecutionLog) log.iterator().next()).getText());
		client.stopPolicy(policy);
		assertEquals("stopped", waitForPolicyState(policy, "stopped"));
	}

	/** S5: a task created through the factory fires at its time and starts its workflow; suspend, resume, delete. */
	@Test
	void scheduledTaskStartsItsWorkflow() throws Exception {
		VSOFactory factory = login();
		Workflow wf = endOnlyWorkflow(factory, "task target");
		assertNotNull(wf);

		Task later = factory.insertTask(newTask("later", wf.getId(), 3600000));
		assertEquals(Task.STATE_PENDING, waitForState(factory, later.getId(), Task.STATE_PENDING).getState());
		factory.suspendTask(later);
		assertEquals(Task.STATE_SUSPENDED, factory.getTaskForId(later.getId()).getState());
		factory.resumeTask(later);
		assertEquals(Task.STATE_PENDING, factory.getTaskForId(later.getId()).getState());
		factory.deleteTask(later);
		assertNull(factory.getTaskForId(later.getId()));

		Task soon = factory.insertTask(newTask("soon", wf.getId(), 1000));
		Task run = waitForState(factory, soon.getId(), Task.STATE_FINISHED);
		assertEquals(Task.STATE_FINISHED, run.getState());
		assertNotNull(run.getLastExecutionDate());
		Collection tokens = factory.getWorkflowTokens(run);
		assertEquals(1, tokens.size());
	}
}

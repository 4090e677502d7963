/*
 * Exercises server services as a client reaches them: scheduled tasks, policies and their logs,
 * JMS custom events, certificates, locks and the global cache. startServer starts the harness and
 * connects a desktop VSOFactoryClient, which receives notifications and is disconnected after all
 * tests. It also keeps the VSOFactory home, from which login() opens a fresh session each time.
 * Helpers build a workflow made of a single end item, one-time tasks, and policies whose OnInit
 * event runs a script. Polling helpers re-read state up to 100 times at 100 ms intervals. They
 * return whatever they last read, so the assertions decide.
 */
package ch.dunes.model.ejb.server.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.bouncycastle.asn1.x509.X509Name;

import ch.dunes.crypto.FileDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.crypto.jdbc.JdbcKeystore;
import ch.dunes.locking.LockingInfo;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.cache.IGlobalCacheService;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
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
import ch.dunes.util.DunesServerException;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceInformation;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** The server's services as a client reaches them through VSOFactoryBean: tasks, policies, notifications, certificates, locks, cache. */
class VSOFactoryServicesTest {

	/**
	 * Kept from startServer so that login() can open a new session on each call.
	 */
	private static VSOFactoryHome factoryHome;

	/** A desktop client's factory, with its notifications. */
	private static VSOFactoryClient client;

	@AfterAll
	static void disconnect() throws Exception {
		// Closes the client connection opened in startServer.
		client.disconnect();
	}

	@BeforeAll
	static void startServer() throws Exception {
		Path home = ServerHarness.serverHome();
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		// The client connects to localhost on vso.server.port, using 4201 when that property is
		// unset.
		client = new VSOFactoryClient(true);
		client.connect("localhost:" + System.getProperty("vso.server.port", "4201"), new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		// The remote home is narrowed once and reused for every login.
		factoryHome = (VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class);
	}

	private static VSOFactory login() throws Exception {
		return factoryHome.create(new UserToken("vcoadmin", "vcoadmin"), false);
	}

	/**
	 * The workflow's only item is an end item, which is also the root item.
	 */
	private static Workflow endOnlyWorkflow(VSOFactory factory, String name) throws Exception {
		Workflow wf = new Workflow(null, null);
		// Called before the item list is used, as the item added below goes into getWorkflowItems.
		wf.initWorkflowContent();
		wf.setName(name);
		WorkflowItemEnd end = new WorkflowItemEnd();
		end.setName("item0");
		wf.getWorkflowItems().add(end);
		// The root item name must equal the end item's name for the workflow to start there.
		wf.setRootItemName("item0");
		WorkflowContent content = new WorkflowContent(null);
		// The XML content is written from the in-memory workflow, so the stored content holds the
		// same end item.
		content.setXmlContent(new XmlWorkflowContentWriter().writeAsXml(wf));
		return factory.insertNewWorkflow(wf, content, new VersionHistory(null));
	}

	/** A one-time task run as the demo admin, as the client's schedule dialog creates it. */
	private static Task newTask(String name, String workflowId, long delay) {
		Task task = new Task(null);
		task.setName(name);
		task.setWorkflowId(workflowId);
		task.setRecurrenceCycle("one-time");
		// The delay is in milliseconds from now. A negative value such as -60000 puts the
		// execution date one minute in the past.
		task.setExecutionDate(new Date(System.currentTimeMillis() + delay));
		task.setRunningUserName("vcoadmin");
		// The running password is stored in encoded form.
		task.setRunningPassword(UserToken.encodePassword("vcoadmin"));
		return task;
	}

	/**
	 * Re-reads the task until it reaches the state, or for at most 100 polls of 100 ms. It returns
	 * the last read task either way.
	 */
	private static Task waitForState(VSOFactory factory, String taskId, int state) throws Exception {
		Task task = factory.getTaskForId(taskId);
		for (int i = 0; i < 100 && task.getState() != state; i++) {
			Thread.sleep(100);
			task = factory.getTaskForId(taskId);
		}
		return task;
	}

	/** A task planned in the past is put in error, unless it is to restart in the past: it then runs at once. */
	@Test
	void taskInThePastRunsOnlyWhenItRestarts() throws Exception {
		VSOFactory factory = login();
		Workflow wf = endOnlyWorkflow(factory, "past target");
		// A one-time task planned a minute ago is in error as soon as it is inserted.
		Task missed = factory.insertTask(newTask("missed", wf.getId(), -60000));
		assertEquals(Task.STATE_ERROR, factory.getTaskForId(missed.getId()).getState());
		Task restarted = newTask("restarted", wf.getId(), -60000);
		// The same past date with the restart-in-the-past mode makes the task run instead of
		// failing.
		restarted.setRestartMode(Task.MODE_RESTART_IN_THE_PAST);
		restarted = factory.insertTask(restarted);
		assertEquals(Task.STATE_FINISHED, waitForState(factory, restarted.getId(), Task.STATE_FINISHED).getState());
		// The missed task stays in error after the other task has run.
		assertEquals(Task.STATE_ERROR, factory.getTaskForId(missed.getId()).getState());
	}

	/** A recurrent task is scheduled again after each run, until it is deleted. */
	@Test
	void recurrentTaskRunsAgain() throws Exception {
		VSOFactory factory = login();
		Workflow wf = endOnlyWorkflow(factory, "recurrent target");
		// The pattern lists every second of a minute: second 5 appends ",05" and second 12 appends
		// ",12", giving "00,01,…,59".
		StringBuilder everySecond = new StringBuilder("00");
		for (int second = 1; second < 60; second++)
			everySecond.append(second < 10 ? ",0" : ",").append(second);
		Task recurrent = newTask("recurrent", wf.getId(), 0);
		recurrent.setRecurrenceCycle("every-minutes");
		recurrent.setRecurrencePattern(everySecond.toString());
		recurrent = factory.insertTask(recurrent);
		// Polls until at least two workflow tokens, meaning two runs, exist, or about ten seconds
		// pass.
		for (int i = 0; i < 100 && factory.getWorkflowTokens(recurrent).size() < 2; i++)
			Thread.sleep(100);
		// The task is deleted before the count is checked, and its tokens are still listed
		// afterwards.
		factory.deleteTask(recurrent);
		assertTrue(factory.getWorkflowTokens(recurrent).size() >= 2);
	}

	/** A policy whose start (OnInit) runs the given script. */
	private static Policy newPolicy(String name, String script) throws Exception {
		Policy policy = new Policy(null);
		policy.setName(name);
		// The policy is inserted first and gets its OnInit script afterwards. saveContent then
		// stores the event.
		policy = client.insertPolicy(policy);
		PolicyTriggerEventDescriptor onInit = new PolicyTriggerEventDescriptor(PolicyEventDescriptor.ON_INIT);
		onInit.setScript(script);
		policy.addEvent(onInit);
		policy.saveContent();
		return policy;
	}

	private static String waitForPolicyState(Policy policy, String state) throws Exception {
		// Polls the client's view of the policy state, up to 100 times at 100 ms intervals, and
		// returns the last state read.
		String current = client.getPolicyState(policy);
		for (int i = 0; i < 100 && !state.equals(current); i++) {
			Thread.sleep(100);
			current = client.getPolicyState(policy);
		}
		return current;
	}

	/** The first line of a policy's execution log, as it reaches the client over JMS. */
	private static String firstLogLine(Policy policy) throws Exception {
		Collection log = null;
		// Polls the client's execution log for the policy until it has an entry, or 100 polls
		// pass. Entries are read as ScriptingExecutionLog.
		for (int i = 0; i < 100 && (log == null || log.isEmpty()); i++) {
			Thread.sleep(100);
			log = client.getExecutionLog(policy.getId());
		}
		assertNotNull(log, "no execution log reached the client");
		return ((ScriptingExecutionLog) log.iterator().next()).getText();
	}

	/** A policy created through the factory starts, runs its script, stops; its execution log reaches the client. */
	@Test
	void policyRunsAndLogs() throws Exception {
		Policy policy = newPolicy("logging policy", "System.log('policy ran');");
		client.startPolicy(policy);
		// The state must reach "started" before the log is checked.
		assertEquals("started", waitForPolicyState(policy, "started"));
		assertEquals("policy ran", firstLogLine(policy));
		client.stopPolicy(policy);
		// Stopping is confirmed through the same state polling.
		assertEquals("stopped", waitForPolicyState(policy, "stopped"));
	}

	/** A custom event a policy's script sends goes out through NotificationCenter and reaches a remote subscriber. */
	@Test
	void customEventReachesASubscriber() throws Exception {
		// subscribed the way the desktop client subscribes: its JNDI names the connection factory
		Context naming = new InitialContext(ServerHarness.clientProperties());
		// The connection factory is found under the JNDI name the desktop client uses.
		TopicConnection connection = ((TopicConnectionFactory) naming.lookup("UIL2ConnectionFactory")).createTopicConnection();
		try {
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// The selector keeps only messages whose triggerName is 'vso-ping', so other policy
			// events on the topic are not received.
			MessageConsumer subscriber = session.createSubscriber(session.createTopic("PolicyEventBusTopic"), "triggerName = 'vso-ping'", false);
			// Delivery starts before the policy starts, so the event cannot be sent before the
			// subscriber listens.
			connection.start();
			Policy policy = newPolicy("sending policy", "System.sendCustomEvent('vso-ping');");
			client.startPolicy(policy);
			// Waits up to ten seconds, and the result is null if no message arrives in that time.
			Message event = subscriber.receive(10000);
			assertNotNull(event, "the custom event did not reach the subscriber");
			// The server sends the event with the ownerId property "internal".
			assertEquals("internal", event.getStringProperty("ownerId"));
			client.stopPolicy(policy);
		} finally {
			// Closed in finally, so a failed assertion does not leave the connection open.
			connection.close();
		}
	}

	/** A certificate imported through the factory is listed in the server's keystore, then removed. */
	@Test
	void certificateIsImportedListedAndRemoved(@TempDir Path dir) throws Exception {
		KeyStoreManager partnerStore = new KeyStoreManager(new SimplePasswordSource("partner"),
				new FileDatasource(dir.resolve("partner.ks").toString()));
		// A new keystore in the test's folder creates a self-signed certificate for the partner
		// name.
		partnerStore.create(new X509Name("CN=Partner,O=Example"));
		X509Certificate partner = partnerStore.getSelfCertificate();
		VSOFactory factory = login();
		assertTrue(factory.importCertificate(partner, false));
		// A separate session sees the imported certificate among the available ones.
		assertTrue(Arrays.asList(login().getAvailableCertificates()).contains(partner));
		assertTrue(factory.removeCertificate(partner));
		// After removal, another fresh session no longer lists it.
		assertFalse(Arrays.asList(login().getAvailableCertificates()).contains(partner));
	}

	/** The configuration app opens the server's keystore in the database with its password and finds the server's certificate. */
	@Test
	void serverKeystoreOpensWithTheConfigurationAppsPassword() throws Exception {
		// The datasource is read from the server's deployed datasource XML file under
		// jboss.server.home.dir.
		DatasourceInformation db = new DatasourceInformation(System.getProperty("jboss.server.home.dir") + "/deploy/vmo-server/vmo-ds.xml");
		KeyStoreManager stored = new KeyStoreManager(new SimplePasswordSource("dunesks"), new JdbcKeystore(new DatasourceConnectionFromXmlFile(db)));
		stored.load();
		// The certificate loaded from the database keystore equals the one a session reports as
		// the server's own.
		assertEquals(login().getSelfCertificate(), stored.getSelfCertificate());
	}

	/** An element locked through one session is seen locked by another until it is unlocked. */
	@Test
	void lockIsSeenByAnotherSession() throws Exception {
		VSOFactory owner = login();
		VSOFactory other = login();
		// The lock holds the owner name, a description and a URL, and the returned LockingInfo is
		// what unlockRemote takes back.
		LockingInfo lock = owner.tryLockRemote("workflow-1", "vcoadmin", "editing", "dunes://workflow-1");
		assertNotNull(lock);
		assertTrue(other.hasLockRemote("workflow-1"));
		assertEquals("editing", other.getLockDescriptionRemote("workflow-1"));
		// A second lock on the same id by another user fails with DunesServerException while the
		// first lock is held.
		assertThrows(DunesServerException.class, () -> other.tryLockRemote("workflow-1", "vcouser", "editing too", "dunes://workflow-1"));
		owner.unlockRemote(lock);
		assertFalse(other.hasLockRemote("workflow-1"));
	}

	/** The scripts' LockingSystem: a lock is held once until its owner releases it. */
	@Test
	void scriptLockIsHeldOnce() throws Exception {
		// Traced: a takes the lock (true), b is refused (false), a releases it, and b then gets it
		// (true). The logged line is "true false true".
		Policy policy = newPolicy("locking policy", "var first = LockingSystem.lock('vso-res', 'a');"
				+ " var second = LockingSystem.lock('vso-res', 'b'); LockingSystem.unlock('vso-res', 'a');"
				+ " System.log(first + ' ' + second + ' ' + LockingSystem.lock('vso-res', 'b'));");
		client.startPolicy(policy);
		assertEquals("true false true", firstLogLine(policy));
		client.stopPolicy(policy);
	}

	/** The global cache the web clients share keeps an action until a change of it is notified. */
	@Test
	void globalCacheDropsAChangedAction() throws Exception {
		ScriptModuleCategory category = new ScriptModuleCategory(null);
		category.setName("vso.cachetest");
		category = client.insertScriptModuleCategory(category);
		ScriptModule action = new ScriptModule(null);
		action.setName("cachedAction");
		action.setScriptModuleCategoryId(category.getId());
		action = client.insertNewScriptModule(action, new ScriptModuleContent(null), new VersionHistory(null));
		// The cache service is looked up directly in JNDI, not through a session.
		IGlobalCacheService cache = (IGlobalCacheService) new InitialContext().lookup("java:/vmware/vmo/GlobalCacheService");
		ScriptModule cached = cache.getScriptModule("vso.cachetest", "cachedAction");
		assertEquals(action.getId(), cached.getId());
		// While the action is unchanged, repeated lookups return the very same instance.
		assertSame(cached, cache.getScriptModule("vso.cachetest", "cachedAction"));
		action.setDescription("changed");
		client.updateScriptModuleOnly(action);
		// Polls until the cache hands out a different instance, up to 100 times at 100 ms
		// intervals.
		for (int i = 0; i < 100 && cache.getScriptModule("vso.cachetest", "cachedAction") == cached; i++)
			Thread.sleep(100);
		assertEquals("changed", cache.getScriptModule("vso.cachetest", "cachedAction").getDescription());
	}

	/** A task created through the factory fires at its time and starts its workflow; suspend, resume, delete. */
	@Test
	void scheduledTaskStartsItsWorkflow() throws Exception {
		VSOFactory factory = login();
		Workflow wf = endOnlyWorkflow(factory, "task target");
		assertNotNull(wf);

		// A task an hour away stays pending, and the state is polled in case it is not yet pending
		// after the insert.
		Task later = factory.insertTask(newTask("later", wf.getId(), 3600000));
		assertEquals(Task.STATE_PENDING, waitForState(factory, later.getId(), Task.STATE_PENDING).getState());
		// Suspending and resuming move the task between suspended and pending, and each change is
		// read back at once.
		factory.suspendTask(later);
		assertEquals(Task.STATE_SUSPENDED, factory.getTaskForId(later.getId()).getState());
		factory.resumeTask(later);
		assertEquals(Task.STATE_PENDING, factory.getTaskForId(later.getId()).getState());
		factory.deleteTask(later);
		// A deleted task is looked up by id as null.
		assertNull(factory.getTaskForId(later.getId()));

		// This task is due one second after insertion and is polled until finished.
		Task soon = factory.insertTask(newTask("soon", wf.getId(), 1000));
		Task run = waitForState(factory, soon.getId(), Task.STATE_FINISHED);
		assertEquals(Task.STATE_FINISHED, run.getState());
		assertNotNull(run.getLastExecutionDate());
		Collection tokens = factory.getWorkflowTokens(run);
		// A one-time task that ran once leaves exactly one workflow token.
		assertEquals(1, tokens.size());
	}
}

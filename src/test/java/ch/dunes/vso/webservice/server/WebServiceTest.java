/*
 * Starts the server, stores three one-task workflows through an administrator factory, then starts
 * the web container on a free port and builds a web service client for it. The workflow ids sit in
 * static fields that the tests use to find, run and poll workflows over HTTP. Runs are
 * asynchronous, so tests fetch the token by id until its global state is completed or twenty
 * seconds pass. The custom event test pairs a workflow waiting on an event with one that calls the
 * event's address.
 */
package ch.dunes.vso.webservice.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mortbay.jetty.Server;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.webcontrol.VSOWebControlFactoryClient;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.UserToken;
import ch.dunes.vso.webservice.client.VSOWebControl;
import ch.dunes.vso.webservice.client.VSOWebControlServiceLocator;
import ch.dunes.vso.webservice.client.Workflow;
import ch.dunes.vso.webservice.client.WorkflowToken;
import ch.dunes.vso.webservice.client.WorkflowTokenAttribute;
import host.ServerHarness;
import host.WebHost;

/**
 * The VSOWebControl web service served beside the server by its web container (WebHost:
 * vmware-vmo-webcontrol.war of the install's deploy folder), called over HTTP through the project's client classes: it lists
 * the workflows, starts one with an input and reads its token back.
 */
class WebServiceTest {

	private static Server web;
	private static VSOWebControl service;
	/**
	 * Id of the workflow whose script doubles its input a into result.
	 */
	private static String workflowId;
	/**
	 * Id of the workflow that waits for the custom event go, with a deadline sixty seconds after
	 * it starts, then copies a to result.
	 */
	private static String waitingId;
	/**
	 * Id of the workflow that calls the address of the event go.
	 */
	private static String senderId;
	/**
	 * Host and port of the web container, used by both the service URL and the plain HTTP
	 * requests.
	 */
	private static String webHost;

	@BeforeAll
	static void start() throws Exception {
		Path server = ServerHarness.serverHome();
		ServerHarness.start();
		InitialContext ctx = new InitialContext(ServerHarness.clientProperties());
		VSOFactoryHome home = (VSOFactoryHome) PortableRemoteObject.narrow(ctx.lookup(VSOFactoryHome.JNDI_NAME), VSOFactoryHome.class);
		VSOFactory factory = home.create(new UserToken("vcoadmin", "vcoadmin"), false);
		// A root category with no parent; the copy returned by insertWorkflowCategory is the one
		// the workflows are stored under.
		WorkflowCategory root = new WorkflowCategory(null, null);
		root.setName("web service");
		WorkflowCategory category = factory.insertWorkflowCategory(root);
		workflowId = insert(factory, workflow(category, "Doubling over the web", "result = a * 2;"));
		waitingId = insert(factory, workflow(category, "Waiting for go",
				"System.waitCustomEventUntil('external', 'go', new Date(new Date().getTime() + 60000)); result = a;"));
		// The script fetches the content of the address System.customEventUrl gives for go and
		// returns the url's result.
		senderId = insert(factory, workflow(category, "Sending go", "var url = System.customEventUrl('go', false); url.getContent(); result = url.result;"));

		int port;
		// Port 0 lets the system choose a free port, which is released when the try block ends so
		// the web container can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Set before WebHost.start so the container listens on the chosen port.
		System.setProperty("vso.web.port", String.valueOf(port));
		web = WebHost.start();
		webHost = "127.0.0.1:" + port;
		// The service endpoint lies under the web control application's context path.
		service = new VSOWebControlServiceLocator().getwebservice(new URL("http://" + webHost + "/vmware-vmo-webcontrol/webservice"));
	}

	@AfterAll
	static void stop() throws Exception {
		// web is null when the setup failed before the container started.
		if (web != null)
			web.stop();
	}

	/** Stores the workflow with its content, as the client's editor saves it. */
	private static String insert(VSOFactory factory, ch.dunes.model.workflow.Workflow wf) throws Exception {
		// The content is set to the XML written from the workflow's own items before the workflow
		// is stored.
		wf.getWorkflowContent().setXmlContent(new XmlWorkflowContentWriter().writeAsXml(wf));
		return factory.insertNewWorkflow(wf, wf.getWorkflowContent(), null).getId();
	}

	/** A workflow whose one task runs script on its input a to give its output result. */
	private static ch.dunes.model.workflow.Workflow workflow(WorkflowCategory category, String name, String script) {
		ch.dunes.model.workflow.Workflow wf = new ch.dunes.model.workflow.Workflow(null, null);
		wf.initWorkflowContent();
		wf.setWorkflowCategory(category);
		wf.setName(name);
		wf.setVersion("0.0.0");
		wf.setObjectName("workflow:name=generic");
		Vector<ScriptModuleParameter> in = new Vector<>();
		in.add(new ScriptModuleParameter(0, "a", "number"));
		wf.setParameters(in);
		Vector<ScriptModuleParameter> out = new Vector<>();
		out.add(new ScriptModuleParameter(0, "result", "number"));
		wf.setOutParameters(out);
		// item1 is the root task: it binds input a, runs the script, binds result out, then goes
		// to item0, the end item.
		WorkflowItemTask task = new WorkflowItemTask();
		task.setName("item1");
		task.addInBinding(new BindingElement("a", "a", "number"));
		task.addOutBinding(new BindingElement("result", "result", "number"));
		task.setScriptContent(script);
		task.setOutName("item0");
		WorkflowItemEnd end = new WorkflowItemEnd();
		end.setName("item0");
		wf.getWorkflowItems().add(task);
		wf.getWorkflowItems().add(end);
		wf.setRootItemName("item1");
		return wf;
	}

	@Test
	void listsTheWorkflowsThenStartsOneAndReadsItsToken() throws Exception {
		Workflow listed = null;
		// The stored workflow is picked out by id among all those the service lists.
		for (Workflow wf : service.getAllWorkflows("vcoadmin", "vcoadmin"))
			if (wf.getId().equals(workflowId))
				listed = wf;
		assertNotNull(listed);
		assertEquals("Doubling over the web", listed.getName());
		assertEquals("a", listed.getInParameters()[0].getName());

		// 21 is sent as a string with its type number, and only the completed state of the run is
		// checked.
		WorkflowToken token = service.executeWorkflow(workflowId, "vcoadmin", "vcoadmin",
				new WorkflowTokenAttribute[] { new WorkflowTokenAttribute("a", "number", "21") });
		assertNotNull(token.getId());
		assertEquals(workflowId, token.getWorkflowId());
		// The token is fetched again every 100 ms until the run completes or 20 seconds have
		// passed.
		long until = System.currentTimeMillis() + 20000;
		while (!"completed".equals(token.getGlobalState()) && System.currentTimeMillis() < until) {
			Thread.sleep(100);
			token = service.getWorkflowTokenForId(token.getId(), "vcoadmin", "vcoadmin");
		}
		assertEquals("completed", token.getGlobalState());
	}

	@Test
	void aClientListsTheWorkflowsOfAnotherServerThroughTheServersWebControlFactory() throws Exception {
		// the client's JNDI settings are the JVM's, here the server's own: it is given a client's instead
		VSOWebControlFactoryClient client = new VSOWebControlFactoryClient() {
			protected InitialContext getServerJndiContext(String url) throws NamingException {
				return new InitialContext(ServerHarness.clientProperties());
			}
		};
		// The remote proxy is connected with the provider URL of the same client properties, so it
		// reaches this server.
		client.connectRemoteProxy(ServerHarness.clientProperties().getProperty(Context.PROVIDER_URL));
		WorkflowData listed = null;
		// The web control factory is asked for the workflows of the server at webHost.
		for (WorkflowData wf : client.getAllWorkflows(webHost, new UserToken("vcoadmin", "vcoadmin")))
			if (wf.getId().equals(workflowId))
				listed = wf;
		assertEquals("Doubling over the web", listed.getName());
	}

	@Test
	void aWorkflowWaitingForACustomEventGoesOnWhenTheEventsAddressIsCalled() throws Exception {
		WorkflowToken token = service.executeWorkflow(waitingId, "vcoadmin", "vcoadmin",
				new WorkflowTokenAttribute[] { new WorkflowTokenAttribute("a", "number", "1") });
		HttpClient http = HttpClient.newHttpClient();
		String page = "http://" + webHost + "/vmware-vmo-webcontrol/SendCustomEvent";
		// A request to the event page with no parameters is answered with 400.
		assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(page)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		// a workflow calls the address System.customEventUrl('go') gives, until the waiting one listens
		long until = System.currentTimeMillis() + 20000;
		// Each pass runs the sender once and waits for it to complete. The waiting workflow may
		// not be listening yet, so passes repeat until it completes or the shared 20-second
		// deadline passes.
		while (!"completed".equals(token.getGlobalState()) && System.currentTimeMillis() < until) {
			WorkflowToken sent = service.executeWorkflow(senderId, "vcoadmin", "vcoadmin",
					new WorkflowTokenAttribute[] { new WorkflowTokenAttribute("a", "number", "0") });
			while (!"completed".equals(sent.getGlobalState()) && System.currentTimeMillis() < until) {
				Thread.sleep(100);
				sent = service.getWorkflowTokenForId(sent.getId(), "vcoadmin", "vcoadmin");
			}
			assertEquals("completed", sent.getGlobalState());
			// A short pause gives the waiting workflow time to move on before its state is read.
			Thread.sleep(200);
			token = service.getWorkflowTokenForId(token.getId(), "vcoadmin", "vcoadmin");
		}
		assertEquals("completed", token.getGlobalState());
	}

	@Test
	void aWrongPasswordOrTheServiceDisabledByTheServerIsAFault() {
		// A wrong password is a fault even before the service is disabled.
		assertThrows(RemoteException.class, () -> service.getAllWorkflows("vcoadmin", "wrong"));
		// With this property set in the running JVM, the next call is refused with the disabled
		// message checked below.
		System.setProperty("com.vmware.o11n.web-service-disabled", "true");
		try {
			RemoteException disabled = assertThrows(RemoteException.class, () -> service.getAllWorkflows("vcoadmin", "vcoadmin"));
			assertTrue(disabled.getMessage().contains("disabled by server security policy"), disabled.getMessage());
		} finally {
			// The property is cleared in finally, so the other tests, which run in the same JVM,
			// still reach the service.
			System.clearProperty("com.vmware.o11n.web-service-disabled");
		}
	}
}

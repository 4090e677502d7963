package ch.dunes.web.webview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mortbay.jetty.Server;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.task.Task;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewItemHtmlContent;
import ch.dunes.model.webview.WebViewItemWar;
import ch.dunes.model.webview.WebViewLink;
import ch.dunes.model.webview.WebViewLinkDunesObject;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.util.LockableHelper;
import host.ServerHarness;
import host.WebHost;

/**
 * Webviews over HTTP: those stored through the client's factory, as the desktop client
 * creates and publishes them, are served by the web application beside the server; their web form
 * page shows a workflow's inputs and starts the workflow (or answers it) with the posted values.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebviewServedTest {

	private static Server web;
	private static VSOFactoryClient factory;
	private static WorkflowCategory category;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		Path home = ServerHarness.serverHome();
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		String port = System.getProperty("vso.server.port", "4201");
		if (System.getProperty("vso.web.port") == null)
			try (ServerSocket free = new ServerSocket(0)) {
				System.setProperty("vso.web.port", String.valueOf(free.getLocalPort()));
			}
		web = WebHost.start();
		base = "http://127.0.0.1:" + Integer.getInteger("vso.web.port", 8280) + "/vmo/";
		CookieHandler.setDefault(new CookieManager());
		factory = new VSOFactoryClient(true);
		factory.setNotificationEnabled(false);
		factory.connect("localhost:" + port, new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		category = new WorkflowCategory(null, null);
		category.setName("web forms");
		category = factory.insertWorkflowCategory(category);
	}

	@AfterAll
	static void stop() throws Exception {
		factory.disconnect();
		web.stop();
	}

	/** Stores a webview with one item, published (state 1) as it is saved. */
	static WebView storeWebView(String folder, String path, String content) throws Exception {
		WebViewItemHtmlContent item = new WebViewItemHtmlContent(path);
		item.setHtmlContent(content);
		return storeWebView(folder, item, true);
	}

	/**
	 * Stores a webview with one item as Action_NewWebView does; published in the same save, or
	 * afterwards by the lock the client's Enable sets, which has the server deploy it (WebViewDeployer).
	 */
	static WebView storeWebView(String folder, WebViewItem item, boolean publishedAsSaved, WebViewLink... links) throws Exception {
		ServerDunesObject root = factory.getServerObject();
		WebView webView = new WebView(root.getFactory(), null);
		webView.setName(folder);
		webView.initWebViewContent();
		webView = factory.insertNewWebView(webView, webView.getWebViewContent(), new VersionHistory(null, null));
		webView.addWebViewItem(item, true);
		for (WebViewLink link : links)
			webView.addWebViewLink(link, true);
		webView.setUrlFolder(folder);
		webView.setLocked(publishedAsSaved);
		webView.saveContent();
		factory.updateWebViewWithContent(webView, webView.getWebViewContent());
		LockableHelper.setElementLocked(webView, true);
		// the web application reads it through its own connection, told of changes by notifications
		for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(100)) {
			WebView seen = WebApplication.getWebApplication().getFactory().getWebViewForUrlFolder(folder);
			if (seen != null && seen.isLocked() && seen.getWebViewItemForPath(item.getPath()) != null)
				break;
		}
		return webView;
	}

	/** Stores a workflow of the given items, its root item1, as the client's editor saves a new one. */
	static Workflow storeWorkflow(List<ScriptModuleParameter> in, String out, WorkflowItem... items) throws Exception {
		Workflow wf = new Workflow(null, null);
		wf.initWorkflowContent();
		wf.setWorkflowCategory(category);
		wf.setName("Web " + out);
		wf.setVersion("0.0.0");
		wf.setObjectName("workflow:name=generic");
		wf.setRootItemName("item1");
		wf.setParameters(new Vector<>(in));
		wf.setOutParameters(new Vector<>(List.of(new ScriptModuleParameter(0, out, "string"))));
		for (WorkflowItem item : items)
			wf.getWorkflowItems().add(item);
		WorkflowItemEnd end = new WorkflowItemEnd();
		end.setName("item0");
		end.setEndMode(WorkflowItemEnd.END_MODE_NORMAL);
		wf.getWorkflowItems().add(end);
		wf.saveWorkflowContent();
		return factory.insertNewWorkflow(wf, wf.getWorkflowContent(), null);
	}

	static WorkflowItemTask upperCase(String name, String from, String to) {
		WorkflowItemTask task = new WorkflowItemTask();
		task.setName(name);
		task.setScriptContent(to + " = " + from + ".toUpperCase();");
		task.setOutName("item0");
		task.addInBinding(new BindingElement(from, from, "string"));
		task.addOutBinding(new BindingElement(to, to, "string"));
		return task;
	}

	/** Polls the token until it ends, then gives the value of its output. */
	static String outputAtTheEnd(String tokenId, String output) throws Exception {
		WorkflowToken token = factory.getWorkflowTokenForId(tokenId);
		for (long until = System.currentTimeMillis() + 20000; token.getEndDate() == null && System.currentTimeMillis() < until;) {
			Thread.sleep(100);
			token = factory.getWorkflowTokenForId(tokenId);
		}
		assertEquals("completed", token.getGlobalState());
		token.setWorkflowTokenContent(factory.getWorkflowTokenContent(token));
		for (Object att : token.getCurrentAttributeStack())
			if (((WorkflowTokenAttribute) att).getName().equals(output))
				return ((WorkflowTokenAttribute) att).getValue();
		return null;
	}

	static String get(String path, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		assertEquals(status, c.getResponseCode(), path);
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode(), path);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " not in " + text);
		return m.group(1);
	}

	@Test
	void pageOfAStoredWebviewIsRendered() throws Exception {
		storeWebView("shop", "index.html", "<html><body><h1>Shop <span jwcid=\"@Insert\" value=\"ognl:webview.name\">name</span></h1>"
				+ "<p jwcid=\"@Insert\" value=\"ognl:username\"/></body></html>");
		String page = get("shop/index.html?username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		assertTrue(page.contains("<h1>Shop shop</h1>"), page);
		assertTrue(page.contains("vcoadmin"), page);
	}

	@Test
	void webFormStartsTheWorkflowWithThePostedInputs() throws Exception {
		storeWebView("forms", "index.html", "<html><body>forms</body></html>");
		Workflow wf = storeWorkflow(List.of(new ScriptModuleParameter(0, "name", "string"), new ScriptModuleParameter(1, "times", "number")),
				"shout", upperCase("item1", "name", "shout"));

		String form = get("forms/system/webform.html?cmd=execute&workflowId=" + wf.getId() + "&username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		assertTrue(form.contains("name=\"wfpfw_name\""), form);
		String uuid = find(form, "name=\"webformUuid\"[^>]*value=\"([^\"]+)\"");
		// a value that is no number: the form again, with the message, and nothing started
		String again = post("forms/system/webform.html", "webformUuid=" + uuid + "&wfpfw_name=hello&wfpfw_times=often");
		assertTrue(again.contains("Some values are missing or not valid.") && again.contains("name=\"wfpfw_times\""), again);
		String tokenId = find(post("forms/system/webform.html", "webformUuid=" + uuid + "&wfpfw_name=hello&wfpfw_times=2"), "Workflow token ([^<]+)<");

		assertEquals(wf.getId(), factory.getWorkflowTokenForId(tokenId).getRootWorkflow().getId());
		assertEquals("HELLO", outputAtTheEnd(tokenId, "shout"));
		// the schema of the workflow, as an image (the workflowSchema service)
		HttpURLConnection schema = (HttpURLConnection) new URL(base + "app?service=workflowSchema&id=" + wf.getId()).openConnection();
		assertEquals("image/png", schema.getContentType());
		assertEquals("\u0089PNG", new String(schema.getInputStream().readNBytes(4), StandardCharsets.ISO_8859_1));
	}

	/** cmd=schedule: the schedule step, then the inputs; the submit stores a pending task of the workflow at that date. */
	@Test
	void scheduledWebFormStoresAPendingTask() throws Exception {
		storeWebView("plan", "index.html", "<html><body>plan</body></html>");
		Workflow wf = storeWorkflow(List.of(new ScriptModuleParameter(0, "name", "string")), "planned", upperCase("item1", "name", "planned"));
		String form = get("plan/system/webform.html?cmd=schedule&workflowId=" + wf.getId() + "&username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		String uuid = find(form, "name=\"webformUuid\"[^>]*value=\"([^\"]+)\"");
		long when = (System.currentTimeMillis() / 1000 + 86400) * 1000;
		// a daily recurrence's pattern is a time of day: "noon" keeps the visitor on the schedule step
		String schedule = "webformUuid=" + uuid + "&schdl_taskName=Nightly&schdl_executionDate=" + when + "&schdl_mode=3&schdl_pattern=";
		assertTrue(post("plan/system/webform.html", schedule + "noon").contains("Some values are missing or not valid."));
		assertTrue(post("plan/system/webform.html", schedule + "12:00:00").contains("name=\"wfpfw_name\""));
		Task task = factory.getTaskForId(find(post("plan/system/webform.html", "webformUuid=" + uuid + "&wfpfw_name=night"), "Task ([^<]+)<"));

		assertEquals(Task.STATE_PENDING, task.getState());
		assertEquals(when, task.getExecutionDate().getTime());
		assertEquals("every-days", task.getRecurrenceCycle());
		assertEquals(wf.getId(), task.getWorkflowId());
	}

	/** The form of a task with an end date shows that date as chosen, so saving it keeps it. */
	@Test
	void taskFormKeepsTheTasksEndDate() throws Exception {
		storeWebView("ends", "index.html", "<html><body>ends</body></html>");
		Workflow wf = storeWorkflow(List.of(new ScriptModuleParameter(0, "name", "string")), "ending", upperCase("item1", "name", "ending"));
		String uuid = find(get("ends/system/webform.html?cmd=schedule&workflowId=" + wf.getId() + "&username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK),
				"name=\"webformUuid\"[^>]*value=\"([^\"]+)\"");
		long when = (System.currentTimeMillis() / 1000 + 86400) * 1000;
		post("ends/system/webform.html", "webformUuid=" + uuid + "&schdl_taskName=Ending&schdl_executionDate=" + when
				+ "&schdl_mode=3&schdl_pattern=12:00:00&schdl_specifiedEndDate=true&schdl_endDate=" + (when + 86400000));
		String taskId = find(post("ends/system/webform.html", "webformUuid=" + uuid + "&wfpfw_name=x"), "Task ([^<]+)<");
		assertEquals(when + 86400000, factory.getTaskForId(taskId).getRecurrenceEndDate().getTime());

		String form = get("ends/system/editTask.html?taskId=" + taskId, HttpURLConnection.HTTP_OK);
		assertTrue(Pattern.compile("checked=\"checked\"[^>]*value=\"true\"").matcher(form).find(), form);
	}

	/**
	 * A page using the web view components of the vmo library: the webview's stylesheet, the dojo
	 * toolkit Tapestry serves, a part for the members of a group, a cached part, a list of a
	 * webview attribute's objects, a link that edits a task; and the library's Attribute page.
	 */
	@Test
	void pageUsingTheComponentLibraryRenders() throws Exception {
		WebViewItemHtmlContent item = new WebViewItemHtmlContent("index.html");
		item.setHtmlContent("<html><head><link jwcid=\"@vmo:Include\" href=\"main\"/><span jwcid=\"@vmo:DojoScript\"/></head><body>"
				+ "<p jwcid=\"@vmo:IfMemberOf\" attribute=\"admins\">admin-only</p>"
				+ "<p jwcid=\"@vmo:PartialCache\">cached at <span jwcid=\"@Insert\" value=\"ognl:new java.util.Date().getTime()\"/>;</p>"
				+ "<ul jwcid=\"list@vmo:ObjectList\" attribute=\"literal:theme\">theme <span jwcid=\"@Insert\" value=\"ognl:components.list.object.object\"/></ul>"
				+ "<a jwcid=\"@vmo:EditTaskLink\" taskId=\"literal:42\">Edit</a></body></html>");
		storeWebView("lib", item, true, new WebViewLinkDunesObject("admins", "LdapGroup", "cn=vcoadmins,dc=vmo,dc=local"),
				new WebViewLinkDunesObject("theme", "string", "blue"));
		String page = get("lib/index.html?username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		assertTrue(page.contains("href=\"" + base + "lib/css/main.css"), page);
		assertTrue(page.contains("dojo-0.4.3-custom-4.1.6%2Fdojo.js"), page);
		assertTrue(page.contains("admin-only") && page.contains("theme blue"), page);
		assertTrue(page.contains("lib/system/editTask.html?taskId=42"), page);
		assertEquals(find(page, "cached at (\\d+);"), find(get("lib/index.html", HttpURLConnection.HTTP_OK), "cached at (\\d+);"));
		assertEquals("\"blue\"", get("app?service=page&page=vmo:lib/Attribute&attribute=theme", HttpURLConnection.HTTP_OK).trim());
	}

	/** A web form's chooser (the vco library's page its editors open) shows the parameter it chooses for. */
	@Test
	void chooserOfAWebFormParameterOpens() throws Exception {
		storeWebView("choose", "index.html", "<html><body>choose</body></html>");
		Workflow wf = storeWorkflow(List.of(new ScriptModuleParameter(0, "group", "LdapGroup")), "chosen", upperCase("item1", "group", "chosen"));
		String form = get("choose/system/webform.html?cmd=execute&workflowId=" + wf.getId() + "&username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		String uuid = find(form, "name=\"webformUuid\"[^>]*value=\"([^\"]+)\"");
		String chooser = get("choose/app?service=page&page=vco:ChooserList&webformUuid=" + uuid + "&parameterName=wfpfw_group&webView=choose&formId=group", HttpURLConnection.HTTP_OK);
		assertTrue(chooser.contains("id=\"chooser_group_"), chooser);
	}

	/**
	 * The editors by input type: an array built value by value on its vco:ChooserArray page, then
	 * posted joined in the array editor's field, and a file posted with the multipart form.
	 */
	@Test
	void webFormEditorsGiveTheRunAnArrayAndAFile() throws Exception {
		storeWebView("editors", "index.html", "<html><body>editors</body></html>");
		WorkflowItemTask task = new WorkflowItemTask();
		task.setName("item1");
		task.setOutName("item0");
		task.setScriptContent("all = names.join(',') + '|' + upload.name + ':' + upload.content;");
		task.addOutBinding(new BindingElement("all", "all", "string"));
		task.addInBinding(new BindingElement("names", "names", "Array/string"));
		task.addInBinding(new BindingElement("upload", "upload", "MimeAttachment"));
		Workflow wf = storeWorkflow(List.of(new ScriptModuleParameter(0, "names", "Array/string"), new ScriptModuleParameter(1, "upload", "MimeAttachment")),
				"all", task);
		String form = get("editors/system/webform.html?cmd=execute&workflowId=" + wf.getId() + "&username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		assertTrue(form.contains("type=\"file\"") && form.contains("multipart/form-data"), form);
		String uuid = find(form, "name=\"webformUuid\"[^>]*value=\"([^\"]+)\"");
		String array = "editors/app?service=page&page=vco:ChooserArray&webformUuid=" + uuid + "&parameterName=wfpfw_names&webView=editors&formId="
				+ find(form, "formId=(names_\\d+)");
		String page = get(array, HttpURLConnection.HTTP_OK);
		for (String value : new String[] { "a", "b", "c", "b" })
			page = post(array, "wfpfw_names=" + value);
		assertTrue(page.contains("3 value(s); the value chosen is already in the array"), page);
		String joined = find(page, "onClickButton\\('names_\\d+','[^']*','([^']*)'\\)");

		HttpURLConnection c = (HttpURLConnection) new URL(base + "editors/system/webform.html").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		c.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"webformUuid\"\r\n\r\n" + uuid
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"wfpfw_names\"\r\n\r\n" + joined
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"wfpfw_upload\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nhi"
				+ "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
		String tokenId = find(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "Workflow token ([^<]+)<");
		assertEquals("a,b,c|note.txt:hi", outputAtTheEnd(tokenId, "all"));
	}

	/**
	 * An array of objects: each object chosen in the chooser's selection part is added with its
	 * "Add" link (closeArrayChooser), which shows the array page again with the values so far.
	 */
	@Test
	void objectsChosenOneByOneAreAddedToTheArray() throws Exception {
		storeWebView("objects", "index.html", "<html><body>objects</body></html>");
		WorkflowItemTask task = new WorkflowItemTask();
		task.setName("item1");
		task.setOutName("item0");
		task.setScriptContent("all = groups.map(function(g) { return g.commonName; }).join(',');");
		task.addInBinding(new BindingElement("groups", "groups", "Array/LdapGroup"));
		task.addOutBinding(new BindingElement("all", "all", "string"));
		Workflow wf = storeWorkflow(List.of(new ScriptModuleParameter(0, "groups", "Array/LdapGroup")), "all", task);
		String form = get("objects/system/webform.html?cmd=execute&workflowId=" + wf.getId() + "&username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		String uuid = find(form, "name=\"webformUuid\"[^>]*value=\"([^\"]+)\"");
		String formId = find(form, "formId=(groups_\\d+)");
		get("objects/app?service=page&page=vco:ChooserArray&webformUuid=" + uuid + "&parameterName=wfpfw_groups&webView=objects&formId=" + formId, HttpURLConnection.HTTP_OK);
		String joined = "", page = null;
		for (String group : new String[] { "vcoadmins", "vcousers" }) {
			String part = get("app?service=page&page=vmo:objects/ChooserSelectPartPage&type=Array/LdapGroup&paramName=wfpfw_groups&arrayChooser=true&formId="
					+ formId + "&abstractItemId=" + URLEncoder.encode("LdapGroup,CN=" + group + ",dc=vmo,dc=local", "UTF-8")
					+ "&arrayValues=" + URLEncoder.encode(joined, "UTF-8"), HttpURLConnection.HTTP_OK);
			assertEquals(group, find(part, "class=\"chooserSelectPart\"[^>]*>\\s*([^<]*?)\\s*<"));
			page = get(find(part, "href=\"/vmo/([^\"]+)\">Add<").replace("&amp;", "&"), HttpURLConnection.HTTP_OK);
			joined = find(page, "onClickButton\\('groups_\\d+','[^']*','([^']*)'\\)");
		}
		assertTrue(page.contains("2 value(s)"), page);
		String tokenId = find(post("objects/system/webform.html", "webformUuid=" + uuid + "&wfpfw_groups=" + URLEncoder.encode(joined, "UTF-8")),
				"Workflow token ([^<]+)<");
		assertEquals("vcoadmins,vcousers", outputAtTheEnd(tokenId, "all"));
	}

	/** The AnswerLink of a webview page opens the web form of the interaction the token waits on. */
	@Test
	void answerLinkOpensTheFormThatAnswersTheWaitingWorkflow() throws Exception {
		WorkflowItemInput input = new WorkflowItemInput();
		input.setName("item1");
		input.addOutBinding(new BindingElement("answer", "reply", "string"));
		input.setOutName("item2");
		Workflow wf = storeWorkflow(List.of(), "reply", input, upperCase("item2", "reply", "reply"));
		WorkflowToken token = factory.executeWorkflow(wf, new Vector<>(), new UserToken("vcoadmin", "vcoadmin"));
		for (long until = System.currentTimeMillis() + 20000; !"waiting".equals(token.getGlobalState()) && System.currentTimeMillis() < until;) {
			Thread.sleep(100);
			token = factory.getWorkflowTokenForId(token.getId());
		}
		storeWebView("ask", "index.html", "<html><body><a jwcid=\"@AnswerLink\" workflowTokenId=\"literal:" + token.getId() + "\">Answer</a></body></html>");

		String page = get("ask/index.html?username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		String link = find(page, "href=\"[^\"]*/vmo/(ask/system/webform.html[^\"]+)\"").replace("&amp;", "&");
		String form = get(link, HttpURLConnection.HTTP_OK);
		assertTrue(form.contains("name=\"wfpfw_answer\""), form);
		String uuid = find(form, "name=\"webformUuid\"[^>]*value=\"([^\"]+)\"");
		post("ask/system/webform.html", "webformUuid=" + uuid + "&wfpfw_answer=yes");

		assertEquals("YES", outputAtTheEnd(token.getId(), "reply"));
	}

	/**
	 * A web view's own web application (a WAR item) is deployed by WebViewDeployer at /<web view
	 * name> once it is published. Last: told of a publication, the web application may reset
	 * Tapestry at the next page asked for and send the visitor to its home page.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void webApplicationOfAWebviewIsDeployed() throws Exception {
		ByteArrayOutputStream war = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(war)) {
			zip.putNextEntry(new ZipEntry("hello.txt"));
			zip.write("hello from the war".getBytes(StandardCharsets.UTF_8));
		}
		WebViewItemWar item = new WebViewItemWar("app.war");
		item.setDatas(war.toByteArray());
		storeWebView("tools", item, false);
		HttpURLConnection hello = (HttpURLConnection) new URL(base.replace("/vmo/", "/tools/hello.txt")).openConnection();
		assertEquals(HttpURLConnection.HTTP_OK, hello.getResponseCode());
		assertEquals("hello from the war", new String(hello.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(get("app?service=page&page=Home", HttpURLConnection.HTTP_OK).contains("<h1>VMware Orchestrator</h1>"));
	}

	/** Behind a proxy (the webview's attribute proxyUrl), the links to the application point at the proxy. */
	@Test
	void linksOfAWebviewBehindAProxyPointAtTheProxy() throws Exception {
		WebViewItemHtmlContent item = new WebViewItemHtmlContent("index.html");
		item.setHtmlContent("<html><body><a href=\"/vmo/app?service=home\">home</a></body></html>");
		storeWebView("proxied", item, true, new WebViewLinkDunesObject("proxyUrl", "string", "http://proxy.test/p"));
		String page = get("proxied/index.html?username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		assertTrue(page.contains("<a href=\"http://proxy.test/p/app?service=home\">"), page);
	}

	/**
	 * A visitor not logged in gets the webview's login page, after the login the page asked for,
	 * and after a logout the login page again.
	 */
	@Test
	void loginPageLeadsBackToThePageAskedFor() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		storeWebView("club", "index.html", "<html><body>Members: <span jwcid=\"@Insert\" value=\"ognl:username\"/></body></html>");
		String login = get("club/index.html", HttpURLConnection.HTTP_OK);
		String action = find(login, "<form[^>]*action=\"/vmo/([^\"]+)\"");
		StringBuilder fields = new StringBuilder("username=vcoadmin&password=vcoadmin");
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(login);
		while (hidden.find())
			fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		String page = post(action, fields.toString());
		assertTrue(page.contains("Members: vcoadmin"), page);
		// logged out by the logout service, sent back to the page, the visitor is asked to log in again
		HttpURLConnection logout = (HttpURLConnection) new URL(base + "club/index.html?logout=true").openConnection();
		logout.setInstanceFollowRedirects(false);
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, logout.getResponseCode());
		assertTrue(logout.getHeaderField("Location").startsWith(base + "club/index.html?flashMessage="), logout.getHeaderField("Location"));
		String again = get("club/index.html", HttpURLConnection.HTTP_OK);
		assertTrue(again.contains("<form") && !again.contains("Members:"), again);
	}

	/** An error reaches the visitor with its own message, on Tapestry's exception page. */
	@Test
	void unknownWebviewAnswersWithItsOwnMessage() throws Exception {
		String page = get("nowhere/index.html?username=vcoadmin&password=vcoadmin", HttpURLConnection.HTTP_OK);
		assertTrue(page.contains("The webview 'nowhere' doesn't exist."), page);
	}

	/**
	 * Resources: the webview's own items with their MIME type, never the web application's WEB-INF;
	 * a webview that is no longer published shows a message instead.
	 */
	@Test
	void resourcesAreServedFromThePublishedWebviewOnly() throws Exception {
		WebView webView = storeWebView("docs", "style.css", "body { color: red }");
		HttpURLConnection css = (HttpURLConnection) new URL(base + "docs/style.css").openConnection();
		assertEquals(HttpURLConnection.HTTP_OK, css.getResponseCode());
		assertEquals("text/css", css.getContentType().split(";")[0]);
		assertEquals("body { color: red }", new String(css.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		get("docs/WEB-INF/web.xml", HttpURLConnection.HTTP_NOT_FOUND);
		get("docs/META-INF/../WEB-INF/hivemodule.xml", HttpURLConnection.HTTP_NOT_FOUND);

		LockableHelper.setElementLocked(webView, false);
		// the web application learns of the change by the server's notification
		String message = get("docs/style.css", HttpURLConnection.HTTP_OK);
		for (long until = System.currentTimeMillis() + 10000; !message.contains("not published") && System.currentTimeMillis() < until;) {
			Thread.sleep(200);
			message = get("docs/style.css", HttpURLConnection.HTTP_OK);
		}
		assertTrue(message.contains("The webview 'docs' is not published."), message);
	}
}

/*
 * Runs against the started server harness through one shared VSOFactory session. It stores
 * resources, configuration elements and web views and reads them back by id, category, URL folder
 * or name. The longest test builds a package from a new workflow and action and exports it to a
 * temporary file. It then deletes the originals and the package, and imports the file back,
 * checking that the signature verifies and that the elements return. The last test shows that
 * saves through a removed session fail at the client with RemoteException.
 */
package ch.dunes.model.ejb.server.sessions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** Resources, configuration elements, web views and packages through VSOFactoryBean; a package exported to a file and imported back. */
class ElementStoreTest {

	private static VSOFactory factory;

	/**
	 * JUnit gives each test a fresh temporary folder, which the export test writes its package
	 * file into.
	 */
	@TempDir
	Path folder;

	@BeforeAll
	static void connect() throws Exception {
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		// Narrowing turns the remote JNDI reference into the home interface, and create opens a
		// session for the token.
		factory = ((VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class)).create(new UserToken("vcoadmin", "vcoadmin"), false);
	}

	@Test
	void resourceContentIsStoredAndCounted() throws Exception {
		ResourceElementCategory category = new ResourceElementCategory(null, null);
		category.setName("Images");
		category = factory.insertResourceElementCategory(category);

		ResourceElement resource = new ResourceElement(null, null);
		resource.setName("logo.png");
		resource.setMimeType("image/png");
		resource.setResourceElementCategoryId(category.getId());
		ResourceElementContent content = new ResourceElementContent(null, null);
		content.setContent(new byte[] { 1, 2, 3 });
		// The element, its binary content and an empty history are inserted together, and the
		// returned element carries the id used below.
		resource = factory.insertNewResourceElement(resource, content, new VersionHistory(null, null));
		assertEquals("logo.png", factory.getResourceElementForId(resource.getId()).getName());
		// The three bytes are compared element by element, so content that comes back changed or
		// truncated fails here.
		assertArrayEquals(new byte[] { 1, 2, 3 }, factory.getResourceElementContent(resource).getContent());
		assertEquals(1, factory.getResourceElements(category).size());
		// Both the listing and the child count are 1, because this test created the category.
		assertEquals(1, factory.getChildsCountForResourceElementCategory(category));

		factory.deleteResourceElement(resource);
		// A deleted resource is looked up by id as null.
		assertNull(factory.getResourceElementForId(resource.getId()));
	}

	@Test
	void configurationElementIsStoredUpdatedAndCounted() throws Exception {
		ConfigurationElementCategory category = new ConfigurationElementCategory(null, null);
		category.setName("Servers");
		category = factory.insertConfigurationElementCategory(category);

		ConfigurationElement element = new ConfigurationElement(null, null);
		element.setName("mail");
		element.setConfigurationElementCategoryId(category.getId());
		// The configuration element is stored with empty content and an empty history. Only its
		// own fields are checked.
		element = factory.insertNewConfigurationElement(element, new ConfigurationElementContent(null, null), new VersionHistory(null, null));
		assertEquals("mail", factory.getConfigurationElementForId(element.getId()).getName());
		assertEquals(1, factory.getConfigurationElements(category).size());
		assertEquals(1, factory.getChildsCountForConfigurationElementCategory(category));

		element.setDescription("SMTP relay");
		// updateConfigurationElementOnly saves the element's fields, here the new description,
		// which is read back by id.
		factory.updateConfigurationElementOnly(element);
		assertEquals("SMTP relay", factory.getConfigurationElementForId(element.getId()).getDescription());
	}

	@Test
	void webViewIsStoredAndFoundByFolder() throws Exception {
		WebView view = new WebView(null, null);
		view.setName("Portal");
		// The URL folder is what getWebViewForUrlFolder finds the view by.
		view.setUrlFolder("portal");
		WebViewContent content = new WebViewContent(null, null);
		// Web view content is held as bytes, so the HTML is encoded as UTF-8 here and decoded the
		// same way on reading.
		content.setContent("<html/>".getBytes(StandardCharsets.UTF_8));
		view = factory.insertNewWebView(view, content, new VersionHistory(null, null));
		assertEquals(view.getId(), factory.getWebViewForUrlFolder("portal").getId());
		assertEquals("<html/>", new String(factory.getWebViewContent(view).getContent(), StandardCharsets.UTF_8));

		factory.deleteWebView(view);
		// After the delete, the lookup by name returns null.
		assertNull(factory.getWebViewForName("Portal"));
	}

	@Test
	void packageIsExportedToAFileAndImportedBack() throws Exception {
		WorkflowCategory category = new WorkflowCategory(null, null);
		category.setName("pkg-test");
		category = factory.insertWorkflowCategory(category);
		Workflow workflow = new Workflow(null, null);
		workflow.setName("Packaged workflow");
		workflow.setVersion("1.0.0");
		workflow.setWorkflowCategoryId(category.getId());
		WorkflowContent workflowContent = new WorkflowContent(null, null);
		workflowContent.setXmlContent("<workflow/>");
		// The workflow is stored with the bare "<workflow/>" content. The assertion after the
		// import shows what the server holds instead.
		workflow = factory.insertNewWorkflow(workflow, workflowContent, new VersionHistory(null, null));
		ScriptModuleCategory module = new ScriptModuleCategory(null, null);
		module.setName("com.example.pkg");
		module = factory.insertScriptModuleCategory(module);
		ScriptModule action = new ScriptModule(null, null);
		action.setName("hello");
		action.setScriptModuleCategoryId(module.getId());
		ScriptModuleContent script = new ScriptModuleContent(null, null);
		script.setScript("return 'hello';");
		action = factory.insertNewScriptModule(action, script, new VersionHistory(null, null));

		Package pkg = new Package(null, null);
		pkg.setName("com.example.package");
		pkg = factory.insertPackage(pkg);
		// The package's content is loaded before elements are added, and the later
		// savePackageContent writes the whole element list.
		pkg.loadContent(factory);
		// the client's objects carry the factory they came from
		workflow.setFactory(factory);
		action.setFactory(factory);
		pkg.addPackageElement(new PackageElement(workflow));
		pkg.addPackageElement(new PackageElement(action));
		// Saving the content is what records both elements. Reading the package back by name and
		// loading it shows 2 elements.
		pkg.savePackageContent(factory);
		Package stored = factory.getPackageForName("com.example.package");
		stored.loadContent(factory);
		assertEquals(2, stored.getPackageElements().size());
		// The workflow's id leads back to the packages holding it, and the first is the one just
		// saved.
		Object holding = factory.getPackagesForObjectId(workflow.getId()).iterator().next();
		assertEquals("com.example.package", ((Package) holding).getName());

		PackageExportOption options = new PackageExportOption();
		// The exported data includes each element's version history.
		options.setExportVersionHistory(true);
		Path file = folder.resolve("com.example.package.package");
		// The server returns the export as bytes, with null for the second argument, and they go
		// to a file in the test's temporary folder.
		Files.write(file, factory.getExportDataForPackage(stored, null, options));

		factory.deleteWorkflow(workflow);
		factory.deleteScriptModule(action);
		// The workflow, the action and the package are all deleted, so whatever the import brings
		// back comes from the file alone.
		factory.deletePackage(stored);
		assertNull(factory.getPackageForName("com.example.package"));

		// The file's bytes are parsed into a PackageImport that names the package and lists its 2
		// elements before anything is stored.
		PackageImport read = factory.extractPackageImportFromFileData(Files.readAllBytes(file));
		assertEquals("com.example.package", read.getToImportPackage().getName());
		assertEquals(2, read.getElements().size());
		// signed by this server: every entry's signature checks out against its own certificate
		assertTrue(read.isVerified());
		assertTrue(read.isCertificateTrusted());
		// Each element is flagged for import, so importPackage stores both.
		for (PackageImportElement element : read.getElements())
			element.setImportIt(true);
		Package imported = factory.importPackage(read);
		assertNotNull(imported);

		// The workflow comes back under its original id.
		assertEquals("Packaged workflow", factory.getWorkflowForId(workflow.getId()).getName());
		// The stored content is not the bare "<workflow/>" inserted earlier: after the round trip
		// it carries the workflow's name as a display-name element.
		assertTrue(factory.getWorkflowContent(workflow).getXmlContent().contains("<display-name><![CDATA[Packaged workflow]]>"));
		// The action is found again by its module and name, and its script is unchanged.
		assertEquals("return 'hello';", factory.getScriptModuleContent(factory.getScriptModule("com.example.pkg", "hello")).getScript());
		imported.loadContent(factory);
		assertEquals(2, imported.getPackageElements().size());
	}

	@Test
	void aSaveTheServerDoesNotTakeFailsToTheCaller() throws Exception {
		WorkflowCategory category = new WorkflowCategory(null, null);
		category.setName("unsaved");
		Workflow draft = new Workflow(null, null);
		draft.setName("Unsaved workflow");
		// The category is inserted inline, and only its id is kept for the draft workflow.
		draft.setWorkflowCategoryId(factory.insertWorkflowCategory(category).getId());
		WorkflowContent workflowContent = new WorkflowContent(null, null);
		workflowContent.setXmlContent("<workflow/>");
		Workflow workflow = factory.insertNewWorkflow(draft, workflowContent, new VersionHistory(null, null));
		Package named = new Package(null, null);
		named.setName("com.example.unsaved");
		Package pkg = factory.insertPackage(named);
		pkg.loadContent(factory);
		// The workflow's content is loaded while its session is still live, before it is switched
		// to the removed one.
		workflow.loadContent(factory);
		// the server has dropped the session the client saves through
		VSOFactory dropped = ((VSOFactoryHome) PortableRemoteObject.narrow(new InitialContext().lookup(VSOFactoryHome.JNDI_NAME), VSOFactoryHome.class)).create(new UserToken("vcoadmin", "vcoadmin"), false);
		// Removing the new session ends it on the server, while the client keeps the stub.
		dropped.remove();
		// Binding the workflow to the removed session makes its own save go through it.
		workflow.setFactory(dropped);
		pkg.addPackageElement(new PackageElement(workflow));
		// Both the package save and the workflow's own save reach the removed session, and each
		// surfaces as RemoteException at the caller.
		assertThrows(RemoteException.class, () -> pkg.savePackageContent(dropped));
		assertThrows(RemoteException.class, () -> workflow.saveWorkflowContent());
	}
}

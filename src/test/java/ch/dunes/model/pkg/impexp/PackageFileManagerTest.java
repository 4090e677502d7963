/*
 * Writes a package holding one action to a byte stream with PackageFileManager2, signed with a
 * keystore created on the spot, and reads it back through the same class. The action and its
 * module exist only in memory. A dynamic proxy answers the factory calls the export makes. The
 * first test checks that the name, owner and script survive the round trip, and that changing an
 * element's bytes after signing leaves the import unverified. The second test writes for two
 * target certificates and reads the package with the second one's keystore.
 */
package ch.dunes.model.pkg.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x509.X509Name;
import org.junit.jupiter.api.Test;

import ch.dunes.crypto.FileDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageElement;

public class PackageFileManagerTest {

	/**
	 * A server holding one action in one module: it answers the calls the export makes.
	 */
	private static IVSOFactory server(final ScriptModule[] action, final ScriptModuleCategory module) {
		// Dispatches on method name alone, so overloads share one answer. The action is read
		// through the array at call time, which lets the proxy exist before the action built with
		// it. Other calls get false, zero or null, because a proxy handler that returns null for a
		// primitive return type throws.
		return (IVSOFactory) Proxy.newProxyInstance(PackageFileManagerTest.class.getClassLoader(),
				new Class[] { IVSOFactory.class }, (proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("getScriptModuleCategory")) {
						return module;
					}
					if (name.equals("getScriptModuleContent")) {
						return action[0].getScriptModuleContent();
					}
					if (name.equals("getScriptModule")) {
						return action[0];
					}
					Class<?> r = method.getReturnType();
					if (r == boolean.class) {
						return Boolean.FALSE;
					}
					if (r == int.class || r == long.class) {
						// The Object casts keep the conditional from promoting both branches to
						// long; without them, an int method would receive a Long and fail to
						// unbox.
						return r == int.class ? (Object) 0 : (Object) 0L;
					}
					return null;
				});
	}

	@Test
	public void packageWrittenToFileIsReadBackWithItsAction() throws Exception {
		File dir = Files.createTempDirectory("pkg").toFile();
		dir.deleteOnExit();
		KeyStoreManager ksm = new KeyStoreManager(new SimplePasswordSource("secret"),
				new FileDatasource(new File(dir, "keystore").getPath()));
		// Creates the exporter's key and self certificate; its CN later appears in the package
		// owner.
		ksm.create(new X509Name("CN=exporter,O=Test"));

		ScriptModuleCategory module = new ScriptModuleCategory(null, "cat-1");
		module.setName("com.example.tools");
		// The factory must hand out the action, and the action is built with the factory, so the
		// action goes into this one-slot array right after it is created.
		ScriptModule[] holder = new ScriptModule[1];
		IVSOFactory factory = server(holder, module);
		ScriptModule action = new ScriptModule(factory, "sm-1");
		holder[0] = action;
		action.setScriptModuleCategory(module);
		// The content has to be initialised before getScriptModuleContent is used to set the
		// script.
		action.initScriptModuleContent();
		action.setName("hello");
		action.setResultType("string");
		action.setVersion("1.0.0");
		action.getScriptModuleContent().setScript("return 'hello';");

		Package pkg = new Package(factory, "pkg-1");
		pkg.initPackageContent();
		pkg.setName("com.example.tools.package");
		PackageElement element = new PackageElement(action);
		pkg.addPackageElement(element);

		PackageFileManager2 writer = new PackageFileManager2(ksm);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writePackage(out, pkg, factory);

		// Reads only the package header, with no keystore. Each read consumes its stream, so every
		// read gets a fresh stream over the same bytes.
		PackageInfo info = PackageFileManager2.getPacakgeInfo(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("com.example.tools.package", info.getName());
		assertTrue(info.getOwner().contains("exporter"));

		PackageImport read = new PackageFileManager2(ksm).readAndCreatePackageImport(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("com.example.tools.package", read.getToImportPackage().getName());
		assertEquals(1, read.getElements().size());
		PackageImportElement imported = read.getElements().get(0);
		ScriptModule readAction = (ScriptModule) imported.getToImportObject();
		assertEquals("hello", readAction.getName());
		assertEquals("1.0.0", readAction.getVersion());
		assertEquals("return 'hello';", readAction.getScriptModuleContent().getScript());
		// The untouched bytes, signed with ksm, verify.
		assertTrue(read.isVerified());

		// an element changed after signing: the package is no longer verified
		ByteArrayOutputStream tampered = new ByteArrayOutputStream();
		// Copies every zip entry and rewrites only the action's data entry, whose path is built
		// from the element id sm-1.
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		ZipOutputStream zout = new ZipOutputStream(tampered);
		for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
			byte[] data = zin.readAllBytes();
			if (e.getName().equals("elements/sm-1/data")) {
				// Decoded and re-encoded as UTF-16, so hello is found in the stored text and
				// replaced while the entry keeps the same encoding.
				data = new String(data, "UTF-16").replace("hello", "HELLO").getBytes("UTF-16");
			}
			// Only the entry name is carried over to the new entry; the data is written as read,
			// apart from the change above.
			zout.putNextEntry(new ZipEntry(e.getName()));
			zout.write(data);
		}
		zout.close();
		PackageImport changed = new PackageFileManager2(ksm).readAndCreatePackageImport(new ByteArrayInputStream(tampered.toByteArray()));
		assertFalse(changed.isVerified());
	}

	@Test
	public void packageEncryptedForTwoServersIsReadBySecondOne() throws Exception {
		File dir = Files.createTempDirectory("pkg").toFile();
		dir.deleteOnExit();
		KeyStoreManager exporter = new KeyStoreManager(new SimplePasswordSource("secret"),
				new FileDatasource(new File(dir, "exporter").getPath()));
		exporter.create(new X509Name("CN=exporter,O=Test"));
		KeyStoreManager first = new KeyStoreManager(new SimplePasswordSource("secret"),
				new FileDatasource(new File(dir, "first").getPath()));
		first.create(new X509Name("CN=first,O=Test"));
		KeyStoreManager second = new KeyStoreManager(new SimplePasswordSource("secret"),
				new FileDatasource(new File(dir, "second").getPath()));
		second.create(new X509Name("CN=second,O=Test"));

		ScriptModuleCategory module = new ScriptModuleCategory(null, "cat-1");
		module.setName("com.example.tools");
		ScriptModule[] holder = new ScriptModule[1];
		IVSOFactory factory = server(holder, module);
		ScriptModule action = new ScriptModule(factory, "sm-1");
		holder[0] = action;
		action.setScriptModuleCategory(module);
		action.initScriptModuleContent();
		action.setName("hello");
		action.setVersion("1.0.0");
		action.getScriptModuleContent().setScript("return 'hello';");
		Package pkg = new Package(factory, "pkg-1");
		pkg.initPackageContent();
		pkg.setName("com.example.tools.package");
		pkg.addPackageElement(new PackageElement(action));

		PackageFileManager2 writer = new PackageFileManager2(exporter);
		// Both target certificates are registered before writePackage, so the package is written
		// for either owner.
		writer.addTargetOwner(first.getSelfCertificate());
		writer.addTargetOwner(second.getSelfCertificate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writePackage(out, pkg, factory);

		// Read with the second target's keystore, the script comes back as plain text.
		PackageImport read = new PackageFileManager2(second).readAndCreatePackageImport(new ByteArrayInputStream(out.toByteArray()));
		ScriptModule readAction = (ScriptModule) read.getElements().get(0).getToImportObject();
		assertEquals("return 'hello';", readAction.getScriptModuleContent().getScript());
	}
}

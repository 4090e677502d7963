/*
 * Tests the script module model and its helpers: XML round trips of actions, parameter strings and
 * version histories, equality by class and id, reloading from a remote copy, cached delegate
 * values and content signing with a keystore. Factories are dynamic proxies that answer only the
 * methods a test needs and throw UnsupportedOperationException for any other, so an unexpected
 * factory call fails the test. The signing tests create a new keystore in a temp directory and
 * keep signatures in a map keyed by content id.
 */
package ch.dunes.model.dunes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;
import org.junit.jupiter.api.Test;

import ch.dunes.crypto.FileDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.util.DunesServerException;

public class DunesModelTest {

	@Test
	public void actionWrittenToXmlIsReadBack() {
		ScriptModule action = new ScriptModule(null, "sm-1");
		action.initScriptModuleContent();
		action.setName("getVmName");
		// Quotes here and ]]> in a parameter description check that text which could break XML
		// attributes or CDATA sections comes back intact.
		action.setDescription("Returns the \"name\" of a VM");
		action.setResultType("string");
		action.setVersion("0.1.0");
		Vector<ScriptModuleParameter> params = new Vector<ScriptModuleParameter>();
		params.add(new ScriptModuleParameter(0, "vm", "VC:VirtualMachine", "the vm"));
		params.add(new ScriptModuleParameter(1, "upper", "boolean", "upper case ]]> too"));
		action.setParameters(params);
		action.getScriptModuleContent().setScript("return upper ? vm.name.toUpperCase() : vm.name;");

		String xml = new XmlScriptModuleWriter().writeAsXml(action);
		XmlScriptModuleReader reader = new XmlScriptModuleReader();
		ScriptModule read = (ScriptModule) reader.readFromXml(xml);

		assertEquals("sm-1", read.getId());
		assertEquals("0.1.0", read.getVersion());
		assertEquals("getVmName", read.getName());
		assertEquals("Returns the \"name\" of a VM", read.getDescription());
		assertEquals("string", read.getResultType());
		assertEquals("return upper ? vm.name.toUpperCase() : vm.name;", read.getScriptModuleContent().getScript());
		// The signature is the result type, the name, then the type-name pairs of the parameters
		// joined by commas without spaces.
		assertEquals("string getVmName(VC:VirtualMachine vm,boolean upper)", read.getSignature());
		ScriptModuleParameter second = new Vector<ScriptModuleParameter>(read.getParameters()).get(1);
		assertEquals(1, second.getPosition());
		assertEquals("upper case ]]> too", second.getDescription());
	}

	@Test
	public void parametersSurviveTheirXmlStringWithPositionsInDocumentOrder() {
		ScriptModule action = new ScriptModule(null, "sm-2");
		Vector<ScriptModuleParameter> params = new Vector<ScriptModuleParameter>();
		// Positions 5 and 9 are given, but reading renumbers them 0 and 1 in document order; the
		// ampersand in the name and the null description are checked as well.
		params.add(new ScriptModuleParameter(5, "a&b", "string", null));
		params.add(new ScriptModuleParameter(9, "c", "Array/string", "list"));
		action.setParameters(params);

		Vector read = ScriptModuleHelper.getXmlParameterFromString(action.getXmlParameterString());
		assertEquals(2, read.size());
		ScriptModuleParameter first = (ScriptModuleParameter) read.get(0);
		assertEquals("a&b", first.getName());
		assertEquals(0, first.getPosition());
		// A null description comes back as the empty string.
		assertEquals("", first.getDescription());
		assertEquals(1, ((ScriptModuleParameter) read.get(1)).getPosition());
		assertEquals("Array/string", ((ScriptModuleParameter) read.get(1)).getType());
	}

	@Test
	public void modelObjectsAreEqualByClassAndId() {
		assertEquals(new ScriptModule("x"), new ScriptModule("x"));
		assertEquals(new ScriptModule("x").hashCode(), new ScriptModule("x").hashCode());
		assertNotEquals(new ScriptModule("x"), new ScriptModule("y"));
		// The same id in two different classes is not equal.
		assertNotEquals(new ScriptModule("x"), new ScriptModuleCategory("x"));
		ScriptModule noId = new ScriptModule((String) null);
		// Two objects without an id are unequal to each other, yet one equals itself, so a null id
		// falls back to identity.
		assertNotEquals(noId, new ScriptModule((String) null));
		assertEquals(noId, noId);
	}

	@Test
	public void reloadFromCopiesPersistedFieldsAndDropsLoadedContent() {
		final ScriptModuleContent stored = new ScriptModuleContent("sm-3");
		stored.setScript("stored");
		// The proxy implements both factory interfaces and answers only getScriptModuleContent,
		// with the stored content.
		IObjectFactory factory = (IObjectFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IObjectFactory.class, IDunesObjectFactory.class }, (proxy, method, args) -> {
					if (method.getName().equals("getScriptModuleContent")) {
						return stored;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		ScriptModule local = new ScriptModule(factory, "sm-3");
		local.initScriptModuleContent();
		// The local content is edited so the test can tell whether reloadFrom keeps it or reloads
		// it.
		local.getScriptModuleContent().setScript("edited");
		local.setName("old");
		// The remote copy has no factory, yet local must keep its own after the reload.
		ScriptModule remote = new ScriptModule(null, "sm-3");
		remote.setName("new");
		remote.setVersion("2.0.0");

		local.reloadFrom(remote);
		assertEquals("new", local.getName());
		assertEquals("2.0.0", local.getVersion());
		// The edited content is dropped and fetched again from the factory proxy, which gives the
		// stored script.
		assertEquals("stored", local.getScriptModuleContent().getScript());
		assertSame(factory, local.getFactory());
	}

	@Test
	public void delegateAttributeKeepsItsValueForItsValidity() {
		final int[] calls = { 0 };
		// With a validity of 60000 ms the delegate value is fetched once and then served from
		// cache until reset.
		DelegateAttribute att = new DelegateAttribute(60000L) {
			public Object getDelegateValue() {
				// The counter sits in an array so the anonymous class can increment it.
				return "v" + (++calls[0]);
			}
		};
		assertEquals("v1", att.getStringValue());
		assertEquals("v1", att.getStringValue());
		att.reset();
		// reset clears the cache, so the next read calls the delegate again.
		assertEquals("v2", att.getStringValue());

		// A negative validity turns caching off, so every read calls the delegate.
		DelegateAttribute always = new DelegateAttribute(-1L) {
			public Object getDelegateValue() {
				return "w" + (++calls[0]);
			}
		};
		// The counter is shared, so after the first attribute's two delegate calls it continues at
		// 3.
		assertEquals("w3", always.getStringValue());
		assertEquals("w4", always.getStringValue());
	}

	/**
	 * Creates a keystore holding a self certificate named by cn, in a new temp directory with a
	 * fixed password.
	 */
	private static KeyStoreManager newKeyStore(String cn) throws Exception {
		File dir = Files.createTempDirectory("ks").toFile();
		dir.deleteOnExit();
		KeyStoreManager ksm = new KeyStoreManager(new SimplePasswordSource("secret"),
				new FileDatasource(new File(dir, "keystore").getPath()));
		// X509Name is the BouncyCastle distinguished-name type; the CN value becomes the owner
		// title checked later.
		ksm.create(new X509Name("CN=" + cn + ",O=Test"));
		return ksm;
	}

	/**
	 * A factory keeping content signatures by content id.
	 */
	private static IDunesObjectFactory signatureStore(final Map<String, ContentSignature> store) {
		// Signature lookups and writes go to the map; insert returns the stored signature, update
		// returns null, and any other method throws.
		return (IDunesObjectFactory) Proxy.newProxyInstance(DunesModelTest.class.getClassLoader(),
				new Class[] { IDunesObjectFactory.class }, (proxy, method, args) -> {
					if (method.getName().equals("getContentSignature")) {
						// args[0] is the content id, which is the map's key.
						return store.get(args[0]);
					}
					if (method.getName().equals("insertContentSignature") || method.getName().equals("updateContentSignature")) {
						ContentSignature sig = (ContentSignature) args[0];
						store.put(sig.getDunesObjectId(), sig);
						return method.getName().startsWith("insert") ? sig : null;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	public void signedContentChecksWithTheSignerCertificateOnly() throws Exception {
		KeyStoreManager ksm = newKeyStore("server1");
		ContentSignatureHelper helper = new ContentSignatureHelper(ksm);
		Map<String, ContentSignature> store = new HashMap<String, ContentSignature>();
		ScriptModuleContent content = new ScriptModuleContent(null, "c-1");
		content.setScript("System.log('signed');");

		// The store is empty, so signing inserts a new signature under the content id.
		helper.signContent(content, signatureStore(store), true);
		ContentSignature sig = store.get("c-1");
		assertNotNull(sig);
		// The owner recorded on the signature is the keystore's own name.
		assertEquals(ksm.getSelfName(), sig.getSignatureOwner());
		// The owner title resolves to the CN of the signing certificate.
		assertEquals("server1", DunesObjectContentHolderHelper.getOwnerTitle(null, content));

		// Passes without an exception for the signer's certificate and unchanged data.
		helper.checkSignatureAndRaise(ksm.getSelfCertificate(), sig.getSignature(), content.getDataToSign());
		// Changed data, a certificate from another keystore and a null certificate each raise
		// DunesServerException.
		assertThrows(DunesServerException.class, () -> helper.checkSignatureAndRaise(ksm.getSelfCertificate(),
				sig.getSignature(), "System.log('changed');".getBytes()));
		assertThrows(DunesServerException.class, () -> helper.checkSignatureAndRaise(newKeyStore("other").getSelfCertificate(),
				sig.getSignature(), content.getDataToSign()));
		assertThrows(DunesServerException.class, () -> helper.checkSignatureAndRaise(null, sig.getSignature(), content.getDataToSign()));
	}

	@Test
	public void anExistingSignatureIsKeptUnlessReplaced() throws Exception {
		ContentSignatureHelper helper = new ContentSignatureHelper(newKeyStore("server2"));
		Map<String, ContentSignature> store = new HashMap<String, ContentSignature>();
		// A preset two-byte signature lets the test see whether it gets replaced.
		ContentSignature existing = new ContentSignature("s-1");
		existing.setDunesObjectId("c-2");
		existing.setSignature(new byte[] { 1, 2 });
		store.put("c-2", existing);
		ScriptModuleContent content = new ScriptModuleContent(null, "c-2");
		content.setScript("x");

		// With false the existing signature is left untouched.
		helper.signContent(content, signatureStore(store), false);
		assertArrayEquals(new byte[] { 1, 2 }, store.get("c-2").getSignature());

		helper.signContent(content, signatureStore(store), true);
		// With true the object stored back is the existing one, now carrying a new signature
		// longer than two bytes and an owner naming server2.
		assertSame(existing, store.get("c-2"));
		assertFalse(store.get("c-2").getSignature().length == 2);
		assertTrue(store.get("c-2").getSignatureOwner().contains("server2"));
	}

	@Test
	public void versionHistoryWithAnAmpersandInTheUserNameIsReadBack() {
		VersionHistory history = new VersionHistory(null);
		// The user name holds &, < and >, which must be escaped in the XML and restored on
		// reading.
		history.addVersionHistoryItem(new VersionHistoryItem("1.0.0", "first", "R&D <admin>"));

		VersionHistory read = VersionHistory.newWithXmlContent(history.getXmlContent());
		assertEquals(1, read.getVersionHistoryItems().size());
		assertEquals("R&D <admin>", read.getLastVersion().getUsername());
		assertEquals("1.0.0", read.getLastVersion().getVersion());
	}

	@Test
	public void aConfigurationElementHasNoContentSignature() {
		// A configuration element gets null instead of a content signature.
		assertNull(VersionableHelper.getContentSignatureForIVersionable(new ConfigurationElement("conf-1")));
	}

	@Test
	public void versionDiffListsVersionsInAscendingOrder() {
		// Local holds 1.0.0 and 1.0.2, and the other list holds 1.0.1.
		VersionHistory local = new VersionHistory(null);
		local.addVersionHistoryItem(new VersionHistoryItem("1.0.0", "a", "u"));
		local.addVersionHistoryItem(new VersionHistoryItem("1.0.2", "c", "u"));
		ArrayList<VersionHistoryItem> other = new ArrayList<VersionHistoryItem>();
		other.add(new VersionHistoryItem("1.0.1", "b", "u"));

		// Each pair is read from slot 0 when it is set, else from slot 1; the merged versions must
		// come out as 1.0.0, 1.0.1, 1.0.2, whichever side each came from.
		ArrayList<VersionHistoryItem[]> diff = local.generateDiffVersionHistoryItems(other);
		Vector<String> versions = new Vector<String>();
		for (VersionHistoryItem[] pair : diff) {
			versions.add((pair[0] != null ? pair[0] : pair[1]).getVersion());
		}
		assertEquals(Arrays.asList("1.0.0", "1.0.1", "1.0.2"), versions);
	}
}

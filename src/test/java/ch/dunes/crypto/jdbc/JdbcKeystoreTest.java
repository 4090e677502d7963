/*
 * Checks that the server keystore survives in a database across starts. An in-memory HSQLDB data
 * source is bound as java:/DunesDS in the test naming context. Two connections stand for two
 * server starts: the first finds no keystore and creates one, and the second finds it and loads
 * the same self certificate.
 */
package ch.dunes.crypto.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.ejb.util.TestNamingContextFactory;
import ch.dunes.mbean.util.DatasourceConnectionInternal;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.X509Name;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The server keystore kept in the database (java:/DunesDS), as the KeystoreWarden sets it up:
 * created once, then loaded by every later start.
 */
class JdbcKeystoreTest {

	/**
	 * The binding made by a test is removed so that it cannot leak into later tests.
	 */
	@AfterEach
	void clearNaming() {
		TestNamingContextFactory.clear();
	}

	@Test
	void keystoreCreatedOnceIsLoadedByTheNextStart() throws Exception {
		JDBCDataSource dataSource = new JDBCDataSource();
		// Both starts reach the same in-memory database through this name.
		dataSource.setUrl("jdbc:hsqldb:mem:keystoretest");
		dataSource.setUser("SA");
		dataSource.setPassword("");
		TestNamingContextFactory.bind("java:/DunesDS", dataSource);

		DatasourceConnectionInternal firstStart = new DatasourceConnectionInternal();
		JdbcKeystore store = new JdbcKeystore(firstStart);
		assertFalse(store.keyStoreExists());
		KeyStoreManager created = new KeyStoreManager(new SimplePasswordSource("dunesks"), store);
		assertTrue(created.create(new X509Name("CN=Server,O=Example")));
		// The first connection is closed before the second start, so the keystore the second start
		// finds must have been written to the database.
		firstStart.close();

		DatasourceConnectionInternal secondStart = new DatasourceConnectionInternal();
		JdbcKeystore stored = new JdbcKeystore(secondStart);
		assertTrue(stored.keyStoreExists());
		KeyStoreManager loaded = new KeyStoreManager(new SimplePasswordSource("dunesks"), stored);
		loaded.load();
		X509Certificate self = loaded.getSelfCertificate();
		assertNotNull(self);
		assertEquals(created.getSelfCertificate(), self);
		secondStart.close();
	}
}

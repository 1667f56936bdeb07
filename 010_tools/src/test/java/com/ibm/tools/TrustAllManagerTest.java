/*
 * Makes a self-signed RSA certificate for CN=localhost with the JDK's keytool in a temporary
 * PKCS12 store. It then requires TrustAllManager, built with null, to throw CertificateException
 * from checkServerTrusted for a chain holding only that certificate.
 */
package com.ibm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustAllManagerTest {
	@Test
	void selfSignedServerCertificateIsRefused(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("server.p12");
		// keytool is run from java.home so it matches the running JDK. Exit status 0 proves the
		// store was written before it is loaded.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", store.toString(), "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		X509Certificate cert = (X509Certificate) KeyStore.getInstance(store.toFile(), "changeit".toCharArray())
				.getCertificate("server");
		assertThrows(CertificateException.class,
				() -> new TrustAllManager(null).checkServerTrusted(new X509Certificate[] {cert}, "RSA"));
	}
}

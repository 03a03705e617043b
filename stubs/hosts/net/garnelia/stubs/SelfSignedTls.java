// Stands for the public certificates of the vendor's hosts: one self-signed key for 127.0.0.1 and localhost, made with the JDK's keytool and trusted by this JVM.
package net.garnelia.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes (once a JVM) a key store holding a self-signed key for 127.0.0.1 and localhost, gives the
 * servers an SSLContext with it, and makes this JVM trust it besides the usual CAs.
 */
public final class SelfSignedTls {
	private static final char[] PASSWORD = "stand-in".toCharArray();
	/** The JVM-wide system property that holds the key store's path once a sandbox has made it. */
	private static final String STORE_PROPERTY = "garnelia.standin.keystore";
	private static SSLContext serverContext;

	private SelfSignedTls() {
	}

	public static synchronized SSLContext serverContext() throws Exception {
		if (serverContext != null) return serverContext;
		// A test sandbox of its own (another @Config) loads this class again: it takes the key the JVM already has,
		// so the trust it sets keeps the servers of the other sandboxes trusted.
		if (System.getProperty(STORE_PROPERTY) == null) {
			File made = File.createTempFile("garnelia-standin", ".p12");
			made.delete();
			made.deleteOnExit();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
					"-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
					.redirectErrorStream(true).start();
			byte[] output = process.getInputStream().readAllBytes();
			if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + new String(output));
			System.setProperty(STORE_PROPERTY, made.getPath());
		}
		File store = new File(System.getProperty(STORE_PROPERTY));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		serverContext = context;
		trustInThisJvm((X509Certificate) keyStore.getCertificate("standin"));
		return serverContext;
	}

	/** The JVM's default trust becomes the system CAs plus the stand-in's certificate. */
	private static void trustInThisJvm(X509Certificate certificate) throws Exception {
		TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		system.init((KeyStore) null);
		final X509TrustManager systemTrust = (X509TrustManager) system.getTrustManagers()[0];

		KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
		own.load(null, null);
		own.setCertificateEntry("standin", certificate);
		TrustManagerFactory ownFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		ownFactory.init(own);
		final X509TrustManager ownTrust = (X509TrustManager) ownFactory.getTrustManagers()[0];

		X509TrustManager both = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
				systemTrust.checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
				try {
					ownTrust.checkServerTrusted(chain, authType);
				} catch (java.security.cert.CertificateException e) {
					systemTrust.checkServerTrusted(chain, authType);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return ownTrust.getAcceptedIssuers();
			}
		};
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, new TrustManager[] { both }, null);
		SSLContext.setDefault(client);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
	}
}

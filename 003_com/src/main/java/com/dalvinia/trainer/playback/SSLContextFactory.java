/*
 * Builds TLS SSLContext objects that use a GullibleX509TrustManager for peer certificates. The
 * server variant takes its key managers from the caller's factory, or none when the factory is
 * null. The browser variant loads per-target key material from the ServerCertificateManager
 * singleton. Both variants use the shared static SecureRandom, except the server path with a
 * factory, which creates a fresh one.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.net.ssl.GullibleX509TrustManager;
import com.aldelix.net.ssl.ServerCertificateManager;
import com.aldelix.util.DebugProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLContextFactory
{
	public static javax.net.ssl.SSLContext createServerSSLContext(KeyManagerFactory kmFactory)
			throws GeneralSecurityException, KeyManagementException
	{
		SSLContext sslContext = SSLContext.getInstance("TLS");

		GullibleX509TrustManager trustManager = new GullibleX509TrustManager();
		TrustManager[] trustManagers = new TrustManager[]
		{
			trustManager
		};

		// A null factory gives a context with no key managers of its own, so no local certificate
		// is configured here for the handshake.
		if (kmFactory != null)
		{
			sslContext.init(kmFactory.getKeyManagers(), trustManagers, new SecureRandom());
		}
		else
		{
			sslContext.init(null, trustManagers, _random);
		}
		return sslContext;
	}

	public static SSLContext createBrowserSSLContext(String auth_target)
			throws GeneralSecurityException, InterruptedException, IOException
	{
		TrustManager[] trusts = null;
		trusts = new TrustManager[]
		{
			new GullibleX509TrustManager()
		};

		ServerCertificateManager cert_g = ServerCertificateManager.getInstance();
		// The keystore is looked up by auth_target and opened with the manager's own password. The
		// key managers below unlock its keys with a separate fixed password.
		KeyStore keystore = cert_g.get(auth_target, cert_g.getPassword());

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keystore, "j9hi36".toCharArray());

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), trusts, _random);

		return ctx;
	}

	/**
	 * Read once at class load from the debug properties; nothing in this class reads it.
	 */
	public static boolean _debug_certificates = DebugProperties.getDebugState("SSLContextFactory.dump_certificates");

	/**
	 * Shared by every context built here without its own SecureRandom, so one generator is seeded
	 * and reused.
	 */
	private static SecureRandom _random = new SecureRandom();
}

/*
 * Builds AWS SDK clients for an account. EC2 async clients are cached per account, one with the
 * SDK's default retries and one with none, while each call for S3 gets a new client. Every client
 * takes its protocol, gzip and proxy settings from getClientConfig, which asks the default proxy
 * factory for a proxy to the account's EC2 endpoint. Cached EC2 clients share one thread pool and
 * are dropped when the account's properties or the proxy configuration change, so the next request
 * rebuilds them with current settings. Each cache map is guarded by synchronizing on the map
 * itself.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.AmazonEC2AsyncClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.util.PropertyMapListener;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Factory for creating properly configured Amazon EC2 SDK clients.
 */
public class Ec2ClientFactory {
	/**
	 * Returns the cached client with normal retries, creating it on first use; the whole lookup,
	 * build and put run under the CONNECTIONS lock, so concurrent callers for one account get the
	 * same instance.
	 */
	public static AmazonEC2Async getAsyncClient(AmazonConfiguration account) {
		synchronized (CONNECTIONS) {
			AmazonEC2AsyncClient connection = CONNECTIONS.get(account);
			if (connection == null) {
				AWSCredentials credentials = new BasicAWSCredentials(
						account.getAccessKeyId(), account.getSecretKey());
				try {
					connection = new AmazonEC2AsyncClient(
							credentials, getClientConfig(account), ASYNC_EXECUTOR_SERVICE);
				} catch (Error error) {
					Debug.log.out("Failure initializing EC2 support:", error);
					throw error;
				}
				connection.setEndpoint(account.getRegion().getHostname());
				// Any account property change drops the cached client, so the next call rebuilds
				// it with the new keys and region. The listener removes itself, and each account
				// has at most one such listener at a time.
				if (LISTENED.add(account)) {
					account.addPropertyMapListener(new PropertyMapListener() {
						public void propertyChanged(String name) {
							propertiesChanged();
						}

						public void propertiesChanged() {
							synchronized (CONNECTIONS) {
								CONNECTIONS.remove(account);
								LISTENED.remove(account);
							}
							account.removePropertyMapListener(this);
						}
					});
				}
				// The client is stored only after its endpoint is set, so no caller gets a client
				// pointing at the default endpoint.
				CONNECTIONS.put(account, connection);
			}
			return connection;
		}
	}

	/**
	 * @param fail_fast true for a client that reports a connection failure at once, without the
	 * retries of the shared client
	 * @return the cached client of the account for that retry behaviour
	 */
	public static AmazonEC2Async getAsyncClient(final AmazonConfiguration account, boolean fail_fast) {
		if (!fail_fast) {
			return getAsyncClient(account);
		}
		synchronized (FAIL_FAST_CONNECTIONS) {
			AmazonEC2AsyncClient connection = FAIL_FAST_CONNECTIONS.get(account);
			if (connection == null) {
				AWSCredentials credentials = new BasicAWSCredentials(
						account.getAccessKeyId(), account.getSecretKey());
				// A fresh ClientConfiguration comes from each getClientConfig call, so setting
				// zero retries here does not touch the shared client's settings.
				connection = new AmazonEC2AsyncClient(credentials,
						getClientConfig(account).withMaxErrorRetry(0), ASYNC_EXECUTOR_SERVICE);
				connection.setEndpoint(account.getRegion().getHostname());
				// Like the shared client, it is rebuilt after any change of the account.
				if (FAIL_FAST_LISTENED.add(account)) {
					account.addPropertyMapListener(new PropertyMapListener() {
						public void propertyChanged(String name) {
							propertiesChanged();
						}

						public void propertiesChanged() {
							synchronized (FAIL_FAST_CONNECTIONS) {
								FAIL_FAST_CONNECTIONS.remove(account);
								FAIL_FAST_LISTENED.remove(account);
							}
							account.removePropertyMapListener(this);
						}
					});
				}
				FAIL_FAST_CONNECTIONS.put(account, connection);
			}
			return connection;
		}
	}

	/**
	 * Not cached: each call builds a new S3 client with the same credentials and proxy settings,
	 * so nothing is rebuilt on an account change.
	 */
	public static AmazonS3 createNewS3Client(AmazonConfiguration account) {
		AmazonS3Client client;
		try {
			AWSCredentials credentials = new BasicAWSCredentials(account
					.getAccessKeyId(), account.getSecretKey());
			client = new AmazonS3Client(credentials, getClientConfig(account));
		} catch (Error error) {
			Debug.log.out("Failure initializing EC2 support:", error);
			throw error;
		}
		// The region comes from the account, not from the EC2 endpoint set on the EC2 clients.
		client.setRegion(com.amazonaws.regions.RegionUtils.getRegion(account.getRegion().getAWSRegion()));
		return client;
	}

	private static ClientConfiguration getClientConfig(AmazonConfiguration account) {
		ClientConfiguration proxyconfig = new ClientConfiguration();
		if(SECURE) {
			proxyconfig.setProtocol(Protocol.HTTPS);
		} else {
			proxyconfig.setProtocol(Protocol.HTTP);
		}

		proxyconfig.setUseGzip(true);
		
		iProxyAddressFactory proxy = ProxyAddressFactoryFactory.createDefault();
		String host = account.getRegion().getHostname();
		String url = (SECURE? "https://": "http://") + host + "/";
		try {
			// A null answer leaves the config without a proxy host, so the SDK connects directly.
			String proxy_host_port = proxy.getProxyAddressAndPort(host, url);
			if (proxy_host_port != null) {
				proxyconfig.setProxyHost(HostHeaderParser.getHost(proxy_host_port));
				proxyconfig.setProxyPort(HostHeaderParser.getPort(proxy_host_port,
						false));
			}
		} catch (Exception ex) {
			Debug.log.out("Ec2ClientFactory - error in proxy lookup:", ex);
		}
		
		// Proxy credentials are applied even when the address lookup failed or returned null.
		FixedIdentity proxy_identity = proxy.getProxyCredentials();
		if (proxy_identity != null) {
			proxyconfig.setProxyUsername(proxy_identity.getUsername());
			proxyconfig.setProxyPassword(proxy_identity.getPassword());
			proxyconfig.setProxyDomain(proxy_identity.getDomain());
			proxyconfig.setProxyWorkstation(proxy_identity.getWorkstation());
		}
		return proxyconfig;
	}

	/**
	 * Weak keys let an account that is no longer referenced elsewhere drop its cached client.
	 */
	static final Map<AmazonConfiguration, AmazonEC2AsyncClient> CONNECTIONS =
		new WeakHashMap<AmazonConfiguration, AmazonEC2AsyncClient>();

	/** The clients without retries, kept like CONNECTIONS. */
	static final Map<AmazonConfiguration, AmazonEC2AsyncClient> FAIL_FAST_CONNECTIONS =
		new WeakHashMap<AmazonConfiguration, AmazonEC2AsyncClient>();

	/** Accounts with a registered listener for CONNECTIONS; guarded by the lock on CONNECTIONS. */
	private static final Set<AmazonConfiguration> LISTENED =
		Collections.newSetFromMap(new WeakHashMap<AmazonConfiguration, Boolean>());

	/** Accounts with a registered listener for FAIL_FAST_CONNECTIONS; guarded by its lock. */
	private static final Set<AmazonConfiguration> FAIL_FAST_LISTENED =
		Collections.newSetFromMap(new WeakHashMap<AmazonConfiguration, Boolean>());

	/**
	 * Shared by every EC2 client of both caches; it starts with one core thread, lets threads
	 * beyond it idle for two minutes before ending, and names them with the ec2- prefix.
	 */
	private static final ExecutorService ASYNC_EXECUTOR_SERVICE;
	static {
		SimpleThreadFactory thread_factory = new SimpleThreadFactory();
		thread_factory.setThreadGroup(ThreadUtils.getWpiUtilsGroup());
		thread_factory.setThreadNamePrefix("ec2-");
		ASYNC_EXECUTOR_SERVICE = new ThreadPoolExecutor(1, 8, 2L,
				TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
				thread_factory);
	}

	private static final boolean SECURE = true;

	static {
		ProxyConfigurationManager.getInstance()
				.addProxyConfigurationChangeListener(
						new ProxyConfigurationChangeListener() {
							@Override
							public void proxyConfigurationChanged(
									BrowserProxySettings newSettings)
									throws InvalidProxyConfigurationException {
								synchronized (CONNECTIONS) {
									// Only the clients are dropped; the LISTENED sets are kept, so
									// the account listeners stay registered and a rebuilt client
									// does not add a second one.
									CONNECTIONS.clear();
								}
								// The two locks are taken one after the other, never nested.
								synchronized (FAIL_FAST_CONNECTIONS) {
									FAIL_FAST_CONNECTIONS.clear();
								}
							}
						});
	}
}

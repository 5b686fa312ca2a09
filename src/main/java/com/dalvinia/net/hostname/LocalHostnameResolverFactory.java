/*
 * Assembles the application's hostname resolver factory: a network factory, wrapped by a
 * hosts-file reader when a hosts file exists, then optionally by load-balancing and per-VU caching
 * layers. The assembled factory is cached. On each resolver request it is rebuilt if the hosts
 * file's modification time, the three caching preferences or the lookup TTL preference have
 * changed.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

public class LocalHostnameResolverFactory extends AbstractHostnameResolverFactory
{
	@Override
	protected synchronized HostnameResolver constructResolver()
	{
		try
		{
			URL hostsfile = HostFileReader.HOSTS_FILE.getSource();
			if (hostsfile != null)
			{
				java.net.URLConnection hostconnect = hostsfile.openConnection();
				long filemod = hostconnect.getLastModified();
				// For file URLs with a known time, the connection's input stream is closed right
				// after the time is read.
				if (filemod != 0 && "file".equals(hostsfile.getProtocol()))
					hostconnect.getInputStream().close();
				// Any change discards the cached factory, including a change to 0 when the time is
				// unknown.
				if (filemod != _last_hostfile_load)
				{
					_last_hostfile_load = filemod;
					_sub_factory = null;
				}
			}
		}
		catch (IOException ex)
		{
			com.aldelix.util.Debug.log.out("LocalHostnameResolverFactory - unable to read lastmodified from hosts file", ex);
			// Unreadable metadata forces a rebuild on this call.
			_sub_factory = null;
		}
		
		com.aldelix.trainer.model.SystemProperties sysprops = com.aldelix.trainer.model.SystemProperties.getInstance();
		boolean[] userprefs = { sysprops.getPerVuHostnameCache(),
				sysprops.getHostnameLoadBalancing(), sysprops.getPerVuHostnameCacheCheckExpirations() };
		// On the first call the stored array is null, so the factory is always built once; the TTL
		// check below works the same way.
		if (!Arrays.equals(userprefs, _last_user_pref_props))
		{
			_last_user_pref_props = userprefs;
			_sub_factory = null;
		}
		
		Duration ttlpref = sysprops.getHostnameLookupTTL();
		if (!ttlpref.equals(_last_hostname_default_ttl))
		{
			_last_hostname_default_ttl = ttlpref;
			_sub_factory = null;
		}
		
		if (_sub_factory == null)
			_sub_factory = createTransferrableFactory();
				
		// Each call returns a new resolver from the shared cached factory.
		return _sub_factory.createResolver();
	}
	
	public static TransferableResolverFactory createTransferrableFactory()
	{
		TransferableResolverFactory resolver = createDefaultFactory();
		
		com.aldelix.trainer.model.SystemProperties sysprops = com.aldelix.trainer.model.SystemProperties.getInstance();
		if (sysprops.getPerVuHostnameCache())
		{
			if (sysprops.getHostnameLoadBalancing())
			{
				// Load balancing needs the caching layer; an existing caching layer is reused
				// rather than wrapped again.
				if (!(resolver instanceof CachingHostnameResolverFactory))
					resolver = new CachingHostnameResolverFactory(resolver, Collections.emptyMap());
				CachingHostnameResolverFactory cachedresolver = (CachingHostnameResolverFactory)resolver;
				cachedresolver.setLoadBalancing(true);
			}

			PerVuCachingResolverFactory pervuresolver = new PerVuCachingResolverFactory(resolver, true);
			resolver = pervuresolver;

			if (!sysprops.getPerVuHostnameCacheCheckExpirations())
				pervuresolver.setOverrideTTL(new Duration(Long.MAX_VALUE, Duration.Unit.HOURS));
		}

		return resolver;
	}
	
	private long _last_hostfile_load = 0;
	private boolean[] _last_user_pref_props;
	private Duration _last_hostname_default_ttl;
	
	private HostnameResolverFactory _sub_factory = null;
	
	private static TransferableResolverFactory createDefaultFactory()
	{
		NetworkHostnameResolverFactory netresolver = new NetworkHostnameResolverFactory();
		netresolver.setDefaultTTL(com.aldelix.trainer.model.SystemProperties.getInstance().getHostnameLookupTTL());
		
		try
		{
			URL hostfile = HostFileReader.HOSTS_FILE.getSource();
			if (hostfile == null)
				return netresolver;

			Reader reader = new BufferedReader(com.aldelix.net.StreamUtils.openTextStream(hostfile));
			try
			{
				HostFileReader hfr = new HostFileReader(reader, netresolver);
				// The hosts-file reader is given the network factory and builds the factory
				// returned here.
				return hfr.createFactory();
			}
			finally
			{
				// Closed whether or not reading the hosts file succeeds.
				reader.close();
			}
		}
		catch (IOException ex)
		{
			com.aldelix.util.Debug.log.out("LocalHostnameResolverFactory.createDefaultResolver - error reading hosts file", ex);
			// Any read failure falls back to the plain network factory.
			return netresolver;
		}
	}
	
	public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory();
}

/*
 * Returns resolvers from a cached sub-factory and rebuilds it whenever the hosts file's
 * modification time, the load-balancing setting or the IPv6 filter setting differs from the last
 * call. The sub-factory is built over a NetworkHostnameResolver, with the hosts file's entries
 * layered on top when the file exists and reads cleanly. It is then wrapped for load balancing or
 * held in a BasicResolverFactory. createResolver is synchronized, so the checks and a rebuild
 * happen as one step.
 */
package com.dalvinia.net.hostname;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Singleton class used to get DNS Resolver objects.  Checks the hosts file before initializing a DNS Resolver, to allow
 * manual hostname specifications. Reads EOL delimited host file entries, of the form:
 * <pre>address canonical_hostname [aliases...]</pre>
 * or:
 * <pre>hostname address [address...], hostname address [address...]...</pre>
 */
public class LocalHostnameResolverFactory implements HostnameResolverFactory
	{
	public synchronized HostnameResolver createResolver()
		{
		// File.lastModified gives 0 for a missing file, which matches the initial 0, so an absent
		// file does not force a rebuild on the first call.
		long last_modified = HostFileReader.HOSTS_FILE.getFile().lastModified() ;
		if (last_modified != _last_hostfile_load)
			{
			_last_hostfile_load = last_modified ;
			_sub_factory = null ; // reset preference
			}

		final boolean load_balanced = SystemProperties.getInstance().getHostnameLoadBalancing() ;
		if (_load_balanced != load_balanced)
			{
			_load_balanced = load_balanced ;
			_sub_factory = null ; // reset preference
			}

		final Boolean ipv6_filter_preference = SystemProperties.getInstance().getFilterIp6Addresses() ;
		// A null preference is a valid state: NetworkHostnameResolver then probes for IPv6 support
		// itself.
		if (!Utils.equal (_ip6_filter_preference, ipv6_filter_preference))
			{
			_ip6_filter_preference = ipv6_filter_preference ;
			_sub_factory = null ;
			}

		// The new factory reads the settings again itself rather than using the values compared
		// above.
		if (_sub_factory == null) _sub_factory = createTransferrableFactory() ;
		return _sub_factory.createResolver() ;
		}

	public static HostnameResolverFactory createTransferrableFactory()
		{
		HostnameResolver resolver = createDefaultResolver() ;

		if (SystemProperties.getInstance().getHostnameLoadBalancing())
			{
			// Without hosts file entries the default resolver is the plain network resolver, so it
			// is wrapped here, because the load-balanced factory needs a shared cache table.
			if (!(resolver instanceof SharedCacheHostnameResolver))
				resolver = new SharedCacheHostnameResolver (resolver) ;
			return new LoadBalancedResolverFactory ((SharedCacheHostnameResolver) resolver) ;
			}

		return new BasicResolverFactory (resolver) ;
		}

	private long _last_hostfile_load = 0 ;
	private boolean _load_balanced = false ;
	private Boolean _ip6_filter_preference ;

	private HostnameResolverFactory _sub_factory = null ;

	public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory() ;

	private static HostnameResolver createDefaultResolver()
		{
		NetworkHostnameResolver sys_resolver = new NetworkHostnameResolver() ;
		try
			{
			File resource = HostFileReader.HOSTS_FILE.getFile() ;
			// With no hosts file, the network resolver is used alone.
			if (!resource.exists()) return sys_resolver ;

			Reader reader = new BufferedReader (new FileReader (resource)) ;
			try
				{
				HostFileReader reader2 = new HostFileReader (reader, sys_resolver) ;
				return reader2.createResolver() ;
				}
			finally { reader.close() ; }
			}
		catch (IOException e)
			{
			// Any read or parse error discards the partial table and falls back to plain network
			// resolution.
			Debug.log.out ("LocalHostnameResolverFactory.createDefaultResolver - error reading hosts file", e) ;
			return sys_resolver ;
			}
		}
	}

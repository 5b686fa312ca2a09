package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The caching resolver factory builds a CachingResolver that has a number of
 * static records inserted. Static records will override entries in the factories
 * parent.
 * 
 * The factory may allow address rotation by entry and it may set the defaults
 * for several behaviors if the caching resolver has no override.
 */
public class CachingHostnameResolverFactory extends AbstractHostnameResolverFactory implements ChainedResolverFactory, TransferableResolverFactory, Serializable
{
	CachingHostnameResolverFactory(final TransferableResolverFactory parent)
	{
		// Starts with an empty mutable map that addRecord fills.
		this(parent, new HashMap<String, List<InetAddress>>());
	}

	CachingHostnameResolverFactory(final TransferableResolverFactory parent, final Map<String, List<InetAddress>> addressmap)
	{
		if (parent == null)
			throw new NullPointerException("parent");
		_parent_factory = parent;

		if (addressmap == null)
			throw new NullPointerException("address map");
		_address_map = addressmap;
	}

	// instance methods

	public boolean addRecord(String hostname, final Collection<InetAddress> addresses)
	{
		// Keys are lowercased to match CachingResolver, which lowercases every name before using
		// it as a key.
		hostname = hostname.toLowerCase();
		// Addresses that cannot be converted are dropped. If none remain, the map is left
		// untouched and false is returned.
		final List<InetAddress> converted = convert(hostname, addresses);
		if (converted.isEmpty())
			return false;

		final Collection<InetAddress> existing = _address_map.get(hostname);
		// Addresses already stored for the name stay first, and the new ones follow. Duplicates
		// are kept.
		if (existing != null)
			converted.addAll(0, existing);

		_address_map.put(hostname, converted);
		return true;
	}

	private static List<InetAddress> convert(final String hostname, final Collection<InetAddress> addresses)
	{
		final List<InetAddress> converted = new ArrayList<InetAddress>(addresses.size());
		for (final InetAddress addy : addresses)
		{
			try
			{
				// getByAddress with raw bytes does no lookup. It only attaches this hostname to
				// the address.
				converted.add(InetAddress.getByAddress(hostname, addy.getAddress()));
			}
			catch (final UnknownHostException uhe)
			{
				Debug.log.out("CachingHostnameResolverFactory.convert() - unable to rename entry " + addy, uhe);
			}
		}
		return converted;
	}

	// configuration methods

	/**
	 * Rotate the contents of each entry, so that each resolver will begin
	 * with a different address
	 */
	public void setLoadBalancing(final boolean loadbalancing)
	{
		_load_balancing = loadbalancing;
	}

	public void setRefreshPermitted(final boolean permit)
	{
		_permit_refresh = permit;
	}

	// inherited methods

	@Override
	public HostnameResolverFactory getParentFactory()
	{
		return _parent_factory;
	}

	@Override
	protected HostnameResolver constructResolver()
	{
		// Every call builds a new CachingResolver over a new parent resolver and gives it its own
		// record per name. Rotating one resolver's record leaves the others unchanged.
		final CachingResolver resolver = new CachingResolver(_parent_factory.createResolver(), _load_balancing, _permit_refresh, null);
		for (final Map.Entry<String, List<InetAddress>> me : _address_map.entrySet())
		{
			final Collection<InetAddress> addys = me.getValue();
			resolver.setRecord(me.getKey(), new HostnameRecord(addys.toArray(new InetAddress[addys.size()]), null));
		}
		return resolver;
	}

	@Override
	public TransferableResolverFactory prepareForLoadEngine()
	{
		final Map<String, List<InetAddress>> addressmap;
		if (_load_balancing)
		{
			// if we are performing load balancing, we want to rotate the
			// elements of each record so that a different address is first
			// for each load engine. We use a shallow map and change the value
			// contents.
			addressmap = new HashMap<String, List<InetAddress>>(_address_map);
			// setValue writes into this factory's map, while the copy still holds the previous
			// lists. With [a, b, c], the returned factory gets [a, b, c] and this one keeps [b, c,
			// a] for the next call.
			for (final Map.Entry<String, List<InetAddress>> me : _address_map.entrySet())
			{
				final List<InetAddress> ips = me.getValue();
				final int size = ips.size();
				if (size <= 1) // no point in rotating 1 (or no) element(s)
					continue;

				final List<InetAddress> rotated = new ArrayList<InetAddress>(size);
				rotated.addAll(ips.subList(1, size));
				rotated.add(ips.get(0));
				me.setValue(rotated);
			}
		}
		else
		{
			// Without load balancing, the map is shared with the new factory, not copied.
			addressmap = _address_map;
		}

		// The parent is prepared as well, and both settings are carried over.
		final CachingHostnameResolverFactory factory = new CachingHostnameResolverFactory(_parent_factory.prepareForLoadEngine(), addressmap);
		factory.setLoadBalancing(_load_balancing);
		factory.setRefreshPermitted(_permit_refresh);
		return factory;
	}

	// static methods

	public static CachingResolver createSingleEntryResolver(final String hostname, final InetAddress... addys)
	{
		// Names other than this one go to a parent that cannot resolve them. Rotation and refresh
		// are off.
		final CachingResolver resolver = new CachingResolver(UnresolvableHostnameResolver.INSTANCE, false, false, null);
		resolver.setRecord(hostname.toLowerCase(), new HostnameRecord(addys, null));
		return resolver;
	}

	// data members
	private final Map<String, List<InetAddress>> _address_map;
	private boolean _load_balancing;
	private boolean _permit_refresh = true;
	private final TransferableResolverFactory _parent_factory;

	private static final long serialVersionUID = 2;
}

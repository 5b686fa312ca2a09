package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;

import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A host name.
 * 
 * This class normalizes UTF-8 host names into a punycode representation.
 *
 * Throughout the Hostname class and its descendants, IP addresses may appear as
 * part of a string because we have no insight as to whether or not a user wants
 * to use an IP address.
 * 
 */
public abstract class Hostname implements Comparable<Hostname>
{
	/**
	 * Creates a hostname instance. Punycode will be applied to the string while validating.
	 * The actual class used will be based on a heuristic that is accurate in a majority
	 * of cases, but not all cases.
	 * 
	 * @param name a URI ASCII portion.
	 * @return the marshalled hostname in the correct subclass
	 * @throws InvalidHostnameException if the hostname cannot be parsed.
	 */
	public static Hostname parse(final String name) throws InvalidHostnameException
	{
		final String punyname;
		try
		{
			// Converts unicode labels to their ASCII form. Input that IDN rejects becomes an
			// InvalidHostnameException.
			punyname = IDN.toASCII(name);
		}
		catch(final IllegalArgumentException iae)
		{
			final InvalidHostnameException ihe =new InvalidHostnameException(name);
			ihe.initCause(iae);
			throw ihe;
		}

		UnknownHostException cause = null;
		// Checks run literal, then local, then qualified, and the first match wins. A string that
		// only looks literal falls through to the other checks.
		if (LiteralAddress.isLiteralAddress(punyname))
		{
			try
			{
				return new LiteralAddress(punyname);
			}
			catch (final UnknownHostException uhe)
			{
				// ignore because a string can appear to be an IP address without being one.
				cause = uhe;
				Debug.log.out("Hostname appeared literal, but parser failed. Will parse as non-literal: " + name, uhe);
			}
		}
		
		if (LocalHostname.isLocalHostname(punyname))
			return new LocalHostname(punyname);
		
		if (QualifiedHostname.isQualifiedHostname(punyname))
			return new QualifiedHostname(punyname);
			
		final InvalidHostnameException ihe = new InvalidHostnameException(name);
		// When nothing matched, the literal parse failure is kept as the cause.
		if (cause != null)
			ihe.initCause(cause);
		throw ihe;
	}

	Hostname(final String punycodename)
	{
		if (punycodename == null)
			throw new NullPointerException("Punycode Name");
		_punycode_name = punycodename;
	}

	Hostname(final String unicodename, final String punycodename)
	{
		this(punycodename);
		_unicode_name = unicodename;
	}

	// instance methods

	public synchronized String getDisplayName()
	{
		// The display form is computed once and cached. Names built with the two-argument
		// constructor keep the unicode form they were given.
		if (_unicode_name == null)
			_unicode_name = IDN.toUnicode(_punycode_name);
		return _unicode_name;
	}

	public String getPunycodeValue()
	{
		return _punycode_name;
	}

	// inherited methods

	@Override
	public String toString()
	{
		return getPunycodeValue();
	}

	@Override
	public int hashCode()
	{
		// Lowercased to agree with equalsIgnoreCase in equals.
		return getPunycodeValue().toLowerCase().hashCode() ^ Hostname.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
			return true;

		if (!(obj instanceof Hostname))
			return false;

		final Hostname that = (Hostname) obj;
		// The subclass is ignored, so two Hostnames with the same punycode string are equal
		// whichever heuristic built them.
		return this.getPunycodeValue().equalsIgnoreCase(that.getPunycodeValue());
	}

	/**
	 * 
	 * @param resolver the resolver to use
	 * @param port the IP port of the socket address
	 * @param resolve true converts name to address. False creates unresolved (resolves later) instance
	 * @return the socket address for this hostname and port
	 * @throws UnknownHostException if resolving and the resolver cannot find the host
	 */
	public InetSocketAddress toSocketAddress(final HostnameResolver resolver, final int port, final boolean resolve) throws UnknownHostException
	{
		final String punycode = getPunycodeValue();
		
		// No lookup happens now. The punycode name is resolved later by whoever uses the address.
		if (!resolve)
			return InetSocketAddress.createUnresolved(punycode, port);
		
		final InetAddress address = resolver.getAddress(punycode);
		return new InetSocketAddress(address, port);
	}

	/**
	 * builds a collection of all of the known hosts this hostname appears to refer to.
	 * 
	 * The resolved addresses come first, in the order the resolver returns them,
	 * followed by an unresolved address. If the hostname cannot be resolved, only
	 * the unresolved address is returned.
	 */
	public Set<InetSocketAddress> toAllSocketAddresses(final HostnameResolver resolver, final int port)
	{
		final String punycode = getPunycodeValue();
		// Keeps the resolver's order and drops duplicate socket addresses. The unresolved address
		// differs from every resolved one, so it is always last.
		final Set<InetSocketAddress> results = new LinkedHashSet<InetSocketAddress>();
		try
		{
			// Only UnknownHostException is absorbed. Any other exception from the resolver
			// propagates.
			for (final InetAddress addy : resolver.getAddresses(punycode))
				results.add(new InetSocketAddress(addy, port));
		}
		catch (final UnknownHostException uhex)
		{
			// unknown host, this is OK
		}
		results.add(InetSocketAddress.createUnresolved(punycode, port));

		return results;
	}

	// static methods
	
	/**
	 * @return 0 if classes are same type, negative if a sorts before b, positive if after.
	 * Comparison follows list order, so it can be easily modified.
	 */
	protected static int compareType(final Hostname a, final Hostname b)
	{
		// A class missing from the list gets -1 and sorts before all listed ones. For example,
		// LiteralAddress against QualifiedHostname gives 0 - 2 = -2.
		final int pa = TYPE_SORT_PRIORITY.indexOf(a.getClass());
		final int pb = TYPE_SORT_PRIORITY.indexOf(b.getClass());
		return pa - pb;
	}
	
	// data members

	private String _unicode_name;
	private final String _punycode_name;

	private static final List<Class<? extends Hostname>> TYPE_SORT_PRIORITY;
	
	static
	{
		TYPE_SORT_PRIORITY = new ArrayList<Class<? extends Hostname>>(2);
		TYPE_SORT_PRIORITY.add(LiteralAddress.class);
		TYPE_SORT_PRIORITY.add(LocalHostname.class);
		TYPE_SORT_PRIORITY.add(QualifiedHostname.class);
	}
}

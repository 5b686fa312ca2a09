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
 * Represents a hostname or IP address. The concrete subclasses represent the
 * distinct types of hostnames that can be possible on a network.
 */
public abstract class Hostname
implements Comparable<Hostname>
{
	/**
	 * Obtain a hostname from a string representation.
	 *
	 * @param name the string to parse into a hostname
	 * @return the parsed hostname
	 * @throws InvalidHostnameException if the specified hostname cannot be parsed
	 *		as a hostname
	 */
	public static Hostname parse(String name)
	throws InvalidHostnameException
	{
		// Unicode names are converted to their ASCII punycode form first, so all type checks below
		// see only ASCII.
		String punyname;
		try
		{
			punyname = IDN.toASCII(name);
		}
		catch(IllegalArgumentException iae)
		{
			// the name could not be converted to punycode
			InvalidHostnameException ihe = new InvalidHostnameException(name);
			ihe.initCause(iae);
			throw ihe;
		}

		// Holds a failed literal parse so that it becomes the cause if no other form matches
		// either.
		UnknownHostException cause = null;
		// first, see if this is an IP address, since they are easy to detect
		//	and have high overhead validation.
		if(LiteralAddress.isLiteralAddress(punyname))
		{
			// the whole name looks like a literal address, but the parsing
			//	will basically validate everything (whereas isLiteralAddress()
			//	just does a quick-scan of the string to validate it).
			try
			{
				return new LiteralAddress(punyname);
			}
			catch(UnknownHostException uhe)
			{
				cause = uhe;
				Debug.log.out("Hostname appeared literal, but parser " +
					"failed. Will parse as non-literal: " + name, uhe);
				// fall through to the test functions below
			}
		}

		// Tried before the qualified check, so a name that matches both becomes a LocalHostname.
		if(LocalHostname.isLocalHostname(punyname))
		{
			return new LocalHostname(punyname);
		}

		if(QualifiedHostname.isQualifiedHostname(punyname))
		{
			return new QualifiedHostname(punyname);
		}

		InvalidHostnameException ihe = new InvalidHostnameException(name);
		if(cause != null)
		{
			ihe.initCause(cause);
		}
		throw ihe;
	}

	Hostname(String punycodename)
	{
		if(punycodename == null)
		{
			throw new NullPointerException("Punycode Name");
		}
		this._punycode_name = punycodename;
	}

	/**
	 * A Unicode name supplied here spares the lazy conversion in getDisplayName().
	 */
	Hostname(String unicodename, String punycodename)
	{
		this(punycodename);
		this._unicode_name = unicodename;
	}

	/**
	 * Synchronized because the Unicode name is computed lazily and cached in a mutable field.
	 */
	public synchronized String getDisplayName()
	{
		if(this._unicode_name == null)
		{
			this._unicode_name = IDN.toUnicode(this._punycode_name);
		}
		return this._unicode_name;
	}

	/**
	 * Gets the native representation, encoded in punycode, for this hostname.
	 * Punycode, while barely understandable, will support all the same wild
	 * chars that are used in hostnames around the world, only in terms that
	 * are understood by systems built to handle older ASCII based hostnames.
	 * The punycode form for this hostname is also how it can be used on
	 * runtime systems like the JVM.
	 *
	 * @return the Punycode representation of the name
	 */
	public String getPunycodeValue()
	{
		return this._punycode_name;
	}

	/**
	 * Gets a string representation of the name, which is its punycode value.
	 *
	 * @return The punycode value of the name.
	 */
	@Override
	public String toString()
	{
		return getPunycodeValue();
	}

	/**
	 * Gets a hash code based on the case-insensitive punycode value,
	 * independently of the concrete subclass of this instance.
	 *
	 * @return The hashcode of this object.
	 */
	@Override
	public int hashCode()
	{
		// Lowercasing keeps the hash consistent with equalsIgnoreCase in equals(). The class term
		// is the same for every subclass, so equal names of different types hash alike.
		return getPunycodeValue().toLowerCase().hashCode() ^
			Hostname.class.hashCode();
	}

	/**
	 * Allows for equals checks to be performed between Hostname objects
	 * independently of their concrete subclasses.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
		{
			return true;
		}
		else
		if(!(obj instanceof Hostname))
		{
			return false;
		}
		Hostname that = (Hostname)obj;
		return this.getPunycodeValue().equalsIgnoreCase(that.getPunycodeValue());
	}

	/**
	 * With resolve false, no lookup is made and the address carries only the punycode name.
	 */
	public InetSocketAddress toSocketAddress(HostnameResolver resolver,
		int port, boolean resolve)
	throws UnknownHostException
	{
		final String punycode = getPunycodeValue();
		if(!resolve)
		{
			return InetSocketAddress.createUnresolved(punycode, port);
		}
		else
		{
			InetAddress address = resolver.getAddress(punycode);
			return new InetSocketAddress(address, port);
		}
	}

	/**
	 * Resolved addresses come first, in resolver order, and the unresolved form is always last; if
	 * resolution fails, the set holds only the unresolved address.
	 */
	public Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver resolver,
		int port)
	{
		final String punycode = getPunycodeValue();
		Set<InetSocketAddress> results = new LinkedHashSet<InetSocketAddress>();
		try
		{
			InetAddress[] addresses = resolver.getAddresses(punycode);
			for(InetAddress addy : addresses)
			{
				results.add(new InetSocketAddress(addy, port));
			}
		}
		catch(UnknownHostException uhe)
		{
			// ignored, the unresolved address will be added before this method
			//	returns
		}
		results.add(InetSocketAddress.createUnresolved(punycode, port));
		return results;
	}

	/**
	 * Orders literal addresses first, then local names, then qualified names. A class not in the
	 * list gets index -1 and sorts ahead of literals.
	 */
	protected static int compareType(Hostname a, Hostname b)
	{
		int pa = TYPE_SORT_PRIORITY.indexOf(a.getClass());
		int pb = TYPE_SORT_PRIORITY.indexOf(b.getClass());
		return pa - pb;
	}

	private static final List<Class<? extends Hostname>> TYPE_SORT_PRIORITY;
	static
	{
		TYPE_SORT_PRIORITY = new ArrayList<Class<? extends Hostname>>(2);
		TYPE_SORT_PRIORITY.add(LiteralAddress.class);
		TYPE_SORT_PRIORITY.add(LocalHostname.class);
		TYPE_SORT_PRIORITY.add(QualifiedHostname.class);
	}

	private final String _punycode_name;
	private String _unicode_name;
}

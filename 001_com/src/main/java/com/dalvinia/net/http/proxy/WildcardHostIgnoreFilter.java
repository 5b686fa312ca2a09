package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WildcardHostIgnoreFilter implements iProxyIgnoreCalculator, Serializable
{
	/**
	 * Creates a new WildcardHostIgnoreFilter that examines a wildcard 
	 * expression to decide whether or not to ignore proxying.
	 * <br>It considers <code>*</code> to match any run of characters. A host is
	 * ignored if either its name or its resolved IP address matches the expression.
	 * <br>Whether the expression begins or ends with a wildcard determines whether
	 * the start or end of the host must match literally.
	 * <p>
	 * @param wildcard The wildcard string to parse
	 * @param wild_end_override Override the endpoint match type
	 */
	public WildcardHostIgnoreFilter(String wildcard, Boolean wild_end_override)
	{
		// Normalize into a single wildcard
		wildcard = wildcard.replaceAll("\\*+", "*");
		
		// Parts are the literal runs between wildcards. Because of the replaceAll above, no part
		// is ever empty. The wildcard argument must not be null.
		List<String> parts = new ArrayList<String>(4);
		boolean leading_wild = false;
		boolean trailing_wild = false;

		if (wildcard.length() != 0)
		{
			leading_wild = wildcard.charAt(0) == '*';
			int prev_idx = -1;

			if (leading_wild)
			{
				// Skip wildcards at the beginning of the string
				++prev_idx;
			}

			int nxt_idx;
			// The pre-increment moves past the '*' before each search, even on the final failed
			// one. Afterwards prev_idx equals the length only when the expression ends in '*'.
			// Example: "a*b*" gives parts "a" and "b", and prev_idx is 4, so trailing_wild is
			// true.
			while ((nxt_idx = wildcard.indexOf('*', ++prev_idx)) >= 0)
			{
				parts.add(wildcard.substring(prev_idx, nxt_idx));
				prev_idx = nxt_idx;
			}

			trailing_wild = prev_idx == wildcard.length();
			if (!trailing_wild)
			{
				parts.add(wildcard.substring(prev_idx));
			}
		}

		if (parts.isEmpty())
		{
			parts = Collections.emptyList();
			// If the leading wildcard was all there was in the expression, then remove the flag
			leading_wild = false;
		}
		
		// A non-null override replaces only the trailing flag that was derived from the
		// expression. The leading flag cannot be overridden.
		if (wild_end_override != null)
		{
			trailing_wild = wild_end_override.booleanValue();
		}
		
		_string_parts = parts;
		_start_wild = leading_wild;
		_end_wild = trailing_wild;
	}
	
	/**
	 * @see com.dalvinia.net.http.proxy.iProxyIgnoreCalculator#ignore(String)
	 */
	public boolean ignore(String host)
	{
		if (ignoreName(host))
		{
			return true;
		}
		
		try
		{
			// Checked only after the name fails to match. Resolution may need a DNS lookup. An
			// unresolvable host is logged and is not ignored.
			InetAddress contact = InetAddress.getByName(host);
			if (ignoreName(contact.getHostAddress()))
			{
				return true;
			}
		}
		catch (UnknownHostException ex)
		{
			Debug.log.out("WildcardHostIgnoreFilter.ignore() - couldn't resolve host " + host);
		}

		return false;
	}
	
	private boolean ignoreName(String name)
	{
		// --- Check parts
		int part_idx = 0;
		int host_idx = 0;
		
		// Without a leading wildcard, the first part must match at position 0 of the name.
		if (!_start_wild && !_string_parts.isEmpty())
		{
			String part = _string_parts.get(part_idx++);
			if (!name.startsWith(part))
			{
				return false;
			}
			
			host_idx += part.length();
		}
		
		while (part_idx < _string_parts.size())
		{
			String part = _string_parts.get(part_idx++);

			// Each remaining part is found at its leftmost occurrence after the end of the
			// previous match, except a last part that must end the name, which is found at its
			// rightmost occurrence.
			int found = (!_end_wild && part_idx == _string_parts.size())
					? name.lastIndexOf(part) : name.indexOf(part, host_idx);
			if (found < host_idx)
			{
				return false;
			}
			host_idx = found;

			host_idx += part.length();
		}
		
		// Without a trailing wildcard, the last matched part must end exactly at the end of the
		// name.
		if (!_end_wild && host_idx != name.length())
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * @return A hashcode from the contents of _string_parts and the wildcard settings
	 */
	@Override
	public int hashCode()
	{
		// Built from the same fields that equals() compares.
		return getClass().hashCode() ^ _string_parts.hashCode() 
				^ Boolean.valueOf(_start_wild).hashCode() ^ Boolean.valueOf(_end_wild).hashCode();
	}
	
	/**
	 * @return True if <code>o</code> is this object, or is a WildcardHostIgnoreFilter whose
	 * _string_parts and wildcard settings are identical to this one's
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
			
		if (!(o instanceof WildcardHostIgnoreFilter))
		{
			return false;
		}

		WildcardHostIgnoreFilter that = (WildcardHostIgnoreFilter)o;
		return _start_wild == that._start_wild 
		&& 	   _end_wild == that._end_wild
        && 	   _string_parts.equals(that._string_parts);
	}
	
	/** 
	 * A list of Strings that must appear literally in the order they appear
	 * in the list in an input string, with the wildcards wild spaces between them 
	 */
	private final List<String> _string_parts;
	/** True if the expression began with "*" */
	private final boolean _start_wild;
	/** True if the expression ended with "*" */
	private final boolean _end_wild;
	
	static final long serialVersionUID = -4046212127630630937L;
}

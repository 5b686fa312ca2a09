/*
 * A single-label hostname with no dots. It is compared with its own kind by its whole punycode
 * value, ignoring case, and with other kinds through compareType.
 */
package com.dalvinia.net.hostname;

import java.util.regex.Pattern;

public final class LocalHostname extends Hostname
{
	LocalHostname(String punyname)
	{
		super(punyname);
	}
	
	@Override
	public int compareTo(Hostname o)
	{
		if (!(o instanceof LocalHostname))
			return compareType(this, o);
		return this.getPunycodeValue().compareToIgnoreCase(((LocalHostname)o).getPunycodeValue());
	}

	static boolean isLocalHostname(String text)
	{
		return LOCAL_HOSTNAME_PATTERN.matcher(text).matches();
	}
	
	private static final Pattern LOCAL_HOSTNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-]+");
}

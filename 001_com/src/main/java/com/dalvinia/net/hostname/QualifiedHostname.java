/*
 * A dotted hostname, ordered label by label starting from the rightmost and ignoring case; the
 * labels are split once on demand and cached.
 */
package com.dalvinia.net.hostname;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public final class QualifiedHostname extends Hostname
{
	QualifiedHostname(String punyname)
	{
		super(punyname);
	}
	
	@Override
	public int compareTo(Hostname o)
	{
		if (!(o instanceof QualifiedHostname))
			return compareType(this, o);
		
		QualifiedHostname that = (QualifiedHostname)o;
		
		// "a.example.com" vs "b.example.com" compares com, then example, then a vs b.
		// "example.com" sorts before "a.example.com" because it runs out of labels first.
		Iterator<String> it = that.getComponents().iterator();
		for (String component : getComponents())
		{
			if (!it.hasNext())
				return 1;
			String other = it.next();
			int cmp = component.compareToIgnoreCase(other);
			if (cmp != 0)
				return cmp;
		}
		
		if (it.hasNext()) //address components that we ran out of
			return -1;
		
		return 0;
	}
	
	private synchronized List<String> getComponents()
	{
		// The list is transient, so it is rebuilt after deserialization; synchronization lets only
		// one thread build it.
		if (_components == null)
		{
			_components = new ArrayList<String>();

			StringTokenizer tok = new StringTokenizer(getPunycodeValue(), ".");
			while (tok.hasMoreTokens())
				_components.add(tok.nextToken());
			
			Collections.reverse(_components);
		}
		return _components;
	}
	
	static boolean isQualifiedHostname(String text)
	{
		return QUALIFIED_HOSTNAME_PATTERN.matcher(text).matches();
	}
	
	private transient List<String> _components;
	
	/**
	 * Requires at least one dot between labels made of letters, digits and hyphens.
	 */
	private static final Pattern QUALIFIED_HOSTNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-]+(?:\\.[a-zA-Z0-9\\-]+)+");
}

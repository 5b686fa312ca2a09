package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.Locale;

/**
 * The tag name of a recorded element. The browser reports HTML tag names in upper case; tags
 * compare without regard to case.
 */
public class ElementTag implements Serializable
{
	public static final ElementTag A = new ElementTag("A");
	public static final ElementTag INPUT = new ElementTag("INPUT");
	public static final ElementTag OPTION = new ElementTag("OPTION");
	public static final ElementTag SELECT = new ElementTag("SELECT");
	public static final ElementTag TEXTAREA = new ElementTag("TEXTAREA");

	public ElementTag(String name)
	{
		_name = name;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ElementTag))
		{
			return false;
		}
		String other = ((ElementTag)obj)._name;
		if (_name == null || other == null)
		{
			return _name == other;
		}
		return _name.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode()
	{
		return _name == null ? 0 : _name.toUpperCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;

	private static final long serialVersionUID = 1786401926447126338L;
}

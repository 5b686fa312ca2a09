/*
 * Holds a text key plus parameters and renders them through TextFactory.getText when turned into a
 * string. Constructors copy the given parameters and run a check that logs, but still accepts, any
 * parameter that is not null, String, Integer or Long. params returns a new instance with extra
 * parameters appended and leaves this one unchanged. parse builds an instance from pipe-separated
 * text.
 */
package com.aldelix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TranslatableText implements Serializable
{
	private String _string;
	private Object[] _params = new Object[0];
	private static final long serialVersionUID = -9210129827370431440L;
	
	public TranslatableText(String s, Serializable... params)
	{
		_string = s;
		_params = params.clone();
		sanityCheck();
	}

	public TranslatableText(String str)
	{
		_string = str;
		_params = new Object[0];
		sanityCheck();
	}

	public TranslatableText(String s, List<Serializable> params)
	{
		this(s, params.toArray(new Serializable[params.size()]));
	}

	public TranslatableText(String s, Serializable[] params, boolean unused)
	{
		this(s, params);
	}

	public TranslatableText params(Serializable[] params)
	{
		// getParameters builds a fresh list on each call, so adding to it leaves _params
		// untouched.
		List<Serializable> old_params = getParameters();
		old_params.addAll(Arrays.asList(params));
		return new TranslatableText(_string, old_params);
	}
	
	public TranslatableText params(List<Serializable> params)
	{
		return params(params.toArray(new Serializable[params.size()]));
	}

	private void sanityCheck()
	{
       /* In order to be persistent, we cannot save arbitrary Objects in our parameter list.
		*  Only a warning is logged for other types. */
		for(Object o : _params)
		{
			if(o == null)
			{
				
			}
			else if(o instanceof String)
			{
				
			}
			else if(o instanceof Integer)
			{
				
			}
			else if(o instanceof Long)
			{
				
			}
			else
			{
				Debug.log.out("param instanceof " + o.getClass() + ".  If this is intentional, consider adding it to the list of approved types for persistant TranslatableTexts.", new Exception());
			}
		}
	}
	
	public static TranslatableText parse(String tt)
	{
		// Splits on '|' together with the whitespace around it. For example, "key | a | b" gives
		// the key "key" and the parameters "a" and "b", and text with no pipe becomes just the
		// key.
		String[] buf = tt.split("\\s*+\\|\\s*+");
		String str = buf[0];
		ArrayList<String> params = new ArrayList<String>();
		params.addAll(Arrays.asList(buf).subList(1, buf.length));
		return new TranslatableText(str, params.toArray(new Serializable[params.size()]));
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText(_string, getParameters().toArray());
	}

	public List<Serializable> getParameters() {
		List<Serializable> old_params = new ArrayList<Serializable>();
		for(Object p : _params)
		{
			old_params.add((Serializable) p);
		}
		return old_params;
	}
}

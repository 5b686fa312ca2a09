package com.aldelix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatableTemplate <T>
{
	private final String _source;
	private final List<T> _parameters;
	private final T _title_token;
	private final T _plain_token;
	private final List<String> _segmented_string = new ArrayList<String>();
	private final List<T> _segmented_tokens = new ArrayList<T>();
	/**
	 * Group 1 is a "{n}" placeholder, group 2 a "[title]", and group 3 a run of plain text. A '{'
	 * or '[' that starts none of these is skipped by find() and never appears in any segment.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\{(\\d+)\\}|\\[([^\\]]++)\\]|([^\\{\\[]++)");
	
	public static String getTitleString(String source)
	{
		// A one-element parameter list keeps the modulo in parse from ever dividing by zero.
		return new TranslatableTemplate<String>(source, "text", "title", Collections.singletonList("parameter")).getTitleString();
	}
	
	/**
	 * Fills the template with the given arguments, dropping the title brackets.
	 */
	public static String format(String source, Object ... args)
	{
		// These fresh objects are compared by identity, so no argument can be mistaken for the
		// plain or title marker.
		Object plain_,title_;
		plain_ = new Object();
		title_ = new Object();
		TranslatableTemplate<Object> tt = new TranslatableTemplate<Object>(source, plain_, title_, args);
		StringBuilder buf = new StringBuilder();
		for(int i=0; i < tt.getStringSegments().size(); i++)
		{
			Object obj = tt.getTokenSegments().get(i);
			if(obj == plain_)
			{
				buf.append(tt.getStringSegments().get(i));
			}
			else if(obj == title_)
			{
				// Title text is copied without its brackets: "[Save] {0}" with "x" gives "Save x".
				buf.append(tt.getStringSegments().get(i));
			}
			else if(obj == null)
			{
				// No argument for this placeholder, so it is kept as written, e.g. "{0}".
				buf.append('{').append(tt.getStringSegments().get(i)).append('}');
			}
			else
			{
				buf.append(tt.getTokenSegments().get(i).toString());
			}
		}
		return buf.toString();
	}
	
	public TranslatableTemplate(String source, T plain_token, T title_token, T ... params)
	{
		this(source, plain_token, title_token, Arrays.asList(params));
	}
	
	public TranslatableTemplate(String source, T plain_token, T title_token, List<T> params)
	{
		_source = source;
		_parameters = new ArrayList<T>(params);
		_plain_token = plain_token;
		_title_token = title_token;
		// Segments are built once here, so parameters added later through addParameter do not
		// change them.
		parse();
	}
	
	public void addParameter(T param)
	{
		_parameters.add(param);
	}
	
	private void parse()
	{
		final Matcher matcher = PATTERN.matcher(_source);
		while (matcher.find())
		{
			if (matcher.group(1) != null)
			{
				// The string segment of a placeholder is only its digits, e.g. "2" for "{2}".
				_segmented_string.add(matcher.group(1));
				try
				{
					// The index wraps around the parameter count: "{3}" with two parameters picks
					// parameter 1. With no parameters, or digits too large for an int, the token
					// is null.
					_segmented_tokens.add(_parameters.get(Integer.parseInt(matcher.group(1)) % _parameters.size()));
				} catch (Exception e)
				{
					_segmented_tokens.add(null);
				}
			}
			else if (matcher.group(2) != null)
			{
				_segmented_string.add(matcher.group(2));
				_segmented_tokens.add(_title_token);
			}
			else if (matcher.group(3) != null)
			{
				_segmented_string.add(matcher.group(3));
				_segmented_tokens.add(_plain_token);
			}
		}
	}
	
	/**
	 * @return the string associated with the first instance of token, or null if token is not present.
	 */
	public String getStringSegmentByToken(T token)
	{
		// Uses equals(), so a parameter equal to the requested token also matches.
		int index = _segmented_tokens.indexOf(token);
		if(index >= 0)
		{
			return _segmented_string.get(index);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * If the template was created in such a way that one token is specifically designated to contain
	 * a title for the template, this method will return the string that was inside the title token.
	 * (whatever appeared between [ and ])
	 */
	public String getTitleString()
	{
		return getStringSegmentByToken(_title_token);
	}

	public List<String> getStringSegments() {
		return Collections.unmodifiableList(_segmented_string);
	}

	public List<T> getTokenSegments() {
		return Collections.unmodifiableList(_segmented_tokens);
	}
}

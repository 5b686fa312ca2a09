/*
 * Serves two roles for URL path segments. As a StringParser, it splits a segment under a URL's
 * PATH list into child fields, one for each capture group of segment.pattern that took part in the
 * match. As a detector, it takes a field that this parser produced and finds where the field's
 * value appears among the path segments of the response's Location header. For each hit it
 * proposes a RedirectPathSegmentAssignment, graded by whether the redirect shares the field's URL
 * basis and whether the segment index matches the field's own.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.CompositeFieldFacade;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;
import com.dalvinia.trainer.playback.fields.parsers.ParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicPathSegmentDetector extends CustomFieldConfigurationRule implements FieldAssignmentDetector, StringParser
{
	/**
	 * Matches the full class name exactly, or the short form dpsd in any letter case.
	 */
	public static boolean isDetectorType(String det)
	{
		return "DynamicPathSegmentDetector".equals(det) || "dpsd".equalsIgnoreCase(det);
	}

	private final FieldFacadeRelativeUID _identity;
	private final Pattern _dynamic_pattern;

	public DynamicPathSegmentDetector(Properties props)
	{
		super(props);
		// A missing segment.pattern makes Pattern.compile throw a NullPointerException, so the
		// property is required.
		_dynamic_pattern = Pattern.compile(props.getProperty("segment.pattern"));
		_identity = new FieldFacadeRelativeUID("dpsd", props);
	}

	@Override
	public boolean shouldParse(StringFieldFacade field)
	{
		// Only a segment whose parent is a list displayed as PATH, under a component field, is
		// parsed, and only if the pattern matches the whole segment and defines at least one
		// group.
		FieldFacade pathelements = field.getParent();
		if ((pathelements instanceof ListFieldFacade) && "PATH".equals(pathelements.getDisplayName()))
		{
			FieldFacade url = pathelements.getParent();
			if (!(url instanceof ComponentFieldFacade))
			{
				return false;
			}
			final Matcher matcher = _dynamic_pattern.matcher(field.getStringValue());
			if (matcher.matches() && (matcher.groupCount() > 0))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public ParsedStringFieldData parse(StringValueFieldData host) throws ParsingException
	{
		final String value = host.getValue();
		final Matcher matcher = _dynamic_pattern.matcher(value);
		if (!matcher.matches())
		{
			// Reached when parse is called on a segment that shouldParse would have rejected.
			throw new ParsingException(new StringBuilder("Unsplittable input ").append(value).toString());
		}
		final int groups = matcher.groupCount();
		List<BaseParsedStringFieldData> children = new ArrayList<BaseParsedStringFieldData>(groups);
		// Groups that did not take part in the match are skipped, so the child count can be below
		// groupCount; each child keeps its offset within the segment.
		for (int group = 1; group <= groups; group++)
		{
			final String childval = matcher.group(group);
			if (childval != null)
			{
				BaseParsedStringFieldData field = new BaseParsedStringFieldData(childval, matcher.start(group));
				field.addType(FieldType.UserDefined);
				children.add(field);
			}
		}
		// The list field spans the whole segment, starting at offset 0.
		ParsedListStringFieldData<BaseParsedStringFieldData> field = new ParsedListStringFieldData<BaseParsedStringFieldData>(value, 0, children);
		field.addType(FieldType.UserDefined);
		return field;
	}

	@Override
	public ParserConfiguration getConfiguration()
	{
		return null;
	}

	private boolean acceptAsDynamicPathSegment(FieldFacade field)
	{
		// A segment parsed by this detector counts only while it has no children; once it is
		// split, its group children become the candidates, accepted through the container check
		// below.
		if (field.getParser() == this)
		{
			final Collection<?> children = field.getChildren();
			if ((children == null) || children.isEmpty())
			{
				return true;
			}
			return false;
		}
		final CompositeFieldFacade parent = field.getContainer();
		if ((parent != null) && (parent.getParser() == this))
		{
			return true;
		}
		return false;
	}

	private int getPathSegmentIndex(FieldFacade field)
	{
		// Climbs containers until it reaches the PATH list of a component and returns the
		// segment's position there, or -1 when there is no such list above the field; a group
		// child ends at its parent segment and shares that segment's index.
		field = field.getCanonicalSelf();
		final CompositeFieldFacade container = field.getContainer();
		if (container == null)
		{
			return -1;
		}
		if ((container instanceof ListFieldFacade) && "PATH".equals(container.getDisplayName()) && (container.getParent() instanceof ComponentFieldFacade))
		{
			return ((ListFieldFacade) container).getChildren().indexOf(field);
		}
		return getPathSegmentIndex(container);
	}

	private static boolean matchValue(FieldData field, byte[] urlbts, HttpUrl url, int path)
	{
		boolean matched = false;
		if (field instanceof BinaryValueFieldData)
		{
			// Compares the raw bytes of the segment inside the header buffer, without decoding
			// them.
			matched = ((BinaryValueFieldData) field).getValue().equals(ByteBuffer.wrap(urlbts, url.getPathSegmentStart(path), url.getPathSegmentLength(path)));
		}
		else if (field instanceof StringValueFieldData)
		{
			// Field data of any other type never matches.
			matched = ((StringValueFieldData) field).getValue().equals(url.getPathSegment(path));
		}
		return matched;
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		final FieldFacade field = fieldsource.getField();
		if (!acceptAsDynamicPathSegment(field))
		{
			return;
		}
		final FieldData value = field.getField();
		final int fieldindex = getPathSegmentIndex(field);
		final HttpResponse response = source.getResponse();
		if (response == null)
		{
			return;
		}
		final HeaderSet headers = response.getHeaders();
		final int location = headers.findHeaderByID(HeaderID.LOCATION);
		if (location < 0)
		{
			return;
		}
		final boolean isdirectlink;
		try
		{
			// A relative Location is resolved against the request URL before its basis is compared
			// with the field's URL; a URL that cannot be resolved ends the whole search.
			isdirectlink = FieldConfigurationRules.sameBasis(fieldsource.getUrl(), new URL(source.getUrl(), headers.getHeaderValue(location)));
		}
		catch (MalformedURLException mue)
		{
			Debug.log.out("DynamicPathSegmentDetector: unable to resolve URL", mue);
			return;
		}
		// Path segments are read straight from the header bytes, so matchValue can compare byte
		// ranges of that same buffer.
		HttpUrl destination = new HttpUrl(headers.peekBytes(), headers.getHeaderValueStart(location), headers.getHeaderValueLength(location));
		for (int path = 0; path < destination.getNumberPathSegments(); path++)
		{
			if (matchValue(value, headers.peekBytes(), destination, path))
			{
				final AssignmentConfidence confidence;
				// Same basis and same index give DEFINITE, exactly one of the two gives PARTIAL,
				// and neither gives MISDIRECTED; with fieldindex -1 the index never agrees, so a
				// direct link can reach only PARTIAL.
				if (isdirectlink ^ (path == fieldindex))
				{
					confidence = AssignmentConfidence.PARTIAL;
				}
				else if (isdirectlink)
				{
					confidence = AssignmentConfidence.DEFINITE;
				}
				else
				{
					confidence = AssignmentConfidence.MISDIRECTED;
				}
				// Every matching segment is proposed, so a value repeated within the path yields
				// several assignments.
				collector.addAssignment(new RedirectPathSegmentAssignment(source, path), confidence);
			}
		}
	}

	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public FieldFacadeRelativeUID getIdentity()
	{
		return _identity;
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}
}

/*
 * Exposes an HTTP message body as a field facade under the relative UID "POST_content". The
 * current source is resolved only under a request facade, with one cached lookup result per body
 * source. When replacements change the body, automatically authored Content-Length headers are
 * linked to the new body's byte length before the superclass applies the rest. getRecordedSource
 * prefers a recorded source already on the request and otherwise rebuilds one from the message's
 * body bytes.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.ReferenceDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.util.ByteArrayBuffer;

public class BodyFacade
extends HeaderTaggedFieldFacade
{
	BodyFacade(
		HttpMessageFieldFacade parent,
		String field_name,
		BinaryValueFieldData field,
		HeaderSet headers
		)
	{
		super(parent, new FieldFacadeRelativeUID("POST_content"), field_name, field, headers);
	}

	protected DatasourceLookupResult lookupCurrentSource()
	{
		FieldFacade parent = getParent();
		if (parent instanceof HttpRequestFieldFacade)
		{
			DataSource self = ((HttpRequestFieldFacade)parent).getCurrentSource().getBodySource();
			// Only one level of reference is unwrapped, and the referenced source is what serves
			// as the cache key.
			if (self instanceof ReferenceDataSource)
			{
				self = ((ReferenceDataSource)self).getSource();
			}
			DatasourceLookupResult result = lookupCachedResult(self);
			if (result == null)
			{
				result = DatasourceLookupResult.createResult(getField(), self);
				cacheLookupResult(self, result);
			}
			return result;
		}
		// Parents that are not requests have no body source to look up.
		return DatasourceLookupResult.OVERLAPPED_RESULT;
	}

	protected void applyReplacements(DataSourceReplacementContext context)
	{
		// Special case for Content-Length:
		//    When the original Content-Length value is auto-generated, a replaced body gets a calculated length.
		// If Content-Length: was set by any other author, do not create a synchronized link.

		DataSource oldsource = getCurrentSource(false);
		DataSource replaced = context.lookupReplacedValue(oldsource);
		// This is an identity comparison, so the length link is built only when the context
		// actually substitutes the body source.
		if (oldsource != replaced)
		{
			ListFieldFacade headers = getHeaderField();
			if (headers != null)
			{
				// Every Content-Length header is linked, not only the first. Children that are not
				// name/value pairs, and headers without a source, are skipped.
				for (FieldFacade ff: headers.getChildren())
				{
					if (!(ff instanceof NameValueFieldFacade))
					{
						continue;
					}
					NameValueFieldFacade header = (NameValueFieldFacade)ff;
					if (HeaderID.CONTENT_LENGTH.isMatch(header.getName().getStringValue()))
					{
						FieldFacade length = header.getValue();
						DataSource oldlengthds = length.getCurrentSource(false);
						if (oldlengthds == null)
						{
							continue;
						}
						DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(oldlengthds);

						// A null author counts like the automated ones, so only a length set by
						// some other author keeps its own value.
						if (author == null || author == AutomatedDataSourceAuthor.Automatic || author == AutomatedDataSourceAuthor.Preconfigured || author == AutomatedDataSourceAuthor.Recorded)
						{
							// The new length is derived from the replaced body through
							// ByteLengthTransform rather than set as a fixed number.
							length.setSource(new TransformedDataSource<>(
								DataSourceInitializer.createAutomaticContext(),
								replaced,
								ByteLengthTransform.INSTANCE
								), false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
						}
					}
				}
			}
		}
		// This runs whether or not the body changed, after any header links are in place.
		super.applyReplacements(context);
	}

	public DataSource getRecordedSource()
	{
		FieldFacade parent = getParent();
		if (!(parent instanceof HttpMessageFieldFacade))
		{
			return null;
		}

		if (parent instanceof HttpRequestFieldFacade)
		{
			// If a hit field has a recorded (or derived from recorded) datasource, return it.

			DataSource self = ((HttpRequestFieldFacade)parent).getCurrentSource().getBodySource();
			if (self instanceof ReferenceDataSource)
			{
				self = ((ReferenceDataSource)self).getSource();
			}
			// A recorded constant is returned as it is. A derived source is returned as its base
			// only when that base was recorded; otherwise the body bytes below are used.
			if ((self instanceof ConstantDataSource)
				&& AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(self)))
			{
				return self;
			}
			else if (self instanceof DerivedDataSource)
			{
				self = ((DerivedDataSource)self).getBaseSource();
				if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(self)))
				{
					return self;
				}
			}
		}

		MessageBody body = ((HttpMessageFieldFacade)parent).getMessage().getBody();
		byte[] bts = null;
		if (body != null)
		{
			bts = body.peekBytes();
		}

		// The rebuilt source is tagged as Recorded, and a missing body or missing bytes gives an
		// empty source rather than null.
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		if (bts == null)
		{
			return new ByteArrayDataSource<>(dsinit, ByteArrayUtils.EMPTY_DATA);
		}
		else
		{
			// The length comes from the body, not from the peeked array.
			return ByteArrayDataSource.createFromByteArray(dsinit, bts, 0, body.getLength());
		}
	}

	protected CompositeFieldFacade convertToComposite()
	{
		// This assumes the parent is a message facade; any other parent throws ClassCastException
		// here.
		HttpMessageFieldFacade messagefield = (HttpMessageFieldFacade)getParent();
		HttpMessage message = messagefield.getMessage();
		ByteArrayBuffer content = message.getContent();
		if (content == null)
		{
			return super.convertToComposite();
		}

		BaseBinaryValueFieldData contentfield = new BaseBinaryValueFieldData(
			content.peekByteArray(),
			content.getDataLength()
			);
		// The field built over the raw content carries the body's text charset into the composite
		// conversion.
		contentfield.setCharsetName(getTextCharsetName());
		return convertToComposite(contentfield);
	}
}

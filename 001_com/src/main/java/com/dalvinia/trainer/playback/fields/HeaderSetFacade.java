/*
 * Presents the parsed header list of an HTTP message as a facade whose parent must be an HTTP
 * message facade. Its current source comes from the parent's request source. Its recorded source
 * is taken from the request's header source when that source was recorded, and is otherwise
 * rebuilt from the message's raw header bytes. Editing uses insertion points around each header.
 * Child parsing gains authentication parsers when a system setting asks for detailed
 * authentication fields, and synthetic children are tagged as headers.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.ReferenceDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.AuthenticationHeaderParser;
import com.dalvinia.trainer.playback.fields.parsers.InheritableParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.NtlmMessageParser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A facade on a standard set of HTTP headers which are mostly, but not
 * necessarily, text values.</p>
 */
public class HeaderSetFacade extends ListBinaryFieldFacade
{
	HeaderSetFacade(HttpMessageFieldFacade parent,
			ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> field)
	{
		super(parent, new FieldFacadeRelativeUID("HEADERS"), TextFactory.getText("Headers"), field);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected DatasourceLookupResult<? super ParsedBinaryFieldData> lookupCurrentSource()
	{
		// The cast assumes the parent is an HTTP message facade and throws ClassCastException
		// otherwise. Only a request source exposes a separate header source; any other source type
		// yields the overlapped result.
		DataSource parentsource = ((HttpMessageFieldFacade) getParent()).getCurrentSource();
		if (parentsource instanceof RequestDataSource)
			return DatasourceLookupResult.createResult(getField(), ((RequestDataSource) parentsource).getHeaderSource());
		return DatasourceLookupResult.OVERLAPPED_RESULT;
	}
	
	@Override
	public DataSource getRecordedSource()
	{
		FieldFacade parent = getParent();
		// A parent that is not a message facade has no headers to record, so null is returned.
		if (!(parent instanceof HttpMessageFieldFacade))
			return null;
		if (parent instanceof HttpRequestFieldFacade)
		{
			// A reference is unwrapped once. A constant source is returned only if its initial
			// author is Recorded. A derived source is replaced by its base source, which is
			// returned only if Recorded. Anything else falls through to the rebuild below.
			DataSource self = ((HttpRequestFieldFacade) parent).getCurrentSource().getHeaderSource();
			if (self instanceof ReferenceDataSource)
				self = ((ReferenceDataSource) self).getSource();
			if (self instanceof ConstantDataSource && AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(self)))
				return self;
			if (self instanceof DerivedDataSource)
			{
				self = ((DerivedDataSource) self).getBaseSource();
				if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(self)))
					return self;
			}
		}
		// Fallback: builds a new Recorded byte-array source over the message's header bytes, from
		// 0 to the header length.
		HeaderSet headers = ((HttpMessageFieldFacade) parent).getMessage().getHeaders();
		return ByteArrayDataSource.createFromByteArray(
				DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), headers.peekBytes(), 0, headers.getLength());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<InsertionReferencePoint> getInsertionOffsetPoints()
	{
		// With headers at offset 0 length 10 and offset 12 length 8, the points are (0,0 before),
		// (0,10 element), (10,0 after), (12,8 element) and (20,0 after). Only the first header
		// gets a leading point. No headers gives an empty list.
		List<InsertionReferencePoint> result = new ArrayList<InsertionReferencePoint>();
		
		Iterator<? extends ParsedBinaryFieldData> i = (Iterator<? extends ParsedBinaryFieldData>) getField().getChildren().iterator();
		ParsedBinaryFieldData field = null;
		if (i.hasNext())
		{
			field = i.next();
			result.add(new InsertionReferencePoint(field.getSourceOffset(), 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, field));
			result.add(new InsertionReferencePoint(field.getSourceOffset(), field.getSourceLength(), InsertionReferenceType.ELEMENT, field));
			result.add(new InsertionReferencePoint(field.getSourceOffset() + field.getSourceLength(), 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, field));
		}
		while (i.hasNext())
		{
			field = i.next();
			result.add(new InsertionReferencePoint(field.getSourceOffset(), field.getSourceLength(), InsertionReferenceType.ELEMENT, field));
			result.add(new InsertionReferencePoint(field.getSourceOffset() + field.getSourceLength(), 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, field));
		}
		return result;
	}

	/**
	 * Gets a list of explicit, nested headers having a matching name.
	 * @param hid - a matcher for header name
	 * @return a list of headers
	 */
	public List<NameValueFieldFacade> getHeadersById(HeaderID hid)
	{
		// Keeps child order, skips children that are not name-value pairs, and returns an empty
		// list rather than null when nothing matches.
		List<NameValueFieldFacade> result = new ArrayList<NameValueFieldFacade>();
		Collection<? extends FieldFacade> children = getChildren();
		if (children != null)
			for (FieldFacade child : children)
				if (child instanceof NameValueFieldFacade) {
					NameValueFieldFacade header = (NameValueFieldFacade) child;
					if (hid.isMatch(header.getName().getStringValue()))
						result.add(header);
				}
		return result;
	}
	@Override
	protected ParserRegistry getChildParserRegistry()
	{
		ParserRegistry parsers = super.getChildParserRegistry();
		// When the setting is on, the inherited registry is wrapped so the authentication and NTLM
		// parsers are added on top of it.
		if (SystemProperties.getInstance().showDetailedAuthenticationFields())
			parsers = new InheritableParserRegistry(parsers, new AuthenticationHeaderParser(), new NtlmMessageParser());
		return parsers;
	}
	
	@Override
	public List<? extends FieldFacade> getChildren()
	{
		List<? extends FieldFacade> result = super.getChildren();
		// Synthetic children are re-tagged on every call, so their type list is reset to just
		// Header each time.
		for (FieldFacade header : result)
			if (header instanceof SyntheticFieldFacade)
				((SyntheticFieldFacade) header).setTypes(Arrays.asList(FieldType.Header));
		return result;
	}
}

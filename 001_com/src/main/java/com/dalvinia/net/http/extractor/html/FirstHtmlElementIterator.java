/*
 * Finds content by visiting elements of one element type and handing each element to an extractor
 * built from the wrapped factory. find scans a raw byte buffer up to content_end. createExtractor
 * instead gives an extractor that, for an element with content, visits that element's children of
 * the configured type, so iterators can be nested. The element type sits in a transient field and
 * is looked up again from the stored tag name after deserialization.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ContentElement;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;

import java.util.Set;

public class FirstHtmlElementIterator implements IHtmlElementIterator, HtmlElementExtractorFactory {

	public FirstHtmlElementIterator(ElementType type, HtmlElementExtractorFactory extractor)
	{
		_type = type;
		// The tag name is what survives serialization; type.getName() dereferences type, so a null
		// type fails here with NullPointerException.
		_tag_name = type.getName();
		if (extractor == null)
			throw new NullPointerException("extractor");
		_extractor = extractor;
	}

	@Override
	public Region find(byte[] content, int content_end, DataSourceAssembler assembler) throws OutOfDataError
	{
		// A fresh extractor is built on every call, so data source values are taken from the
		// assembler passed in each time.
		HtmlElementExtractor extractor = _extractor.createExtractor(assembler);
		return getType().visitElementsIn(content, content_end, extractor);
	}

	@Override
	public HtmlElementExtractor createExtractor(DataSourceAssembler assembler) throws OutOfDataError
	{
		final HtmlElementExtractor sub_extractor = _extractor.createExtractor(assembler);
		return new HtmlElementExtractor() {
			@Override
			public Region visit(Element e) {
				// Elements without content cannot have children, so they yield no region.
				if (!(e instanceof ContentElement))
					return null;
				ContentElement ce = (ContentElement)e;
				// getType() is used rather than _type because _type may be null after
				// deserialization.
				return ce.visitChildren(FirstHtmlElementIterator.this.getType(), sub_extractor);
			}
		};
	}

	/**
	 * The field is read once into a local so the volatile is touched only once on the common path.
	 * If two threads find it null at the same time, each looks the type up and writes it. An
	 * unknown tag name throws IllegalStateException instead of returning null.
	 */
	ElementType getType() {
		ElementType et = _type;
		if (et == null)
		{
			et = ElementType.getType(_tag_name);
			if (et == null) {
				throw new IllegalStateException("Unrecognized type: " + _tag_name);
			}
			_type = et;
		}
		return et;
	}

	@Override
	public String getTagName() {
		return _tag_name;
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		_extractor.gatherDependencies(sources);
	}

	@Override
	public FirstHtmlElementIterator replaceReferences(DataSourceReplacementContext<Http> context)
	{
		HtmlElementExtractorFactory replaced_extractor = _extractor.replaceReferences(context);
		if (replaced_extractor == _extractor)
			return this;	// nothing to do
		if (replaced_extractor == null)
			return null;	// invalid
		// The rebuilt iterator keeps the same element type but wraps the replaced extractor
		// factory.
		return new FirstHtmlElementIterator(getType(), replaced_extractor);
	}

	// _type is not serialized; it is looked up again from _tag_name when needed
	private transient volatile ElementType _type;
	private final String _tag_name;

	private final HtmlElementExtractorFactory _extractor;

	private static final long serialVersionUID = 2L;
}

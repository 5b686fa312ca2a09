/*
 * Filters elements on whether a named boolean attribute is set. The attribute name comes from a
 * data source that is resolved to bytes when the filter is created. accept_when_set chooses the
 * sense: when true, elements with the attribute set pass, and when false, elements without it
 * pass.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

public class HasBooleanAttributeSetFilter extends AbstractHtmlElementFilterFactory
{
	public HasBooleanAttributeSetFilter(DataSourceInitializer dsinit, String attrib_name, boolean accept_when_set)
	{
		// The plain string name is wrapped in a fixed-value source encoded as UTF-8.
		this(new FixedValueSource(dsinit, attrib_name, "UTF-8"), accept_when_set);
	}

	public HasBooleanAttributeSetFilter(DataSource<Http> attrib_name, boolean accept_when_set)
	{
		_attribute_name = attrib_name;
		_accept_when_set = accept_when_set;
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		sources.add(_attribute_name);
	}

	@Override
	public AbstractHtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError
	{
		// The name is resolved once per createFilter call and captured by the returned filter, so
		// each element check does no data source lookup.
		final byte[] attribute_name_bytes = DataSourceAssembler.getValueAsByteArray(assembler, _attribute_name);
		return new AbstractHtmlElementFilter() {
			@Override
			public boolean accept(Element element) {
				Boolean result = element.hasAttributeSet(attribute_name_bytes);
				// A null answer is treated like "not set": the element passes only when
				// accept_when_set is false. Example: with accept_when_set true, null and FALSE
				// both reject, and only TRUE accepts.
				if (result == null)
					return !_accept_when_set;
				return result == _accept_when_set;
			}
		};
	}

	@Override
	public HtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> context) {
		DataSource<Http> replaced = _attribute_name.replaceReferences(context);
		if (replaced == _attribute_name)
			return this;		// no change
		if (replaced == null)
			return null;	// cannot replace due to broken reference
		return new HasBooleanAttributeSetFilter(replaced, _accept_when_set);
	}

	private final DataSource<Http> _attribute_name;
	final boolean _accept_when_set;
	private static final long serialVersionUID = 1L;
}

/*
 * Extracts the value region of a named attribute from each element it visits. The attribute name
 * comes from a data source, which is resolved to bytes once each time createExtractor is called
 * and then shared by every visit of that extractor. The name source is its only dependency.
 * Replacing it either keeps this instance, drops the extractor, or builds a new one.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

public final class HtmlAttributeExtractor implements HtmlElementExtractorFactory
{
	public HtmlAttributeExtractor(DataSourceInitializer dsinit, String attrib)
	{
		// The plain string name is wrapped in a fixed-value source encoded as UTF-8.
		this(new FixedValueSource(dsinit, attrib, "UTF-8"));
	}

	public HtmlAttributeExtractor(DataSource<Http> ds)
	{
		// A null source is rejected at once, so later methods can use the field without checks.
		if (ds == null)
			throw new NullPointerException("datasource");
		_attribute_name = ds;
	}

	@Override
	public HtmlElementExtractor createExtractor(DataSourceAssembler assembler) throws OutOfDataError
	{
		final byte[] attribute_name_bytes = DataSourceAssembler.getValueAsByteArray(assembler, _attribute_name);
		return new HtmlElementExtractor() {
			@Override
			public Region visit(Element e) {
				// The result is passed through as is; HtmlElementMatchFilter, for one, treats a
				// null region as no match.
				return e.getAttributeValue(attribute_name_bytes);
			}
		};
	}

	@Override
	public HtmlElementExtractorFactory replaceReferences(DataSourceReplacementContext<Http> context)
	{
		DataSource<Http> replaced_source = _attribute_name.replaceReferences(context);
		if (replaced_source == _attribute_name)
			return this;		// no change

		// A null replacement means the name source could not be resolved, so the extractor cannot
		// work and is dropped.
		if (replaced_source == null)
			return null;	// cannot delegate due to broken reference

		return new HtmlAttributeExtractor(replaced_source);
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		sources.add(_attribute_name);
	}

	private final DataSource<Http> _attribute_name;

	private static final long serialVersionUID = 2L;

}

/*
 * Filters elements by comparing an extracted region with the bytes of a match value. An extractor
 * factory, such as an attribute extractor or the inner-content extractor, decides which region of
 * the element is compared. createFilter builds the extractor and resolves the match value once,
 * and the returned filter compares the two for every element. The static factories cover
 * attribute-value matching and inner-content matching.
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

public final class HtmlElementMatchFilter extends AbstractHtmlElementFilterFactory
{
	public HtmlElementMatchFilter(HtmlElementExtractorFactory extractor, DataSource<Http> match_value)
	{
		_extractor = extractor;
		_match_value = match_value;
	}

	public static HtmlElementMatchFilter createAttributeMatcher(DataSourceInitializer dsinit, String attrib_name,
			String attrib_value)
	{
		// Both the attribute name and the expected value are fixed UTF-8 sources. Example:
		// createAttributeMatcher(dsinit, "class", "x") accepts elements whose class attribute
		// value matches the UTF-8 bytes of "x".
		return new HtmlElementMatchFilter(new HtmlAttributeExtractor(dsinit, attrib_name),
				new FixedValueSource<Http>(dsinit, attrib_value, "UTF-8"));
	}

	public static HtmlElementMatchFilter createAttributeMatcher(DataSourceInitializer dsinit, String attrib_name,
			DataSource<Http> attrib_value)
	{
		return new HtmlElementMatchFilter(new HtmlAttributeExtractor(dsinit, attrib_name), attrib_value);
	}

	public static HtmlElementMatchFilter createInnerContentMatcher(DataSourceInitializer dsinit, String content_value)
	{
		// The expected content is a fixed UTF-8 source, compared against the element's whole
		// content region.
		return new HtmlElementMatchFilter(new HtmlElementInnerContentExtractor(),
				new FixedValueSource<Http>(dsinit, content_value, "UTF-8"));
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		_extractor.gatherDependencies(sources);
		// Both the extractor's dependencies and the match value source must be gathered, since
		// createFilter reads both.
		sources.add(_match_value);
	}

	@Override
	public AbstractHtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError {
		final HtmlElementExtractor extractor = _extractor.createExtractor(assembler);
		// The match value is resolved once here and reused for every element the filter checks.
		final byte[] match_bytes = DataSourceAssembler.getValueAsByteArray(assembler, _match_value);
		return new AbstractHtmlElementFilter() {
			@Override
			public boolean accept(Element element) {
				Region region = extractor.visit(element);
				if (region == null)
					return false;	// nothing extracted means no match
				// The comparison is made on bytes, so the match value must use the same encoding
				// as the page content.
				return region.contentEquals(match_bytes);
			}
		};
	}

	@Override
	public HtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> context) {
		HtmlElementExtractorFactory replaced_extractor = _extractor.replaceReferences(context);
		// Both parts are replaced before any check, so the replacement context is applied to each
		// even if the other turns out broken.
		DataSource<Http> replaced_match = _match_value.replaceReferences(context);
		if (_extractor == replaced_extractor && _match_value == replaced_match)
			return this;		// no change

		// If either part is broken, the match cannot be evaluated, so the filter is dropped rather
		// than defaulted.
		if (replaced_extractor == null || replaced_match == null)
			return null;	// cannot replace due to broken reference

		return new HtmlElementMatchFilter(replaced_extractor, replaced_match);
	}

	private final HtmlElementExtractorFactory _extractor;
	private final DataSource<Http> _match_value;

	private static final long serialVersionUID = 2L;
}

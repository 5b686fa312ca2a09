/*
 * Wraps an extractor factory with a filter that runs before extraction and a validator that runs
 * after it. The runtime extractor first asks the filter whether to consider the element. It then
 * runs the inner extractor, and finally asks the validator to approve the element together with
 * the extracted region. A rejection at any step, or a null extraction, yields null. A missing
 * filter or validator defaults to the accept-all singleton, and the wrapper is removed entirely
 * when both end up as accept-all.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

public final class FilteredHtmlElementExtractor implements HtmlElementExtractorFactory
{
	public FilteredHtmlElementExtractor(
			HtmlElementFilterFactory filter,
			HtmlElementExtractorFactory extractor)
	{
		// Supplying only a filter leaves validation as accept-all.
		this(filter, extractor, AcceptAllHtmlElementFilter.INSTANCE);
	}

	public FilteredHtmlElementExtractor(
			HtmlElementExtractorFactory extractor,
			HtmlElementExtractionValidatorFactory validator)
	{
		// Supplying only a validator leaves pre-filtering as accept-all.
		this(AcceptAllHtmlElementFilter.INSTANCE, extractor, validator);
	}

	public FilteredHtmlElementExtractor(
			HtmlElementFilterFactory filter,
			HtmlElementExtractorFactory extractor,
			HtmlElementExtractionValidatorFactory validator)
	{
		if (filter == null)
			throw new NullPointerException("filter");
		_filter = filter;
		if (extractor == null)
			throw new NullPointerException("extractor");
		_extractor = extractor;
		if (validator == null)
			throw new NullPointerException("validator");
		_validator = validator;
	}

	@Override
	public HtmlElementExtractor createExtractor(DataSourceAssembler assembler) throws OutOfDataError
	{
		// All three runtime parts are built from the same assembler, extractor first; an
		// OutOfDataError from any of them aborts creation.
		final  HtmlElementExtractor extractor = _extractor.createExtractor(assembler);
		final  HtmlElementFilter filter = _filter.createFilter(assembler);
		final  HtmlElementExtractionValidator validator = _validator.createValidator(assembler);

		return new HtmlElementExtractor() {

			@Override
			public Region visit(Element e) {
				// The filter runs before extraction, so rejected elements never reach the inner
				// extractor.
				if (!filter.accept(e))
					return null;

				Region extracted = extractor.visit(e);
				if (extracted == null)
					return null;

				// Unlike the filter, the validator also sees the extracted region, so it can
				// reject based on what was extracted.
				if (!validator.accept(e, extracted))
					return null;

				return extracted;
			}
		};
	}

	@Override
	public HtmlElementExtractorFactory replaceReferences(DataSourceReplacementContext<Http> context)
	{
		HtmlElementExtractorFactory replaced_extractor = _extractor.replaceReferences(context);
		// A broken extractor leaves nothing to wrap, so the whole wrapper is dropped. A broken
		// filter or validator only loses that one check.
		if (replaced_extractor == null)
			return null;

		HtmlElementFilterFactory replaced_filter = _filter.replaceReferences(context);
		if (replaced_filter == null)
			replaced_filter = AcceptAllHtmlElementFilter.INSTANCE;

		HtmlElementExtractionValidatorFactory replaced_validator = _validator.replaceReferences(context);
		if (replaced_validator == null)
			replaced_validator = AcceptAllHtmlElementFilter.INSTANCE;

		// Identity comparison: if no part changed, this instance is reused.
		if (replaced_extractor == _extractor && replaced_filter == _filter && replaced_validator == _validator)
			return this;	// nothing to do

		// Example: the filter was dropped and the validator was already accept-all, so the bare
		// replaced extractor is returned with no wrapper. This also happens when only the
		// extractor changed and both checks were accept-all to begin with.
		if (replaced_filter == AcceptAllHtmlElementFilter.INSTANCE
				&& replaced_validator == AcceptAllHtmlElementFilter.INSTANCE)
		{
			// no need to wrap the extractor
			return replaced_extractor;
		}
		return new FilteredHtmlElementExtractor(replaced_filter, replaced_extractor, replaced_validator);
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		_filter.gatherDependencies(sources);
		_extractor.gatherDependencies(sources);
		_validator.gatherDependencies(sources);
	}

	private final HtmlElementExtractorFactory _extractor;
	private final HtmlElementFilterFactory _filter;
	private final HtmlElementExtractionValidatorFactory _validator;

	private static final long serialVersionUID = 3L;
}

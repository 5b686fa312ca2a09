/*
 * Builds a filter that accepts only the element at a given zero-based position, counted in the
 * order elements are passed to it. The position is read as text from a data source each time
 * createFilter runs. createFilter resolves the source through the assembler, parses it as a
 * decimal integer and returns a fresh counting filter, so each created filter keeps its own count.
 * gatherDependencies and replaceReferences expose and rewrite that one source.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

public final class IndexedHtmlElementFilter
	extends AbstractHtmlElementFilterFactory
{
	private final DataSource<Http> _source;

	public IndexedHtmlElementFilter(DataSource<Http> source)
	{
		if (source == null)
			throw new NullPointerException("source");
		_source = source;
	}

	@Override
	public AbstractHtmlElementFilter createFilter(DataSourceAssembler assembler)
		throws OutOfDataError
	{
		String value_string = DataSourceAssembler.getValueAsString(assembler, _source);
		try
		{
			int index = Integer.parseInt(value_string);
			return new IndexedFilter(index);
		}
		catch (IllegalArgumentException iae)
		{
			// A non-numeric value (NumberFormatException is an IllegalArgumentException) and a
			// negative one rejected by IndexedFilter both end up here and are reported as an
			// unresolvable field.
			throw UnresolvableFieldError.forError(value_string, new ParsingException(iae));
		}
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources)
	{
		sources.add(_source);
	}

	@Override
	public IndexedHtmlElementFilter replaceReferences(DataSourceReplacementContext<Http> context)
	{
		DataSource<Http> replaced_source = _source.replaceReferences(context);
		if (replaced_source == _source)
			return this;
		// A null replacement of the source yields a null filter rather than a filter with no
		// source.
		if (replaced_source == null)
			return null;
		return new IndexedHtmlElementFilter(replaced_source);
	}

	private static final class IndexedFilter extends AbstractHtmlElementFilter
	{
		private int _remaining;

		public IndexedFilter(int remain)
		{
			if (remain < 0)
				throw new IllegalArgumentException(Integer.toString(remain));
			_remaining = remain;
		}

		@Override
		public boolean accept(Element element)
		{
			// Post-decrement compares before counting down: with index 2, calls return false,
			// false, true, then false for every later element because the counter has gone
			// negative.
			return _remaining-- == 0;
		}
	}

	private static final long serialVersionUID = 1L;
}

/*
 * Selects the element at a given zero-based position by counting calls to accept. The position is
 * read from a data source as a decimal string each time createFilter runs. Unparsable or negative
 * values surface as UnresolvableFieldError. The returned filter keeps a countdown, so it must be
 * used for one pass only.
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

public final class IndexedHtmlElementFilter extends AbstractHtmlElementFilterFactory {

	public IndexedHtmlElementFilter(DataSource<Http> source) {
		if (source == null) throw new NullPointerException("source");
		_source = source;
	}

	@Override
	public AbstractHtmlElementFilter createFilter(DataSourceAssembler dsassembler) throws OutOfDataError {
		String value_string = DataSourceAssembler.getValueAsString(dsassembler, _source);
		try {
			// NumberFormatException extends IllegalArgumentException, so the catch below handles
			// bad text such as "x". It also handles a negative index, which IndexedFilter's
			// constructor rejects.
			final int index = Integer.parseInt(value_string);
			return new IndexedFilter(index);
		}
		catch(IllegalArgumentException iae) {
			throw UnresolvableFieldError.forError(value_string, new ParsingException(iae));
		}
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		sources.add(_source);
	}

	@Override
	public IndexedHtmlElementFilter replaceReferences(DataSourceReplacementContext<Http> context) {
		DataSource<Http> replaced_source = _source.replaceReferences(context);
		if (replaced_source == _source) return this;
		if (replaced_source == null) return null;
		else return new IndexedHtmlElementFilter(replaced_source);
	}


	private static final class IndexedFilter extends AbstractHtmlElementFilter {

		public IndexedFilter(int remain) {
			if (remain < 0) throw new IllegalArgumentException(Integer.toString(remain));
			_remaining = remain;
		}

		@Override
		public boolean accept(Element element) {
			// Post-decrement: with index 2, the first two calls return false, the third returns
			// true, and every later call returns false because the count has gone negative.
			return (_remaining-- == 0);
		}

		/**
		 * Mutable per-filter state, so a filter instance must not be shared between separate
		 * scans.
		 */
		private int _remaining;
	}

	private final DataSource<Http> _source;


	private static final long serialVersionUID = 1L;
}

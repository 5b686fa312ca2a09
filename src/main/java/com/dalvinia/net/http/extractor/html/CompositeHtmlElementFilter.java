/*
 * Combines several element-filter factories into one that accepts an element only when every
 * delegate accepts it. createFilter builds one delegate filter per factory from the same assembler
 * and wraps them in a single AND filter. Dependency gathering and reference replacement are passed
 * through to each delegate. A replacement builds a new composite from the surviving delegates,
 * returns this when nothing changed, and returns null when every delegate was removed.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class CompositeHtmlElementFilter extends AbstractHtmlElementFilterFactory {

	public CompositeHtmlElementFilter(List<HtmlElementFilterFactory> filters) {
		this(filters.toArray(new HtmlElementFilterFactory[filters.size()]));
	}

	public CompositeHtmlElementFilter(HtmlElementFilterFactory... filters) {
		ArrayUtils.guardAgainstNullContents(filters);
		_filters = filters;
	}

	@Override
	public AbstractHtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError {
		// Delegates are created fresh on each call, so any per-run state they hold belongs only to
		// the returned filter.
		final HtmlElementFilter filters[] = new HtmlElementFilter[_filters.length];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = _filters[i].createFilter(assembler);
		}

		return new AbstractHtmlElementFilter() {

			@Override
			public boolean accept(Element element) {
				// Stops at the first rejection, so later delegates do not see that element; with
				// no delegates every element is accepted.
				for (HtmlElementFilter filter : filters) {
					if (!filter.accept(element)) return false;
				}
				return true;
			}
		};
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		for (HtmlElementFilterFactory filter : _filters) {
			filter.gatherDependencies(sources);
		}
	}

	@Override
	public AbstractHtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> context) {
		List<HtmlElementFilterFactory> replacement_filters = new ArrayList<>(_filters.length);
		boolean changed = false;
		for (HtmlElementFilterFactory filter: _filters) {
			final HtmlElementFilterFactory replacement_filter = filter.replaceReferences(context);
			// A change is detected by identity, so a delegate replaced by null counts as a change
			// and is left out of the new list.
			changed |= filter != replacement_filter;
			if (replacement_filter != null) {
				replacement_filters.add(replacement_filter);
			}
		}

		if (!changed) return this;
		// Every delegate was dropped, so the composite itself reports removal by returning null.
		if (replacement_filters.isEmpty()) return null;

		return new CompositeHtmlElementFilter(replacement_filters);
	}

	private final HtmlElementFilterFactory[] _filters;
	private static final long serialVersionUID = 1L;
}

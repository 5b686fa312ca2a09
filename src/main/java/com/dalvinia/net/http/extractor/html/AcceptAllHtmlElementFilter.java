/*
 * Singleton factory whose filter accepts every element. It has no data source dependencies and is
 * left unchanged by reference replacement. Other code also uses it as the default validator
 * factory, and its filter accepts every element and region pair as well.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

public final class AcceptAllHtmlElementFilter  extends AbstractHtmlElementFilterFactory
{
	/**
	 * NOT public so as to enforce usage of the singleton ({@link #INSTANCE}).
	 */
	private AcceptAllHtmlElementFilter()
	{
		// nothing to do
	}

	// always accept matching element
	private static final AbstractHtmlElementFilter FILTER = new AbstractHtmlElementFilter() {
		@Override
		public boolean accept(Element element) {
			return true;
		}
	};

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {	// nothing to do
	}

	@Override
	public AbstractHtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError {
		// The one shared filter is returned for every assembler, since it holds no state.
		return FILTER;
	}

	@Override
	public AbstractHtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> context) {
		return this;
	}

	/**
	 * Deserialized copies are replaced by INSTANCE, so identity checks against INSTANCE, as in
	 * FilteredHtmlElementExtractor, still hold after deserialization.
	 */
	private Object readResolve() {
		return INSTANCE;
	}


	/**
	 * Singleton instance of {@link AcceptAllHtmlElementFilter}.
	 */
	public static final AcceptAllHtmlElementFilter INSTANCE = new AcceptAllHtmlElementFilter();

	private static final long serialVersionUID = 1L;
}

/*
 * Extractor that is its own factory and returns the content region of elements that have content.
 * It reads no data source, so it has no dependencies, and createExtractor and replaceReferences
 * both return the same instance.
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

import java.util.Set;

public final class HtmlElementInnerContentExtractor implements HtmlElementExtractorFactory, HtmlElementExtractor
{
	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) { // no-op
	}

	@Override
	public Region visit(Element e) {
		// Elements that are not content elements have no inner content, so they yield no region.
		if (!(e instanceof ContentElement))
			return null;
		ContentElement ce = (ContentElement)e;
		return ce.getContent();
	}

	@Override
	public HtmlElementExtractor createExtractor(DataSourceAssembler assembler) throws OutOfDataError {
		// The same instance serves every assembler, because visit uses no data source values.
		return this;
	}

	@Override
	public HtmlElementExtractorFactory replaceReferences(DataSourceReplacementContext<Http> context) {
		return this;
	}

	private static final long serialVersionUID = 1L;
}

package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Creates the {@link HtmlElementExtractor} for one extraction, with the data source values of
 * the given assembler.
 */
public interface HtmlElementExtractorFactory extends HtmlExtractorConfigurationElement {

	HtmlElementExtractor createExtractor(DataSourceAssembler assembler) throws OutOfDataError;

	HtmlElementExtractorFactory replaceReferences(DataSourceReplacementContext<Http> context);
}

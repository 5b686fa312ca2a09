package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Creates the {@link HtmlElementExtractionValidator} for one extraction.
 */
public interface HtmlElementExtractionValidatorFactory extends HtmlExtractorConfigurationElement {

	HtmlElementExtractionValidator createValidator(DataSourceAssembler assembler) throws OutOfDataError;

	HtmlElementExtractionValidatorFactory replaceReferences(DataSourceReplacementContext<Http> context);
}

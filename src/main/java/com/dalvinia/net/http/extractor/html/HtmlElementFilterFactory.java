package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Creates the {@link HtmlElementFilter} for one extraction. A filter also serves as the
 * validator of an extraction: it accepts a result when it accepts the element.
 */
public interface HtmlElementFilterFactory extends HtmlElementExtractionValidatorFactory {

	HtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError;

	HtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> context);
}

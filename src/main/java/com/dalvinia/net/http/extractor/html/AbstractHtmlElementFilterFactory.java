package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Base of the filter factories whose filters also validate extraction results.
 */
public abstract class AbstractHtmlElementFilterFactory implements HtmlElementFilterFactory {

	@Override
	public abstract AbstractHtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError;

	@Override
	public HtmlElementExtractionValidator createValidator(DataSourceAssembler assembler) throws OutOfDataError {
		return createFilter(assembler);
	}

	private static final long serialVersionUID = 1L;
}

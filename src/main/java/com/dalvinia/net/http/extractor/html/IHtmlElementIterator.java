package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;

/**
 * Searches HTML content for the elements of a tag and extracts a region from the first one
 * that yields one.
 */
public interface IHtmlElementIterator extends HtmlExtractorConfigurationElement {

	/** @return the region found in content[0..content_end), or null. */
	Region find(byte[] content, int content_end, DataSourceAssembler assembler) throws OutOfDataError;

	/** @return the name of the tag searched for. */
	String getTagName();

	IHtmlElementIterator replaceReferences(DataSourceReplacementContext<Http> context);
}

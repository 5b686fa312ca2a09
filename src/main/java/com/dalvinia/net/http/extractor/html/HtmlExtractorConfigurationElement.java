package com.dalvinia.net.http.extractor.html;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Set;

/**
 * A part of the configuration of an HTML element extractor. Parts are stored with the testcase
 * and may read data sources.
 */
public interface HtmlExtractorConfigurationElement extends Serializable {

	/** Add the data sources this part reads to the set. */
	void gatherDependencies(Set<? super DataSource<Http>> sources);

	/**
	 * @return this part when no reference was replaced, a changed copy when some were, or null
	 *         when a reference can no longer be resolved.
	 */
	HtmlExtractorConfigurationElement replaceReferences(DataSourceReplacementContext<Http> context);
}

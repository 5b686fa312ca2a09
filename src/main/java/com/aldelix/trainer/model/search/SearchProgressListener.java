package com.aldelix.trainer.model.search;

/**
 * An interface for tracking the progress of World Search.
 * <p>
 * This interface contains methods to notify subscribers of
 * search progress updates and/or search completion.
 */
public interface SearchProgressListener {

	/**
	 * Notifies subscribers to a progress update within
	 * a World Search.
	 * @param percent_complete The percentage of the search that is complete.
	 * @param hit_count The number of hits in the search result thus far.
	 */
    void progressUpdate(int percent_complete, int hit_count);

	/**
	 * Notifies subscribers when the search operation
	 * has completed.
	 * @param result The final search result.
	 */
	void searchComplete(SearchResult result);


}

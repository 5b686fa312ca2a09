package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Finds a title (e.g. the HTML title) for a transaction.
 */
public interface HttpTitleExtractor {

	/**
	 * @param is_webpage is true when the transaction is the main request of a page.
	 * @return the title, or null or "" when none is found.
	 */
	String extractTitle(HttpTransaction t, boolean is_webpage);
}

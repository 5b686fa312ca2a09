package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.net.WebPageGrouper;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/**
 * Decides which response content is saved.
 */
class LargeTransactionRecordingContext implements NetworkContext.ContentSaveDelegate {
	@Override
	public boolean checkSaveContentFor(HttpTransaction trans, HttpResponse response) {
		// A response whose Content-Type has a base value is saved only when that type names html or
		// xml. Only when there is none does the URL path decide.
		HeaderValueAttributesMap content_type = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (content_type != null) {
			String content_type_value = content_type.getBaseValue();
			if (content_type_value != null) {
				content_type_value = content_type_value.toLowerCase();
				if (!content_type_value.contains("html") && !content_type_value.contains("xml")) {
					return false;
				}
				return true;
			}
		}

		// A null last path segment means the content is not saved.
		String path = trans.getRequest().getRequestLine().getUrl().getLastPathSegment();
		return path != null && WebPageGrouper.checkKnownWebPagePathEndings(path);
	}

	/**
	 * Shared instance; the class holds no state.
	 */
	public static final LargeTransactionRecordingContext INSTANCE = new LargeTransactionRecordingContext();
}

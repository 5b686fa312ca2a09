/*
 * Checked exception the extractors throw when the response data they read is missing or unusable,
 * optionally with a cause.
 */
package com.dalvinia.net.http.extractor;

public class ExtractorSourceNotFoundException extends Exception {


	public ExtractorSourceNotFoundException (String message) {
		super(message);
	}

	public ExtractorSourceNotFoundException (String message, Throwable cause) {
		super (message, cause);
	}

	private static final long serialVersionUID = -1327754412654033L;
}

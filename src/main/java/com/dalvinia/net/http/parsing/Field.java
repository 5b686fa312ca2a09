package com.dalvinia.net.http.parsing;

/**
 * A field (e.g. a form field "name=value" or a multipart part) located in a byte array by offsets.
 * A start of -1 means the part is absent.
 */
public interface Field {

	int getFieldStart();

	int getFieldLength();

	int getFieldNameStart();

	int getFieldNameLength();

	int getFieldValueStart();

	int getFieldValueLength();

	/** @return true when the field has a name and a value. */
	boolean isFieldNameValuePair();

	/** @return true when a value written into the field must be URL encoded. */
	boolean requiresUrlEncoding();
}

package com.dalvinia.net.http.filter;

/**
 * A filter on a field of a form body, located by its index in the body.
 */
public interface FormFilter extends HttpFilter {

	/** @return the index of the form field in the body. */
	int getFieldIndex();

	/** Move the filter to another field index (e.g. after fields were inserted). */
	void setFieldIndex(int index);
}

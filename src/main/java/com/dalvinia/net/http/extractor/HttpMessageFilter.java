package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * Selects the part of a message (start-line, headers, a header, the content...) that an
 * extractor or a validator looks at.
 * @see HttpMessageFilters
 */
public interface HttpMessageFilter {

	/** @return the selected part as bytes, or null when the message has no such part. */
	ByteArrayBuffer capture(BaseMessage message);

	/** @return the selected part as text, or null when the message has no such part. */
	String captureText(BaseMessage message);

	/** @return true when the selected part includes the message content. */
	boolean requiresContent();

	/** @return the identifier that {@link HttpMessageFilters#findFilter(String)} finds this filter by. */
	String uniqueIdentifier();
}

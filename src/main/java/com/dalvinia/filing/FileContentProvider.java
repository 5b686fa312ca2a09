package com.dalvinia.filing;

import java.util.Map;

/**
 * Allows clients to peek at the contents of a file when it gets resolved.
 */
public class FileContentProvider {
	/**
	 * The map is kept as given. getContent returns null for names it does not hold.
	 */
	protected FileContentProvider(Map<String,byte[]> content) {
		_content = content;
	}

	public byte[] getContent(String name) {
		return _content.get(name);
	}

	protected final Map<String,byte[]> _content;
}

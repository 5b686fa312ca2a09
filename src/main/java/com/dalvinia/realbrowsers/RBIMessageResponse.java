package com.dalvinia.realbrowsers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The answer to a message from the browser extension: a short status text ("OK", "FAIL: ...")
 * or a JSON object.
 */
public class RBIMessageResponse
{
	public RBIMessageResponse(String content)
	{
		_content = content;
	}

	/**
	 * @return "application/json" for a JSON object or array, else plain text
	 */
	public String getContentType()
	{
		String trimmed = _content.trim();
		if (trimmed.startsWith("{") || trimmed.startsWith("["))
		{
			return "application/json";
		}
		return "text/plain; charset=UTF-8";
	}

	/**
	 * Writes the content in UTF-8.
	 */
	public void writeContent(OutputStream out) throws IOException
	{
		out.write(_content.getBytes(StandardCharsets.UTF_8));
	}

	private final String _content;
}

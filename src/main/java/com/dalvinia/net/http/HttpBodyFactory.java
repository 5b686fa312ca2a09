package com.dalvinia.net.http;

public class HttpBodyFactory {

	public HttpBodyFactory() {
	}
	
	/**
	 * Content-Length takes precedence. A Transfer-Encoding header with any value reaches the
	 * chunked path only when no Content-Length is present.
	 */
	public static void fillMessageBody(HttpMessage message) {
		
		HeaderSet header_set = message.getHeaders();
		
		// If a content-length is specified, fill the body to the specified length
		int content_len_index = header_set.findHeaderByID(HeaderID.CONTENT_LENGTH);
		if ( content_len_index > -1)
		{
			String content_len_str = header_set.getHeaderValue(content_len_index);
			// Non-numeric text makes parseInt throw NumberFormatException.
			int body_len = Integer.parseInt(content_len_str.trim());
			if (body_len < 0)
				throw new IllegalArgumentException("Invalid Content-Length: " + content_len_str);
			HttpBodyFactory.fillUnencodedMessageBody(message, body_len);
			return;		
		}
		
		// If a chunked encoding is requested, set chunked data.
		int chunked_data_index = header_set.findHeaderByID(HeaderID.TRANSFER_ENCODING);
		if ( chunked_data_index > -1)
		{
			// TODO add support for chunked encodings
			HttpBodyFactory.fillChunkedMessageBody(message);
			return;
		}
		
		// Otherwise, do nothing
	}

	/**
	 * Fills the message body with digit characters and newlines.
	 * 
	 * @param message The message to set the body data for.
	 * @param num_bytes The number of bytes to store in the message as the body.
	 */
	private static void fillUnencodedMessageBody(HttpMessage message,  int num_bytes) {
		
		byte[] body = new byte[num_bytes];
		int index = 0;
		
		// Fill the array with bytes up to the requested number of bytes,
		// in blocks of up to 100 digits followed by a newline
		while (index < num_bytes)
		{
			// Each full line is "0123456789" ten times plus '\n', 101 bytes in all. For example,
			// 205 bytes give two full lines (202 bytes) followed by "012".
			for (int i=0; i<10 && index < num_bytes; ++i)
			{
				for (int j=0; j<10 && index < num_bytes; ++j)
				{
					body[index++] = (byte)('0' + j);
					if ( i == 9 && j == 9)
						break;
				}
			}
			if ( index < num_bytes)
			{
				body[index++] = '\n';
			}
		}
		
		// An existing body object is refilled rather than replaced.
		MessageBody body_holder = message.getBody();
		if ( body_holder == null) {
			body_holder = new MessageBody(body);
			message.setBody(body_holder);
		} else {
			body_holder.setBytes(body);
		}
	}
	
	/**
	 * Always throws, so a message that reaches this path gets no body.
	 */
	private static void fillChunkedMessageBody(HttpMessage message) {
		// TODO do something to create the data in chunked encoding instead of isotropically
		
		throw new RuntimeException("Unimplemented Feature: " + message.toString());
	}
}

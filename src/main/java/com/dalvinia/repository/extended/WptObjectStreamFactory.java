package com.dalvinia.repository.extended;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Factory used to create object streams for reading / writing a *.wpt file.
 *
 */
public class WptObjectStreamFactory {
	public ObjectInputStream createInstream(InputStream instream) throws IOException {
		return new ObjectInputStream(instream);
	}

	public ObjectOutputStream createOutstream(OutputStream instream) throws IOException {
		return new ObjectOutputStream(instream);
	}
}

/*
 * Wraps one file path and moves the file's whole content as bytes. readAll sizes a buffer from the
 * file's current length and issues one read into it; writeAll replaces the file's content with the
 * given array.
 */
package elreren.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataFile {

	private File _file;

	public DataFile(String path) throws IOException {
		_file = new File(path);
	}

	public byte[] readAll() throws IOException {

		byte[] bytes = new byte[(int) _file.length()];
		FileInputStream in = new FileInputStream(_file);
		in.read(bytes);
		in.close();
		return bytes;
	}

	public void writeAll(final byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(_file);
		out.write(data);
		out.flush();
		out.close();
	}
}

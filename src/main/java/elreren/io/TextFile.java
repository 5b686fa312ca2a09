/*
 * Wraps one file path and moves the file's whole content as text, using the reader and writer for
 * the default charset.
 */
package elreren.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TextFile {
	
	private File _file;
	
	public TextFile(String path) throws IOException {
		_file = new File(path);
	}
	
	public String readAll() throws IOException {

		BufferedReader reader = new BufferedReader(new FileReader(_file));
		StringBuffer buffer = new StringBuffer(1024);
		
		String line = "";
		
		// Each line gets a trailing "\n", so a file holding "a\r\nb" reads back as "a\nb\n". Line
		// endings become "\n", a final newline is added even when the file had none, and an empty
		// file yields "".
		while((line = reader.readLine()) != null) {
			buffer.append(line);
			buffer.append("\n");
		}
		
		reader.close();
		return buffer.toString();
	}
	
	public void writeAll(final String str) throws IOException {
		// FileWriter without the append flag truncates the file first, so writeAll replaces any
		// earlier content.
		BufferedWriter writer = new BufferedWriter(new FileWriter(_file));
		writer.write(str);
		writer.flush();
		writer.close();
	}
}

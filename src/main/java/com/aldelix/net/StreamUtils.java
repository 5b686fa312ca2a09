package com.aldelix.net;

import com.aldelix.io.NullInputStream;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamUtils {

	/**
	 * Searches the stream for the given bytes and closes the stream afterwards.
	 * @return The offset of the first match, or -1 if the stream ended without a match.
	 */
	public static long findInStream(final byte[] searchbytes, final InputStream instream) throws IOException {
		try {
			int buffersize = Math.max(8192, searchbytes.length * 4);
			byte[] buffer = new byte[buffersize];
			long indexbias = 0;
			for(int pos=0; true; ){
				int bytesread = instream.read(buffer, pos, buffer.length - pos);
				if(bytesread < 0) return -1;
				if(searchbytes.length == 0) return indexbias;  // a match on empty
				pos += bytesread;
				int index = ByteArrayUtils.findSubarray(buffer, 0, pos, searchbytes);
				if(index >= 0){
					return indexbias + index;
				} else {
					// keep the tail of the buffer so matches spanning two reads are found
					if(pos > searchbytes.length){
						System.arraycopy(buffer, pos-searchbytes.length, buffer, 0, searchbytes.length);
						indexbias += pos-searchbytes.length;
						pos = searchbytes.length;
					}
				}
			}
		} finally {
			instream.close();
		}
	}

	/**
	 * Reads up to bytecount bytes from the stream, using the specified buffer.
	 *
	 * @param instream The stream from which bytes should be read.
	 * @param bytecount The number of bytes to read. The number of bytes actually read is returned.
	 * @param buffer An already-allocated buffer to store the read bytes. If it is null, a new one will be allocated.
	 * @param debugecho If true, writes the bytes to Debug.log.out.
	 * @return The number of bytes actually read. This may be less than bytecount bytes if the stream ends before bytecount
	 *  bytes have been read.
	 * @throws IOException If there is an error associated with the input stream.
	 */
	public static int readBytes(final InputStream instream, final int bytecount, byte[] buffer, final boolean debugecho) throws IOException {
		int totalbytesread = 0;
		if(buffer == null) buffer = new byte[2000];

		while(true){
			int bytesleft = bytecount - totalbytesread;
			int sizetoread = bytesleft;
			if(sizetoread > buffer.length) sizetoread = buffer.length; // If we have more bytes to read than it'll hold, use the full size of the buffer.
			int bytesread = instream.read(buffer, 0, sizetoread);
			if(bytesread == -1) return totalbytesread;   // If we reached the end of the stream, return.
			if(debugecho) Debug.log.out(new String(buffer,0,bytesread));
			totalbytesread += bytesread;
			if(totalbytesread >= bytecount) return totalbytesread;     // If we've read enough bytes, return.
		}
	}

	/**
	 * Reads bytes from the stream into the specified buffer until it is full or the stream ends.
	 *
	 * @param instream The stream from which bytes should be read.
	 * @param buffer A buffer to receive at most buffer.length bytes.
	 * @param debugecho If true, writes the bytes to Debug.log.out.
	 * @return The number of bytes actually read. This may be fewer than buffer.length, if the stream ended first.
	 * @throws IOException If there is an error associated with the input stream.
	 */
	public static int readAndSaveBytes(final InputStream instream, final byte[] buffer, final boolean debugecho) throws IOException {
		int totalbytesread = 0;
		if(buffer == null) return 0;

		while(true){
			int bytesread = instream.read(buffer, totalbytesread, buffer.length - totalbytesread); // How many bytes left to read to the end of the buffer
			if(bytesread == -1) return totalbytesread;   // If we reached the end of the stream, return.
			if(debugecho) Debug.log.out(new String(buffer,totalbytesread,bytesread));
			totalbytesread += bytesread;
			if (totalbytesread >= buffer.length) return totalbytesread;     // If we've read enough bytes, return.
		}
	}

	/**
	 * Reads the stream to its end, discarding the bytes.
	 *
	 * @param instream The stream from which bytes should be read.
	 * @param buffer An already-allocated buffer to store the read bytes. If it is null, a new one will be allocated.
	 * @param debugecho If true, writes the bytes to Debug.log.out.
	 * @return The number of bytes actually read.
	 * @throws IOException If there is an error associated with the input stream.
	 */
	public static int readAvailableBytes(final InputStream instream, byte[] buffer, final boolean debugecho) throws IOException {
		int totalbytesread = 0;
		if(buffer == null) buffer = new byte[2000];

		while(true){
			int bytesread = instream.read(buffer, 0, buffer.length);
			if(bytesread == -1) return totalbytesread;   // If we reached the end of the stream, return.
			if(debugecho) Debug.log.out(new String(buffer,0,bytesread));
			totalbytesread += bytesread;
		}
	}

	/**
	 * Reads the stream to its end and returns its contents.
	 *
	 * @param instream The stream from which bytes should be read.
	 * @param buffer An already-allocated buffer to store the read bytes. If it is null, a new one will be allocated.
	 * @param debugecho If true, writes the bytes to Debug.log.out.
	 * @return The contents of the stream.
	 * @throws IOException If there is an error associated with the input stream.
	 */
	public static byte[] readAndSaveAvailableBytes(final InputStream instream, byte[] buffer, final boolean debugecho) throws IOException {
		if(buffer == null) buffer = new byte[2000];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while(true){
			int bytesread = instream.read(buffer, 0, buffer.length);
			if(bytesread == -1) return baos.toByteArray();   // If we reached the end of the stream, return.
			if(debugecho) Debug.log.out(new String(buffer,0,bytesread));
			baos.write(buffer, 0, bytesread);
		}
	}

	public static Thread asyncTransfer(final InputStream in, final OutputStream out, final int buffersize, final boolean closeoutput){
		if (! closeoutput){
			if(in instanceof NullInputStream)
				return null;
		}
		ThreadGroup curtg = Thread.currentThread().getThreadGroup();
		ThreadGroup wputils_tg = ThreadUtils.getWpiUtilsGroup();
		if(! wputils_tg.parentOf(curtg)) curtg = wputils_tg;
		Thread t = new Thread(curtg, new Runnable() {
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[buffersize];
					int count;
					while ((count = in.read(buffer)) >= 0) {
						out.write(buffer, 0, count);
					}
				} catch(IOException ioe){
					Debug.log.out("StreamUtils.asyncTransfer() - exception during transfer", ioe);
				}
				try {
					in.close();
				} catch (IOException ioe){
					Debug.log.out("StreamUtils.asyncTransfer() - error closing input", ioe);
				}
				if(closeoutput){
					try {
						out.close();
					} catch (IOException ioe){
						Debug.log.out("StreamUtils.asyncTransfer() - error closing output", ioe);
					}
				}
			}
		} );
		t.start();
		return t;
	}

	private static final Pattern CHARSET_PATTERN = Pattern.compile("(?:\\A|;)\\s*charset=(.*?)(?:\\z|;)");

	public static Reader openTextStream(URLConnection urlconn) throws IOException {
		return openTextStream(urlconn, null);
	}

	public static Reader openTextStream(URLConnection urlconn, String defaultcharset) throws IOException {
		String encoding = getCharset(urlconn);
		if (encoding == null) encoding = defaultcharset;
		InputStream is = urlconn.getInputStream();
		return encoding != null ? new InputStreamReader(is, encoding) : new InputStreamReader(is);
	}

	/**
	 * If the given URLConnection's response's content-type header has a "charset" phrase, which it should for the case of
	 *  "text/html; charset=UTF-8", this will return the specified character set name. Otherwise, it returns null.
	 *  This method can be used to determine a response's character set if no default charset was specified in the
	 *  call to openTextStream().
	 */
	public static String getCharset(URLConnection urlconn){
		String content_type = urlconn.getContentType();
		if(content_type != null){
			Matcher m = CHARSET_PATTERN.matcher(content_type);
			return m.find() ? m.group(1) : null;
		} else
			return null;
	}

	/**
	 * Reads the stream until it ends, growing the buffer as needed. It will
	 * fail if the stream contains more than 2,147,483,647 bytes.
	 *
	 * This method does not close the stream once it has completed.
	 * @param initial_buffer_size The size of the buffer with which to start. If the number of bytes delivered from
	 *  the stream is larger than this, the buffer is expanded.
	 * @param stream The stream from which to read all bytes.
	 * @return A ByteArrayBuffer containing the delivered bytes.
	 * @throws IOException
	 */
	public static ByteArrayBuffer readFully(int initial_buffer_size, InputStream stream) throws IOException {
		int alloc_size = Math.max(initial_buffer_size, stream.available()) + 1;
		int bytes_in_buffer = 0;
		byte[] bytes = new byte[alloc_size];
		while(true){
			int bytes_this_time = stream.read(bytes, bytes_in_buffer, bytes.length-bytes_in_buffer);
			if(bytes_this_time < 0) break;
			bytes_in_buffer += bytes_this_time;
			if(bytes_this_time == 0 && bytes_in_buffer == bytes.length){
				byte[] newbytes = new byte[bytes.length + Math.max(bytes.length, stream.available())];
				System.arraycopy(bytes, 0, newbytes, 0, bytes_in_buffer);
				bytes = newbytes;
			}
		}
		return new ByteArrayBuffer(bytes, bytes_in_buffer);
	}

	/**
	 * Reads the stream until it ends, growing the buffer as needed. It will
	 * fail if the stream contains more than 2,147,483,647 bytes.
	 *
	 * This method closes the stream once it has completed.
	 * @param initial_buffer_size The size of the buffer with which to start. If the number of bytes delivered from
	 *  the stream is larger than this, the buffer is expanded.
	 * @param stream The stream from which to read all bytes.
	 * @return A ByteArrayBuffer containing the delivered bytes.
	 * @throws IOException
	 */
	public static ByteArrayBuffer readAndClose(int initial_buffer_size, InputStream stream) throws IOException {
		ByteArrayBuffer abb;
		try {
			abb = readFully(initial_buffer_size, stream);
		} finally {
			stream.close();
		}
		return abb;
	}

	/**
	 * Reads, but does not close, the input stream, returning a ByteArrayBuffer of its contents.
	 *  The initial allocation for the returned buffer is 1024 (one kilobyte).
	 * @param instream The input stream to read.
	 * @return The contents of the stream.
	 */
	public static ByteArrayBuffer readFully(InputStream instream) throws IOException {
		return readFully(1024, instream);
	}

	public static StringBuilder readAndClose(Reader stream) throws IOException {
		StringBuilder sb = new StringBuilder(1024);
		readAndClose(stream, sb);
		return sb;
	}

	public static void readAndClose(Reader stream, StringBuilder sb) throws IOException {
		char[] buffer = new char[2048];
		try {
			while(true){
				int bytesread = stream.read(buffer);
				if(bytesread < 0) break;
				sb.append(buffer, 0, bytesread);
			}
		} finally {
			stream.close();
		}
	}

	public static Reader openTextStream(URL url) throws IOException {
		return openTextStream(url.openConnection());
	}

	public static void copyAndCloseInput(Reader is, Writer os) throws IOException {
		char buffer[] = new char[2048];
		int readbytes;
		try {
			while((readbytes = is.read(buffer)) >=0 ){
				os.write(buffer, 0, readbytes);
			}
		} finally {
			is.close();
		}
	}

	public static void copyAndCloseInput(InputStream is, OutputStream os) throws IOException {
		byte buffer[] = new byte[10000];
		int readbytes;
		try {
			while((readbytes = is.read(buffer)) >=0 ){
				os.write(buffer, 0, readbytes);
			}
		} finally {
			is.close();
		}
	}

	public static Future<String> readString(InputStream instream){
		Reader stringreader = new InputStreamReader(instream);
		return readString(stringreader);
	}

    public static Future<String> readString(final Reader in){
        // launch async read
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(new Callable<String>(){
           @Override
           public String call() throws Exception {

           			return readAndClose(in).toString();

           }
        });
        executor.shutdown();
        return future;
    }

}

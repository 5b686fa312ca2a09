package com.aldelix.net;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With more than one attempt allowed, a download whose first transfer breaks off is completed by
 * a later attempt into the same file, holding only that attempt's bytes.
 */
public class HttpFileDownloaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void aRetryAfterABrokenTransferWritesTheFile() throws Exception {
		final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Thread serving = new Thread() {
			@Override
			public void run() {
				try {
					for (int n = 0; n < 2; n++) {
						Socket s = server.accept();
						InputStream in = s.getInputStream();
						// Read the request head up to its blank line.
						int matched = 0;
						while (matched < 4) {
							int b = in.read();
							if (b < 0) break;
							matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
						}
						OutputStream out = s.getOutputStream();
						if (n == 0) // the first transfer stops inside a chunk
							out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\npart".getBytes("US-ASCII"));
						else
							out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nwhole".getBytes("US-ASCII"));
						out.flush();
						s.close();
					}
				} catch (Exception e) {
					// the test fails on the downloader's side
				}
			}
		};
		serving.start();
		File target = _tmp.newFile("download.bin");
		try {
			HttpFileDownloader downloader = new HttpFileDownloader(
					new URL("http://127.0.0.1:" + server.getLocalPort() + "/file.bin"), new FileOutputStream(target));
			downloader.setAttemptLimit(2);
			downloader.download();
		} finally {
			server.close();
		}
		String written = new String(Files.readAllBytes(target.toPath()), "US-ASCII");
		assertEquals("whole", written);
	}
}

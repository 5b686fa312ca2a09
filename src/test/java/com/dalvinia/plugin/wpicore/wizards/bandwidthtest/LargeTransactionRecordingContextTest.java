package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;

import org.junit.Test;

/**
 * The bandwidth wizard's recording keeps the content of pages, not of images and downloads.
 */
public class LargeTransactionRecordingContextTest {

	private static boolean saved(String path, String content_type) {
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(new HttpRequest(new RequestLine(("GET http://www.example.test" + path + " HTTP/1.1").getBytes())));
		HttpResponse response = new HttpResponse(new StatusLine("HTTP/1.1 200 OK".getBytes()),
				new HeaderSet(new String[] {"Content-Type: " + content_type}), null);
		return LargeTransactionRecordingContext.INSTANCE.checkSaveContentFor(txn, response);
	}

	@Test
	public void pagesAreSavedButImagesAndDownloadsAreNot() {
		assertTrue(saved("/index.php", "text/html; charset=UTF-8"));
		assertTrue(saved("/feed", "application/xml"));
		assertFalse(saved("/photo.png", "image/png"));
		assertFalse(saved("/download", "application/octet-stream"));
	}
}

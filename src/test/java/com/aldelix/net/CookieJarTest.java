package com.aldelix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvinia.util.ByteArrayBuffer;

import org.junit.Test;

/**
 * Cookies set by a server are sent back on later requests only to matching hosts and paths,
 * only over SSL when secure, and not once expired or cleared.
 */
public class CookieJarTest {

	private static String cookieHeader(CookieJar jar, String host, String path, boolean secure) {
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		byte[] prefix = "Cookie: ".getBytes();
		if (!jar.writeCookieHeader(buffer, prefix, 0, prefix.length, host, path, secure))
			return null;
		return new String(buffer.peekByteArray(), 0, buffer.getDataLength());
	}

	@Test
	public void setCookiesAreSentBackToMatchingRequests() {
		CookieJar jar = new CookieJar();
		jar.parseSetCookieHeader("Set-Cookie: sid=abc; path=/app", "www.example.test");
		jar.parseSetCookieHeader("Set-Cookie: lang=en", "www.example.test");
		jar.parseSetCookieHeader("Set-Cookie: token=t1; secure", "www.example.test");
		assertEquals(3, jar.size());

		assertEquals("Cookie: sid=abc; lang=en", cookieHeader(jar, "www.example.test", "/app/x", false));
		assertEquals("Cookie: lang=en", cookieHeader(jar, "www.example.test", "/other", false));
		assertEquals("Cookie: sid=abc; lang=en; token=t1", cookieHeader(jar, "www.example.test", "/app", true));
		assertEquals(null, cookieHeader(jar, "www.elsewhere.test", "/app", true));
	}

	@Test
	public void aCookieWithoutAValueKeepsThePathThatFollowsIt() {
		CookieJar jar = new CookieJar();
		jar.parseSetCookieHeader("Set-Cookie: flag; path=/app", "h.test");
		assertEquals(1, jar.getTotalCookies());
		Cookie flag = jar.getCookie(0);
		assertEquals("flag", new String(flag.getName()));
		assertEquals("/app", new String(flag.getPath()));
	}

	@Test
	public void aLaterSetCookieReplacesTheValueAndClearingExpiresIt() {
		CookieJar jar = new CookieJar();
		jar.parseSetCookieHeader("Set-Cookie: sid=abc", "h.test");
		jar.parseSetCookieHeader("Set-Cookie: sid=def", "h.test");
		assertEquals(1, jar.getTotalCookies());
		Cookie sid = jar.find("sid");
		assertEquals("def", new String(sid.getValue()));
		assertFalse(sid.isExpired());

		jar.clear(sid);
		assertTrue(sid.isExpired());
		assertEquals(0, jar.size());
		assertEquals(null, cookieHeader(jar, "h.test", "/", false));

		sid.setValue("ghi".getBytes());
		sid.setExpiration(System.currentTimeMillis() - 1000);
		assertTrue(sid.isExpired());
	}
}

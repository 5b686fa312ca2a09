package com.aldelix.trainer.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import org.junit.Test;

/**
 * The recording proxy asks its intercept list for replacement requests.
 */
public class InterceptListTest
{
	private static ProxyIntercept intercept(final HttpRequest replacement, final boolean[] valid, final int[] asked)
	{
		return new ProxyIntercept() {
			public HttpResponse getResponse(HttpRequest request, boolean secure) { return null; }
			public HttpRequest getRequest(HttpTransaction transaction, HttpResponse response) {
				asked[0]++;
				return replacement;
			}
			public boolean isValid() { return valid[0]; }
		};
	}

	private static HttpRequest request()
	{
		return new HttpRequest(new RequestLine("GET / HTTP/1.1".getBytes()));
	}

	@Test
	public void firstReplacementWinsAndInvalidInterceptsAreDropped()
	{
		HttpRequest replacement = request();
		boolean[] stale_valid = { false };
		int[] stale_asked = { 0 }, none_asked = { 0 }, winner_asked = { 0 }, later_asked = { 0 };
		InterceptList list = new InterceptList();
		list.registerIntercept(intercept(request(), stale_valid, stale_asked));
		list.registerIntercept(intercept(null, new boolean[] { true }, none_asked));
		list.registerIntercept(intercept(replacement, new boolean[] { true }, winner_asked));
		list.registerIntercept(intercept(request(), new boolean[] { true }, later_asked));

		assertSame(replacement, list.getRequest(null, null));
		assertEquals(0, stale_asked[0]);
		assertEquals(0, later_asked[0]);

		// The invalid intercept was removed, so it is not asked even when valid again.
		stale_valid[0] = true;
		list.getRequest(null, null);
		assertEquals(0, stale_asked[0]);
		assertEquals(2, winner_asked[0]);

		list.removeAll();
		assertNull(list.getRequest(null, null));
	}
}

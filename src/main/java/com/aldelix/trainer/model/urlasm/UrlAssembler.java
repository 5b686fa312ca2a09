/*
 * Builds an HTTP test case by fetching each URL of a request once with a GET, in iteration order,
 * and wrapping each finished transaction as its own web page. The test case gets a random UUID as
 * its name.
 */
package com.aldelix.trainer.model.urlasm;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;

import java.net.URL;
import java.util.UUID;

public class UrlAssembler {
	public static HTTPTestCase createTestcaseFromURLs(UrlAssemblyRequest req) {
		HTTPTestCase result = new HTTPTestCase(UUID.randomUUID().toString());
		for ( URL url : req) {
			HttpTransaction transaction = new HttpTransaction();
			transaction.setRequest(HttpRequestFactory.createGET(url.toString()));
			transaction.setSecure("https".equals(url.getProtocol()));

			// Each URL gets a fresh transactor and network context, with forward-following turned
			// off, so the stored response is the one this exact URL returned.
			Transactor transactor = new Transactor(
				new NetworkContext(ProxyAddressFactoryFactory.createDefault()));

			transactor.setFollowForwards(false);
			// Times are taken from System.nanoTime in milliseconds, so 1,500,000,000 ns becomes
			// 1500.
			long start = HttpTransactionFactory.setRequestMetrics(transaction, System.nanoTime()/1000000L);
			transactor.execute(transaction);
			transaction.setResponse(transactor.getResponse());
			HttpTransactionFactory.setResponseMetrics(transaction, start);
			
			WebPage wp = new WebPage(transaction);
			result.add(wp);
		}
		
		return result;
	}
}

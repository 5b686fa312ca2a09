package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.aldelix.model.CompositeWrapper;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * The prerequisites a virtual user waits for before it starts a transaction of a page.
 */
public class DependencyAnalyzerTest {

    private static HttpTransaction get(String path, String referer) {
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.create("GET " + path + " HTTP/1.1", referer == null
                ? new String[] {"Host: site.test"} : new String[] {"Host: site.test", "Referer: " + referer}, new byte[0]));
        return txn;
    }

    @Test
    public void eachTransactionWaitsForTheEarlierTransactionItWasReferredBy() {
        HttpTransaction doc = get("/", "http://elsewhere.test/");
        HttpTransaction css = get("/site.css", "http://site.test/");
        HttpTransaction font = get("/font.woff", "http://site.test/site.css");
        HttpTransaction ad = get("/ad.js", null);
        HttpTransaction forward = get("/early.js", "http://site.test/late.html");
        HttpTransaction late = get("/late.html", "http://site.test/");
        WebPage page = new WebPage(doc);
        for (HttpTransaction txn : new HttpTransaction[] {css, font, ad, forward, late})
            page.add(new CompositeWrapper(txn));

        new DependencyAnalyzer().webPage(page, 0);

        assertArrayEquals(new int[0], doc.getPrerequisiteTransactionIndicies());
        assertArrayEquals(new int[] {0}, css.getPrerequisiteTransactionIndicies());
        assertArrayEquals(new int[] {1}, font.getPrerequisiteTransactionIndicies());
        assertArrayEquals(new int[0], ad.getPrerequisiteTransactionIndicies());
        // only earlier transactions can be waited for
        assertArrayEquals(new int[0], forward.getPrerequisiteTransactionIndicies());
        assertArrayEquals(new int[] {0}, late.getPrerequisiteTransactionIndicies());
    }
}

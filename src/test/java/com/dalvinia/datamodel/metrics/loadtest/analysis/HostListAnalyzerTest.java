package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The hosts a load test report lists and what it counts for each.
 */
public class HostListAnalyzerTest {

    private static HTTPTestCase testcase(String name, String host) {
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.create("GET / HTTP/1.1", new String[] {"Host: " + host}, new byte[0]));
        HTTPTestCase testcase = new HTTPTestCase(name);
        testcase.add(new WebPage(txn));
        return testcase;
    }

    @Test
    public void anEntryWithARedirectHostListsThatHostInsteadOfItsRecordedOnes() {
        LoadProfile profile = new LoadProfile("load");
        LoadProfileEntry redirected = new LoadProfileEntry(testcase("Shop", "shop.test"));
        redirected.setRedirectHost("Stage.test");
        profile.add(redirected);
        LoadProfileEntry cleared = new LoadProfileEntry(testcase("Blog", "blog.test"));
        // a redirect cell the user emptied redirects nothing
        cleared.setRedirectHost("");
        profile.add(cleared);

        HostListAnalyzer analyzer = new HostListAnalyzer();
        new LoadProfileEnumerator(profile, analyzer).enumerate();

        Map<String, String> hosts = new HashMap<String, String>();
        hosts.put("stage.test", "Stage.test");
        hosts.put("blog.test", "blog.test");
        assertEquals(hosts, analyzer._hosts);
        for (String host : new String[] {"Stage.test", "blog.test"}) {
            HostCounter counter = new HostCounter(host);
            new LoadProfileEnumerator(profile, counter).enumerate();
            assertEquals(host, 1, counter._urls);
        }
    }
}

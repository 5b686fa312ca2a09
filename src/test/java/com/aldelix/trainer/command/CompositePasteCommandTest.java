package com.aldelix.trainer.command;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Copy and paste of the transactions of a page.
 */
public class CompositePasteCommandTest {

    private static HttpTransaction get(String path) {
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.create("GET " + path + " HTTP/1.1", new String[] {"Host: site.test"}, new byte[0]));
        txn.setResponse(HttpResponseFactory.createHello());
        return txn;
    }

    private static String paths(WebPage page) {
        StringBuilder paths = new StringBuilder();
        for (int i = 0; i < page.getCompositeSize(); i++) {
            HttpTransaction txn = (HttpTransaction) ((CompositeWrapper) page.childAt(i)).getWrappedObject();
            paths.append(txn.getRequest().getRequestLine().getUrl().getPathQuery()).append(' ');
        }
        return paths.toString().trim();
    }

    @Test
    public void pastedChildrenKeepTheOrderTheyWereCopiedIn() throws Exception {
        WebPage page = new WebPage(get("/"));
        page.add(new CompositeWrapper(get("/a.css")));
        page.add(new CompositeWrapper(get("/b.js")));
        page.add(new CompositeWrapper(get("/c.png")));

        new CompositeCopyCommand(page, new int[] {1, 2}).execute();
        CompositePasteCommand paste = new CompositePasteCommand(page, new int[] {3}, true);
        paste.execute();
        assertEquals("/ /a.css /b.js /c.png /a.css /b.js", paths(page));

        paste.undo();
        new CompositePasteCommand(page, new int[] {1}, false).execute();
        assertEquals("/ /a.css /b.js /a.css /b.js /c.png", paths(page));
    }
}

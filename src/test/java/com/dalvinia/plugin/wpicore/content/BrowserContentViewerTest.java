package com.dalvinia.plugin.wpicore.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/**
 * The Browser rendering viewer is preferred for a recorded HTML response and renders it. Skipped
 * without a display or WebKitGTK.
 */
public class BrowserContentViewerTest
{
    // no JUnit timeout: it would run the test in another thread, and GTK takes one UI thread per process
    @Test
    public void rendersTheRecordedHtmlResponse() throws Exception
    {
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.create("GET /page HTTP/1.1", new String[] {"Host: 127.0.0.1"}, new byte[0]));
        txn.setResponse(HttpResponseFactory.createFromRawBytes(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n"
            + "Content-Length: 68\r\n\r\n<html><head><title>Recorded p\u00e4ge</title></head><body>x</body></html>").getBytes(StandardCharsets.UTF_8)));
        TransactionSelection selection = new TransactionSelection(txn, null, (HTTPTestCase)null, null, "test");

        ContentViewer viewer = new BrowserContentViewer();
        assertTrue(viewer.isPreferred(selection));
        Display display = null;
        try
        {
            Browser browser = null;
            try
            {
                display = new Display();
                browser = (Browser)viewer.createControl(new Shell(display), null);
            }
            catch(SWTError e)
            {
                Assume.assumeNoException(e);
            }
            final AtomicBoolean loaded = new AtomicBoolean();
            browser.addProgressListener(ProgressListener.completedAdapter(e -> loaded.set(true)));
            viewer.showContent(selection);
            long end = System.currentTimeMillis() + 30000;
            display.timerExec(30000, display::wake);
            while((!loaded.get()) && System.currentTimeMillis() < end)
            {
                if(!display.readAndDispatch())
                    display.sleep();
            }
            assertEquals("Recorded p\u00e4ge", browser.evaluate("return document.title;"));
        }
        finally
        {
            if(display != null)
                display.dispose();
        }
    }
}

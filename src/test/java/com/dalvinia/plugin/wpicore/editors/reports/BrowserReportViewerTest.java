package com.dalvinia.plugin.wpicore.editors.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.general.ErrorReport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/**
 * The Browser report viewer loads a section from its URL under the reports' base URL (here a page
 * served on 127.0.0.1) and tells its navigation listener which section it shows. Skipped without a
 * display or WebKitGTK.
 */
public class BrowserReportViewerTest
{
    // no JUnit timeout: it would run the test in another thread, and GTK takes one UI thread per process
    @Test
    public void showsTheSectionPageAndReportsTheSection() throws Exception
    {
        final AtomicReference<String> requested = new AtomicReference<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requested.set(ex.getRequestURI().toString());
            byte[] b = "<html><head><title>Section page</title></head><body>report</body></html>".getBytes();
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // the report manager reads its templates from the config folder the program ships, once
        String config = SystemProperties.getConfigFileLocation();
        SystemProperties.setConfigFileLocation(new File(getClass().getResource("/config/reports").toURI()).getParent() + File.separator);
        String base_url = ReportManager.getBaseURL();
        ReportManager.setBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Display display = null;
        try
        {
            ReportViewer viewer = new BrowserReportViewer();
            Browser browser = null;
            try
            {
                display = new Display();
                browser = (Browser)viewer.createControl(new Shell(display));
            }
            catch(SWTError e)
            {
                Assume.assumeNoException(e);
            }
            final AtomicReference<ReportSection> shown = new AtomicReference<ReportSection>();
            viewer.addNavigationListener(new ReportNavigationListener(){
                public void navigationChanged(ReportSection section)
                {
                    shown.set(section);
                }
            });
            final AtomicBoolean loaded = new AtomicBoolean();
            browser.addProgressListener(ProgressListener.completedAdapter(e -> loaded.set(true)));

            ErrorReport report = new ErrorReport("Viewer check", "first line", "second line");
            ReportSection section = report.getDefaultSection();
            viewer.navigateTo(report, section);
            long end = System.currentTimeMillis() + 30000;
            display.timerExec(30000, display::wake);
            while((shown.get() == null || !loaded.get()) && System.currentTimeMillis() < end)
            {
                if(!display.readAndDispatch())
                    display.sleep();
            }
            assertEquals("/resource/" + report.getUrl(section), requested.get());
            assertEquals("Section page", browser.evaluate("return document.title;"));
            assertSame(section, shown.get());
        }
        finally
        {
            if(display != null)
                display.dispose();
            server.stop(0);
            if(base_url != null)
                ReportManager.setBaseURL(base_url);
            SystemProperties.setConfigFileLocation(config);
        }
    }
}

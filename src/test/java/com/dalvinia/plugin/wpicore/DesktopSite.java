package com.dalvinia.plugin.wpicore;

import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.recorder.RecordCommand;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.plugin.wpicore.navigator.view.NavigatorElement;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

/**
 * For the in-workbench tests: a small site on 127.0.0.1 (a home page with a link to a catalog page),
 * new repositories opened in the workbench, testcases recorded from the site through the recording
 * proxy, and the navigator's selection.
 */
public class DesktopSite implements AutoCloseable {

    public final HttpServer server;
    public final String base;
    /** The path and User-Agent of each request the site answered. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public DesktopSite() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path + " " + ex.getRequestHeaders().getFirst("User-Agent"));
            byte[] b = (path.equals("/") ? "<html><head><title>Shop home</title></head><body><a href=\"/catalog\">Catalog</a></body></html>"
                : "<html><head><title>Catalog</title></head><body>apple, pear</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A repository made as File > New Repository makes it once its file is chosen. */
    public static WptRepository newRepository(File file) throws Exception {
        ui(() -> { RepositoryManager.getInstance().openNewRepository(file); return null; });
        waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
        return (WptRepository) RepositoryManager.getInstance().getRepository(file.getPath());
    }

    /** Records the home and catalog pages (or the pages at the paths) into a new testcase of the repository. */
    public HTTPTestCase record(Repository repository, String name, String... paths) throws Exception {
        String[] pages = paths.length > 0 ? paths : new String[] {"/", "/catalog"};
        new RecordCommand(name, repository, NetworkSpeedSettingManager.UNLIMITED, null, null).execute();
        Recorder recorder = Recorder.getInstance();
        HTTPTestCase testcase = recorder.getTestcase();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", recorder.getInUseHttpPort()));
        for (String path : pages) {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection(proxy);
            try (InputStream in = c.getInputStream()) {
                in.readAllBytes();
            }
        }
        // stopped once the recorder holds each page, as a user stops after it shows: the proxy tells
        // the recorder of a response after the client may have it, and not once the recording stopped
        waitFor(() -> {
            try {
                return testcase.getNumberPages() == pages.length;
            } catch (java.util.ConcurrentModificationException e) { // the recorder is still adding
                return false;
            }
        }, 30000);
        recorder.setRecording(false);
        return testcase;
    }

    /**
     * Selects the repository's row, or the row of its testcase, in the navigator as a click on it
     * does, once the row is there.
     */
    public static NavigatorView select(Repository repository, Object element) throws Exception {
        NavigatorView navigator = ui(() -> NavigatorManager.findBestNavigatorView(PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
        waitFor(() -> uiTrue(() -> {
            Tree tree = navigator.getViewer().getTree();
            for (TreeItem item : tree.getItems())
                if (element == repository && ((NavigatorElement) item.getData()).getRepository() == repository)
                    tree.setSelection(item);
            if (element != repository) {
                navigator.getViewer().expandAll();
                navigator.setTreeSelection(element, repository);
            }
            if (tree.getSelectionCount() == 0)
                return false;
            navigator.getSite().getPage().activate(navigator);
            Event click = new Event();
            click.item = tree.getSelection()[0];
            tree.notifyListeners(SWT.Selection, click);
            return navigator.getSelectedRepo() == repository && (element == repository || navigator.getSelectedTC() == element);
        }), 30000);
        return navigator;
    }

    /** The outcome of the check in the display's thread. */
    public static boolean uiTrue(Callable<Boolean> check) {
        try {
            return ui(check);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue("waited " + ms + " ms", done.getAsBoolean());
    }

    public void close() {
        server.stop(0);
    }
}

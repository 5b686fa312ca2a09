package com.peltanor.wptwebservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelix.net.ssl.GullibleX509TrustManager;
import com.aldelix.trainer.model.SystemProperties;
import com.peltanor.controller.client.SecurityConfiguration;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hub as the programs start it (with reports, real-browser integration and web services), on
 * free ports set through the program's settings: ping,
 * the controller web UI, the https redirect of /controller and the reports.
 */
public class WebServiceHubTest
{
    @ClassRule
    public static TemporaryFolder _temp = new TemporaryFolder();

    @BeforeClass
    public static void startHub() throws Exception
    {
        // the self-made certificate for localhost and its root CA are written to temp folders
        String home = System.getProperty("user.home");
        String prefs = SystemProperties.getPreferencesFileLocation();
        System.setProperty("user.home", _temp.newFolder("home").getPath());
        SystemProperties.setPreferencesFileLocation(_temp.newFolder("prefs").getPath());
        try
        {
            SystemProperties.getInstance().setIntProperty("WebControllerUiPort", freePort());
            SystemProperties.getInstance().setIntProperty("WebControllerUiSecurePort", freePort());
            File ui = _temp.newFolder("ui");
            Files.write(new File(ui, "main.html").toPath(), "<html>controller</html>".getBytes(StandardCharsets.UTF_8));
            WebServiceHub.start(true, true, true, ui);
            _hub = WebServiceHub.getInstance();
        }
        finally
        {
            System.setProperty("user.home", home);
            SystemProperties.setPreferencesFileLocation(prefs);
        }
    }

    @AfterClass
    public static void stopHub() throws Exception
    {
        _hub._handlers.getServer().stop();
        SecurityConfiguration.setInstance(null);
        SystemProperties.getInstance().removeProperty("WebControllerUiPort");
        SystemProperties.getInstance().removeProperty("WebControllerUiSecurePort");
    }

    @Test
    public void pingAnswersPongOnBothPorts() throws Exception
    {
        assertEquals("pong", read(open("http://localhost:" + _hub.getPort() + "/ping")).trim());

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new GullibleX509TrustManager()}, null);
        HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:" + _hub.getSecurePort() + "/ping").openConnection();
        https.setSSLSocketFactory(context.getSocketFactory());
        assertEquals("pong", read(https).trim());
    }

    @Test
    public void controllerUiServesItsFolder() throws Exception
    {
        assertEquals("<html>controller</html>", read(open(_hub.getControllerWebUiUrl("localhost"))));
    }

    @Test
    public void controllerIsRedirectedToHttpsWhenSslIsRequired() throws Exception
    {
        SecurityConfiguration.setInstance(new SecurityConfiguration(true));
        HttpURLConnection http = open(_hub.getControllerServiceURL("localhost", "ping?x=1"));
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        assertEquals("https://localhost:" + _hub.getSecurePort() + "/controller/ping?x=1", http.getHeaderField("Location"));

        SecurityConfiguration.setInstance(new SecurityConfiguration(false));
        http = open(_hub.getControllerServiceURL("localhost", "ping"));
        http.setInstanceFollowRedirects(false);
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void reportResourcesAreServed() throws Exception
    {
        HttpURLConnection http = open("http://localhost:" + _hub.getPort() + "/resource/print.css");
        assertEquals(200, http.getResponseCode());
        assertTrue(http.getContentType().startsWith("text/css"));
        String expected;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config/reports/print.css"))
        {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(expected, read(http));
    }

    private static HttpURLConnection open(String url) throws Exception
    {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String read(HttpURLConnection connection) throws Exception
    {
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static WebServiceHub _hub;
}

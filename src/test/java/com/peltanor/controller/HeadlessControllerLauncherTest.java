package com.peltanor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvinia.agent.ProgramProcess;

/**
 * The headless controller as its launcher starts it, in its own JVM (the hub starts once per JVM):
 * the web UI and the controller's REST routes on free localhost ports.
 */
public class HeadlessControllerLauncherTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launcherServesTheUiAndTheControllerRoutes() throws Exception
    {
        final Properties settings = new Properties();
        settings.setProperty("WebControllerUiPort", Integer.toString(freePort()));
        settings.setProperty("WebControllerUiSecurePort", Integer.toString(freePort()));
        settings.setProperty("HeadlessControllerUIFolder", new File("004_com/src/main/resources/config/WebControllerUI").getAbsolutePath());
        final ProgramProcess controller = new ProgramProcess(HeadlessControllerLauncher.class, tmp.getRoot(), settings);
        CookieHandler.setDefault(new CookieManager());
        try {
            controller.await("HeadlessController.run() - running");
            final String base = "http://localhost:" + settings.getProperty("WebControllerUiPort");
            assertEquals("{\"response\":\"pong\"}", call("GET", base + "/controller/ping", 200));
            assertTrue(call("GET", base + "/controllerUI/main.html", 200).contains("/controller/"));
            call("GET", base + "/controller/status", 403);
            assertEquals("true", call("POST", base + "/controller/session?username=tester", 200));
            assertTrue(call("GET", base + "/controller/status", 200).contains("\"state\":\"IDLE\""));
        }
        finally {
            CookieHandler.setDefault(null);
            controller.process.destroy();
        }
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static String call(String method, String url, int expected) throws Exception
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        assertEquals(url, expected, connection.getResponseCode());
        try (InputStream in = expected < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

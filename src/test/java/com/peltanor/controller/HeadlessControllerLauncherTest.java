package com.peltanor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvinia.agent.ProgramProcess;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
        settings.setProperty("HeadlessControllerUIFolder", new File("src/main/resources/config/WebControllerUI").getAbsolutePath());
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
            // a URL list with an unreachable URL ends its repository creation with the error
            assertEquals("true", call("POST", base + "/controller/config", 200, "{\"accessKey\":\"AKID\",\"secretKey\":\"secret\"}"));
            final String id = call("POST", base + "/controller/repository/create", 200, "{\"repositoryName\":\"site.wpt\",\"testName\":\"site\",\"orgId\":7,"
                    + "\"maxVUs\":4,\"testDuration\":20000,\"urls\":[\"http://127.0.0.1:" + freePort() + "/\"]}");
            await(() -> call("GET", base + "/controller/repository/create/status/" + id, 200).contains("\"complete\":true"));
            assertTrue(call("GET", base + "/controller/repository/create/status/" + id, 200).contains("\"success\":false"));
        }
        finally {
            CookieHandler.setDefault(null);
            controller.process.destroy();
        }
    }

    /**
     * A test run as the portal drives it, with S3 and the portal served by stand-ins: S3 on
     * 127.0.0.1:443, reached through the controller JVM's hosts file and trusted through its trust
     * store. After a failed run, a repository built from a URL list by the controller is uploaded to S3, then run: the
     * live metrics answer during the run, its result and report reach S3 and both URLs the portal.
     * S3 refuses the diagnostic log, and the controller still returns to IDLE.
     */
    @Test
    public void createdRepositoryRunsAndItsResultAndReportReachS3AndThePortal() throws Exception
    {
        final File keys = new File(tmp.getRoot(), "s3.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keys.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=s3",
                "-ext", "SAN=dns:peltanor-ots.s3.amazonaws.com,dns:s3.amazonaws.com").inheritIO().start().waitFor());
        final KeyManagerFactory key_managers = KeyManagerFactory.getInstance("SunX509");
        key_managers.init(KeyStore.getInstance(keys, "changeit".toCharArray()), "changeit".toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(key_managers.getKeyManagers(), null, null);
        final HttpsServer s3 = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s3.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
        s3.createContext("/", exchange -> {
            final String key = exchange.getRequestURI().getPath();
            final byte[] body = exchange.getRequestBody().readAllBytes();
            if (!exchange.getRequestMethod().equals("PUT"))
                reply(exchange, objects.containsKey(key) ? 200 : 404, objects.getOrDefault(key, new byte[0]));
            else if (key.matches(".*/[^./]+")) // the diagnostic log, uploaded to the report folder's own key
                reply(exchange, 403, new byte[0]);
            else {
                objects.put(key, body);
                exchange.getResponseHeaders().set("ETag", DigestUtils.md5Hex(body));
                reply(exchange, 200, new byte[0]);
            }
        });
        final HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> portal = new CopyOnWriteArrayList<String>();
        web.createContext("/portal", exchange -> {
            portal.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "null".getBytes());
        });
        web.createContext("/site", exchange -> reply(exchange, 200, "<html><head><title>site</title></head><body>hi</body></html>".getBytes()));
        s3.start();
        web.start();
        final String site = "http://127.0.0.1:" + web.getAddress().getPort();

        final File hosts = tmp.newFile("hosts");
        Files.write(hosts.toPath(), ("127.0.0.1 localhost peltanor-ots.s3.amazonaws.com s3.amazonaws.com " + InetAddress.getLocalHost().getHostName() + "\n").getBytes());
        final Properties settings = new Properties();
        settings.setProperty("WebControllerUiPort", Integer.toString(freePort()));
        settings.setProperty("WebControllerUiSecurePort", Integer.toString(freePort()));
        settings.setProperty("HeadlessControllerUIFolder", new File("src/main/resources/config/WebControllerUI").getAbsolutePath());
        org.apache.commons.io.FileUtils.copyDirectory(new File("src/main/resources/config/reports"), new File(tmp.getRoot(), "config/reports"));
        final ProgramProcess controller = new ProgramProcess(HeadlessControllerLauncher.class, tmp.getRoot(), settings,
                "-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + keys, "-Djavax.net.ssl.trustStorePassword=changeit");
        CookieHandler.setDefault(new CookieManager());
        try {
            controller.await("HeadlessController.run() - running");
            final String base = "http://localhost:" + settings.getProperty("WebControllerUiPort") + "/controller/";
            call("POST", base + "session?username=tester", 200);
            call("GET", base + "metrics/summarySetId", 404);
            call("GET", base + "metrics/set/2/latest", 404);
            assertEquals("true", call("POST", base + "config", 200, "{\"accessKey\":\"AKID\",\"secretKey\":\"secret\",\"returnAddress\":\"" + site + "/portal\"}"));

            // a failed run (its repository has no load configuration) leaves the repository free for the next run
            final File empty = new File(tmp.getRoot(), "empty.wpt");
            final com.dalvinia.repository.WptRepository repository = com.dalvinia.repository.WptRepository.createNewRepository(empty);
            repository.save(empty);
            repository.close();
            objects.put("/org/7/site.wpt", Files.readAllBytes(empty.toPath()));
            for (int run = 1; run <= 2; run++) {
                assertEquals("true", call("POST", base + "testconfig/run", 200, "{\"orgId\":\"7\",\"testConfigId\":\"3\",\"repositoryName\":\"site.wpt\"}"));
                final int failures = run;
                await(() -> new String(Files.readAllBytes(controller.output.toPath())).split("HeadlessLoadTestException: ").length > failures);
                await(() -> call("GET", base + "status", 200).contains("\"IDLE\""));
            }
            assertEquals(3, new String(Files.readAllBytes(controller.output.toPath())).split("contains no load configurations", -1).length);

            final String id = call("POST", base + "repository/create", 200, "{\"repositoryName\":\"site.wpt\",\"testName\":\"site\",\"orgId\":7,"
                    + "\"maxVUs\":4,\"testDuration\":20000,\"urls\":[\"" + site + "/site\"]}");
            await(() -> call("GET", base + "repository/create/status/" + id, 200).contains("\"complete\":true"));
            assertTrue(call("GET", base + "repository/create/status/" + id, 200).contains("\"success\":true"));
            assertTrue(objects.containsKey("/org/7/site.wpt"));

            assertEquals("true", call("POST", base + "testconfig/run", 200, "{\"orgId\":\"7\",\"testConfigId\":\"3\",\"repositoryName\":\"site.wpt\"}"));
            await(() -> call("GET", base + "status", 200).contains("RUNNING_TEST"));
            assertEquals("2", call("GET", base + "metrics/summarySetId", 200));
            await(() -> call("GET", base + "metrics/set/2/latest", 200).matches("\\{\"metrics\":\\[[1-9]\\d*,.*\\]\\}"));

            await(() -> String.join("", portal).contains("/index.html\""));
            await(() -> call("GET", base + "status", 200).contains("\"IDLE\""));
            final Matcher urls = Pattern.compile("\"repositoryUrl\":\"https://peltanor-ots.s3.amazonaws.com(/[^\"]+)\".*\"reportUrl\":\"https://peltanor-ots.s3.amazonaws.com(/[^\"]+)\"")
                    .matcher(String.join("\n", portal));
            assertTrue(String.join("\n", portal), urls.find());
            assertTrue(objects.containsKey(urls.group(1)));
            assertTrue(objects.containsKey(urls.group(2)));
        }
        finally {
            CookieHandler.setDefault(null);
            controller.process.destroy();
            s3.stop(0);
            web.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** waits up to 3 minutes for the condition */
    private static void await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 360 && !condition.call(); i++)
            Thread.sleep(500);
        assertTrue(condition.call());
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static String call(String method, String url, int expected, String... json) throws Exception
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(30000);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(String.join("", json).getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(url, expected, connection.getResponseCode());
        try (InputStream in = expected < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

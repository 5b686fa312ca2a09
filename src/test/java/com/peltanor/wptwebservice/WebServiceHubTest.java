package com.peltanor.wptwebservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelix.net.ssl.GullibleX509TrustManager;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.aldelix.trainer.recorder.RealBrowserRecordCommand;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.PageMetricAccumulator;
import com.dalvinia.datamodel.metrics.collection.TestSummaryMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.report.ReportManager;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltanor.controller.client.SecurityConfiguration;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hub as the program starts it, on free ports set through the program's settings: ping,
 * the controller web UI, the https redirect of /controller, the reports, the dashboard and the
 * real-browser routes.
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
        String config = SystemProperties.getConfigFileLocation();
        System.setProperty("user.home", _temp.newFolder("home").getPath());
        SystemProperties.setPreferencesFileLocation(_temp.newFolder("prefs").getPath());
        // the shipped config folder, as the install holds it (report templates, dashboard)
        SystemProperties.setConfigFileLocation(new File(WebServiceHubTest.class.getResource("/config/dashboard/index.html").toURI()).getParentFile().getParent());
        // the report manager keeps the templates folder of its first use, which may be an earlier test's deleted install
        Field manager = ReportManager.class.getDeclaredField("INSTANCE");
        manager.setAccessible(true);
        manager.set(null, null);
        ReportManager.getInstance();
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
            SystemProperties.setConfigFileLocation(config);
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
        for (String name : new String[] {"print.css", "export/index.html"})
        {
            HttpURLConnection http = open("http://localhost:" + _hub.getPort() + "/resource/" + name);
            assertEquals(200, http.getResponseCode());
            assertTrue(http.getContentType().startsWith(name.endsWith(".css") ? "text/css" : "text/html"));
            String expected;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config/reports/" + name))
            {
                expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertEquals(expected, read(http));
        }
        // a resource that no report holds answers with the report error page
        HttpURLConnection http = open("http://localhost:" + _hub.getPort() + "/resource/missing.png");
        assertEquals(200, http.getResponseCode());
        assertTrue(read(http).contains(TextFactory.getText("error_report.generation")));
    }

    @Test
    public void dashboardShowsTheLoadTestInHand() throws Exception
    {
        // a load test of a page of the hub itself, set up as the program runs one
        WptRepository repository = WptRepository.createNewRepository(_temp.newFile("site.wpt"));
        new UrlListTestcaseBuilder(repository, "Home", new String[] {"http://localhost:" + _hub.getPort() + "/ping"}).build();
        LoadProfile profile = RepositoryTools.createNewLoadProfile(repository, new ArrayList<ITestcase>(repository.getTestcaseList()));
        LoadtestResult result = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());
        LoadtestController.getInstance().setLoadtest(result, repository);

        String url = "http://localhost:" + _hub.getPort();
        assertTrue(read(open(url + "/dashboard/")).contains("<script src=\"dashboard.js\">"));
        // opened without the closing slash, it is sent to /dashboard/, where its script is found
        HttpURLConnection dashboard = open(url + "/dashboard?test=x");
        assertTrue(read(dashboard).contains("<script src=\"dashboard.js\">"));
        assertEquals(url + "/dashboard/?test=x", dashboard.getURL().toString());
        String api = url + "/api/v1/results/" + URLEncoder.encode(result.getName(), "UTF-8").replace("+", "%20");
        assertTrue(read(open(api + "/summary")).contains("\"name\":\"" + result.getName() + "\""));
        assertTrue(read(open(api + "/testcases")).contains("\"name\":\"Home\""));
        repository.close();
    }

    @Test
    public void dashboardGivesTheSlowestPagesOfAFinishedLoadTestOverTheWholeTest() throws Exception
    {
        WptRepository repository = WptRepository.createNewRepository(_temp.newFile("finished.wpt"));
        new UrlListTestcaseBuilder(repository, "Home", new String[] {"http://localhost:" + _hub.getPort() + "/ping"}).build();
        LoadProfile profile = RepositoryTools.createNewLoadProfile(repository, new ArrayList<ITestcase>(repository.getTestcaseList()));
        LoadtestResult result = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());
        LoadtestController.getInstance().setLoadtest(result, repository);
        // the page's samples as the engine takes them: 40 and 60 ms, then 80 ms, then an interval without pages
        PageStepMetricSetDefinition page = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions().get(0);
        PageMetricAccumulator accumulator = new PageMetricAccumulator(page);
        // the test summary's, of 2 users: 3 hits, then 2, then none
        result.setStartTime(System.currentTimeMillis() - 3000);
        TestSummaryMetricAccumulator summary = new TestSummaryMetricAccumulator(new VUConfigurationData(result), new ReplayContext());
        summary.userStarted();
        summary.userStarted();
        long[][] intervals = {{40, 60}, {80}, {}};
        int[] hits = {3, 2, 0};
        for (int i = 0; i < intervals.length; i++)
        {
            for (long duration : intervals[i])
            {
                accumulator.startPage(0);
                accumulator.finishPage(0, duration * 1000000L, 100, true, true);
            }
            for (int hit = 0; hit < hits[i]; hit++)
                summary.finishTransaction(new UrlState(), TransactionTerminationState.SUCCESS);
            result.getMetricSetMap().getSet(page.getSetId()).addSample(accumulator.extractSample(i * 1000L + 1000L).getSample());
            result.getMetricSetMap().getSet(result.getDefinition().getTestSummaryDefinition().getSetId()).addSample(summary.extractSample(i * 1000L + 1000L).getSample());
        }
        String api = "http://localhost:" + _hub.getPort() + "/api/v1/results/" + URLEncoder.encode(result.getName(), "UTF-8").replace("+", "%20");

        // while the test runs: its latest interval and the users reached so far; once ended: the whole test, the average weighted by completions
        assertEquals(0.0, new ObjectMapper().readTree(read(open(api + "/slowest-pages"))).get(0).get("avgDuration").asDouble(), 0);
        assertEquals(2, new ObjectMapper().readTree(read(open(api + "/summary"))).get("maxUsers").asInt());
        result.setStopTime(System.currentTimeMillis());
        JsonNode slowest = new ObjectMapper().readTree(read(open(api + "/slowest-pages"))).get(0);
        assertEquals(60.0, slowest.get("avgDuration").asDouble(), 0);
        assertEquals(80.0, slowest.get("maxDuration").asDouble(), 0);
        // the test's hits as the report gives them, and by user level the hits made at that level
        assertEquals(5, new ObjectMapper().readTree(read(open(api + "/summary"))).get("metrics").get("hits").asInt());
        JsonNode level = new ObjectMapper().readTree(read(open(api + "/userlevels?metric=hits"))).get("points").get(0);
        assertEquals(5.0, level.get("y").asDouble(), 0);
        repository.close();
    }

    @Test
    public void realBrowserRoutesAnswerTheExtension() throws Exception
    {
        assertEquals("{\"recording\": false}", post("/rbi/rs/status"));
        assertEquals("FAIL", post("/rbi/xx/status"));
    }

    @Test
    public void browserEventsPostedWhileRecordingBecomeABrowserTestcase() throws Exception
    {
        File file = _temp.newFile("recorded.wpt");
        WptRepository repository = WptRepository.createNewRepository(file);
        // no browser is launched here: the events come as the recorder extension posts them
        new RealBrowserRecordCommand("Recorded", repository, null, null).execute();
        for (String event : new String[] {
            "{\"type\":\"onCommitted\",\"url\":\"http://site/\",\"transitionType\":\"typed\",\"document_id\":1}",
            "{\"type\":\"click\",\"url\":\"http://site/\",\"document_id\":1,\"target_element\":{\"tagName\":\"A\",\"text\":\"next\",\"attributes\":{\"id\":\"next\"}}}",
            "{\"type\":\"onCommitted\",\"url\":\"http://site/two\",\"transitionType\":\"link\",\"document_id\":2}"})
        {
            HttpURLConnection http = open("http://localhost:" + _hub.getPort() + "/rbi/be/event");
            http.setDoOutput(true);
            http.getOutputStream().write(event.getBytes(StandardCharsets.UTF_8));
            assertEquals("OK", read(http));
        }
        RealBrowserRecorder.getInstance().setRecording(false);
        repository.save(file);
        repository.close();

        TrainerFile saved = new TrainerFile();
        saved.restoreFromDisk(file);
        SteppedTestcase testcase = saved.getBrowserTestcases().get(0);
        assertEquals("Recorded", testcase.getName());
        List<Class<?>> actions = new ArrayList<Class<?>>();
        for (Step step : Steps.getAllDescendants(testcase.toStep()))
            if (step.getAction() != null)
                actions.add(step.getAction().getClass());
        assertEquals(Arrays.asList(GotoUrlAction.class, ClickElementAction.class), actions);
    }

    private static String post(String path) throws Exception
    {
        HttpURLConnection http = open("http://localhost:" + _hub.getPort() + path);
        http.setDoOutput(true);
        http.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        return read(http);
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

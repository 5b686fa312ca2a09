package com.dalvinia.realbrowsers;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.trainer.model.VUProfileStep;
import com.dalvinia.commandline.CLIDispatcher;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.Duration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Browser testcases as a user meets them: replayed with "cli replay" and played by browser users
 * in "cli execute", each in headless Chromium against a small site on localhost.
 */
public class BrowserTestcaseJobsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final String config = SystemProperties.getConfigFileLocation(), prefs = SystemProperties.getPreferencesFileLocation();
	private final AtomicInteger second_page_hits = new AtomicInteger();
	private HttpServer server;
	private File utils;

	@Before
	public void startSite() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			if (ex.getRequestURI().getPath().equals("/two"))
				second_page_hits.incrementAndGet();
			byte[] b = ("<html><title>t</title><a id='next' href='/two'>next</a></html>").getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
		// the install folder: the engine takes any free port instead of 1099, and the end of a test
		// waits 5 s for the users' threads (Selenium's idle helper threads stay for a minute)
		utils = tmp.newFolder("utils5.0-1");
		new File(utils, "config").mkdir();
		try (FileWriter w = new FileWriter(new File(utils, "config/SystemProperties.properties")))
		{
			w.write("RmiEnginePort=0\nDefaultVUStopTimeout=5\n");
		}
	}

	@After
	public void stopSite()
	{
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
		SystemProperties.setConfigFileLocation(config);
		SystemProperties.setPreferencesFileLocation(prefs);
	}

	/** A repository with the testcase "Browse": open the site's home page, click the link to the second page. */
	private WptRepository createRepository(File file) throws Exception
	{
		WptRepository repository = WptRepository.createNewRepository(file);
		List<Step> steps = new ArrayList<Step>();
		steps.add(new SingleActionStep(new GotoUrlAction("http://127.0.0.1:" + server.getAddress().getPort() + "/")));
		steps.add(new SingleActionStep(new ClickElementAction(new ElementIdLocator(new FixedValueSource("next".getBytes())))));
		for (Step step : steps)
			step.setMetricsEnabled(true);
		repository.addBrowserTestcase(new SteppedTestcase(steps, "Browse"));
		return repository;
	}

	@Test(timeout = 120000)
	public void replayDrivesChromiumThroughTheStepsAndSavesTheReplay() throws Exception
	{
		File file = tmp.newFile("repo.wpt");
		WptRepository repository = createRepository(file);
		repository.save(file);
		repository.close();

		int result = new CLIDispatcher().mainViaCliLauncher(new String[] {"replay", "-t", "Browse", file.getPath()}, "5.0-1", utils);

		assertEquals(0, result);
		assertEquals("the link was clicked", 1, second_page_hits.get());
		TrainerFile saved = new TrainerFile();
		saved.restoreFromDisk(file);
		SteppedTestcase testcase = saved.getBrowserTestcases().get(0);
		assertNotNull("the replay is saved with the testcase", testcase.getLastReplay());
		assertTrue(testcase.getLastReplay().getErrors().isEmpty());
	}

	@Test(timeout = 180000)
	public void executeRunsBrowserUsersAndCountsTheirPagesAndExportsTheReport() throws Exception
	{
		File file = tmp.newFile("site.wpt");
		WptRepository repository = createRepository(file);
		LoadProfile profile = RepositoryTools.createNewLoadProfile(repository, new ArrayList<ITestcase>(repository.getBrowserTestcaseList()));
		profile.setVUProfile(new VUProfileStep(2, 0, new Duration(1, Duration.Unit.MINUTES), new Duration(0, Duration.Unit.SECONDS), 2, false, true));
		profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(6, Duration.Unit.SECONDS)));
		profile.setSamplePeriod(new Duration(2, Duration.Unit.SECONDS));
		repository.save(file);
		repository.close();
		File output = new File(tmp.getRoot(), "result.wpt"), report = new File(tmp.getRoot(), "report");
		// the shipped report templates, as the install holds them
		org.apache.commons.io.FileUtils.copyDirectory(new File(getClass().getResource("/config/reports/macros.ftl").toURI()).getParentFile(), new File(utils, "config/reports"));

		// run from the install folder in a JVM of its own, as the launcher does (the report templates are read once per JVM)
		int exit_code = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + tmp.getRoot(),
			"-cp", System.getProperty("java.class.path"), CLIDispatcher.class.getName(), "execute", "-w", tmp.newFolder("ws").getPath(),
			"-t", profile.getName(), "-o", output.getPath(), "-r", report.getPath(), "-nk", "--timeout", "2", file.getPath()).directory(utils).inheritIO().start().waitFor();

		assertEquals(0, exit_code);
		assertTrue("the report holds the browser steps' pages", new File(report, "pages-page.html").isFile());
		assertTrue("the browser users clicked the link", second_page_hits.get() >= 2);
		WptRepository saved = WptRepository.openExistingRepository(output, null);
		LoadtestResult result = saved.getTestResultList().get(0);
		MetricSetDefinition summary = result.getDefinition().getTestSummaryDefinition();
		int pages_index = summary.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);
		int pages = 0;
		for (Object sample : ((MetricSet) result.getMetricSetMap().getSet(summary.getSetId())).getSampleList())
			pages += ((Number) ((com.dalvinia.datamodel.metrics.ISample) sample).getMetric(pages_index)).intValue();
		assertTrue("pages counted: " + pages, pages >= 4);
		saved.close();
	}
}

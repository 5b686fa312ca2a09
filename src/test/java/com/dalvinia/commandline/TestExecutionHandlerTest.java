package com.dalvinia.commandline;

import static org.junit.Assert.*;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "cli execute" as the launcher runs it: a short load test of a saved repository on the local
 * engine against a site on localhost, without a licence, the results saved to a new .wpt and the
 * report exported as HTML; session logging keeps the first user's repeats.
 */
public class TestExecutionHandlerTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private HttpServer _server;

	@After
	public void stop()
	{
		if (_server != null)
		{
			_server.stop(0);
			((java.util.concurrent.ExecutorService) _server.getExecutor()).shutdownNow();
		}
	}

	@Test(timeout = 180000)
	public void executeRunsTheProfileOnTheLocalEngineAndSavesTheResult() throws Exception
	{
		final AtomicInteger hits = new AtomicInteger();
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] b = "<html>hi</html>".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// a pool, so one connection that waits never holds back the others
		_server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		_server.start();

		// the install folder: the engine takes any free port instead of 1099, and a request gives up after 5 s
		File utils = _tmp.newFolder("utils5.0-1");
		File config = new File(utils, "config");
		config.mkdir();
		// the shipped report templates, as the install holds them
		org.apache.commons.io.FileUtils.copyDirectory(new File(getClass().getResource("/config/reports/macros.ftl").toURI()).getParentFile(), new File(config, "reports"));
		try (FileWriter w = new FileWriter(new File(config, "SystemProperties.properties")))
		{
			w.write("RmiEnginePort=0\nVuHttpTimeout=5\nSessionLogging=true\nSessionLoggingLocation=" + new File(_tmp.getRoot(), "sessions").toURI().getPath() + "\n");
		}

		File repository_file = new File(_tmp.getRoot(), "site.wpt");
		WptRepository repository = WptRepository.createNewRepository(repository_file);
		new UrlListTestcaseBuilder(repository, "Home", new String[] {"http://127.0.0.1:" + _server.getAddress().getPort() + "/a"}).build();
		// as a recorded testcase, each transaction carries its timings; a short think time fits the short test
		for (WebPage page : repository.getTestCase("Home").getWebPages())
		{
			page.setTimeDelay(1000);
			for (Object txn : page.getTransactions())
				((HttpTransaction) txn).getMetrics().setResponseDuration(5);
		}
		LoadProfile profile = RepositoryTools.createNewLoadProfile(repository, new ArrayList<ITestcase>(repository.getTestcaseList()));
		profile.setVUProfile(new VUProfileStep(2, 0, new Duration(1, Duration.Unit.MINUTES), new Duration(0, Duration.Unit.SECONDS), 2, false, true));
		profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(4, Duration.Unit.SECONDS)));
		profile.setSamplePeriod(new Duration(2, Duration.Unit.SECONDS));
		repository.save(repository_file);
		repository.close();
		int recorded_hits = hits.get();

		File output = new File(_tmp.getRoot(), "result.wpt");
		File report = new File(_tmp.getRoot(), "report");
		int exit_code = new CLIDispatcher().mainViaCliLauncher(new String[] {"Execute", "-w", _tmp.newFolder("ws").getPath(),
			"-t", profile.getName(), "-o", output.getPath(), "-r", report.getPath(), "-nk", "--timeout", "2", repository_file.getPath()}, "5.0-1", utils);

		assertEquals(0, exit_code);
		assertTrue("the virtual users fetched the page", hits.get() > recorded_hits + 2);
		assertTrue("the HTML report was exported", report.isDirectory() && report.list().length > 0);
		// the session log of the one test holds a log per repeat, each timed from its own start
		assertArrayEquals(new String[] {"T0"}, new File(_tmp.getRoot(), "sessions").list());
		String repeat_log = org.apache.commons.io.FileUtils.readFileToString(new File(_tmp.getRoot(), "sessions/T0/BC0/VU0/R1/log.txt"), "UTF-8");
		assertTrue(repeat_log, repeat_log.startsWith("00:0"));
		WptRepository result = WptRepository.openExistingRepository(output, null);
		assertEquals(1, result.getTestResultList().size());
		result.close();
	}
}

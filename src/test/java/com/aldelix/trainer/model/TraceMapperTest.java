package com.aldelix.trainer.model;

import static org.junit.Assert.*;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.commandline.CLIDispatcher;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceMapperTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final String config = SystemProperties.getConfigFileLocation(), prefs = SystemProperties.getPreferencesFileLocation();

	@After
	public void restoreSettings()
	{
		SystemProperties.setConfigFileLocation(config);
		SystemProperties.setPreferencesFileLocation(prefs);
	}

	@Test(timeout = 180000)
	public void mapsTheTraceArchiveOfACliExecuteIntoContentExtractedByWptDump() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		File root = tmp.getRoot();
		// the install folder's settings: session logging on, the engine on any free port
		File utils = tmp.newFolder("utils5.0-1", "config").getParentFile();
		Files.write(new File(utils, "config/SystemProperties.properties").toPath(), ("RmiEnginePort=0\nSessionLogging=true\nSessionLoggingLocation="
			+ new File(root, "archive").getPath().replace("\\", "/") + "\n").getBytes());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { byte[] b = "<html>hi</html>".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a?q=1";
		File file = new File(tmp.newFolder("dumps"), "repo.wpt");
		try
		{
			WptRepository repo = WptRepository.createNewRepository(file);
			new UrlListTestcaseBuilder(repo, "Shop", new String[] {url}).build();
			// as a recorded testcase, each transaction carries its timings; a short think time fits the short test
			for (WebPage page : repo.getTestCase("Shop").getWebPages())
			{
				page.setTimeDelay(500);
				for (Object txn : page.getTransactions())
					((HttpTransaction) txn).getMetrics().setResponseDuration(5);
			}
			LoadProfile profile = RepositoryTools.createNewLoadProfile(repo, new ArrayList<ITestcase>(repo.getTestcaseList()));
			profile.setVUProfile(new VUProfileStep(1, 0, new Duration(1, Duration.Unit.MINUTES), new Duration(0, Duration.Unit.SECONDS), 1, false, true));
			profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(2, Duration.Unit.SECONDS)));
			repo.save(file);
			repo.close();
			assertEquals(0, new CLIDispatcher().mainViaCliLauncher(new String[] {"execute", "-w", tmp.newFolder("ws").getPath(), "-t", profile.getName(),
				"-o", new File(root, "result.wpt").getPath(), "-nk", file.getPath()}, "5.0-1", utils));
		}
		finally
		{
			server.stop(0);
		}

		// the user extracts the content with WptDump from the folder above the dump directory
		Process dump = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), WptDump.class.getName(), "-ec", "dumps/repo.wpt")
			.directory(root).redirectErrorStream(true).redirectOutput(new File(root, "dump.log")).start();
		assertEquals(0, dump.waitFor());
		File dump_dir = new File(root, "dumps/repo");
		assertTrue(new File(dump_dir, "summary.txt").isFile());

		TraceMapper.main(new String[] {new File(root, "archive").getPath(), dump_dir.getPath()});

		File txn_dir = new File(dump_dir, "TC0000/W0000/TXN0000");
		String request = new String(Files.readAllBytes(new File(txn_dir, "request_T0_VU0_R0.txt").toPath()));
		assertTrue(request, request.startsWith("GET /a?q=1 HTTP/1.1"));
		assertTrue(request, request.contains("[Query Parameters]"));
		assertTrue(new String(Files.readAllBytes(new File(txn_dir, "response_T0_VU0_R0.log").toPath())).endsWith("<html>hi</html>"));
	}

	@Test
	public void listsNoFormFieldsForAMultipartUploadWithABoundary() throws Exception
	{
		String body = "--b1\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nv\r\n--b1--\r\n";
		StringWriter out = new StringWriter();
		TraceMapper.writeFriendlyRequest(out, HttpRequestFactory.createFromRawBytes(("POST /up HTTP/1.1\r\nHost: h\r\n"
			+ "Content-Type: multipart/form-data; boundary=b1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes()));
		assertFalse(out.toString(), out.toString().contains("[Form Field Params]"));
	}
}

package com.aldelix.trainer.model;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WptDumpTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final String config = SystemProperties.getConfigFileLocation(), prefs = SystemProperties.getPreferencesFileLocation();

	@After
	public void restoreSettings()
	{
		SystemProperties.setConfigFileLocation(config);
		SystemProperties.setPreferencesFileLocation(prefs);
	}

	@Test
	public void mainListsQueryParamsCookiesAndFindsResponseTextThenSaves() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = "<html>\nfind the needle here\n</html>".getBytes();
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close(); });
		server.start();
		File file = tmp.newFile("repo.wpt");
		try
		{
			WptRepository repo = WptRepository.createNewRepository(file);
			new UrlListTestcaseBuilder(repo, "Home", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/p?user=joe"}).build();
			repo.save(file);
		}
		finally
		{
			server.stop(0);
		}
		long before = file.lastModified();
		file.setLastModified(before - 10000);

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			WptDump.main(new String[] {"-lq", "-lc", "-fs", "needle", "-s", file.getPath()});
		}
		finally
		{
			System.setOut(out);
		}
		String text = buffer.toString();
		assertTrue(text, text.contains("user=joe"));
		assertTrue(text, text.contains("sid=abc123"));
		assertTrue(text, text.contains("response line 2: find the needle here"));
		assertTrue(text, text.contains("1 items found."));
		assertTrue(file.lastModified() > before - 10000);
		assertNotNull(WptRepository.openExistingRepository(file, null).getTestCase("Home"));
	}

	@Test
	public void mainWithoutFileOrWithUnknownOptionPrintsItsUsage() throws Exception
	{
		String[][] runs = {{}, {"-zz", "x.wpt"}, {"-cps", "a", "x.wpt"}};
		String[] first = {"No file specified.", "Unrecognized option: -zz", "-cps takes old=new."};
		for (int i = 0; i < runs.length; i++)
		{
			PrintStream out = System.out;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			System.setOut(new PrintStream(buffer, true));
			try
			{
				WptDump.main(runs[i]);
			}
			finally
			{
				System.setOut(out);
			}
			String text = buffer.toString();
			assertTrue(text, text.startsWith(first[i]) && text.contains("usage: WptDump [options] filename") && text.contains("-lq"));
		}
	}

	@Test
	public void dumpOfAGivenTestcaseExtractsContentIntoADirectoryNamedAfterIt() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = "<html>hello</html>".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close(); });
		server.start();
		HTTPTestCase testcase;
		try
		{
			WptRepository repo = WptRepository.createNewRepository(tmp.newFile("given.wpt"));
			testcase = new UrlListTestcaseBuilder(repo, "WptDumpTestGiven", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/"}).build();
		}
		finally
		{
			server.stop(0);
		}

		// the content directory is made where the dump runs
		File dir = new File(testcase.getName());
		try
		{
			StringWriter out = new StringWriter();
			WptDump dump = new WptDump(testcase, new PrintWriter(out));
			assertTrue(dump.setOptions("-ec"));
			dump.dump();
			assertTrue(out.toString(), out.toString().contains("0 items found."));
			String summary = new String(Files.readAllBytes(new File(dir, "summary.txt").toPath()));
			assertTrue(summary, summary.contains("Testcase WptDumpTestGiven in directory"));
			assertTrue(summary, summary.contains(") Transaction http://127.0.0.1:"));
		}
		finally
		{
			try (Stream<Path> paths = Files.walk(dir.toPath()))
			{
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
			catch (NoSuchFileException gone)
			{
			}
		}
	}
}

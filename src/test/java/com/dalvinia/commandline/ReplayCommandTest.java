package com.dalvinia.commandline;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplayCommandTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final String config = SystemProperties.getConfigFileLocation(), prefs = SystemProperties.getPreferencesFileLocation();

	@After
	public void restoreSettings()
	{
		SystemProperties.setConfigFileLocation(config);
		SystemProperties.setPreferencesFileLocation(prefs);
	}

	@Test(timeout = 60000)
	public void replayCommandReplaysTestcaseAgainstServerAndSavesRepository() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { hits.incrementAndGet(); byte[] b = "<html>ok</html>".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
		server.start();
		try
		{
			File file = tmp.newFile("repo.wpt");
			WptRepository repo = WptRepository.createNewRepository(file);
			new UrlListTestcaseBuilder(repo, "Home", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/"}).build();
			repo.save(file);
			repo.close();
			int recorded = hits.get();
			File utils = tmp.newFolder("utils5.0-1");
			new File(utils, "config").mkdir();

			int result = new CLIDispatcher().mainViaCliLauncher(new String[] {"REPLAY", "-t", "Home", file.getPath()}, "5.0-1", utils);

			assertEquals(0, result);
			assertTrue(hits.get() > recorded);
			TrainerFile saved = new TrainerFile();
			saved.restoreFromDisk(file);
			assertEquals(1, saved.getTestCases().getTestCase("Home").getNumberReplays());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test(timeout = 30000)
	public void replayOfEmptyRepositoryReturns() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		File file = tmp.newFile("empty.wpt");
		WptRepository.createNewRepository(file).save(file);
		File utils = tmp.newFolder("utils5.0-1");
		new File(utils, "config").mkdir();

		assertEquals(0, new CLIDispatcher().mainViaCliLauncher(new String[] {"replay", file.getPath()}, "5.0-1", utils));
	}

	@Test(timeout = 30000)
	public void replayOfUnknownTestcaseReplaysNothingAndFails() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { hits.incrementAndGet(); ex.sendResponseHeaders(200, -1); ex.close(); });
		server.start();
		try
		{
			File file = tmp.newFile("repo.wpt");
			WptRepository repo = WptRepository.createNewRepository(file);
			new UrlListTestcaseBuilder(repo, "Home", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/"}).build();
			repo.save(file);
			repo.close();
			int recorded = hits.get();
			File utils = tmp.newFolder("utils5.0-1");
			new File(utils, "config").mkdir();

			assertEquals(1, new CLIDispatcher().mainViaCliLauncher(new String[] {"replay", "-t", "NoSuch", file.getPath()}, "5.0-1", utils));
			assertEquals(recorded, hits.get());
		}
		finally
		{
			server.stop(0);
		}
	}
}

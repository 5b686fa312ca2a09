package com.dalvinia.scripts;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostAndProtocolRemapperTest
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
	public void copiesTestcasesWithNewHostProtocolAndPrefixedName() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { byte[] b = "<html>hi</html>".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
		server.start();
		File file = tmp.newFile("repo.wpt");
		try
		{
			WptRepository repo = WptRepository.createNewRepository(file);
			new UrlListTestcaseBuilder(repo, "Login", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/a"}).build();
			repo.save(file);
		}
		finally
		{
			server.stop(0);
		}

		HostAndProtocolRemapper.main(new String[] {file.getPath(), "host=www.example.test", "protocol=https", "prefix=Copy"});

		WptRepository repo = WptRepository.openExistingRepository(file, null);
		assertEquals(2, repo.getTestcaseList().size());
		HTTPTestCase original = repo.getTestCase("Login");
		HTTPTestCase copy = repo.getTestCase("Copy Login");
		assertNotNull(copy);
		HttpTransaction txn = copy.getWebPages().get(0).getTransactions().get(0);
		assertEquals("www.example.test", txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST));
		assertTrue(txn.isSecure());
		HttpTransaction old = original.getWebPages().get(0).getTransactions().get(0);
		assertFalse(old.isSecure());
		assertTrue(old.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST).startsWith("127.0.0.1"));
	}

	@Test(timeout = 60000)
	public void replayOfRemappedCopyReachesTheNewHost() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		java.util.concurrent.atomic.AtomicInteger[] hits = {new java.util.concurrent.atomic.AtomicInteger(), new java.util.concurrent.atomic.AtomicInteger()};
		HttpServer[] servers = new HttpServer[2];
		for (int i = 0; i < 2; i++)
		{
			final int n = i;
			servers[i] = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			servers[i].createContext("/", ex -> { hits[n].incrementAndGet(); ex.sendResponseHeaders(200, -1); ex.close(); });
			servers[i].start();
		}
		try
		{
			File file = tmp.newFile("repo.wpt");
			WptRepository repo = WptRepository.createNewRepository(file);
			new UrlListTestcaseBuilder(repo, "Login", new String[] {"http://127.0.0.1:" + servers[0].getAddress().getPort() + "/a"}).build();
			repo.save(file);
			repo.close();
			String old_host = "127.0.0.1:" + servers[0].getAddress().getPort(), new_host = "127.0.0.1:" + servers[1].getAddress().getPort();
			File utils = tmp.newFolder("utils5.0-1");
			new File(utils, "config").mkdir();
			// a replayed testcase is saved with the request source its replay built
			assertEquals(0, new com.dalvinia.commandline.CLIDispatcher().mainViaCliLauncher(new String[] {"replay", "-t", "Login", file.getPath()}, "5.0-1", utils));

			HostAndProtocolRemapper.main(new String[] {file.getPath(), "host=" + old_host + "/" + new_host, "prefix=Copy"});
			int recorded = hits[0].get();

			assertEquals(0, new com.dalvinia.commandline.CLIDispatcher().mainViaCliLauncher(new String[] {"replay", "-t", "Copy Login", file.getPath()}, "5.0-1", utils));
			assertEquals(recorded, hits[0].get());
			assertEquals(1, hits[1].get());
		}
		finally
		{
			servers[0].stop(0);
			servers[1].stop(0);
		}
	}
}

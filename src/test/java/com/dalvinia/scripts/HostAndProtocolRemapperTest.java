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
		HttpTransaction txn = (HttpTransaction) copy.getWebPages().get(0).getTransactions().get(0);
		assertEquals("www.example.test", txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST));
		assertTrue(txn.isSecure());
		HttpTransaction old = (HttpTransaction) original.getWebPages().get(0).getTransactions().get(0);
		assertFalse(old.isSecure());
		assertTrue(old.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST).startsWith("127.0.0.1"));
	}
}

package com.dalvinia.repository.extended;

import static org.junit.Assert.*;

import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.WptRepositorySaveOperation;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtendedWptRepositoryTest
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
	public void aRecordedTestcaseIsSavedWithItsBodiesInTheDefaultRepositoryReadBackAndDeleted() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		String page = "<html><body>the body of a recorded page, long enough to be an item</body></html>";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { byte[] b = page.getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
		server.start();
		File file = new File(tmp.getRoot(), "MyRecordings.wpt"), items = new File(tmp.getRoot(), "MyRecordings.wpt_files");
		// the desktop's first start: the default repository made as an extended one, with its _files folder
		WptRepository repo = (WptRepository) RepositoryManager.getInstance().openRepository(file.getPath());
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			new UrlListTestcaseBuilder(repo, "Shop", new String[] {url + "/a", url + "/b", url + "/c"}).build();
		}
		finally
		{
			server.stop(0);
		}
		repo.save();
		RepositoryManager.getInstance().closeWithoutSave(repo);
		assertTrue(new String(Files.readAllBytes(new File(items, "index.txt").toPath())).contains("HTTPTestCase: Shop"));

		// after a restart the testcase is there with its response bodies
		repo = WptRepository.openExistingRepository(file, null);
		HTTPTestCase testcase = repo.getTestCase("Shop");
		assertEquals(3, testcase.getWebPages().size());
		HttpTransaction txn = testcase.getWebPages().get(2).getTransactions().get(0);
		assertEquals(page, txn.getResponse().getTextContent());

		// deleting the testcase deletes its items at the next save
		repo.removeTestcase(testcase);
		repo.save();
		assertArrayEquals(new String[] {"index", "index.txt"}, new TreeSet<String>(Arrays.asList(items.list())).toArray());
	}

	@Test
	public void aSaveThatFailsAfterWritingTheFileKeepsItWhenNoBackupIsMade() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		Files.write(new File(settings, SystemProperties.FILENAME).toPath(), "BackupRepositoryOnSave=false\n".getBytes());
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		File file = new File(tmp.getRoot(), "Checked.wpt");
		final boolean[] check_fails = {false};
		// the file is written in full, then a check after the save may fail, as the extended repository's can
		WptRepository repo = new WptRepository(file)
		{
			@Override
			protected void saveTrainerFile(File destination, iProcessListener listener) throws IOException
			{
				super.saveTrainerFile(destination, listener);
				if (check_fails[0])
					throw new IOException("the check after the save failed");
			}
		};
		new WptRepositorySaveOperation(repo, file, null, null).performSave();
		assertTrue(file.length() > 0);

		check_fails[0] = true;
		try
		{
			new WptRepositorySaveOperation(repo, file, null, null).performSave();
			fail("the failed save is reported");
		}
		catch (IOException expected)
		{
			assertEquals("the check after the save failed", expected.getMessage());
		}
		assertTrue("the repository file is kept", file.length() > 0);
	}

	@Test
	public void aRepositoryWhoseItemFolderHoldsAFileTheSystemAddedOpensAndSaves() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		File file = new File(tmp.getRoot(), "Shared.wpt"), items = new File(tmp.getRoot(), "Shared.wpt_files");
		WptRepository repo = (WptRepository) RepositoryManager.getInstance().openRepository(file.getPath());
		repo.save();
		RepositoryManager.getInstance().closeWithoutSave(repo);
		// a file the operating system puts beside the items, e.g. a thumbnail cache
		Files.write(new File(items, "Thumbs.db").toPath(), new byte[] {1});

		repo = WptRepository.openExistingRepository(file, null);
		repo.save();
		RepositoryManager.getInstance().closeWithoutSave(repo);
		assertTrue(new File(items, "Thumbs.db").exists());
	}
}

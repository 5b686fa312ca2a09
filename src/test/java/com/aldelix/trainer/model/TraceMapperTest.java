package com.aldelix.trainer.model;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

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

	@Test
	public void mapsTraceArchiveIntoContentExtractedByWptDump() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { byte[] b = "<html>hi</html>".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a?q=1";
		File root = tmp.getRoot();
		File file = new File(tmp.newFolder("dumps"), "repo.wpt");
		try
		{
			WptRepository repo = WptRepository.createNewRepository(file);
			new UrlListTestcaseBuilder(repo, "Shop", new String[] {url}).build();
			repo.save(file);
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

		File repeat = new File(root, "archive/T1/BC1/VU1/R1");
		repeat.mkdirs();
		Files.write(new File(repeat, "log.txt").toPath(), ("first line\n" + String.format("%-36s", "00:00.000 started testcase:") + "Shop\n"
			+ "00:00.010 WPS: started page #0, PAGE=Shop\n"
			+ "00:00.020 TQS: started request for: " + url + "\n"
			+ "00:00.030 TQS: request traced, log=T7.txt\n").getBytes());
		Files.write(new File(repeat, "T7.txt").toPath(), ("GET /a?q=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"
			+ "\r\n---------------------------------------------------------------------------\r\n"
			+ "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\ntrace").getBytes());

		TraceMapper.main(new String[] {new File(root, "archive").getPath(), dump_dir.getPath()});

		File txn_dir = new File(dump_dir, "TC0000/W0000/TXN0000");
		String request = new String(Files.readAllBytes(new File(txn_dir, "request_T1_VU1_R1.txt").toPath()));
		assertTrue(request, request.startsWith("GET /a?q=1 HTTP/1.1"));
		assertTrue(request, request.contains("[Query Parameters]"));
		assertTrue(new String(Files.readAllBytes(new File(txn_dir, "response_T1_VU1_R1.log").toPath())).endsWith("trace"));
	}
}

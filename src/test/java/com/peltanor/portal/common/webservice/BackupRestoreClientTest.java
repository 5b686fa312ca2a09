package com.peltanor.portal.common.webservice;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * Backs up the revisions of one portal and restores them on another, both small HTTP endpoints on
 * localhost that answer the JSON method calls the client sends.
 */
public class BackupRestoreClientTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private HttpServer _server;

	/** revisions held by the source portal and by the restore target */
	private final Map<Long, byte[]> _source = new TreeMap<Long, byte[]>();
	private final Map<Long, byte[]> _target = new TreeMap<Long, byte[]>();
	private final List<String> _logins = new ArrayList<String>();

	private void serve(String path, final Map<Long, byte[]> store)
	{
		final ObjectMapper mapper = new ObjectMapper();
		_server.createContext(path, exchange -> {
			JsonNode call = mapper.readTree(exchange.getRequestBody());
			String method = call.get("_method_name").asText();
			JsonNode params = call.get("_parameters");
			JsonNode first = params == null || params.size() == 0 ? null : value(params.get(0));
			Object result;
			if (method.equals("login"))
			{
				_logins.add(first.asText() + "/" + value(params.get(1)).asText());
				result = Boolean.valueOf(_logins.get(_logins.size() - 1).equals("admin/secret"));
			}
			else if (method.equals("getDatastoreRevisionIdsSince"))
				result = new ArrayList<Long>(store.keySet());
			else if (method.equals("getRevision")) // a revision held as null can't be fetched
				result = Objects.requireNonNull(store.get(first.asLong()));
			else if (method.equals("isRevisionExists"))
				result = Boolean.valueOf(store.containsKey(first.asLong()));
			else if (method.equals("applyRevision"))
			{
				byte[] revision = first.binaryValue();
				store.put(Long.valueOf(store.size() + 1), revision);
				result = Boolean.TRUE;
			}
			else
				throw new IllegalArgumentException(method);
			byte[] body = mapper.writeValueAsBytes(result);
			exchange.getResponseHeaders().set("Content-Type", "text/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** a parameter other than a string or boolean is written with its class: [class, value] */
	private static JsonNode value(JsonNode parameter)
	{
		return parameter.isArray() ? parameter.get(1) : parameter;
	}

	@After
	public void stop()
	{
		if (_server != null)
			_server.stop(0);
	}

	@Test
	public void backupThenRestoreCopiesEveryRevisionInOrder() throws Exception
	{
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/backup", _source);
		serve("/restore", _target);
		_server.start();
		_source.put(7L, "first revision".getBytes("UTF-8"));
		_source.put(9L, new byte[] { 0, 1, 2, (byte) 255 });

		File folder = _tmp.getRoot();
		String base = "http://127.0.0.1:" + _server.getAddress().getPort();
		Properties props = new Properties();
		props.setProperty("backup-url", base + "/backup");
		props.setProperty("restore-url", base + "/restore");
		props.setProperty("username", "admin");
		props.setProperty("password", "secret");
		try (FileOutputStream out = new FileOutputStream(new File(folder, "BackupRestoreClient.properties")))
		{
			props.store(out, null);
		}

		BackupRestoreClient client = new BackupRestoreClient(folder);
		assertEquals(0, client.backupRevisions(0));
		String today = BackupRestoreClient.DATE_FORMATTER.format(new java.util.Date());
		assertArrayEquals(_source.get(9L), java.nio.file.Files.readAllBytes(new File(new File(folder, today), "9").toPath()));
		// a second backup finds both revisions already saved
		assertEquals(0, client.backupRevisions(0));

		assertEquals(0, client.restoreRevisions(today));
		assertEquals(2, _target.size());
		assertArrayEquals(_source.get(7L), _target.get(1L));
		assertArrayEquals(_source.get(9L), _target.get(2L));
		assertEquals(Arrays.asList("admin/secret", "admin/secret", "admin/secret"), _logins);

		// a revision that can't be fetched fails the backup and is not counted as backed up
		_source.put(11L, null);
		PrintStream console = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true));
		try
		{
			assertEquals(1, client.backupRevisions(0));
		}
		finally
		{
			System.setOut(console);
		}
		assertTrue(shown.toString().contains("unable to backup revision 11"));
		assertTrue(shown.toString().endsWith("Backup completed with failures - 0 of 1 available revisions are backed up." + System.lineSeparator()));
	}

	@Test
	public void revisionWhoseWriteFailedIsWrittenAgainOnRetry() throws Exception
	{
		BackupFolder backup = new BackupFolder(_tmp.getRoot(), "today");
		try
		{
			backup.storeRevision(5L, null); // a revision answered as null: its write fails
			fail("the failed write must be thrown");
		}
		catch (NullPointerException e)
		{
			// as the backup loop catches it, before it tries again
		}
		backup.storeRevision(5L, "revision five".getBytes("UTF-8"));
		backup.close();

		File today = new File(_tmp.getRoot(), "today");
		assertEquals("revision five", new String(java.nio.file.Files.readAllBytes(new File(today, "5").toPath()), "UTF-8"));
		assertEquals("5", new String(java.nio.file.Files.readAllBytes(new File(today, "backup_revision_order.txt").toPath()), "UTF-8").trim());
	}
}

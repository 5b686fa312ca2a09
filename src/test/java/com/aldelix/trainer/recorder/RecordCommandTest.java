package com.aldelix.trainer.recorder;

import static org.junit.Assert.*;

import com.aldelix.net.TransactionTimingInfo;
import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordCommandTest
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
	public void aPageRecordedAfterARedirectToAnAppLinkIsGrouped() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpTransaction redirect = new HttpTransaction(), page = new HttpTransaction();
		redirect.setRequest(HttpRequestFactory.create("GET /app HTTP/1.1", new String[] {"Host: site.test"}, new byte[0]));
		redirect.setResponse(HttpResponseFactory.createFromRawBytes("HTTP/1.1 302 Found\r\nLocation: market://details?id=app\r\nContent-Length: 0\r\n\r\n".getBytes()));
		page.setRequest(HttpRequestFactory.create("GET /next HTTP/1.1", new String[] {"Host: site.test"}, new byte[0]));
		page.setResponse(HttpResponseFactory.createFromRawBytes("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 13\r\n\r\n<html></html>".getBytes()));
		WebPageGrouper grouper = new WebPageGrouper();
		long now = System.currentTimeMillis();
		WebPage first = grouper.analyze(TransactionTimingInfo.createTestInfo(redirect, now));
		grouper.analyze(TransactionTimingInfo.createTestInfo(page, now));
		assertEquals(List.of(redirect, page), first.getTransactions());
	}

	@Test(timeout = 60000)
	public void recordsTwoRequestsThroughTheProxyIntoTheTestcase() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { byte[] b = ("<html><title>T</title>at " + ex.getRequestURI().getPath() + "</html>").getBytes(); ex.getResponseHeaders().add("Content-Type", "text/html"); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
		server.start();
		Recorder recorder = null;
		try
		{
			File file = tmp.newFile("repo.wpt");
			WptRepository repo = WptRepository.createNewRepository(file);
			new RecordCommand("Rec", repo, NetworkSpeedSettingManager.UNLIMITED, null, null).execute();
			recorder = Recorder.getInstance();
			AtomicInteger completed = new AtomicInteger();
			recorder.addTransactionListener(new TransactionListener()
			{
				public void requestStarted(HttpTransaction t, ChannelConnectionHandler h) {}
				public void requestCompleted(HttpTransaction t, ChannelConnectionHandler h) {}
				public void responseStarted(HttpTransaction t, ChannelConnectionHandler h) {}
				public void responseCompleted(HttpTransaction t, ChannelConnectionHandler h) { completed.incrementAndGet(); }
				public void transactionRestartedForCAN(HttpTransaction t, ChannelConnectionHandler h) {}
				public void transactionFailure(HttpTransaction t, ChannelConnectionHandler h, com.aldelix.util.Error e) {}
			});
			HTTPTestCase testcase = recorder.getTestcase();
			assertTrue(recorder.getInUseHttpPort() > 0);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", recorder.getInUseHttpPort()));
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			for(String path : new String[] {"/one", "/two"})
			{
				HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection(proxy);
				c.setReadTimeout(10000);
				assertEquals(200, c.getResponseCode());
				try(InputStream in = c.getInputStream())
				{
					assertTrue(new String(in.readAllBytes()).contains("at " + path));
				}
			}
			// the proxy completes a transaction after the client may have read its response; stop, as a
			// user does once the page has shown, only when the recorder has completed both
			long end = System.currentTimeMillis() + 10000;
			while(completed.get() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			recorder.setRecording(false);
			end = System.currentTimeMillis() + 10000;
			while(testcase.getTransactions(false).size() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(50);

			assertSame(testcase, repo.getTestCase("Rec"));
			List<String> bodies = new ArrayList<String>();
			for(HttpTransaction txn : testcase.getTransactions(false))
			{
				assertEquals(200, txn.getResponse().getStatusLine().getStatusCode());
				bodies.add(txn.getRequest().getFullURL(false) + " " + txn.getResponse().getTextContent());
			}
			assertEquals(2, bodies.size());
			assertEquals(2, completed.get());
			assertTrue(bodies.get(0), bodies.get(0).contains("/one") && bodies.get(0).contains("at /one"));
			assertTrue(bodies.get(1), bodies.get(1).contains("/two") && bodies.get(1).contains("at /two"));
		}
		finally
		{
			if(recorder != null)
				recorder.stop();
			server.stop(0);
		}
	}

	@Test(timeout = 60000)
	public void aTransactionStillQueuedAtStopJoinsItsPage() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpTransaction html = new HttpTransaction(), image = new HttpTransaction();
		html.setRequest(HttpRequestFactory.create("GET /page HTTP/1.1", new String[] {"Host: site.test"}, new byte[0]));
		html.setResponse(HttpResponseFactory.createFromRawBytes("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 13\r\n\r\n<html></html>".getBytes()));
		image.setRequest(HttpRequestFactory.create("GET /logo.gif HTTP/1.1", new String[] {"Host: site.test"}, new byte[0]));
		image.setResponse(HttpResponseFactory.createFromRawBytes("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nContent-Length: 0\r\n\r\n".getBytes()));
		CountDownLatch inPage = new CountDownLatch(1), release = new CountDownLatch(1), stopped = new CountDownLatch(1);
		Recorder recorder = new Recorder();
		// the processor is held while it hands on the page, so the image is still queued at the stop
		recorder.addRecorderListener(new iHTTPRecorderListener()
		{
			public void finishedCommand(HttpTransaction t)
			{
				if(t != html)
					return;
				inPage.countDown();
				while(release.getCount() > 0)
					try { release.await(); } catch(InterruptedException e) {}
			}
			public void finishedWebPage(WebPage wp) {}
			public void started() {}
			public void stopped() { stopped.countDown(); }
		});
		HTTPTestCase testcase = new HTTPTestCase("Rec");
		recorder.setTestcase(testcase);
		recorder.setRecording(true);
		recorder.requestInitiated(html);
		long now = System.currentTimeMillis();
		recorder._txn_processor.process(TransactionTimingInfo.createTestInfo(html, now));
		assertTrue(inPage.await(10, TimeUnit.SECONDS));
		recorder._txn_processor.process(TransactionTimingInfo.createTestInfo(image, now));
		recorder.setRecording(false);
		release.countDown();
		assertTrue(stopped.await(10, TimeUnit.SECONDS));
		assertEquals(1, testcase.getCompositeSize());
		assertEquals(List.of(html, image), ((WebPage) testcase.getChildren().nextElement()).getTransactions());
	}

	@Test(timeout = 60000)
	public void interceptsAndTheDomainFilterStillApplyAfterThePortsChange() throws Exception
	{
		String settings = tmp.newFolder("settings").getPath() + File.separator;
		SystemProperties.setConfigFileLocation(settings);
		SystemProperties.setPreferencesFileLocation(settings);
		HttpResponse noContent = HttpResponseFactory.createFromRawBytes("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
		Recorder recorder = new Recorder(0, 0, null);
		try
		{
			recorder.start();
			recorder.registerIntercept(new ProxyIntercept()
			{
				public HttpResponse getResponse(HttpRequest request, boolean secure)
				{
					return request.getFullURL(secure).endsWith("/extra") ? noContent : null;
				}
				public HttpRequest getRequest(HttpTransaction transaction, HttpResponse response) { return null; }
				public boolean isValid() { return true; }
			});
			recorder.setDomainFilter(null, Set.of("127.0.0.1"));
			recorder.updatePorts();
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", recorder.getInUseHttpPort()));
			HttpURLConnection extra = (HttpURLConnection) new URL("http://127.0.0.1:1/extra").openConnection(proxy);
			extra.setReadTimeout(10000);
			assertEquals(204, extra.getResponseCode());
			HttpURLConnection denied = (HttpURLConnection) new URL("http://127.0.0.1:1/page").openConnection(proxy);
			denied.setReadTimeout(10000);
			assertEquals(503, denied.getResponseCode());
		}
		finally
		{
			recorder.stop();
		}
	}
}

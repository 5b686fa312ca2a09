package com.dalvinia.realbrowsers.model.browsers;

import static org.junit.Assert.fail;

import com.dalvinia.net.http.ReplayMode;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * Two headless Chromium browsers started at the same time, each with its own chromedriver.
 */
public class ChromeBrowserInstanceTest
{
	@Test(timeout = 120000)
	public void forceKillStopsOnlyTheInstancesOwnDriver() throws Exception
	{
		BrowserContext context = new BrowserContext();
		context.setReplayMode(ReplayMode.UNATTENDED);
		BrowserInstance a = ChromeBrowserInstance.createInstance("/usr/bin/chromium", context), b = ChromeBrowserInstance.createInstance("/usr/bin/chromium", context);
		List<ProcessHandle> earlier = ProcessHandle.current().descendants().collect(Collectors.toList());
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Future<WebDriver> started_a = pool.submit(a::createDriver), started_b = pool.submit(b::createDriver);
		started_a.get();
		WebDriver driver_b = started_b.get();
		List<ProcessHandle> browsers = ProcessHandle.current().descendants().filter(p -> !earlier.contains(p)).collect(Collectors.toList());
		try
		{
			a.forceKillDriverProcess();
			driver_b.getTitle(); // b's driver still answers
			b.forceKillDriverProcess();
			try
			{
				driver_b.getTitle();
				fail("b's driver was not killed");
			}
			catch (WebDriverException expected)
			{
			}
		}
		finally
		{
			pool.shutdown();
			browsers.forEach(ProcessHandle::destroyForcibly);
		}
	}
}

package com.dalvinia.realbrowsers.model.browsers;

import com.dalvinia.realbrowsers.model.browsers.ie.IEWebdriverProperties;

import java.io.File;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerDriverLogLevel;
import org.openqa.selenium.ie.InternetExplorerDriverService;
import org.openqa.selenium.ie.InternetExplorerOptions;

/**
 * Wrapper around WebDriver for an instance of Internet Explorer (Windows only), configured from
 * the {@link IEWebdriverProperties}.
 */
public class IEBrowserInstance extends BrowserInstance
{
	/**
	 * @param driver_path path of the IE driver server executable, {@code null} to look it up the
	 *        WebDriver way (system property or PATH)
	 */
	public IEBrowserInstance(String driver_path)
	{
		setPath(driver_path);
	}

	@Override
	protected WebDriver createDriver() throws Exception
	{
		IEWebdriverProperties properties = IEWebdriverProperties.getInstance();

		InternetExplorerOptions options = new InternetExplorerOptions();
		if (properties.isIgnoreZoomSettings())
			options.ignoreZoomSettings();
		if (properties.isEnsureCleanSession())
			options.destructivelyEnsureCleanSession();
		if (properties.isForceCreateProcess())
		{
			options.useCreateProcessApiToLaunchIe();
			// Command line switches only reach IE when it is started through CreateProcess.
			if (properties.isUsePrivateMode())
				options.addCommandSwitches("-private");
		}

		InternetExplorerDriverService.Builder service = new InternetExplorerDriverService.Builder()
			.usingAnyFreePort()
			.withLogLevel(InternetExplorerDriverLogLevel.valueOf(properties.getLoggingLevel()));
		if (getPath() != null)
			service.usingDriverExecutable(new File(getPath()));

		return new InternetExplorerDriver(service.build(), options);
	}

	@Override
	protected String getName()
	{
		return "Internet Explorer";
	}
}

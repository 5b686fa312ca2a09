/*
 * Reads console input one character at a time on its own thread, builds lines and dispatches each
 * non-empty one. The quit text exits the JVM, "browsers" lists the configured browsers numbered
 * from 1 with the default marked, and "browser N" makes browser N the default. The quit text is
 * looked up through TextFactory when the object is built. The loop ends at end of input or on an
 * IOException, which is logged.
 */
package com.dalvinia.agent;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class watches the console for the quit command and then quits.
 * It also handles commands to list and choose the default browser.
 */
public class ExitWatcher implements Runnable {
	private final String _app_name;
	
	public ExitWatcher(String appname) {
		_app_name = appname;
	}

	public void run() {
		System.out.println(TextFactory.getText("console.ExitWatcher.quit_command",new Object[] { _quit_command, _app_name}) );
		
		StringBuilder command = new StringBuilder();
		Reader in = new InputStreamReader(System.in);
		int rd;
		try {
			while ((rd = in.read()) != -1) {
				char c = (char)rd;
				// Either CR or LF ends a command; the empty line from the second half of CRLF is
				// skipped by the length check.
				if (c == '\r' || c == '\n') {
					if (command.length() > 0) {
						handleCommand(command.toString());
						command.setLength(0);
      			}
				}
				else {
					command.append(c);
				}
			}
			
		}
		catch (IOException ioe) {
			Debug.log.out("ExitWatcher.run() - unexpected exception.", ioe);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive; being protected, it can be overridden to add commands.
	 */
	protected void handleCommand(String command) {
		if (command.equals(_quit_command)) {
			System.exit(0);
		}
		else if (command.equals("browsers")) {
			listBrowsers();
		}
		else if (command.startsWith("browser ")) {
			chooseBrowser(command);
		}
		else {
		  System.out.println(TextFactory.getText("console.ExitWatcher.unrecognized",new Object[] {command}));
		}
	}
	
	private void listBrowsers() {
		int num_browsers = BrowserConfigurationManager.getInstance().getNumberBrowsers();
		for (int i = 0; i < num_browsers; ++i) {
			final Browser browser = BrowserConfigurationManager.getInstance().getBrowser(i);
			String description = (i+1)+": "+browser.getDescription();
			if (browser == BrowserConfigurationManager.getInstance().getDefaultBrowser()) {
				 description += " DEFAULT";
			}
			System.out.println(description);
		}
	}
	
	private void chooseBrowser(String command) {
		// Only one digit is accepted: "browser 3" selects index 2, while "browser 12" fails the
		// match and prints the help, so only browsers 1 to 9 can be chosen.
		Pattern pattern = Pattern.compile("browser ([0-9])");
		Matcher m = pattern.matcher(command);
		if (!m.matches()) {
			System.out.println("I don't understand.\nType 'browsers' for a list of browsers.\nThen type 'browser N' where N is the number of the browser you want to use");
			return;	
		}	else {
			int browser_num = Integer.parseInt(m.group(1));
			// The range is checked against the current browser count, so "browser 0" or a number
			// past the list is rejected.
			if (browser_num < 1 || browser_num > BrowserConfigurationManager.getInstance().getNumberBrowsers()) {
				System.out.println("There is no browser #" + browser_num);
				return;
			}
			Browser browser = BrowserConfigurationManager.getInstance().getBrowser(browser_num-1);
			BrowserConfigurationManager.getInstance().setDefaultBrowser(browser);
			System.out.println(browser.getDescription()+ " is now the default browser.");
		}
	}
	
	public final String _quit_command = TextFactory.getText("console.ExitWatcher.quit");
}

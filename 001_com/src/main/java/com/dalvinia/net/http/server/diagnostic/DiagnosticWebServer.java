/*
 * A BaseServer subclass that answers requests with canned responses. Each connection gets a
 * whole-message browser handler, set up for SSL when secure, plus a DiagnosticServerWorker that
 * answers completed requests from the shared DiagnosticResponseSource. main loads a trainer file,
 * picks a test case by name and serves it on port 80 for a fixed time.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.io.StreamingBrowserConnectionHandlerSSL;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandlerSSL;
import com.dalvinia.net.http.server.BaseServer;
import com.dalvinia.trainer.playback.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;

public class DiagnosticWebServer extends BaseServer
{
    public DiagnosticWebServer(NetworkContext context, DiagnosticResponseSource datasource) 
    {
        super(null, context);
        _datasource = datasource;
        // This replaces BaseServer's default port of 80. main sets 80 again explicitly.
        setPort(0);
    }
    
    protected ChannelConnectionHandler handleConnection(ChannelConnection connection)
	{
    	// The handler type chosen by the factory from isSecure() decides which SSL cast applies
    	// below.
    	BrowserConnectionHandler handler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, connection, isSecure());
		if (isSecure())				
		{
			SSLContext context = null;
			// If SSL context creation fails, the exception is logged and the connection is closed.
			try {
				// A new SSL context is built for every secure connection.
				context = SSLContextFactory.createBrowserSSLContext("dummyhost");
			} catch (Exception e) {
				Debug.log.out("DiagnosticWebServer.handleConnection()", e);
				handler.close(null);
				// The exception leaves channelOpened before the connection is counted or announced
				// to listeners.
				throw new IllegalStateException("Unable to create SSL context", e);
			}
			// When secure, the handler is taken to be one of the two SSL handler types.
			if (handler instanceof WholeMessageBrowserConnectionHandlerSSL)
			{
				((WholeMessageBrowserConnectionHandlerSSL) handler).setSSLContext(context);
			}
			else
			{
				((StreamingBrowserConnectionHandlerSSL) handler).setSSLContext(context);
			}
		}
    	// Each connection gets its own worker, but all workers share one datasource.
    	DiagnosticServerWorker worker = new DiagnosticServerWorker(_datasource);
        handler.addTransactionListener(worker);
        return handler;
    }
	
	// ---- static main --------------------------------------------------------------------
	
	/**
	 * static main method to start a diagnostic web server
	 * @param args the trainer file name and the test case name
	 */
	public static void main(String[] args)
	{
		// Both the trainer file name and the test case name are required.
		if (args.length < 2)
		{
			System.out.println("Usage: DiagnosticWebServer filename casename");
			return;
		}
		HTTPTestCase testcase = findTestcase(args[0], args[1]);
		if (testcase == null)
		{
			System.out.println("Unable to find '" + args[1] + "' in " + args[0]);
			return;
		}
		TestcaseDrivenResponseSource response_source = new TestcaseDrivenResponseSource(testcase);
		NetworkContext context = new NetworkContext();
		DiagnosticWebServer server = new DiagnosticWebServer(context, response_source);
		try
		{
			server.setPort(80);
			server.start();
			System.out.println("running testcase '" + args[1] + "' from '" + args[0] + "' on port 80");
			try
			{
				// Keeps the main thread alive for 1,000,000 ms, about 16.7 minutes, while the
				// runner thread serves.
				Thread.sleep(1000000);
			}
			catch (InterruptedException e)
			{
				System.out.println(e);
			}
		}
		catch (IOException e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Returns null if the file is missing or nothing matches. If restoring fails, the error is
	 * printed and the search runs on whatever was loaded. The search order is an exact name, then
	 * the first name starting with case_name, then the first containing it.
	 */
	private static HTTPTestCase findTestcase(String filename, String case_name)
	{
		File f = new File(filename);
		if (!f.exists())
		{
			System.out.println(filename + " does not exist.");
			return null;
		}
		TrainerFile wpt_file = new TrainerFile();
		try {
			wpt_file.restoreFromDisk(f, (iProcessListener)null);
		} catch (Exception e) {
			System.out.println(e);
		}
		HTTPTestCase testcase = wpt_file.getTestCases().getTestCase(case_name);
		if (testcase != null)
		{
			return testcase;
		}
		// see if can find one that starts with same name
		Enumeration cases = wpt_file.getTestCases().elements();
		while (cases.hasMoreElements())
		{
			testcase = (HTTPTestCase) cases.nextElement();
			if (testcase.getName().startsWith(case_name))
			{
				System.out.println("testcase '" + case_name + "' not found - using '" + testcase.getName() + "'");
				return testcase;
			}
		}
		// Second pass: "login" would pick "login2" in the prefix pass before "user-login" could
		// match here.
		cases = wpt_file.getTestCases().elements();
		while (cases.hasMoreElements())
		{
			testcase = (HTTPTestCase) cases.nextElement();
			if (testcase.getName().indexOf(case_name) > -1)
			{
				System.out.println("testcase '" + case_name + "' not found - using '" + testcase.getName() + "'");
				return testcase;
			}
		}
		return null;
	}
	
    private DiagnosticResponseSource	_datasource	= null;
}

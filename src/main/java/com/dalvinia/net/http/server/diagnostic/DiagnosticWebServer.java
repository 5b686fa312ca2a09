/*
 * A test HTTP server that answers browser requests from a DiagnosticResponseSource. Each accepted
 * connection gets a whole-message browser connection handler, given an SSL context when the server
 * is secure. It also gets a new DiagnosticServerWorker, sharing the single response source, as its
 * transaction listener. main loads a named test case from a trainer file and serves it through a
 * TestcaseDrivenResponseSource on the default HTTP port, keeping the main thread asleep meanwhile.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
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
   public DiagnosticWebServer(NetworkContext context, DiagnosticResponseSource response_source)
      {
      // A null name makes BaseServer use "DiagnosticWebServer" for its runner thread.
      super(null, context);
      _datasource = response_source;
      // Replaces BaseServer's default port with 0; main sets the port explicitly before calling
      // start().
      setPort(0);
      }

   @Override
   protected ChannelConnectionHandler handleConnection(ChannelConnection cc)
      {
      BrowserConnectionHandler bch = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, cc, isSecure());
      
      if (this.isSecure())
         {
         SSLContext ctx = null;
         // A failure to build the context is logged and the connection is closed.
         try { ctx = SSLContextFactory.createBrowserSSLContext("dummyhost"); }
         catch (Exception e)
            {
            Debug.log.out("DiagnosticWebServer.handleConnection()", e);
            // The handler is closed, and the exception then propagates out of
            // BaseServer.channelOpened before listeners are told or the connection is counted.
            bch.close(null);
            throw new IllegalStateException("Unable to create SSL context", e);
            }
         // A secure handler that is not the whole-message SSL type is treated as the streaming SSL
         // type.
         if (bch instanceof com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandlerSSL)      
             { ((WholeMessageBrowserConnectionHandlerSSL)bch).setSSLContext(ctx); }          
         else
             { ((StreamingBrowserConnectionHandlerSSL)bch).setSSLContext(ctx); }                         
         }
      
      // Each connection gets its own worker, but all workers draw from the same response source.
      DiagnosticServerWorker sw = new DiagnosticServerWorker(_datasource);
      bch.addTransactionListener(sw);
      return bch;
      }

   public static void main(String[] args)
      {
      // Expects a trainer file path followed by a test case name.
      if (args.length < 2)
         {
         System.out.println("Usage: DiagnosticWebServer filename casename");
         return;
         }
      HTTPTestCase testcase = findTestcase(args[0], args[1]);
      if (testcase == null)
         {
         System.out.println("Unable to find '"+args[1]+"' in "+args[0]);
         return;
         }
      TestcaseDrivenResponseSource response_source = new TestcaseDrivenResponseSource(testcase);
      NetworkContext context = new NetworkContext();
      DiagnosticWebServer server = new DiagnosticWebServer(context, response_source);
      try {
         server.setPort(HttpConstants.DEFAULT_PORT);
         server.start();
         System.out.println("running testcase '"+args[1]+"' from '"+args[0]+"' on port " + HttpConstants.DEFAULT_PORT);
         // Keeps main alive for 1000000 ms, about 16.7 minutes.
         try {Thread.sleep(1000000); } catch (InterruptedException e) { System.out.println(e); }
         }
      catch (IOException e)
         {
         System.out.println(e);
         }
      }

   private static HTTPTestCase findTestcase(String filename, String case_name)
      {
      File f = new File(filename);
      // A missing file returns null without loading anything.
      if (!f.exists())
         {
         System.out.println(filename+" does not exist.");
         return null;
         }
      TrainerFile wpt_file = new TrainerFile();
      // A restore failure is only printed; the search below runs on whatever the file object
      // holds.
      try { wpt_file.restoreFromDisk(f, (iProcessListener)null); }
      catch (Exception e) { System.out.println(e); }
      // The lookup falls back from an exact name, to the first prefix match, to the first
      // substring match, in enumeration order. For "login" with no exact case, "login-2" is taken
      // in the prefix pass before "user-login" could match in the substring pass.
      HTTPTestCase testcase = wpt_file.getTestCases().getTestCase(case_name);
      if (testcase != null) return testcase;

      Enumeration cases = wpt_file.getTestCases().elements();
      while (cases.hasMoreElements())
         {
         testcase = (HTTPTestCase)cases.nextElement();
         if (testcase.getName().startsWith(case_name))
            {
            System.out.println("testcase '"+case_name+"' not found - using '"+testcase.getName()+"'");
            return testcase;
            }
         }

      // sort of kludge.
      cases = wpt_file.getTestCases().elements();
      while (cases.hasMoreElements())
         {
         testcase = (HTTPTestCase)cases.nextElement();
         if (testcase.getName().indexOf(case_name) > -1)
            {
            System.out.println("testcase '"+case_name+"' not found - using '"+testcase.getName()+"'");
            return testcase;
            }
         }

      // Null when no case name contains case_name; main then prints a message and returns.
      return null;
      }

   private DiagnosticResponseSource _datasource=null;
   }

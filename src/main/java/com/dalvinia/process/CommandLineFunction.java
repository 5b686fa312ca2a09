package com.dalvinia.process;

import com.aldelix.net.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Perform a command line function by forking a process, and wait for it to return a result.  Also, updates the provided
 * OutputStream with the output of the process.
 */
public abstract class CommandLineFunction
{
   /**
    * Runs the command to completion, copying its stdout to System.out, which stays open
    * afterwards.
    */
   public static CommandLineResult runCommand(List<String> commandline)
				      throws IOException

   {
      return runCommand(commandline, System.out);
   }

   public static CommandLineResult runCommand(List<String> commandline, OutputStream stdout)
				      throws IOException
   {
      try
      {
	 // Blocks until the process exits; an interrupt while waiting surfaces as an IOException
	 // wrapping the InterruptedException.
	 return startCommand(commandline, stdout).finish();
      }
      catch (InterruptedException ie)
      {
	 throw new IOException(ie);
      }
   }

   /**
    * Starts the process and returns at once; stdout and stderr are copied on background threads in
    * 256-byte chunks.
    */
   public static PendingCommandLineResult startCommand(List<String> commandline, OutputStream stdout)
				      throws IOException
   {
      ProcessBuilder command = new ProcessBuilder(commandline);
      Process proc = command.start();

      // System.out is never closed after the transfer; any other destination stream is.
      Thread outxfer = StreamUtils.asyncTransfer(proc.getInputStream(), stdout, 256, (stdout != System.out));

      // Holds stderr in memory so finish() can hand it to CommandLineResult as text.
      ByteArrayOutputStream error_out = new ByteArrayOutputStream(256);

      // Always close the stderr stream from the process
      Thread errxfer = StreamUtils.asyncTransfer(proc.getErrorStream(), error_out, 256, true);

      // Both copier threads are kept, so finish() joins them before returning.
      PendingCommandLineResult pending = new PendingCommandLineResult(proc, errxfer, error_out);
      pending._output_stream_reader = outxfer;
      return pending;
   }

   public static PendingCommandLineResult startCommand(List<String> commandline) 
				      throws IOException
   {
      return startCommand(commandline, System.out);
   }

   public static class PendingCommandLineResult
   {
      PendingCommandLineResult(Process proc, Thread error_reader, ByteArrayOutputStream error_capture)
      {
	 _process = proc;
	 _error_stream_reader = error_reader;
	 _error_capture = error_capture;
      }

      public CommandLineResult finish() throws InterruptedException
      {
	 int rc = _process.waitFor();
	 // Joining after waitFor() makes sure the buffer holds all of stderr before it is read.
	 _error_stream_reader.join();
	 if (_output_stream_reader != null)
	    _output_stream_reader.join();
	 String msgcontent = _error_capture.toString();

	 return new CommandLineResult(rc, msgcontent);
      }

      final private Process _process;
      final private Thread _error_stream_reader;
      final private ByteArrayOutputStream _error_capture;
      private Thread _output_stream_reader;
   }

   public static class CommandLineResult
   {
      CommandLineResult(int rc, String text)
      {
	 _result = rc;
	 _error_text = text;
      }

      /**
       * Builds the exception without throwing it and without checking the exit code.
       */
      public IOException toFailure()
      {
	 String message = _error_text;

	 // With empty stderr the message falls back to the exit code in hex, e.g. 1 gives "0x1" and -1
	 // gives "0xffffffff".
	 if (message.length() == 0)
	    message = "Process returned error code: 0x"+Integer.toHexString(_result);

	 return new IOException(message);
      }

      public int getExitCode()
      {
	 return _result;
      }

      final private int _result;
      final private String _error_text;
   }

}

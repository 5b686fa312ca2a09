/*
 * Runs an external command through ProcessBuilder, copying its standard output to a
 * caller-supplied stream on one background thread and capturing its standard error in memory on
 * another. startCommand launches the process and both transfer threads and returns a
 * PendingCommandLineResult. finish then waits for the process to exit and for both threads to end,
 * and builds a CommandLineResult from the exit code and the captured error text. runCommand does
 * both steps in one call and wraps an interruption as an IOException, while toFailure turns a
 * result into an IOException.
 */
package com.dalvinia.process;

import com.aldelix.net.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public abstract class CommandLineFunction {

    public static class CommandLineResult {
        CommandLineResult(int rc, String text) {
            _result = rc;
            _error_text = text;
        }

        public IOException toFailure() {
            String message = _error_text;
            // Uses the captured stderr text as the message, and only when stderr was empty falls
            // back to the exit code in hex: 255 gives "0xff", and -1 gives "0xffffffff" because
            // toHexString reads the value as unsigned.
            if (message.length() == 0) {
                message = "Process returned error code: 0x" + Integer.toHexString(_result);
            }
            return new IOException(message);
        }

        public int getExitCode() {
            return _result;
        }

        private final int _result;
        private final String _error_text;
    }

    public static CommandLineResult runCommand(List<String> commandline) throws IOException {
        return runCommand(commandline, System.out);
    }

    public static CommandLineResult runCommand(List<String> commandline, OutputStream stdout) throws IOException {
        try {
            // Blocks until the process exits and both reader threads have finished.
            return startCommand(commandline, stdout).finish();
        }
        catch (InterruptedException ie) {
            throw new IOException(ie);
        }
    }

    public static PendingCommandLineResult startCommand(List<String> commandline, OutputStream stdout) throws IOException {
        final ProcessBuilder command = new ProcessBuilder(commandline);
        final Process proc = command.start();
        final Thread outxfer = StreamUtils.asyncTransfer(proc.getInputStream(), stdout, 256, stdout!=System.out); // kill standard out if the buffer isnt System.out
        final ByteArrayOutputStream error_out = new ByteArrayOutputStream(256);
        // Standard error always goes into this in-memory buffer, which finish later turns into the
        // error text.
        final Thread errxfer = StreamUtils.asyncTransfer(proc.getErrorStream(), error_out, 256, true);
        final PendingCommandLineResult pending = new PendingCommandLineResult(proc, errxfer, error_out);
        // Set after construction rather than through the constructor, so finish checks it for null
        // before joining.
        pending._output_stream_reader = outxfer;
        return pending;
    } //-- end startCommand() --//

    public static PendingCommandLineResult startCommand(List<String> commandline) throws IOException {
        return startCommand(commandline, System.out);
    } //-- end startCommand() --//

    public static class PendingCommandLineResult {
        PendingCommandLineResult(Process proc, Thread error_reader, ByteArrayOutputStream error_capture) {
            _process = proc;
            _error_stream_reader = error_reader;
            _error_capture = error_capture;
        }

        public CommandLineResult finish() throws InterruptedException {
            int rc = _process.waitFor();
            // Joining the error reader after waitFor ensures every stderr byte is in
            // _error_capture before it is read; otherwise the message could be cut short.
            _error_stream_reader.join();
            if (_output_stream_reader != null) {
                _output_stream_reader.join();
            }
            // Decodes the captured bytes with the platform default charset.
            final String msgcontent = _error_capture.toString();
            return new CommandLineResult(rc, msgcontent);
        } //-- end finish() --//

        private final Process _process;
        private final Thread _error_stream_reader;
        private final ByteArrayOutputStream _error_capture;
        private Thread _output_stream_reader;
    } //-- end PendingCommandLineResult --//

}

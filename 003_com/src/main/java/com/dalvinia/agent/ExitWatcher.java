/*
 * Reads standard input line by line after printing a prompt, and ends the JVM with status 0 when a
 * line exactly equals the looked-up quit word; other non-empty lines get an unrecognized-command
 * message.
 */
package com.dalvinia.agent;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads commands from the console and exits the application when the quit command is entered.
 */
public class ExitWatcher implements Runnable {

  public ExitWatcher(final String app_name) {
    _app_name = app_name;
  }

  public void run() {
    System.out.println(TextFactory.getText("console.ExitWatcher.quit_command", _quit_command, _app_name));

    final StringBuilder sb = new StringBuilder();
    final Reader reader = new InputStreamReader(System.in);
    int next;
    try {
      while ((next = reader.read()) != -1) {
        final char c = (char) next;
        // Either terminator ends a command, and an empty buffer is skipped, so "\r\n" and blank
        // lines never produce empty commands.
        if (c == '\r' || c == '\n') {
          if (sb.length() > 0) {
            handleCommand(sb.toString());
            sb.setLength(0);
          }
        } else {
          sb.append(c);
        }
      }
    } catch (final IOException e) {
      Debug.log.out("ExitWatcher.run() - unexpected exception.", e);
    }
  }

  protected void handleCommand(final String command) {
    // The comparison is exact and case-sensitive with no trimming, so the quit word followed by a
    // space is reported as unrecognized.
    if (command.equals(_quit_command)) {
      System.exit(0);
    } else {
      System.out.println(TextFactory.getText("console.ExitWatcher.unrecognized", command));
    }
  }

  public final String _quit_command = TextFactory.getText("console.ExitWatcher.quit");
  private final String _app_name;
}

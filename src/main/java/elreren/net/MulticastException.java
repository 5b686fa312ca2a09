/*
 * Carries a message and a cause for multicast failures; the stack-trace methods print the cause's
 * trace instead of this exception's own.
 */
package elreren.net;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wraps a failure of the multicast layer together with its cause.
 *
 */
public class MulticastException extends IOException {
  private String _message;
  private Throwable _cause;
  public MulticastException(String message_, Throwable cause_) {
    _message = message_;
    _cause = cause_;
  }
  public String getMessage() {
    return _message;
  }
  public Throwable getCause() {
    return _cause;
  }
  /**
   * Needs a non-null cause, since all three overloads call straight through to it.
   */
  public void printStackTrace() {
    _cause.printStackTrace();
  }
  public void printStackTrace(PrintStream printer_) {
    _cause.printStackTrace(printer_);
  }
  public void printStackTrace(PrintWriter printer_) {
    _cause.printStackTrace(printer_);
  }
}

package com.dalvinia.net.http.io;

/**
 * A TransactionInterceptException is a wrapper exception thrown by HttpTransaction reissue inspection methods.
 * Throwing this exception allows reissue processes to populate this thrown exception with more information.
 */
public class TransactionInterceptException extends Exception {

  /**
   * Constructs a new exception with {@code null} as its
   * detail message.  The cause is not initialized, and may subsequently be
   * initialized by a call to {@link #initCause}.
   */
  public TransactionInterceptException() {
    // A checked exception: callers of TransactionInterceptor.reissueRequest() must catch or
    // declare it.
    super();
  }

  /**
   * Constructs a new exception with the specified detail message.  The
   * cause is not initialized, and may subsequently be initialized by
   * a call to {@link #initCause}.
   *
   * @param message
   *          the detail message. The detail message is saved for
   *          later retrieval by the {@link #getMessage()} method.
   */
  public TransactionInterceptException(String message) {
    super(message);
  }

  /**
   * Constructs a new exception with the specified cause and a
   * detail message of {@code (cause==null ? null : cause.toString())}
   * (which typically contains the class and detail message of {@code cause}).
   * This constructor is useful for exceptions that are little more than
   * wrappers for other throwables (for example, {@link
   * java.security.PrivilegedActionException}).
   *
   * @param cause
   *          the cause (which is saved for later retrieval by the
   *          {@link #getCause()} method).  (A {@code null} value is
   *          permitted, and indicates that the cause is nonexistent or
   *          unknown.)
   */
  public TransactionInterceptException(Throwable cause) {
    // The message becomes cause.toString(), or null for a null cause. Use the two-argument form to
    // keep a separate message.
    super(cause);
  }

  /**
   * Constructs a new exception with the specified detail message and
   * cause.  <p>Note that the detail message associated with {@code
   * cause} is <i>not</i> automatically incorporated into this
   * exception's detail message.
   *
   * @param message
   *          the detail message. The detail message is saved for
   *          later retrieval by the {@link #getMessage()} method.
   * @param cause
   *          the cause (which is saved for later retrieval by the
   *          {@link #getCause()} method).  (A {@code null} value is
   *          permitted, and indicates that the cause is nonexistent or
   *          unknown.)
   */
  public TransactionInterceptException(String message, Throwable cause) {
    super(message, cause);
  }
}

package com.dalvinia.privilege;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.List;

/**
 * Activation or deactivation of a license through a
 * {@link LicenseActivationConnection}.
 * <p>
 * The result of an activation or deactivation is a new
 * {@link PrivilegeSet} instance, which is
 * {@linkplain PrivilegeManager#replacePrivilegeSet(ByteArrayBuffer) deployed}
 * as a replacement for the original license.
 */
public class LicenseActivator
{
  /**
   * Create an activator for a target license.
   *
   * @param connection target activation server
   * @param license target specific license
   * @throws NullPointerException
   *   if a argument is <code>null</code>
   */
  public LicenseActivator(LicenseActivationConnection connection,
                          PrivilegeSet license)
  {
    // Each argument is rejected with a NullPointerException naming it, so an activator is never
    // built around a missing connection or license.
    if (connection == null)
      throw new NullPointerException("connection");

    _connection = connection;

    if (license == null)
      throw new NullPointerException("privilege set");

    _privilege_set = license;
  }

  /**
   * Attempt to activate the bound privilege set through the bound
   * connection.
   * <p>
   * A successful activation generates a replacement privilege set for
   * the bound license.
   *
   * @return replacement privilege set
   * @throws IllegalArgumentException
   *   if the bound privilege set does not need activation or has
   *   not been properly deactivated (see
   *   {@link PrivilegeSet#isDeactivated()})
   * @throws ActivationException
   *   if the activation process fails
   */
  public PrivilegeSet activate()
    throws IllegalArgumentException, ActivationException
  {
    // A license that never needs activation is reported as such before its deactivated state is
    // checked.
    if (!_privilege_set.needsActivation())
      throw new IllegalArgumentException("License does not require activation");

    // check privilege state
    if (!_privilege_set.isDeactivated())
      throw new IllegalArgumentException("License is already activated");

    // create the request and post to server
    byte[] content;
    try
    {
      // The write check runs inside the try, so its ActivationException is logged below and then
      // rethrown unchanged.
      checkLicenseReadyForStateChange();

      ActivationBundle out;
      try
      {
        // A failure to build the bundle gets its own localized message, separate from failures of
        // the connection itself.
        out = _privilege_manager.createActivationBundle(_privilege_set);
      }
      catch (Exception ex)
      {
        throw new ActivationException(
          TextFactory.getText("LiceneseActivator.error_generate_request"), ex);
      }

      // The server is contacted only after the source file is known to be writable, so a license
      // that could not be saved locally is not changed remotely.
      content = _connection.activateLicense(out);
    }
    catch (Exception ae)
    {
      Debug.log.out("LicenseActivator.activate() - unable to activate " +
        "license " + _privilege_set.getSerial(), ae);

      // An ActivationException is rethrown as it is, so it is never wrapped twice. Any other
      // exception, including runtime ones, is wrapped.
      if (ae instanceof ActivationException)
        throw (ActivationException)ae;
      else
        throw new ActivationException(ae);
    }

    // The replacement runs outside the try, so a failure here is logged by setReplacement and not
    // by the handler above.
    return setReplacement(content);
  }

  /**
   * Attempt to deactivate the bound privilege set through the bound
   * connection.
   * <p>
   * A successful deactivation generates a replacement privilege set.
   *
   * @return replacement privilege set
   * @throws IllegalArgumentException
   *   if the bound privilege set does not need activation
   * @throws ActivationException
   *   if the deactivation process fails
   */
  public PrivilegeSet deactivate()
    throws IllegalArgumentException, ActivationException
  {
    // Unlike activate, there is no isDeactivated check here. Only needsActivation gates
    // deactivation.
    if (!_privilege_set.needsActivation())
      throw new IllegalArgumentException("License does not require activation");

    // create the request and post to server
    byte[] content;
    try
    {
      checkLicenseReadyForStateChange();

      // Deactivation sends the privilege set itself rather than a generated bundle.
      content = _connection.deactivateLicense(_privilege_set);
    }
    catch (Exception ae)
    {
      Debug.log.out("LicenseActivator.activate() - unable to deactivate " +
        "license " + _privilege_set.getSerial(), ae);

      if (ae instanceof ActivationException)
        throw (ActivationException)ae;
      else
        throw new ActivationException(ae);
    }

    return setReplacement(content);
  }

  /**
   * Decode the content of a server response, which will be a
   * replacement {@link PrivilegeSet}, and {@link
   * PrivilegeManager#replacePrivilegeSet(ByteArrayBuffer) replace}
   * the old one with the new.
   *
   * @param content response content buffer
   * @return replacement privilege set
   * @throws ActivationException
   *   if the replacement license cannot be accepted
   */
  private PrivilegeSet setReplacement(byte[] content)
    throws ActivationException
  {
    try
    {
      return _privilege_manager.replacePrivilegeSet(
        new ByteArrayBuffer(content));
    }
    catch (LicenseException le)
    {
      Debug.log.out("LicenseActivator.setReplacement - unable to accept " +
                    "replacement license from server", le);
      // Only a LicenseException is wrapped here.
      throw new ActivationException(le);
    }
  }

  /**
   * Execute TCP/IP hostname executable.
   *
   * @return host name or <code>null</code>
   */
  private static String execHostname()
  {
    try
    {
      // The executable name gets the platform-specific suffix from the current system.
      Process proc = Runtime.getRuntime().exec(new String[]
      {
        "hostname" + SystemFactory.getInstance().getSystem().getTcpExecutableFileNameSuffix()
      });

      ByteArrayOutputStream result = new ByteArrayOutputStream(128);
      // Both output streams are drained on their own threads, so the process cannot stall on a
      // full pipe before waitFor returns. Error output is forwarded to System.err.
      Thread in = StreamUtils.asyncTransfer(proc.getInputStream(), result, 128, false);
      StreamUtils.asyncTransfer(proc.getErrorStream(), System.err, 128, false);

      // On a non-zero exit the reader thread is not joined and any partial output is dropped.
      if (proc.waitFor() != 0)
        return null;

      // The join makes sure all standard output is in the buffer before it is read. The trim
      // removes the trailing newline.
      in.join();

      return result.toString().trim();
    }
    catch (Exception ie)
    {
      // Any failure, such as a missing executable or an interrupt, yields null so the caller can
      // try its fallbacks.
      Debug.log.out("LicenseActivator.execHostname", ie);
      return null;
    }
  }

  /**
   * Get the local hostname.
   * <p>
   * This request uses an assortment of methods with varying availability
   * across platform to resolve the local hostname before returning
   * <code>null</code>.
   *
   * @return local hostname or <code>null</code> on error
   */
  public static String getHostName()
  {
    // Sources are tried in order: the hostname command, then the COMPUTERNAME environment
    // variable, then the first network address. Only a null result moves on to the next source, so
    // an empty string from the command is returned as is.
    String host = execHostname();
    if (host == null)
    {
      try
      {
        host = System.getenv("COMPUTERNAME");
      }
      catch (SecurityException se)
      {
        Debug.log.out("LicenseActivator.getHostName()", se);
      }
    }

    if (host == null)
    {
      List<InetAddress> addresses = NetworkAddressFactory.getNetworkInterfaces();
      // With no addresses the result stays null.
      if (!addresses.isEmpty())
        host = addresses.get(0).getHostName();
    }

    return host;
  }

  /**
   * Not strictly security, but still require that we can write to the
   * original source to enable activation or deactivation. Without
   * write access we have no way to replace this source.
   *
   * @throws ActivationException
   *   if the original source cannot be written
   */
  private void checkLicenseReadyForStateChange()
    throws ActivationException
  {
    try
    {
      // A SecurityException raised by this check is also turned into an ActivationException, so
      // callers see only one exception type.
      if (!_privilege_set.getSource().getFile().canWrite())
        throw new ActivationException(
          TextFactory.getText("LiceneseActivator.error_write_source"));
    }
    catch (SecurityException se)
    {
      throw new ActivationException(se);
    }
  }

  /**
   * The manager is fetched once, when the activator is created.
   */
  private final PrivilegeManager _privilege_manager =
    PrivilegeManager.getInstance();
  private final PrivilegeSet _privilege_set;
  private final LicenseActivationConnection _connection;
}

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
 *
 * This class is a helper to perform the mundane tasks associated
 * with activating a license.
 *
 * @exclude
 */


public class LicenseActivator
{
  /**
   * Create an activator for the specific privilege set
   *
   * @param connection a licensed connection to activation server
   * @param license privilege set that needs to be activated before it can be used
   */

  public LicenseActivator(LicenseActivationConnection connection, PrivilegeSet license)
  {
    // Both arguments are checked here, so activate and deactivate use the final fields without
    // null checks.
    if(connection == null)
    {
      throw new NullPointerException("connection");
    }

    _connection = connection;

    if(license == null)
    {
      throw new NullPointerException("privilege set");
    }

    _privilege_set = license;
  }

  /**
   * Activate the license on the activation server and install the
   * replacement license returned by the server.
   *
   * @return the replacement license
   * @throws ActivationException if there is a problem activating the
   * license.
   * @throws IllegalArgumentException if the privilege set does not
   * need activation or is already activated
   */

  public PrivilegeSet activate() throws IllegalArgumentException, ActivationException
  {
    // The needs-activation check runs first, so a license that never needs activation reports
    // that, not "already activated".
    if(!_privilege_set.needsActivation())
    {
      throw new IllegalArgumentException("License does not require activation");
    }

    if(!_privilege_set.isDeactivated())
    {
      throw new IllegalArgumentException("License is already activated");
    }

    // Assigned only inside the try. Every failure there leaves by throwing, so content is always
    // set when setReplacement runs.
    byte[] content;

    try
    {
      // Runs before any request is sent, so an unwritable license source file fails without
      // contacting the server.
      checkLicenseReadyForStateChange();

      ActivationBundle bundle;

      try
      {
        bundle = _privilege_manager.createActivationBundle(_privilege_set);
      }
      catch(Exception ex)
      {
        throw new ActivationException(TextFactory.getText("LiceneseActivator.error_generate_request"), ex);
      }

      content = _connection.activateLicense(bundle);
    }
    catch(Exception ae)
    {
      // Every failure is logged with the serial. ActivationExceptions pass through unchanged and
      // anything else is wrapped, so callers only ever see ActivationException.
      Debug.log.out("LicenseActivator.activate() - unable to activate license " + _privilege_set.getSerial(), ae);

      if(ae instanceof ActivationException)
      {
        throw (ActivationException)ae;
      }

      throw new ActivationException(ae);
    }

    // This is outside the try, so a failure to install is logged once by setReplacement and not
    // again by the catch above.
    return setReplacement(content);
  }

  /**
   * Deactivates the license on the server and installs the replacement it returns. Unlike
   * activate, it does not reject a license that is already deactivated.
   */
  public PrivilegeSet deactivate() throws IllegalArgumentException, ActivationException
  {
    if(!_privilege_set.needsActivation())
    {
      throw new IllegalArgumentException("License does not require activation");
    }

    byte[] content;

    try
    {
      checkLicenseReadyForStateChange();
      content = _connection.deactivateLicense(_privilege_set);
    }
    catch(Exception ae)
    {
      Debug.log.out("LicenseActivator.activate() - unable to deactivate license " + _privilege_set.getSerial(), ae);

      if(ae instanceof ActivationException)
      {
        throw (ActivationException)ae;
      }

      throw new ActivationException(ae);
    }

    return setReplacement(content);
  }


  /**
   * A LicenseException from the manager is logged and rethrown as ActivationException.
   */
  private PrivilegeSet setReplacement(byte[] content) throws ActivationException
  {
    try
    {
      return _privilege_manager.replacePrivilegeSet(new ByteArrayBuffer(content));
    }
    catch(LicenseException le)
    {
      Debug.log.out("LicenseActivator.setReplacement - unable to accept replacement license from server", le);
      throw new ActivationException(le);
    }
  }


  /**
   * Returns the trimmed output of the platform hostname command. Returns null on a non-zero exit
   * status or any exception.
   */
  private static String execHostname()
  {
    try
    {
      //
      // Run the system "hostname" command and capture its output.
      //

      Process proc = Runtime.getRuntime().exec(new String[] { "hostname" + SystemFactory.getInstance().getSystem().getTcpExecutableFileNameSuffix() });
      ByteArrayOutputStream result = new ByteArrayOutputStream(128);

      final int buf_size = 128;

      // Both output streams are drained on their own threads, so the process cannot block on a
      // full pipe before waitFor returns.
      Thread in = StreamUtils.asyncTransfer(proc.getInputStream(), result, buf_size, false);
      StreamUtils.asyncTransfer(proc.getErrorStream(), System.err, buf_size, false);

      if(proc.waitFor() != 0)
      {
        return null;
      }

      // Joined after exit so that all of stdout has reached result before it is read.
      in.join();

      return result.toString().trim();
    }
    catch(Exception ie)
    {
      Debug.log.out("LicenseActivator.execHostname", ie);
    }

    return null;
  }

  /**
   * Get the host name associated with this computer, or <code>null</code>
   * to indicate no name was found.
   *
   * @return host name
   */

  public static String getHostName()
  {
    // Tries the hostname command first, then the COMPUTERNAME environment variable, then the name
    // of the first network address. Stays null if all of them fail.
    String host = execHostname();

    if(host == null)
    {
      try
      {
        host = System.getenv("COMPUTERNAME");
      }
      catch(SecurityException se)
      {
        Debug.log.out("LicenseActivator.getHostName()", se);
      }
    }

    if(host == null)
    {
      List<InetAddress> addresses = NetworkAddressFactory.getNetworkInterfaces();

      if(!addresses.isEmpty())
      {
        host = addresses.get(0).getHostName();
      }
    }

    return host;
  }

  private void checkLicenseReadyForStateChange() throws ActivationException
  {
    try
    {
      // Any SecurityException raised while checking the file is reported as ActivationException.
      if(!_privilege_set.getSource().getFile().canWrite())
      {
        throw new ActivationException(TextFactory.getText("LiceneseActivator.error_write_source"));
      }
    }
    catch(SecurityException se)
    {
      throw new ActivationException(se);
    }
  }

  private final PrivilegeSet _privilege_set;
  private final LicenseActivationConnection _connection;
  private final PrivilegeManager _privilege_manager = PrivilegeManager.getInstance();
}

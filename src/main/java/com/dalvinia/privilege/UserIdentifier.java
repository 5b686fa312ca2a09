/*
 * Supplies a UUID that identifies the current user, cached in a static field after the first
 * lookup. On Windows the id is a string value named "ActiveId" under a current-user registry key
 * whose name is built from a fixed byte GUID; the value is generated and stored if it is missing.
 * On other systems the id comes from the usage-logging manager's IID. wipeId replaces the id, and
 * isActivatedOnDifferentWorkstation compares a license's stored id with it. The static methods
 * that touch the cache are synchronized, so lookups and wipes don't interleave.
 */
package com.dalvinia.privilege;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.usage.UsageLoggingManager;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 *
 * Class to uniquely identify the current user of webperf
 * without asking them to do something.
 *
 */

abstract public class UserIdentifier
{
  /**
   * Get ID that uniquely identifies this user of webperf
   *
   * @return a program-generated unique ID for this user
   */

  public synchronized static UUID getUserLicenseId() throws IdentifierLookupException
  {
    // A failed lookup throws before the assignment, so the cache stays null and the next call
    // retries.
    if(_user_id == null)
    {
      _user_id = lookupUserLicenseId();
    }

    return _user_id;
  }

  /**
   * Reset the user id, replacing it with a newly generated one.
   *
   * @return the replacement ID
   * @throws IdentifierLookupException if failure to persistently update ID
   */

  public synchronized static UUID wipeId() throws IdentifierLookupException
  {
    // Clearing first means that if the wipe throws, the old id is no longer cached and the next
    // getUserLicenseId does a fresh lookup.
    _user_id = null;

    if(SystemFactory.getInstance().getSystem().isWindows())
    {
      _user_id = wipeWindowsId();
    }
    else
    {
      _user_id = UUID.fromString(UsageLoggingManager.getInstance().resetIID());
    }

    return _user_id;
  }

  /**
   * Determine if the license carries a user id different from this user's id.
   *
   * @param set the license to check
   * @return true if a different user
   */

  public static boolean isActivatedOnDifferentWorkstation(PrivilegeSet set) throws IdentifierLookupException
  {
    UUID license_id = set.getUserIdentifier();
    // A license with no user id is never treated as bound to another workstation.
    return license_id != null && !getUserLicenseId().equals(license_id);
  }

  private static UUID lookupUserLicenseId() throws IdentifierLookupException
  {
    UUID id;

    if(SystemFactory.getInstance().getSystem().isWindows())
    {
      id = getWindowsUserLicenseId();
    }
    else
    {
      id = UUID.fromString(UsageLoggingManager.getInstance().getIID());
    }

    return id;
  }

  private static UUID getWindowsUserLicenseId() throws IdentifierLookupException
  {
    UUID value = null;

    try
    {
      final RegistryKey key = createWindowsKeyAccess();

      // A missing value gets a new random id written in its place; a stored string that is not a
      // valid UUID is reported as a lookup failure, not overwritten; the key is closed on every
      // path.
      try
      {
        value = UUID.fromString(key.getStringValue(ID_VALUE_NAME));
      }
      catch(NoSuchElementException nsee)
      {
        value = createReplacementWindowsId(key);
      }
      catch(IllegalArgumentException iae)
      {
        throw new IdentifierLookupException(iae);
      }
      finally
      {
        key.close();
      }
    }
    catch(IOException ex)
    {
      throw new IdentifierLookupException(ex);
    }

    return value;
  }

  private static RegistryKey createWindowsKeyAccess() throws IOException
  {
    final String keyname = getWindowsIdentifierKeyName();
    // REG_ACCESS_MASK is ORed into each access request made in this method.
    final RegistryKey hkcu = RegistryRoot.openRegistryCurrentUser(4 | REG_ACCESS_MASK);
    final RegistryKey winkey;

    try
    {
      winkey = hkcu.createAndGetSubKey(keyname, false, 7 | REG_ACCESS_MASK);
    }
    finally
    {
      // Only the subkey handle is kept; the root handle is closed even if opening the subkey
      // fails.
      hkcu.close();
    }

    try
    {
      // A failure here is only logged and does not stop the key from being returned.
      winkey.createAndGetSubKey("DefaultIcon", false, 1 | REG_ACCESS_MASK).close();
    }
    catch(IOException ex)
    {
      logException("createWindowsKeyAccess() - error creating DefaultIcon field", ex);

    }

    return winkey;
  }

  private static UUID wipeWindowsId() throws IdentifierLookupException
  {
    try
    {
      final RegistryKey key = createWindowsKeyAccess();

      try
      {
        return createReplacementWindowsId(key);
      }
      finally
      {
        key.close();
      }
    }
    catch(IOException ex)
    {
      throw new IdentifierLookupException(ex);
    }
  }

  private static UUID createReplacementWindowsId(RegistryKey key) throws IOException
  {
    final UUID replacement_value = UUID.randomUUID();
    key.setStringValue(ID_VALUE_NAME, replacement_value.toString());

    /*
      A failed flush is only logged; the new id is still returned.
     */

    try
    {
      key.flush();
    }
    catch(IOException ex)
    {
      logException("createWindowsId - error flushing updated id to registry", ex);
    }

    return replacement_value;
  }

  private static String getWindowsIdentifierKeyName()
  {
    // The capacity of 61 fits the key name exactly: 23 characters of prefix plus a 38-character
    // braced GUID.
    final StringBuilder builder = new StringBuilder(61);

    builder.append("Software\\Classes\\CLSID\\");
    appendGuid(builder, WIN_ID);

    return builder.toString();
  }

  private static void writeHex(StringBuilder builder, int value, int bytes)
  {
    final String str = Integer.toHexString(value).toUpperCase();

    // Pads with leading zeros up to two hex digits per byte; for example, 0x1A with 2 bytes gives
    // nibbles 4, two zeros are added, and the result is "001A". Longer strings get no padding.
    int nibbles = bytes << 1;

    while(nibbles-- > str.length())
    {
      builder.append('0');
    }

    builder.append(str);
  }

  private static void appendGuid(StringBuilder regkey, byte[] guid)
  {
    final ByteBuffer buffer = ByteBuffer.wrap(guid);
    // The first int and the next three shorts are read little-endian, so 4 + 6 of the 16 bytes
    // form the groups of 8, 4, 4 and 4 digits; the last 6 bytes are written one by one as 12
    // digits.
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    regkey.append('{');
    writeHex(regkey, buffer.getInt(), 4);

    for(int ct = 3; ct > 0; --ct)
    {
      regkey.append('-');
      writeHex(regkey, (int)(buffer.getShort() & 0xffff), 2);
    }

    regkey.append('-');

    while(buffer.hasRemaining())
    {
      writeHex(regkey, (int)(buffer.get() & 0xff), 1);
    }

    regkey.append('}');
  }

  private static void logException(String message, Exception ex)
  {
    if(!DEBUG_DETAIL)
    {
      // Without detail debugging only the message is logged, not the exception.
      ex = null;
    }

    Debug.log.out(message, ex);
  }

  private static byte[] WIN_ID = { (byte)0xab, 0x7d, 0x5e, 0x1f, (byte)0xab, (byte)0xae, 0x48, 0x4e, 0x2c, (byte)0x87, 0x65, 0x42, (byte)0xdd, 0x52, 0x27, (byte)0xb7 };
  private final static String ID_VALUE_NAME = "ActiveId";
  private static UUID _user_id = null;
  private static int REG_ACCESS_MASK;

  /**
   * The mask is 512 only when the system object is an XPSystem, else 0.
   */
  static
  {
    if(SystemFactory.getInstance().getSystem() instanceof XPSystem)
    {
      REG_ACCESS_MASK = 512;
    }
    else
    {
      REG_ACCESS_MASK = 0;
    }
  }

  //------------------------------------------------------------------------------
  //
  // Debugging
  //
  //------------------------------------------------------------------------------

  public static boolean DEBUG_DETAIL = DebugProperties.getDebugState("UserIdentifier.detail_exceptions");
}

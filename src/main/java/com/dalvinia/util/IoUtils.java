/*
 * Closes every given Closeable, even after earlier ones fail, and then throws the first
 * IOException; later failures are only logged.
 */
package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils
{
  public static void closeAll(Closeable... closeables) throws IOException
  {
    IOException saved_ex = null;

    for (Closeable closeable : closeables)
    {
      try
      {
        closeable.close();
      }
      catch (IOException ex)
      {
        if (saved_ex == null)
          saved_ex = ex;
        else
          Debug.log.out("IoUtils.closeAll - multiple exceptions encountered during close, secondary exception to be discarded:", ex);
      }
    }

    if (saved_ex != null)
      throw saved_ex;
  }
}

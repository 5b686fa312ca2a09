package com.aldelix.trainer.server;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * <h3>iSystem Subclass for OSX</h3>
 *
 * OSX based machine implementation of the <tt>iSystem</tt> interface.
 * This class contains only OSX specific implementation, and should never
 * need to be directly set.
 */

public class OSXSystem extends AbstractSystem implements Serializable, Runnable
{

  /**
   * Constructor
   */
  public OSXSystem()
  {
      // The thread field is initialized before this body runs, so it already wraps this instance.
      // As a daemon it does not keep the JVM alive.
      thread.setDaemon(true);
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.setName("LinuxSystem resource monitor");
      thread.start();
  }

  //currently updating load data for OSX works like this:
  //class is created
  //start a thread
  //thread runs a loop and updates load value for class
  /**
   * <p>Run loop for running a thread to monitor machine resources.
   */
  public void run()
  {
    try
    {
      // Runs until interrupted. Any exception from updateValue is printed and ends the loop,
      // leaving the last load value in place.
      while(true)
      {
        updateValue();
        try
        {
          Thread.sleep(OSXSystem.UPDATE_PERIOD);
        }
        catch (InterruptedException ex)
        {
          break;
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  @Override
  public boolean isOSX()
  {
    return(true);
  }


  /**
   * Adjust the Font Aliasing on OSX.
   */
  public static void setFontAliasing() throws InterruptedException, IOException
  {
    String strExe = SystemProperties.getApplicationDirectory() + "setfontalias";

    ProcessBuilder builder = new ProcessBuilder(strExe);
    Process p = builder.start();
    // Standard output is drained on its own thread so the process does not block on a full pipe
    // while the error output is read to its end here, before waitFor returns.
    StreamUtils.asyncTransfer(p.getInputStream(), System.out, 128, false);
    OutputStream error_target = new ByteArrayOutputStream(512);
    InputStream error_stream = p.getErrorStream();
    byte[] error_buffer = new byte[128];
    int error_count;
    while ((error_count = error_stream.read(error_buffer)) != -1)
    {
      error_target.write(error_buffer, 0, error_count);
    }
    p.waitFor();

    Debug.log.out("Font alias output: " + error_target.toString());
  }


  /**
   * Update the cpu value of this system.
   *
   * @throws java.io.IOException If this operation errors out.
   */
  protected void updateValue() throws IOException
  {
    // Only the fourth line of this output is read and parsed.
    Process process = Runtime.getRuntime().exec("top -c a -l 1 -n 0");

    InputStream stream = process.getInputStream();
    InputStreamReader readerChar = new InputStreamReader(stream);

    String strLine = readSystemCommand(readerChar);
    stream.close();

    setLoad((strLine == null) ? FAILURE_VALUE : parseCPULoad(strLine));
  }

  /**
   * Overrides the parent class to always return -1, as disk utilization
   * is not monitored on OSX.
   *
   * @return -1 always.
   */
  public int getDiskUtilization()
  {
    return(-1);
  }

  
  /**
   * Parses out the CPU load integer, floors out the float
   *
   * @param text The string to parse from.
   * @return int The int load percent.
   */
  public int parseCPULoad(String text)
  {
    // FAILURE_VALUE is returned when the marker is absent. The token after "sys, " is read as the
    // idle percent. For "7.5% sys, 80.4% idle" the token is "80.4%", giving 100 - 80.4 = 19.6,
    // which is truncated to 19.
    int iStart = text.indexOf(SEARCH_STRING);
    if (iStart < 0)
    {
      return FAILURE_VALUE;
    }

    iStart += SEARCH_STRING.length();

    StringTokenizer st = new StringTokenizer(text.substring(iStart));
    String strValue = (String)st.nextElement();
    if (strValue.endsWith(" "))
    {
      strValue = strValue.substring(0, strValue.length() - 1);
    }
    if (strValue.endsWith("%"))
    {
      strValue = strValue.substring(0, strValue.length() - 1);
    }

    double idle = Double.parseDouble(strValue);
    double cpu = 100-idle;

    return (int) cpu;
  }

  /**
   * Return the load in percent.
   *
   * @return int The load in percent.
   */
  public synchronized int getLoad()
  {
    return _iLoad;
  }

  public String readSystemCommand(InputStreamReader readerChar) throws IOException
  {
    String strLine;

    LineNumberReader reader = new LineNumberReader(readerChar);
    // Skips three lines and returns the fourth, or null if the output ends sooner.
    reader.readLine();
    reader.readLine();
    reader.readLine();
    strLine = reader.readLine();

    return strLine;
  }

  /**
   * Set the current CPU load.
   *
   * @param load The current CPU load.
   */
  protected synchronized void setLoad(int load)
  {
    _iLoad = load;
    if (_debug_get_load)
    {
      Debug.log.out("OSXSystem:updateValue() Load is: " + load);
    }
  }

  /**
   * Memory usage of this process is not measured on OSX.
   *
   * @return 0 always.
   * @throws Exception If an error occurs.
   */
  public int getMemoryUsage() throws Exception
  {
    return 0;
  }


  public int getHostMemoryUsage() throws Exception
  {
    return(-1);
  }

  public String getKeytool()
  {
    return(KEYTOOL_OSX);
  }

  public boolean isWindows()
  {
    return(false);
  }


  public boolean isLinux()
  {
    return(false);
  }

  
  public boolean isSolaris()
  {
    return(false);
  }

  
  public String getTaskList() throws IOException
  {
    return(executeAndRead("ps -x"));
  }


  private static int FAILURE_VALUE    = 77;
  private static String SEARCH_STRING = "sys, ";

  /**
   * This load is reported until the first update completes.
   */
  private int _iLoad = 10;
  private Thread thread = new Thread(this);


  public static String KEYTOOL_OSX = "/usr/bin/keytool";
  private static int UPDATE_PERIOD = 5000;

  public static boolean  _debug_get_load = DebugProperties.getDebugState("iSystem.getLoad");
}

package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.Vector;

// CPU usage: a background thread repeatedly runs mpstat and derives the load
// from the idle column of the readings.
public 
  class 
    SolarisSystem
  extends
    AbstractSystem
  implements 
    Runnable
  , Serializable
{
  private int _iLoad = 100;
/**
 * Starts the background resource monitor thread.
 */
  public SolarisSystem() {
	  _thr =  new Thread(this);
	  _thr.setDaemon(true);
	  _thr.setPriority(Thread.MAX_PRIORITY);
	  _thr.setName("SolarisSystem resource monitor");
	  _thr.start();
	  }
  protected void init() throws Exception
  {
  } // init() */
  
	public void run() 
	{
		try
		{
			init();
			while (true)
			{
				try
				{
					updateValue();
				}
				catch (Exception e)
				{
					// A failed run is retried after one sampling interval.
					e.printStackTrace();
					Thread.sleep(10000);
				}
	    }
	  } 
	  catch (Exception e)
	  {
			e.printStackTrace();
    }
}
protected void updateValue() throws java.io.IOException {
    _process = Runtime.getRuntime().exec("/usr/bin/mpstat 10 2");
		int aveIdle = 0;
		int countIdle = 0;
		try
		{
		_stream = _process.getInputStream();
		_readerChar = new InputStreamReader(_stream);
		_reader = new LineNumberReader(_readerChar);
		String cpuLine = _reader.readLine();
		lines.removeAllElements();
		while (cpuLine != null)
		{
			lines.addElement(cpuLine);
      cpuLine = _reader.readLine();
		} 
	_reader.close();
	_readerChar.close();
	_stream.close();
		}
		finally
		{
			_process.getInputStream().close();
			_process.getErrorStream().close();
			_process.getOutputStream().close();
			try
			{
				_process.waitFor();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	countIdle = (lines.size()-1)/2; // divide by two... we always want the last half of readings
	int arrIndex = lines.size()-1; // start from the last line and walk backwards
    for (int i=0;i<countIdle;i++)
    {	
    	String vmstatLine = (String)lines.elementAt(arrIndex);
 	    // the idle percentage is the last column
 	    vmstatLine = vmstatLine.substring(vmstatLine.lastIndexOf(' ')+1);
        aveIdle = aveIdle + Integer.parseInt(vmstatLine);
        arrIndex--;
    } //for

  if (countIdle > 1) // stop div by zero
  {
    aveIdle = (aveIdle / countIdle);
  }
  setLoad(100 - aveIdle);
}

	public int getCPUStatus()
	{
		if (_iLoad > 70)
			return 2;
		else if (_iLoad > 50)
			return 3;
		return 0;
	}
	
  public int getMemoryUsage() // TODO: this now seems duplicated... cleanup
  {
    return 0;
  } // getMemoryUsage() */
  
  @Override
  public
  int
  getHostMemoryUsage()
    throws Exception
  {
    return -1;
  } // getHostMemoryUsage() */



	public int getLoad() 
	{
		int load;
    synchronized(_sync)
    {
      load = _iLoad;
    } // synchronized
    return load;
	}

  protected void setLoad(int load)
  {
    synchronized(_sync)
    {
      this._iLoad = load;
      if (_debug_get_load)
        Debug.log.out("SolarisSystem:updateValue() Load is: "+load);
    } // synchronized
  } // setLoad() */

	public void finalize()
	{
		try
		{
			_thr.join();
		}
		catch (InterruptedException e)
		{
		}
	}
  //////////////////////////////////////////////////////////////////
  /** implmement getting the CPU information */
  private Process _process;
  private LineNumberReader _reader;
  private InputStream _stream;
  private InputStreamReader _readerChar;
  private Thread _thr;

  protected final Object _sync = new Object();
  private Vector lines = new Vector (5);
  
  public static boolean _debug_get_load;
  static
  {
    _debug_get_load = DebugProperties.getDebugState("iSystem.getLoad");
  }
  /**
   * This method can be called to see if the system is a solaris system
   */
  public boolean isSolaris()
  {
    return true;
  }  

}

/*
 * Tracks CPU load by running mpstat on a daemon thread. The constructor starts this thread at
 * maximum priority; it calls init() once, then calls updateValue() back to back. Each sample
 * averages the idle figures of the trailing per-processor lines and stores 100 minus that average
 * through setLoad. setLoad holds the protected _sync lock, which subclasses also use for their own
 * fields. getLoad and getCPUStatus read the latest sample, and the memory methods return fixed
 * values.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.Vector;

public class SolarisSystem extends AbstractSystem implements Runnable, Serializable
{
    public SolarisSystem()
    {
        _thr = new Thread(this);
        _thr.setDaemon(true);
        _thr.setPriority( Thread.MAX_PRIORITY );
        _thr.setName("SolarisSystem resource monitor");
        _thr.start();
    }

    protected void init() throws Exception
    {
    }

    public void run()
    {
        try
        {
            init();
            // There is no sleep here: the sampling command's interval paces the loop. A failed
            // run is retried after one sampling interval.
            while(true)
            {
                try
                {
                    updateValue();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    Thread.sleep(10000);
                }
            }
        }
        catch(Exception ex)
        {
            // Reached only when init() or the retry sleep throws; the monitor thread then ends and
            // getLoad keeps the last stored value.
            ex.printStackTrace();
        }
    }

    protected void updateValue() throws IOException {
        _process = Runtime.getRuntime().exec("/usr/bin/mpstat 10 2");
        _stream = _process.getInputStream();

        _readerChar = new InputStreamReader(_stream);
        _reader = new LineNumberReader(_readerChar);

        try
        {
        String strLine = _reader.readLine();
        // The vector is a field reused by every sample, so it is emptied before refilling.
        lines.removeAllElements();
        while(strLine != null)
        {
            lines.addElement(strLine);
            strLine = _reader.readLine();
        }
        }
        finally
        {
        _reader.close();
        _readerChar.close();
        _stream.close();
        _process.getErrorStream().close();
        _process.getOutputStream().close();
        _process.destroy();
        }

        int num_lines = lines.size();
        int processors = (num_lines-1)/2;

        int idle=0;
        int i=lines.size()-1;
        for(int proc_num=0;proc_num<processors;proc_num++) {
            String line = (String)lines.elementAt(i-proc_num);
            // The idle value is the text after the last space; anything not an integer throws
            // NumberFormatException, which run() catches and retries.
            int index = line.lastIndexOf(' ');
            String idle_string = line.substring(index+1);
            idle += Integer.parseInt(idle_string);
        }
        if(processors > 1) {
            idle = idle/processors;
        }

        setLoad(100-idle);
    }

    /**
     * Thresholds are strict: a load of 80 returns 2, 60 returns 3, and 50 or less returns 0.
     */
    public int getCPUStatus()
    {
        if(_iLoad > 70)
            return 2;

        if(_iLoad > 50)
            return 3;

        return 0;
    }

    /** @todo Calculate memory usage */
    public int getMemoryUsage()
    {
        return 0;
    }

    /** @todo Calculate actual memory usage */
    public int getHostMemoryUsage() throws Exception
    {
        return -1;
    }

    public int getLoad()
    {
        synchronized(_sync)
        {
            return this._iLoad;
        }
    }

    protected void setLoad(int l)
    {
        synchronized(_sync)
        {
            this._iLoad = l;
            if(_debug_get_load) {
                Debug.log.out("SolarisSystem:updateValue() Load is: "+l);
            }
        }
    }

    public void finalize()
    {
        try
        {
            _thr.join();
        }
        catch(InterruptedException ex)
        {
        }
    }

    public boolean isSolaris()
    {
        return true;
    }

    public String getTaskList() throws IOException
    {
        return executeAndRead("ps -x");
    }

    private Thread _thr;
    private LineNumberReader _reader;
    private InputStream _stream;
    private InputStreamReader _readerChar;
    private Process	_process;
    /**
     * Starts at 100, so until the first sample finishes getLoad reports full load.
     */
    private int _iLoad = 100;
    protected final Object _sync = new Object();
    private Vector lines = new Vector(5);
    public static boolean _debug_get_load = DebugProperties.getDebugState("iSystem.getLoad");

}

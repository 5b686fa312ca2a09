/*
 * Tracks CPU load on Solaris hosts from a daemon thread that runs mpstat over and over. Each run
 * turns the idle figures in mpstat's output into a load percentage. getLoad and setLoad share the
 * _sync lock. Until the first sample completes, the load reads 100.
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

/**
 * Monitors CPU on Solaris based host systems.
 */
public class SolarisSystem extends AbstractSystem implements Runnable, Serializable {

	/**
	 * Minimal constructor
	 */
	public SolarisSystem() {
		// Daemon, so the endless sampling loop never blocks JVM exit.
		_thr = new Thread(this);
		_thr.setDaemon(true);
		_thr.setPriority(Thread.MAX_PRIORITY);
		_thr.setName("SolarisSystem resource monitor");
		_thr.start();
	}

	protected void init() throws Exception {
	}

	/**
	 * Calls init once, then samples in a loop with no end. A failed sample is retried after 10
	 * seconds. An exception from init, or an interruption during that sleep, ends the thread.
	 */
	public void run() {
		try {
			init();
			while (true) {
				try {
					updateValue();
				} catch (Exception ex) {
					// A failed run is retried after one sampling interval.
					ex.printStackTrace();
					Thread.sleep(10000);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void updateValue() throws IOException {
		String strLine;
		// Runs "mpstat 10 2", which reports twice, 10 seconds apart, so each call blocks about 20
		// seconds.
		_process = Runtime.getRuntime().exec("/usr/bin/mpstat 10 2");
		_stream = _process.getInputStream();
		_readerChar = new InputStreamReader(_stream);
		_reader = new LineNumberReader(_readerChar);
		try {
		strLine = _reader.readLine();
		lines.removeAllElements();
		while (strLine != null) {
			lines.addElement(strLine);
			strLine = _reader.readLine();
		}
		} finally {
		_reader.close();
		_readerChar.close();
		_stream.close();
		_process.getErrorStream().close();
		_process.getOutputStream().close();
		_process.destroy();
		}
		// now, compute the idle
		int nTotal = lines.size() - 1; // first line is heading
		int nProcs = nTotal / 2;
		int index, idle;
		idle = 0;
		String load;
		int i = lines.size() - 1;

		for (int n = 0; n < nProcs; n++) {
			load = (String) lines.elementAt(i - n);
			index = load.lastIndexOf(' ');
			load = load.substring(index + 1);
			idle += Integer.parseInt(load);
		}
		if (nProcs > 1)
			idle /= nProcs;
		// final output...
		setLoad(100 - idle);
	}

	/**
	 * Maps the load to a status code: above 70 gives 2, 51 to 70 gives 3, and anything else gives
	 * 0.
	 */
	public int getCPUStatus() {
		if (_iLoad > 70)
			return 2;
		else if (_iLoad > 50)
			return 3;
		return 0;
	}

	public int getMemoryUsage() {
		return 0;
	}


	public int getHostMemoryUsage() throws Exception {
		return -1;
	}

	public int getLoad() {
		synchronized (_sync) {
			return _iLoad;
		}
	}

	protected void setLoad(int load) {
		synchronized (_sync) {
			_iLoad = load;
			if (_debug_get_load) {
				Debug.log.out("SolarisSystem:updateValue() Load is: " + load);
			}
		}
	}

        @Override
	public void finalize() {
		try {
			_thr.join();
		} catch (InterruptedException ex) {
		}
	}


	public boolean isSolaris() {
		return true;
	}

	public String getTaskList() throws IOException {
		return executeAndRead("ps -x");
	}
	private int _iLoad = 100;
	protected final Object _sync = new Object();
	private Thread _thr;
	private Vector lines = new Vector(5);
	private Process _process;
	private LineNumberReader _reader;
	private InputStream _stream;
	private InputStreamReader _readerChar;
	public static boolean _debug_get_load = DebugProperties.getDebugState("iSystem.getLoad");
}

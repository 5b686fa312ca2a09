/*
 * Acts as the local, single-instance agent: it hands out files for download, lists and deletes
 * files, tracks idle state, collects diagnostic logs and restarts after an upgrade.
 * getLocalInstance creates the one instance on first use, since the constructor is private. Idle
 * state is a synchronized list of requester objects: requestNonIdle adds one, releaseNonIdle
 * removes one and isIdle reports whether the list is empty. collectDiagnosticLog copies the log
 * file into a deflated block while holding the logger's lock, then appends the JVM properties.
 * notifySoftwareUpgradeCompleted runs the handler given to setAutoRestartHandler on a new thread,
 * or only logs if no handler is set.
 */
package com.dalvinia.agent;

import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.Logger;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.blockdata.DeflatedDataBlockWriter;
import com.dalvinia.filing.FileChecksumGenerator;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

public class AgentApplication implements IAgentApplication {
	private final Collection<Object> _activities;
	

	private AgentApplication() {
		_activities = Collections.synchronizedList(new LinkedList<Object>());
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#downloadFile(com.dalvinia.filing.IFilePath)
	 */
	public SerializableFile downloadFile(IFilePath path) throws IOException {
      // Splits the name at its last dot so the temp file keeps the extension: "report.txt" gives
      // prefix "wplt_download_report" and trailer ".txt", ".profile" keeps the bare prefix with
      // trailer ".profile", and a name with no dot gets a null trailer.
      String trailer = path.getFile().getName();
      String prefix = "wplt_download_";
      int dot = trailer.lastIndexOf('.');
      if (dot >= 0) {
    	  if (dot != 0) { // If the dot is the first character, put it in the trailer
    		  prefix += trailer.substring(0, dot);
    	  }
    	  trailer = trailer.substring(dot);
      } else {
    	  trailer = null;
      }
    	  
      // Pairs the requested path with a temporary file path built from this prefix and trailer.
      SerializableFile file = new SerializableFile(path,new TempFilePath(prefix,trailer,true));
      
      if (_debug_sendFile) {
    	  Debug.log.out("AgentApplication- Uploading file: " + file.getFile());
      }
      
      return file;
	}
	
	
	/**
	 * Asks a possibly remote app for its version and returns "0" when the failure points to an
	 * older remote end: a ServerException caused by a RemoteException, or an UnmarshalException
	 * not caused by a socket timeout; every other exception is rethrown.
	 */
	public static String getVersion(IAgentApplication app) throws RemoteException {
		try {
			return app.getVersion();
		}
		catch (ServerException se) {
			if (se.getCause() instanceof RemoteException) {
				Debug.log.out("Couldn't get version - probably a 6.5 or older remote application that can't report plain version strings - ", se);
				return "0";
			}
			throw se;
		}
		catch (UnmarshalException ue) {
			if (ue.getCause() instanceof SocketTimeoutException) {
				// A read timeout says nothing about the remote version, so it propagates instead
				// of becoming "0".
				throw ue; // let's not say a 6.5 engine
			}
			Debug.log.out("Couldn't get version - probably a 6.5 or older remote application that can't report plain version strings - ", ue);
			return "0";
		}
		
	}
	
	public String getVersion() throws RemoteException {
		return SystemProperties.getInstance().getEngineVersion().getFullVersion();
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#sendFile(com.dalvinia.filing.SerializableFile)
	 */
	public void sendFile(SerializableFile file) throws IOException {
		if (_debug_sendFile) {
			Debug.log.out("AgentApplication- Received file: " + file.getFile());
		}
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#checkWrite(com.dalvinia.filing.SimpleFilePath)
	 */
	public boolean checkWrite(SimpleFilePath path) {
		return path.getFile().canWrite();
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#listAvailableFilesIn(com.dalvinia.filing.SimpleFilePath, java.io.FilenameFilter)
	 */
	public Collection<FileMetaInfo> listAvailableFilesIn(SimpleFilePath path,FilenameFilter filter) throws IOException	{
		// File.list returns null when the path is not a directory or cannot be read, and then this
		// method returns null rather than an empty collection.
		String[] children = path.getFile().list(filter);
		Collection<FileMetaInfo> checked = null;
		if (children != null) {
			// One checksum generator is shared by every child of this folder.
			FileChecksumGenerator checksums = new FileChecksumGenerator();
			checked = new ArrayList<FileMetaInfo>(children.length);
			for (String child:children) {
				checked.add(FileMetaInfo.createWithChecksums(new FilePath(path,child),checksums));
			}
		}
		return checked;
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#filterOutAvailableCopies(java.util.Collection)
	 */
	public Collection<FileMetaInfo> filterOutAvailableCopies( Collection<FileMetaInfo> files) throws IOException {
		// Removes, in place, each entry whose hasMatch is true and returns the same collection; if
		// that collection rejects remove, it starts over on a LinkedList copy and returns the
		// copy, so callers must use the returned value.
		Iterator<FileMetaInfo> it = files.iterator();
		while (it.hasNext()) {
			if (it.next().hasMatch()) {
				try {
					it.remove();
				} catch(UnsupportedOperationException uoe) { // try it the hard way
					return filterOutAvailableCopies(new LinkedList<FileMetaInfo>(files));
				}
			}
		}
		return files;
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#getInfoWithChildren(java.util.Collection, java.io.FilenameFilter)
	 */
	public Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> folders,FilenameFilter filter) throws IOException {
		Collection<FileMetaInfo> results = new ArrayList<FileMetaInfo>();
		for (SimpleFilePath path:folders) {
			// Each folder gets a fresh checksum generator, and all entries are appended to the
			// single results list.
			FileMetaInfo.getInfoWithChildren(path,filter, new FileChecksumGenerator(),results);
		}

		return results;
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#deleteFiles(java.util.Collection)
	 */
	public void deleteFiles(Collection<? extends IFilePath> files) throws IOException {
		for (IFilePath path:files) {
			boolean success = true;
			File f = path.getFile();
			// File.delete fails on a non-empty directory, so the contents go first; success
			// accumulates both steps, a path that no longer exists counts as success, and the
			// first failure throws and leaves later paths untouched.
			if (f.isDirectory()) {
				success &= FileUtilities.deleteDirectoryContents(f);
			}
			if (f.exists()) {
				success &= f.delete();
			}
			if (success == false) {
				throw new IOException("Unable to delete file " + f);
			}
		}
	}

	/**
	 * @see com.dalvinia.agent.IAgentApplication#isIdle()
	 */
	public boolean isIdle() {
		return _activities.isEmpty();
	}
	
	public void requestNonIdle(Object requester) {
		// List.remove drops just one occurrence, so a requester added twice needs two releases
		// before isIdle turns true.
		_activities.add(requester); // we live with multiple requests for the same thing
	}
	
	public void releaseNonIdle(Object requester) {
		_activities.remove(requester);  // it's not a big deal if there are mistakes in balancing out the activities
	}

	public void out(String message)  {
		Debug.log.out(message);
	}

	public DataBlock collectDiagnosticLog(int limit_bytes) throws IOException {
		return collectDiagnosticLog(Debug.log,limit_bytes,true);
	}
	
	/**
	 * The logger must be a FileAndConsoleLogger or the cast throws ClassCastException; the result
	 * is the compacted block, or null when neither log text nor properties were written.
	 */
	public static DataBlock collectDiagnosticLog(Logger logger,int limit_bytes,boolean include_vm_properties) throws IOException {
		final int BUFFER_SIZE = 8*1024;
      DeflatedDataBlockWriter writer;
      writer = new DeflatedDataBlockWriter(BUFFER_SIZE);
      boolean datawritten = false;
      try {
        // The copy runs while holding the logger's monitor, so other code synchronizing on this
        // logger waits until it ends.
        synchronized(logger) {
           final File logfile = ((FileAndConsoleLogger)logger).getLogFile();
           if (logfile != null && logfile.exists()) {
              FileInputStream fin = new FileInputStream(logfile);
              try {
                InputStream in = fin;
                final long available_bts = logfile.length();
                // A 20,000-byte log with a limit of 8,192 is wrapped in the limiting stream; a
                // 5,000-byte log is copied whole.
                if (available_bts > limit_bytes) {
                  // read no more than limit_bytes of the log
                  in = new LimitedInputSubStream(in,limit_bytes);                  
                }
                StreamUtils.copyAndCloseInput(in,writer);
              } finally {
                // Closing in finally releases the file even when the copy throws.
                fin.close();
              }
              datawritten = true;
           }
        }
        if (include_vm_properties) {
           try {
             final BufferedWriter propout;
             propout = new BufferedWriter(new OutputStreamWriter(writer,"UTF8"));
             // The blank line separates the properties from log text only when log text was
             // written before them.
             if (datawritten) {
               propout.newLine();
             }
             System.getProperties().store(propout,"--= "+ TextFactory.getText("JVM_Properties") +" =--");
             propout.close();
             datawritten = true;
          } catch (IOException ex) {
             Debug.log.out("AgentApplication.collectDiagnosticLog - unable to append vm properties",ex);
          }
        }
      } finally {
        // Closing in finally flushes the deflater even when an earlier step threw.
        writer.close();        
      }
      // the block is only taken once the writer has been closed
      if (datawritten) {
         return writer.getBlock().compact();
      } else {
        return null;
      }
	}
	
	public boolean resetDiagnosticLog(long expected_size) throws IOException {
	   // Same cast rule as collectDiagnosticLog; the result comes straight from resetLog.
	   return ((FileAndConsoleLogger)Debug.log).resetLog(expected_size);
	}
	
	public Properties getVmProperties() {
		return System.getProperties();
	}
	
	public void notifySoftwareUpgradeCompleted() throws RemoteException {
		// Reading the volatile field once means the null check and the new thread use the same
		// handler even if setAutoRestartHandler runs meanwhile.
		final RestartHandler h = _restarter;
		if (h != null) {
			if (DEBUG_RESTART_SCHEDULING) {
				Debug.log.out("AgentApplication.notifySoftwareUpgradeCompleted() - scheduling auto-restart");				
			}
			final Thread t = new Thread(h);
			// A non-daemon thread keeps the JVM alive through the countdown and restart even after
			// every other non-daemon thread ends.
			t.setDaemon(false);
			t.start();
		} else {
			if (DEBUG_RESTART_SCHEDULING) {
				Debug.log.out("AgentApplication.notifySoftwareUpgradeCompleted() - no restart handler, manual restart required.");				
			}
		}
	}
	
	public static class RestartHandler implements Runnable {
				
		/**
		 * Logs a countdown from 5 to 1, one second apart; an interrupt cuts the countdown short,
		 * but the restart still runs.
		 */
		public void run() {
			int seconds = 5;
			while (seconds > 0) {
				Debug.log.out(TextFactory.getText("console.LoadEngine.restarting_engine",new Object[] {Integer.valueOf(seconds)}));
				try {
					Thread.sleep(1000);
					-- seconds;
				} catch (InterruptedException ie) {
					break;
				}
			}
			scheduleRestartNow();
		}
		
		/**
		 * Override to implement your own restart. The default implementation just shuts
		 * down the JVM.
		 */
		protected void scheduleRestartNow() {
			System.exit(0);
		}

	}
	
	private volatile RestartHandler _restarter = null;
	
	public void setAutoRestartHandler(RestartHandler handler) {
		_restarter = handler;
	}

	private static AgentApplication INSTANCE = null;
	/**
	 * Synchronized on the class so concurrent first callers still share one instance.
	 */
	public static synchronized AgentApplication getLocalInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AgentApplication();
		}
		return INSTANCE ;
	}
	
	/**
	 * Read once, when the class is initialized.
	 */
	public static boolean DEBUG_RESTART_SCHEDULING = DebugProperties.getDebugState("AgentApplication.restart");
}

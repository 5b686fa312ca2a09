/*
 * Serves as the local agent end of a remote application interface, exposing file transfer,
 * listing, checksum metadata, deletion, idle tracking, diagnostics and restart to a remote caller.
 * One lazily created instance is returned by getLocalInstance. Callers mark the agent busy with
 * requestNonIdle and must pair each call with releaseNonIdle, since isIdle only reports true once
 * the shared synchronized list is empty. Diagnostic collection reads the log file of the global
 * logger and can append JVM properties into one deflated block. After an upgrade, a registered
 * RestartHandler runs on its own thread to count down and exit.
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

    /**
     * Private so instances come only from getLocalInstance; the list is synchronized because
     * requesters may add and remove from different threads.
     */
    private AgentApplication() {
        _activities = Collections.synchronizedList(new LinkedList<>());
    }

    /**
     * Builds a temp-file target from the source name: "report.txt" gives prefix
     * "wplt_download_report" and trailer ".txt"; ".bashrc" (dot at 0) keeps the bare prefix with
     * trailer ".bashrc"; "README" has no dot, so the trailer is null.
     */
    public SerializableFile downloadFile(final IFilePath path) throws IOException {
        String trailer = path.getFile().getName();
        String prefix = "wplt_download_";
        int dot = trailer.lastIndexOf('.');
        if (dot >= 0) {
            if (dot != 0) {
                prefix += trailer.substring(0, dot);
            }
            trailer = trailer.substring(dot);
        } else {
            trailer = null; // no trailer
        }

        SerializableFile file = new SerializableFile(path,
                new TempFilePath(prefix, trailer, true));
        if (_debug_sendFile) {
            Debug.log.out("AgentApplication- Uploading file: " + file.getFile());
        }
        return file;
    }

    /**
     * Treats an older remote side that cannot report a plain version as version "0": an
     * UnmarshalException, or a ServerException wrapping a RemoteException, maps to "0", while any
     * other ServerException is rethrown.
     */
    public static String getVersion(IAgentApplication app) throws RemoteException {
        try {
            return app.getVersion();
        } catch (ServerException e) {
            if(e.getCause() instanceof RemoteException) {
                Debug.log.out("Couldn't get version - probably a 6.5 or older remote application that can't report plain version strings - ", e);
                return "0";
            } else {
                throw e;
            }
        } catch (UnmarshalException e) {
            Debug.log.out("Couldn't get version - probably a 6.5 or older remote application that can't report plain version strings - ", e);
            return "0";
        }
    }

    public String getVersion() throws RemoteException {
        return SystemProperties.getInstance().getEngineVersion().getFullVersion();
    }

    public void sendFile(final SerializableFile file) throws IOException {
        if (_debug_sendFile) {
            Debug.log.out("AgentApplication- Received file: " + file.getFile());
        }
    }

    public boolean checkWrite(final SimpleFilePath path) {
        return path.getFile().canWrite();
    }

    /**
     * Returns null, not an empty collection, when the path is not a listable directory, because
     * File.list returns null then; one checksum generator is reused across all children.
     */
    public Collection<FileMetaInfo> listAvailableFilesIn(final SimpleFilePath path,
            final FilenameFilter filter) throws IOException {
        final String[] children = path.getFile().list(filter);
        Collection<FileMetaInfo> info = null;
        if (children != null) {
            final FileChecksumGenerator generator = new FileChecksumGenerator();
            info = new ArrayList<FileMetaInfo>(children.length);
            for (final String child : children) {
                info.add(FileMetaInfo.createWithChecksums(new FilePath(path, child), generator));
            }
        }
        return info;
    }

    /**
     * Removes in place every entry whose hasMatch is true. If the collection rejects removal, the
     * first failed remove has changed nothing, so the whole input is copied into a LinkedList and
     * filtered again from the start.
     */
    public Collection<FileMetaInfo> filterOutAvailableCopies(final Collection<FileMetaInfo> files)
            throws IOException {
        final Iterator<FileMetaInfo> it = files.iterator();
        while (it.hasNext()) {
            if (it.next().hasMatch()) {
                try {
                    it.remove();
                } catch (final UnsupportedOperationException uoe) {
                    // collection cannot be modified: filter a modifiable copy instead
                    return filterOutAvailableCopies(new LinkedList<FileMetaInfo>(files));
                }
            }
        }
        return files;
    }

    /**
     * Each folder gets a fresh checksum generator, and all results accumulate in one list in
     * folder order.
     */
    public Collection<FileMetaInfo> getInfoWithChildren(final Collection<SimpleFilePath> folders,
            final FilenameFilter filter) throws IOException {
        final Collection<FileMetaInfo> results = new ArrayList<FileMetaInfo>();
        for (final SimpleFilePath path : folders) {
            FileMetaInfo.getInfoWithChildren(path, filter, new FileChecksumGenerator(), results);
        }
        return results;
    }

    /**
     * A directory has its contents cleared before the directory itself is removed; a path that
     * does not exist counts as success. The first failure throws, so later paths in the collection
     * are left untouched.
     */
    public void deleteFiles(final Collection<? extends IFilePath> files) throws IOException {
        for (final IFilePath path : files) {
            final File f = path.getFile();
            boolean success = true;
            if (f.isDirectory()) {
                success &= FileUtilities.deleteDirectoryContents(f);
            }
            if (f.exists()) {
                success &= f.delete();
            }
            if (!success) {
                throw new IOException("Unable to delete file " + f);
            }
        }
    }

    public boolean isIdle() {
        return _activities.isEmpty();
    }

    /**
     * The list accepts duplicates and remove drops one occurrence, so two requests by the same
     * object need two releases before isIdle returns true.
     */
    public void requestNonIdle(final Object requester) {
        _activities.add(requester);
    }

    public void releaseNonIdle(final Object requester) {
        _activities.remove(requester);
    }

    public void out(final String message) {
        Debug.log.out(message);
    }

    public DataBlock collectDiagnosticLog(final int limit) throws IOException {
        return collectDiagnosticLog(Debug.log, limit, true);
    }

    /**
     * The logger must be a FileAndConsoleLogger, or the cast fails. The logger's monitor is held
     * while the log file is read, and a file longer than limit is wrapped in a
     * LimitedInputSubStream capped at limit bytes. Returns null when neither log nor properties
     * were written.
     */
    public static DataBlock collectDiagnosticLog(final Logger logger, final int limit,
            final boolean addprops) throws IOException {
        final DeflatedDataBlockWriter writer = new DeflatedDataBlockWriter(8192);
        boolean datawritten = false;
        try {
            synchronized (logger) {
                final File logfile = ((FileAndConsoleLogger) logger).getLogFile();
                if (logfile != null && logfile.exists()) {
                    final FileInputStream fin = new FileInputStream(logfile);
                    try {
                        InputStream in = fin;
                        final long available_bts = logfile.length();
                        if (available_bts > limit) {
                            in = new LimitedInputSubStream(in, limit);
                        }
                        StreamUtils.copyAndCloseInput(in, writer);
                    } finally {
                        fin.close();
                    }
                    datawritten = true;
                }
            }

            // Properties are written as UTF-8 after a blank line when log data precedes them; a
            // failure here is only logged, so the log part is still returned.
            if (addprops) {
                try {
                    final BufferedWriter propout = new BufferedWriter(
                            new OutputStreamWriter(writer, "UTF8"));
                    if (datawritten) {
                        propout.newLine();
                    }
                    System.getProperties().store(propout,
                            "--= " + TextFactory.getText("JVM_Properties") + " =--");
                    propout.close();
                    datawritten = true;
                } catch (final IOException ex) {
                    Debug.log.out("AgentApplication.collectDiagnosticLog - unable to append vm properties", ex);
                }
            }
        } finally {
            // Closing the writer in finally ends the deflated stream before its block is read
            // below, even when reading the log throws.
            writer.close();
        }
        if (!datawritten) {
            return null;
        }
        return writer.getBlock().compact();
    }

    public boolean resetDiagnosticLog(final long expected_size) throws IOException {
        return ((FileAndConsoleLogger) Debug.log).resetLog(expected_size);
    }

    public Properties getVmProperties() {
        return System.getProperties();
    }

    public void notifySoftwareUpgradeCompleted() throws RemoteException {
        // Read once into a local so the null check and the thread start use the same handler even
        // if setAutoRestartHandler runs concurrently.
        final RestartHandler handler = _restarter;
        if (handler != null) {
            if (DEBUG_RESTART_SCHEDULING) {
                Debug.log.out("AgentApplication.notifySoftwareUpgradeCompleted() - scheduling auto-restart");
            }
            final Thread t = new Thread(handler);
            // A non-daemon thread keeps the JVM alive until the countdown ends and
            // scheduleRestartNow runs.
            t.setDaemon(false);
            t.start();
        } else if (DEBUG_RESTART_SCHEDULING) {
            Debug.log.out("AgentApplication.notifySoftwareUpgradeCompleted() - no restart handler, manual restart required.");
        }
    }

    /**
     * Volatile so a handler set on one thread is seen by the thread calling
     * notifySoftwareUpgradeCompleted.
     */
    private volatile RestartHandler _restarter = null;

    public void setAutoRestartHandler(final RestartHandler handler) {
        _restarter = handler;
    }

    /**
     * Logs a countdown from 5 to 1, one message per second; an interrupt ends the wait early and
     * the restart still happens at once.
     */
    public static class RestartHandler implements Runnable {
        public void run() {
            // have 5 seconds before exiting:
            int seconds = 5;
            while (seconds > 0) {
                Debug.log.out(TextFactory.getText("console.LoadEngine.restarting_engine",
                        new Object[] { Integer.valueOf(seconds) }));
                try {
                    Thread.sleep(1000L);
                    seconds--;
                } catch (final InterruptedException ex) {
                    break;
                }
            }
            scheduleRestartNow();
        }

        /**
         * The default just ends the JVM with status 0; subclasses can override this to restart
         * another way.
         */
        protected void scheduleRestartNow() {
            System.exit(0);
        }
    }

    private static AgentApplication INSTANCE = null;

    /**
     * Synchronized on the class so concurrent first calls create only one instance.
     */
    public synchronized static AgentApplication getLocalInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AgentApplication();
        }
        return INSTANCE;
    }

    /**
     * Read once when the class is initialized; it controls only the restart scheduling log
     * messages.
     */
    public static boolean DEBUG_RESTART_SCHEDULING = DebugProperties
            .getDebugState("AgentApplication.restart");
}

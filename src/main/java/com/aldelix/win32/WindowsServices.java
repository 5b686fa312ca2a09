package com.aldelix.win32;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WindowsServices {

    /**
     * Function expected to be called at the end of construction, early in
     * initialization of any service run.
     *
     * Marks the system libraries as loaded and, if requested, emits the
     * system summary.
     *
     */
    public static void systemLibrariesLoaded(WindowsSystem system) {
        // Rejects a missing system before any state changes.
        if (system == null) {
            throw new NullPointerException();
        }
        lib_loaded = true;
        // getAndSet(false) lets only the first call emit the summary, even when calls race.
        if (EMIT_SUMMARY.getAndSet(false)) {
            emitSystemSummary();
        }
    }

    /**
     * throws UnsatisfiedLinkError if not windows.
     */
    public static void winInit() {
        // Fast path once a WindowsSystem has reported its libraries loaded.
        if (lib_loaded) {
            return;
        }
        iSystem system = SystemFactory.getInstance().getSystem();
        if (!(system instanceof WindowsSystem)) {
            throw new UnsatisfiedLinkError("Non windows system");
        }
        // Getting a WindowsSystem is expected to have called systemLibrariesLoaded; this is
        // checked only when assertions are enabled.
        assert lib_loaded : "WindowsSystem loaded without indicating system libraries loaded";
    }
    /**
     * Volatile so a load flagged on one thread is seen by winInit on other threads.
     */
    private static volatile boolean lib_loaded = false;
    /**
     * Starts from the debug property and is cleared once the summary has been requested.
     */
    private static final AtomicBoolean EMIT_SUMMARY = new AtomicBoolean(DebugProperties.getDebugState("WindowsServices.emitSystemSummary"));

    /**
     * Starts an internal thread which will dump Windows system information into
     * the main debug logs using the MSInfo engine provided by Microsoft.
     *
     */
    public static void emitSystemSummary() {
        // Runs apart from the caller at minimum priority because finish() blocks until MSInfo
        // exits.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final SystemInfoGenerator gen = new SystemInfoGenerator(true, "+ComponentsNetAdapter+InternetSettings-IEFileVersions");
                gen.finish();
                final File rpt_out = gen.getFile();
                // Null when MSInfo was not found, the temp file could not be created, or the
                // launch failed.
                if (rpt_out == null) {
                    return;
                }
                Debug.log.importTextFile(rpt_out);
                rpt_out.delete();
            }
        }, "Windows System Summary Creator");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Starts an asynchronous system information report generator.
     *
     * To retrieve information, finish() should be called to synchronize with
     * the underlying processes. At this point, the results may be retrieved
     * using getFile().
     *
     */
    public static SystemInfoGenerator startFullInfoGenerator() {
        // Binary .nfo output covering all categories. The caller must call finish() before
        // getFile() and may call deleteFile() afterwards.
        return new SystemInfoGenerator(false, null);
    }

    public static class SystemInfoGenerator {

        SystemInfoGenerator(boolean text, String categories) {
            // Command line is the MSInfo path, /report or /nfo, the output path, then optionally
            // /categories and its value.
            final List<String> commands = new ArrayList<String>(4);
            {
                try {
                    final com.dalvinia.windows.registry.RegistryKey key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey("SOFTWARE\\Microsoft\\Shared Tools\\MSInfo", 1);
                    try {
                        commands.add(key.resolveStringValue("Path"));
                    } finally {
                        key.close();
                    }
                } catch (IOException ex) {
                    Debug.log.out("Unable to lookup installed location of MSInfo", ex);
                    // Early returns leave _generated and _msinfo_proc null, so finish() returns at
                    // once and getFile() gives null.
                    return;
                } catch (NoSuchElementException nsee) {
                    Debug.log.out("System Configuration ommitted; MSInfo not installed");
                    return;
                }
            }
            try {
                String extension = ".nfo";
                if (text) {
                    extension = ".txt";
                }
                _generated = File.createTempFile("wpt", extension);
            } catch (IOException e) {
                Debug.log.out("Could not create temporary file holder for MSInfo");
                return;
            }
            // Fallback removal at exit in case no caller deletes the file.
            _generated.deleteOnExit();
            if (text) {
                commands.add("/report");
            } else {
                commands.add("/nfo");
            }
            try {
                commands.add(_generated.getCanonicalPath());
                if (categories != null) {
                    commands.add("/categories");
                    commands.add(categories);
                }
                _msinfo_proc = new ProcessBuilder(commands).redirectErrorStream(true).start();
            } catch (Exception e) {
                Debug.log.out("Error launching MSInfo.", e);
                // A failed launch removes the file and nulls it, so getFile() reports that there
                // is no output.
                _generated.delete();
                _generated = null;
            }
        }

        /**
         * Retrieve the system information output as a file.
         *
         * This call will never block, even if the process generating the
         * information is still running or has finished with no output
         *
         */
        public File getFile() {
            return _generated;
        }

        /**
         * Discard the system information file.
         *
         * This call will never block, even if the process generating the
         * information was still in progress.
         *
         */
        public void deleteFile() {
            if (_generated != null) {
                _generated.delete();
            }
        }

        /**
         * Force synchronization between system information generating process
         * and file access.
         *
         * Call to this function will block if the asynchronous underlying
         * process is still generating information.
         *
         */
        public void finish() {
            // Nothing was launched, so there is nothing to wait for.
            if (_msinfo_proc == null) {
                return;
            }
            try {
                final int rc = _msinfo_proc.waitFor();
                // A nonzero exit code or an interrupt discards the output file.
                if (rc != 0) {
                    Debug.log.out("Error while running MSInfo. Exit code=" + rc);
                    deleteFile();
                }
            } catch (InterruptedException ie) {
                Debug.log.out("Interrupted while waiting for MSInfo", ie);
                deleteFile();
            }
        }
        private File _generated = null;
        private Process _msinfo_proc = null;
    }
}

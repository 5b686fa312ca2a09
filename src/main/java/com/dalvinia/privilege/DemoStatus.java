/*
 * Holds the end of the demo period as an absolute epoch-millisecond timestamp and persists it to
 * version.txt in the preferences folder. Providers registered by integer level are tried from the
 * highest level down on a single-thread executor. The first one whose status is produced and
 * written back wins; a plain DemoStatus is the fallback. getInstance caches the resulting Future
 * until a provider is set, the state is reset or the future is cancelled, and waitForInstance
 * blocks on it.
 */
package com.dalvinia.privilege;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DemoStatus {
    /**
     * Gives a status ending DEFAULT_TIME_LEFT after the moment it runs; getInstance then writes
     * that timestamp to the file.
     */
    public static final Callable<DemoStatus> FROM_DEFAULT = new Callable<DemoStatus>() {
        @Override
        public DemoStatus call() throws Exception {
            DemoStatus demo = new DemoStatus();
            demo.setTimeLeft(DEFAULT_TIME_LEFT);

            return demo;
        }
    };

    /**
     * A missing or malformed "v" or "t" makes parseLong throw, so the next lower provider is
     * tried. A file whose version is below CurrentLicenseVersion.get() is rejected the same way.
     * "t" is read in base 36, matching storeFile.
     */
    public static final Callable<DemoStatus> FROM_FILE = new Callable<DemoStatus>() {
        @Override
        public DemoStatus call() throws Exception {
            Properties p = new Properties();

            Reader r = new BufferedReader(new FileReader(getDemoTimeFile()));

            try {
                p.load(r);
            } finally {
                r.close();
            }

            long version = Long.parseLong(p.getProperty("v"));

            if (version < CurrentLicenseVersion.get())
                throw new Exception("version.txt is old.");

            DemoStatus demo = new DemoStatus();
            demo.setTerminationTimestamp(Long.parseLong(p.getProperty("t"), 36));

            return demo;
        }
    };

    /**
     * Set at construction, so the fallback new DemoStatus() also ends DEFAULT_TIME_LEFT after it
     * is created.
     */
    private long _demo_terminates_at = System.currentTimeMillis() + DEFAULT_TIME_LEFT;
    private static TreeMap<Integer, Callable<DemoStatus>> PROVIDERS = new TreeMap<Integer, Callable<DemoStatus>>();

    /**
     * Thirty days in milliseconds: 1000*60*60*24*30 = 2,592,000,000.
     */
    public static final long DEFAULT_TIME_LEFT = 1000L*60L*60L*24L*30L;

    protected static Future<DemoStatus> _demo = null;

    public synchronized static Future<DemoStatus> getInstance() {
        if (PROVIDERS.isEmpty())
            throw new RuntimeException("Tried to call getInstance() without setting up any DemoStatusProviders. " +
                    "New unit test? Call DemoStatus.setupDemoStatusProvidersForTesting");

        if (_demo == null || _demo.isCancelled()) {
            _demo = Executors.newSingleThreadExecutor().submit(new Callable<DemoStatus>() {
                @Override
                public DemoStatus call() throws Exception {
                    for (Map.Entry<Integer, Callable<DemoStatus>> e: PROVIDERS.descendingMap().entrySet()) {
                        try {
                            DemoStatus status = e.getValue().call();
                            // A result counts only if writing the file also succeeds; any
                            // exception from either step is logged and the next lower level is
                            // tried.
                            status.storeFile();

                            return status;
                        } catch (Exception ex) {
                            Debug.log.out("While determining demo status - " + ex);
                        }
                    }

                    return new DemoStatus();
                }
            });
        }

        return _demo;
    }

    public static DemoStatus waitForInstance() {
        Future<DemoStatus> demo_future = getInstance();

        try {
            return demo_future.get();
        } catch (Exception ex) {
            Debug.log.out("Error while updating demo status - ", ex);
            return new DemoStatus();
        }
    }

    public static File getDemoTimeFile() {
        File prefs = WPTFileUtilities.getPrefsFolder();
        return new File(prefs, "version.txt");
    }

    private void storeFile() throws Exception {
        Properties p = new Properties();
        p.setProperty("v", Long.toString(CurrentLicenseVersion.get()));
        p.setProperty("t", Long.toString(_demo_terminates_at, 36));

        Writer w = new BufferedWriter(new FileWriter(getDemoTimeFile()));

        try {
            p.store(w, "");
        } finally {
            w.close();
        }
    }

    public boolean hasAnyAmountOfDemoTimeRemaining() {
        // True for any best mode other than DEMO whatever the timestamp; in DEMO mode, true only
        // while the termination time is still ahead.
        return getTimeLeft() > 0L || ApplicationMode.getInstance().getBestLicensedMode() != ApplicationMode.Mode.DEMO;
    }

    public boolean isDemoTimeAboutToRunOut() {
        // The threshold is seven days, 604,800,000 ms; it applies only in DEMO mode with time
        // still left.
        return hasAnyAmountOfDemoTimeRemaining() && getTimeLeft() < 1000L*60L*60L*24L*7L &&
               ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.DEMO;
    }

    public void setTimeLeft(long time_left) {
        _demo_terminates_at = System.currentTimeMillis() + time_left;
    }

    public long getTimeLeft() {
        return _demo_terminates_at - System.currentTimeMillis();
    }

    /**
     * Stores the argument as the absolute termination time, unlike setTimeLeft, which adds its
     * argument to the current time.
     */
    public void setTerminationTimestamp(long remaining) {
        _demo_terminates_at = remaining;
    }

    public long getTerminationTimestamp() {
        return _demo_terminates_at;
    }

    public Date getTerminationDate() {
        return new Date(_demo_terminates_at);
    }

    /**
     * Putting a level that already exists replaces its provider; clearing _demo makes the next
     * getInstance run the providers again.
     */
    public static void setDemoStatusProvider(int level, Callable<DemoStatus> next) {
        PROVIDERS.put(level, next);
        _demo = null;
    }

    public static void setupDemoStatusProvidersForTesting() {
        resetForTesting();
        // Registers the default provider at the top level, so tests get a thirty-day status
        // without reading version.txt, though storeFile still writes it.
        setDemoStatusProvider(Integer.MAX_VALUE, FROM_DEFAULT);
    }

    public static void resetForTesting() {
        PROVIDERS.clear();
        _demo = null;
    }
}

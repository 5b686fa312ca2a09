package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.report.baseline.NetworkSpeedEstimator;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Baseline report settings kept as properties and persisted in the preferences folder under
 * FILENAME.
 */
public class BaselineAnalysisSettings extends PropertyMap
{
    private final static String    NUM_BANDWIDTH_MARKERS = "bandwidth.markers";
    private final static String RECORDING_BANDWIDTH = "bandwidth.recording";
    public static final String FILENAME = "BaselineAnalysisSettings.properties";

    /**
     * Return the default BaselineAnalysisSettings. The settings are loaded from the preferences location
     * the first time they are requested.
     */
    public static BaselineAnalysisSettings getDefaultSettings()
    {
        // Lazily cached. Once set, later calls never re-read the file, so edits made on disk after
        // the first call are not seen.
        if (DEFAULT_SETTINGS != null) {
            return DEFAULT_SETTINGS;
        }

        File f = new File(SystemProperties.getPreferencesFileLocation(),FILENAME);
        BaselineAnalysisSettings settings = new BaselineAnalysisSettings();
        // A read failure is only logged. The caller still gets a settings object holding defaults,
        // and it is cached like a good load.
        if (f.exists()) {
            try { settings.load(f); }
            catch (IOException e) { Debug.log.out("LoadtestAnalysisSettings.getDefaultSettings()",e); }
        } else {
            // With no file yet, the target file is recorded so that a later save knows where to
            // write.
            settings.setSourceFile(f);
        }
        DEFAULT_SETTINGS = settings;
        return DEFAULT_SETTINGS;
    }
    /**
     * Save the specified BaselineAnalysisSettings as the default - and make it the current default
     */
    public static void saveAsDefault(BaselineAnalysisSettings settings)
    {
        File f = new File(SystemProperties.getPreferencesFileLocation(),FILENAME);
        // A failed save is only logged. The settings still become the default for this session.
        try { settings.save(f,BaselineAnalysisSettings.class.getSimpleName()); }
        catch (IOException e) { Debug.log.out("LoadtestAnalysisSettings.saveAsDefault()",e); }
        settings.setSourceFile(f);
        DEFAULT_SETTINGS = settings;
    }

    public static BaselineAnalysisSettings     DEFAULT_SETTINGS = null;

    /**
     * Create a new set of report properties with default values
     */
    public BaselineAnalysisSettings()
    {}

    /**
     * Create a copy of the specified report properties
     */
    public BaselineAnalysisSettings(BaselineAnalysisSettings copy)
    {
        super(copy);
    }

    /**
     * Defaults to 3 markers when the key is absent.
     */
    public int getNumberBandwidthMarkers()
    { return getInt(NUM_BANDWIDTH_MARKERS,3); }
    public void setNumberBandwidthMarkers(int markers)
    { setInt(NUM_BANDWIDTH_MARKERS,markers); }


    /**
     * Return the stored bandwidth for the recording. If not set, return the bandwidth estimated
     * from the profile, or fast ethernet speed when there is no profile.
     */
    public NetworkSpeedSetting getRecordingBandwidth(LoadProfile profile)
    {
        // getInt without a default throws NoSuchElementException when the key is absent; that
        // exception is the "not set" signal here.
        try {
            int bandwidth_value = getInt(RECORDING_BANDWIDTH);
            return NetworkSpeedSettingManager.getInstance().getSettingForValue(bandwidth_value);
        } catch (NoSuchElementException e) {
            // Without a profile there is nothing to estimate from, so fast ethernet is the
            // fallback.
            if (profile == null) { return NetworkSpeedSettingManager.FAST_ETHERNET_SPEED; }
            NetworkSpeedEstimator estimator = new NetworkSpeedEstimator(profile);
            return estimator.getEstimatedNetworkSpeed();
        }
    }

    /**
     * Store the bandwidth setting for the recording
     */
    public void setRecordingBandwidth(NetworkSpeedSetting setting)
    {
        // Stored as the value that getSettingForValue looks up by, so the setting read back
        // matches the one saved.
        setInt(RECORDING_BANDWIDTH,setting.getOldDownloadSpeedBitsPerSec());
    }

    static final long serialVersionUID = 8468393592594017506L;

}

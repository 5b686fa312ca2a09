/*
 * Holds the per-browser settings ChromeBrowserInstance reads when building its driver: profile
 * folder, replay mode, recording extension path and downloads folder. Each value stays null until
 * its setter runs; a null profile, extension or downloads folder just leaves the matching Chrome
 * option out, while the replay mode must be set before ChromeBrowserInstance.createInstance, which
 * calls equals on it.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.dalvinia.net.http.ReplayMode;

import java.io.File;

public class BrowserContext {
    
    public File getUserProfileLocation() {
        return _profile_location;
    }
    
    public void setUserProfileLocation(File location) {
        _profile_location = location;
    }
    
    public ReplayMode getReplayMode() {
        return _replay_mode;
    }
    
    public void setReplayMode(ReplayMode mode) {
        _replay_mode = mode;
    }
    
    public String getRecordingExtensionPath() {
        return _recording_extension_path;
    }
    
    public void setRecordingExtensionPath(String recording_extension_path) {
        _recording_extension_path = recording_extension_path;
    }

    public void setDownloadLocation(File downloads_folder) {
        _downloads_folder = downloads_folder;        
    }

    public File getDownloadsFolder() {
        return _downloads_folder;
    }
    
    private String _recording_extension_path;
    private ReplayMode _replay_mode;
    private File _profile_location;
    private File _downloads_folder;

}

package com.dalvinia.report.statistics;

import com.aldelix.util.TextFactory;

/**
 * Defines the available formats for exporting server metrics.
 * 
 * Each format includes a display name and appropriate filename suffix.
 * 
 */
public enum ExportFormat {
    
    /** Traditional time series data with timestamp and all metric values per row */
    TIME_SERIES("Export_Format_Time_Series"),
    
    /** User-level aggregated data showing metric values grouped by user count */
    USER_LEVEL_AGGREGATE("Export_Format_User_Level_Aggregate");
    
    /**
     * This is a TextFactory key, not display text. getDisplayName looks it up again on every call.
     */
    private final String _display_name_key;
    
    /**
     * Creates an export format with the specified display name key.
     * 
     * @param display_name_key the properties key for the human-readable name
     */
    ExportFormat(String display_name_key) {
        _display_name_key = display_name_key;
    }
    
    /**
     * Gets the localized human-readable name for this format.
     * 
     * @return the display name for UI presentation (localized)
     */
    public String getDisplayName() {
        return TextFactory.getText(_display_name_key);
    }
    
    /**
     * Gets the default export format.
     * 
     * @return the default format (Time Series)
     */
    public static ExportFormat getDefault() {
        return TIME_SERIES;
    }
    
    /**
     * Gets the appropriate filename suffix for this format.
     * 
     * @return the suffix to append to filenames
     */
    public String getFilenameSuffix() {
        // Every new constant needs a case here. Without one this throws IllegalStateException, and
        // so do the ExportConfiguration filename methods that call it.
        switch (this) {
            case TIME_SERIES:
                return ""; // No suffix
            case USER_LEVEL_AGGREGATE:
                return "-aggregated"; // Add suffix for user level aggregated files
            default:
                throw new IllegalStateException("Unknown format: " + this);
        }
    }
    
    /**
     * Checks if this format requires user-level data to be available.
     * 
     * @return true if the format requires user-level metrics
     */
    public boolean requiresUserLevelData() {
        // Only USER_LEVEL_AGGREGATE returns true.
        return this == USER_LEVEL_AGGREGATE;
    }
}

package com.dalvinia.report.statistics;

import java.io.File;

/**
 * Configuration for exporting server metrics to various formats.
 * 
 * This class encapsulates all the information needed to export metrics,
 * including the desired format (with or without suffix), the destination
 * and the base filename.
 * 
 */
public class ExportConfiguration {
    
    /**
     * All fields are final and checked in the constructor. An instance never changes and never
     * holds a null format, a null destination or a blank base filename.
     */
    private final ExportFormat _format;
    private final File _destination;
    private final String _base_filename;
    private final boolean _overwrite_existing;
    
    /**
     * Creates a new export configuration.
     * 
     * @param format the export format to use
     * @param destination the destination file
     * @param baseFilename the base filename without suffix
     * @param overwriteExisting whether to overwrite existing files
     */
    public ExportConfiguration(ExportFormat format, File destination, 
                             String baseFilename, boolean overwriteExisting) {
        if (format == null) {
            throw new IllegalArgumentException("Export format cannot be null");
        }
        if (destination == null) {
            throw new IllegalArgumentException("Destination file cannot be null");
        }
        // trim() only serves the emptiness test, so a name of only spaces is rejected. The stored
        // name keeps its original spacing.
        if (baseFilename == null || baseFilename.trim().isEmpty()) {
            throw new IllegalArgumentException("Base filename cannot be null or empty");
        }
        
        // Validate filename doesn't contain invalid characters
        if (containsInvalidFilenameCharacters(baseFilename)) {
            // Invalid names are rejected here, not repaired. ServerMetricsExporter runs names
            // through sanitizeFilename first, which turns these same nine characters into
            // underscores.
            throw new IllegalArgumentException(
                "Base filename contains invalid characters");
        }
        
        _format = format;
        _destination = destination;
        _base_filename = baseFilename;
        _overwrite_existing = overwriteExisting;
    }
    
    /**
     * Gets the export format.
     * 
     * @return the export format
     */
    public ExportFormat getFormat() {
        return _format;
    }
    
    /**
     * Gets the destination file.
     * 
     * @return the destination file
     */
    public File getDestination() {
        return _destination;
    }
    
    /**
     * Gets the base filename (without suffix).
     * 
     * @return the base filename
     */
    public String getBaseFilename() {
        return _base_filename;
    }
    
    /**
     * Checks if existing files should be overwritten.
     * 
     * @return true if existing files should be overwritten
     */
    public boolean isOverwriteExisting() {
        return _overwrite_existing;
    }
    
    /**
     * Generates the complete filename with appropriate suffix.
     * 
     * @return the complete filename including format suffix
     */
    public String generateFilename() {
        // With base "Run1", USER_LEVEL_AGGREGATE gives "Run1-server-metrics-aggregated.csv".
        // TIME_SERIES has an empty suffix and gives "Run1-server-metrics.csv".
        return _base_filename + "-server-metrics" + _format.getFilenameSuffix() + ".csv";
    }
    
    /**
     * Generates the filename for user-level metrics export.
     * 
     * @return the user-level metrics filename
     */
    public String generateUserMetricsFilename() {
        return _base_filename + "-user-metrics" + _format.getFilenameSuffix() + ".csv";
    }
    
    /**
     * Gets the destination with the appropriate suffix applied.
     * If the destination file name already contains the suffix, returns it unchanged.
     * 
     * @return the destination file with format suffix
     */
    public File getDestinationWithFormatSuffix() {
        String destName = _destination.getName();
        String suffix = _format.getFilenameSuffix();
        
        // Check if suffix is already present anywhere in the name
        if (!suffix.isEmpty() && !destName.contains(suffix)) {
            // Insert suffix before the file extension
            String nameWithoutExt = destName.replaceFirst("\\.([^.]*)$", "");
            // The extension keeps its dot, so "data.csv" becomes "data" plus ".csv" and the result
            // is "data-aggregated.csv". A name with no dot gets the suffix at its end.
            String extension = destName.substring(nameWithoutExt.length());
            String newName = nameWithoutExt + suffix + extension;
            // For a bare name getParent() is null, and the new File then resolves the name alone,
            // just as the original destination did.
            return new File(_destination.getParent(), newName);
        }
        
        // This is reached for TIME_SERIES, whose suffix is empty, or when the suffix already
        // appears anywhere in the name. Repeated calls therefore never append it twice.
        return _destination;
    }
    
    /**
     * Validates that the configuration is valid for export.
     * 
     * @return true if the configuration is valid for export
     */
    public boolean isValid() {
        // Cannot write to existing file
        if (_destination.exists() && !_destination.canWrite()) {
            return false;
        }
        
        // Parent directory must exist and be writable
        File parent = _destination.getParentFile();
        // A destination given as a bare name has no parent path, so this check is skipped.
        if (parent != null && (!parent.exists() || !parent.canWrite())) {
            return false;
        }
        
        // Check format is valid
        if (_format == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks if the filename contains invalid characters.
     * 
     * @param filename the filename to check
     * @return true if the filename contains invalid characters
     */
    private boolean containsInvalidFilenameCharacters(String filename) {
        // Common invalid characters in filenames
        String invalidChars = "<>:\"/\\|?*";
        
        // Any one of < > : " / \ | ? * makes the name invalid. The loop stops at the first match.
        for (char c : invalidChars.toCharArray()) {
            if (filename.indexOf(c) >= 0) {
                return true;
            }
        }
        
        return false;
    }
}

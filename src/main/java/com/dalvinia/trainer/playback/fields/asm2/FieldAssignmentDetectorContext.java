package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.asm2.soap.ReferenceDigestConfigurator;
import com.dalvinia.trainer.playback.fields.asm2.soap.SignatureValueAssignmentDetector;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Loads and holds the field detectors and the configuration files
 *  they are built from.
 */
public class FieldAssignmentDetectorContext {
    public static final String DEFAULT_CONFIG_FOLDER = "dfc";
    public static final String IGNORED_FIELD_NAMES_FILE = "ignored_field_names.txt";
    public static final String IGNORED_FIELD_VALUES_FILE = "ignored_field_values.txt";
    public static final String DYNAMICALLY_NAMED_FIELDS_FILE = "DynamicFieldNames.txt";
    public static final String FIELD_NAME_EQUIVALENCY_FILE = "FieldNameEquivalency.txt";
    private static final String DEFAULT_CHARSET = "UTF-8";
    private List<FieldAssignmentDetector> _assignment_detectors;
    private Collection<? extends FieldConfigurationDetector> _configuration_detectors;
    private FieldNameEquivalencyContext _field_name_equivs;
    private final PreferenceFolder _prefs;
    private final boolean _graceful_failures;
    private ParserRegistryConfiguration _parser_config;

    public FieldAssignmentDetectorContext() {
        // The no-args form is graceful: bad configuration files are logged instead of thrown.
        this(buildDefaultPreferenceFolder(), true);
    }

    /**
     * Factory method for creating the PreferenceFolder used by the primary, no-args constructor.
     *
     * The destination folder for each detector configuration file is determined by precedence.
     * The path is taken from the system property wpi.detectionrules.path
     * If the property is not set or is an empty string, the detection rules location will be used by default.
     * If the property is set, it will be used as a file system path.  The path does not need to reference
     *  an existing folder.  If the path does not already exist, an attempt will be made to create it.
     * If a value is provided explicitly and cannot be used,
     *  an IllegalStateException will be thrown instead of silently falling back
     *  to the default location.
      * @return PreferenceFolder for the source of, and writable destination for,
     *  the detector configuration data.
     * @throws IllegalStateException An explicit preferences folder was provided
     *  but cannot be used.
     */
    private static PreferenceFolder buildDefaultPreferenceFolder() {
        // An empty property counts as unset and falls through to the default location. Any other
        // value is used as a file system path.
        final String override = System.getProperty("wpi.detectionrules.path");
        if (null != override && !override.isEmpty()) {
            File dir = new File(override);
            // mkdirs runs only when the path is missing. A path that exists as a plain file passes
            // here and is rejected by the next check.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("wpi.detectionrules.path set to '"
                        + override + "' but directory could not be created");
            }
            if (!dir.isDirectory()) {
                throw new IllegalStateException("wpi.detectionrules.path set to '"
                        + override + "' but path is not a directory");
            }
            return PreferenceFolder.forUserFolderAndBundledName(dir, DEFAULT_CONFIG_FOLDER);
        }
        return PreferenceFolder.forUserFolderAndBundledName(
                new File(SystemProperties.getDetectionRulesLocation()),
                DEFAULT_CONFIG_FOLDER);
    }

    /**
     * Constructor for experimental use.
     *
     * @param prefs The directory in which to look for detector configuration files.
     */
    public FieldAssignmentDetectorContext(PreferenceFolder prefs) {
        // This form is strict: a bad configuration file raises a RuntimeException from
        // configFileError.
        this(prefs, false);
    }
    /**
     * Constructor for experimental use.
     *
     * @param testfolder An override for the directory in which to look
     * for detector configuration files.
     */
    public FieldAssignmentDetectorContext(File testfolder) {
        // User files come from the given folder; bundled ones come from the "dfc" folder under the
        // configuration file location.
        this(new PreferenceFolder(testfolder,
                new File(SystemProperties.getConfigFileLocation(), DEFAULT_CONFIG_FOLDER)));
    }
    /**
     * Shared constructor.
     *
     * @param prefs The directory in which to look for detector configuration files.
     * @param graceful_failures Should bad configuration files be logged, or cause an exception?
     */
    private FieldAssignmentDetectorContext(PreferenceFolder prefs, final boolean graceful_failures) {
        if (null == prefs) {
            throw new NullPointerException();
        }
        _prefs = prefs;
        _graceful_failures = graceful_failures;
    }

    /**
     * Load the set of Strings as a newline-delimited list.
     * @param file source of the data to load
     * @param s a modifiable Set to import the values into.  The set is not cleared before values are imported.
     */
    public void loadIgnoreSet(PreferenceFile file, Set<String> s) {
        URL source = file.getSource();
        // With no source the set is left unchanged.
        if (source == null) {
            return;
        }
        try {
            LineNumberReader lnr = new LineNumberReader(
                    StreamUtils.openTextStream(source.openConnection(), DEFAULT_CHARSET),
                    2048);
            try {
                String name;
                // Lines are added exactly as read, including empty ones, and duplicates collapse
                // in the set. If a read fails, the lines read so far stay in the set.
                while ((name = lnr.readLine()) != null) {
                    s.add(name);
                }
            } catch (IOException ex) {
                // In strict mode configFileError throws a RuntimeException. The finally block
                // still closes the reader, and the outer catch does not intercept it because it
                // only catches IOException.
                Debug.log.out("Error reading ignore list " + source
                        + " on line " + lnr.getLineNumber(), ex);
                configFileError(source, ex);
            } finally {
                lnr.close();
            }
        } catch (IOException ex) {
            // Also reached when opening the stream or closing the reader fails. A read error
            // followed by a failing close is therefore logged twice.
            Debug.log.out("Error reading ignore list " + source, ex);
            configFileError(source, ex);
        }
    }

    /**
     * Save the Set of Strings as a newline-delimited list.
     * If the ignore set is empty, and the file is removable,
     * an attempt will be made to delete the file.
     * If the file cannot be deleted, an empty file will be written.
     * Non-empty files are always overwritten by the ignore set.
     * @param file destination for a newline-delimited list of values
     * @param ignored the Set of Strings to persist,
     *  such as by the return values of {@link #getIgnoredFieldNames()}
     *  or {@link #getIgnoredFieldValues()}
     * @throws IOException if the destination cannot be written
     */
    public void saveIgnoreSet(PreferenceFile file,
            Set<String> ignored) throws IOException {
        // Deletion is tried only for an empty set on a removable file. If the delete fails, the
        // code falls through and writes an empty file.
        if (ignored.isEmpty() && file.isRemovable()
                && file.deleteDestination()) {
            return;
        }
        BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(file.openDestination(), DEFAULT_CHARSET));
        try {
            // With a HashSet, such as one from getIgnoredFieldNames, iteration order is not
            // stable, so line order may differ between saves.
            for (String name : ignored) {
                out.write(name);
                out.newLine();
            }
        } finally {
            out.close();
        }
    }

    /**
     * @return Set of field names which should be skipped
     *  when searching for assignments.
     *  The set is intentionally mutable.
     */
    public Set<String> getIgnoredFieldNames() {
        // Each call reads the file again into a new set. Changes to the returned set persist only
        // through saveIgnoreSet.
        return getIgnoreSet(IGNORED_FIELD_NAMES_FILE);
    }

    /**
     * @return Set of field values which should be skipped
     *  when searching for assignments.
     *  The set is intentionally mutable.
     */
    public Set<String> getIgnoredFieldValues() {
        return getIgnoreSet(IGNORED_FIELD_VALUES_FILE);
    }

    private Set<String> getIgnoreSet(final String filename) {
        Set<String> ignored = new HashSet<String>();
        loadIgnoreSet(getPreferenceFile(filename), ignored);
        return ignored;
    }

    /**
     * Retrieve an equivalency family of field names.
     *
     * @param family Name of the field family to return
     * @return Equivalency object for the given name or null if none found.
     */
    public FieldNameEquivalencyContext.Equivalency getEquivalencyContext(String family) {
        if (null == family) {
            return null;
        }
        return getEquivalencyContext().getEquivalencyFamily(family);
    }

    /**
     * Returns a field equivalency context with mappings for field name variations,
     *  loading it on first use.
     *
     * @return the equivalency context; never null
     */
    public FieldNameEquivalencyContext getEquivalencyContext() {
        if (null == _field_name_equivs) {
            // The context is assigned before loading. After a failed or partial load it is kept
            // and never loaded again, even when configFileError throws. reloadDetectors does not
            // reset it.
            _field_name_equivs = new FieldNameEquivalencyContext();
            try {
                // A FileNotFoundException is a normal case: with no equivalency file there are no
                // mappings.
                InputStreamReader reader = new InputStreamReader(getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openSource());
                try {
                    _field_name_equivs.loadRules(reader);
                } finally {
                    reader.close();
                }
            } catch (FileNotFoundException ok) {
                // no equivalency file; keep the empty context
            } catch (IOException e) {
                configFileError(FIELD_NAME_EQUIVALENCY_FILE, e);
            }
        }
        return _field_name_equivs;
    }

    /*
     * Write the field name equivalency context to disk.
     */
    public void saveEquivalencyContext() {
        // Nothing is written unless getEquivalencyContext has created the context first.
        if (null != _field_name_equivs) {
            try {
                OutputStream destination = getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openDestination();
                try {
                    Writer writer = new OutputStreamWriter(destination);
                    _field_name_equivs.storeRules(writer);
                    writer.flush();
                } finally {
                    destination.close();
                }
            } catch (IOException e) {
                configFileError(FIELD_NAME_EQUIVALENCY_FILE, e);
            }
        }
    }

    /**
     * Convenience method to query the internal PreferenceFolder.
     *
     * @param file_name name of the file within the preference folder, like "config.txt"
     * @return PreferenceFile for the given name
     */
    public PreferenceFile getPreferenceFile(String file_name) {
        return _prefs.getPreferenceFile(file_name);
    }

    /**
     * Convenience method for creating a new detector configuration file.
     *
     * @param name_hint name to use for the file.  The value may be {@code null}.
     * @return PreferenceFile guaranteed to have a unique name as long as the filesystem
     *  does not change under us
     * @throws IOException Insufficient permissions or storage.
     */
    public PreferenceFile createPreferenceFile(String name_hint) throws IOException {
        return _prefs.createUniqueFile(name_hint, ".properties");
    }

    /**
     * Convenience method to retrieve a single FieldAssignmentDetector
     *  for the whole list.
     * @return FieldAssignmentDetector, or null if the list is empty
     */
    private FieldAssignmentDetector getAssignmentDetector() {
        if (null == _assignment_detectors) {
            loadDetectors();
        }
        // Same rule as getAssignmentDetector(HTTPTestCase): case 1 falls through to the composite
        // unless strict.
        switch (_assignment_detectors.size()) {
            case 0: return null;
            case 1:
                if (!_graceful_failures) {
                    return _assignment_detectors.get(0);
                }
        }
        return new CompositeFieldAssignmentDetector(_assignment_detectors, _graceful_failures);
    }

    /**
     * Retrieve a configuration detector suitable for any test case.
     *
     * @return FieldConfigurationDetector
     */
    public FieldConfigurationDetector getConfigurationDetector() {
        return getConfigurationDetector(null);
    }

    /**
     * Return new instances of the built-in default FieldAssignmentDetectors.
     *
     * The returned array is guaranteed to be non-null.
     *
     * @return Array of the default detectors.
     */
    private static FieldAssignmentDetector[] getDefaultAssignmentDetectors() {
        return new FieldAssignmentDetector[] {
            new FormFieldValueDetector(),
            new QueryFieldValueDetector(),
            new PathSegmentVariableDetector(),
            new BearerTokenFieldDetector(),
            new SignatureValueAssignmentDetector(),
        };
    }

    /**
     * Direct access to the list of assignment detectors
     * Caller should take care with modification
     * @return List of detectors
     */
    public List<FieldAssignmentDetector> peekAssignmentDetectorList() {
        if (null == _assignment_detectors) {
            loadDetectors();
        }
        return _assignment_detectors;
    }

    /**
     * @return an unmodifiable view of the the assignment detectors
     */
    public List<FieldAssignmentDetector> getAssignmentDetectorList() {
        return Collections.unmodifiableList(peekAssignmentDetectorList());
    }

    /**
     * Returns the list of custom assignment detectors.
     *
     * @return Collection of preferences representing assignment detectors
     */
    public Collection<PreferenceFile> getCustomDetectors() {
        return _prefs.listFiles(".properties");
    }

    /**
     * Retrieve a configuration detector suitable for a single test case.
     * The result should be re-created if the testcase changes.
     *
     * @param testcase to accept or reject using any criteria; may be {@code null}
     * @return a runnable detector for this test case; never {@code null}
     */
    public FieldConfigurationDetector getConfigurationDetector(HTTPTestCase testcase) {
        // Loading happens only when the configuration detectors are unset. If the assignment
        // detectors are still unset, the next call loads them.
        if (null == _configuration_detectors) {
            loadDetectors();
        }
        final FieldAssignmentDetector assignmentdetector = getAssignmentDetector(testcase);
        Collection<? extends FieldConfigurationDetector> configdetectors = _configuration_detectors;
        if (assignmentdetector != null) {
            // A new list is built on each call, so the cached configuration detectors are never
            // modified.
            List<FieldConfigurationDetector> detectors = new ArrayList<FieldConfigurationDetector>(configdetectors.size() + 2);
            detectors.addAll(configdetectors);
            // assignment detector goes last
            detectors.add(new FieldConfigurationViaAssignmentDetector(assignmentdetector));
            configdetectors = detectors;
        }
        return new CompositeFieldConfigurationDetector(configdetectors, _graceful_failures);
    }

    /**
     * Retrieve a detector which finds assignments using every loaded assignment detector.
     *
     * @param testcase to accept or reject using any criteria; may be {@code null}
     * @return a detector for this test case or null if no detectors are available
     */
    public FieldAssignmentDetector getAssignmentDetector(HTTPTestCase testcase) {
        if (null == _assignment_detectors) {
            loadDetectors();
        }
        // When failures are graceful, case 1 falls through, so even a single detector is wrapped
        // in the composite with that flag. Only strict mode returns the lone detector bare.
        switch (_assignment_detectors.size()) {
            case 0: return null;
            case 1:
                if (!_graceful_failures) {
                    return _assignment_detectors.get(0);
                }
        }
        return new CompositeFieldAssignmentDetector(_assignment_detectors, _graceful_failures);
    }

    /**
     * Load an external (from disk) detector.
     *
     * @param props detector configuration properties; the "detector" property selects the type
     * @param context context passed to detectors which need it
     * @return Collection of the rules built; empty if the type is not recognized
     * @throws RuntimeException on errors building the detector
     */
    public static Collection<CustomFieldConfigurationRule> loadDetector(Properties props, FieldAssignmentDetectorContext context) throws RuntimeException {
        // Each known type yields one rule, except the XML tag type, which yields two. An
        // unrecognized type yields an empty collection, so the file adds nothing.
        String detector_type = props.getProperty("detector");
        Collection<CustomFieldConfigurationRule> fads = new ArrayList<CustomFieldConfigurationRule>();
        if (CookieDetector.isDetectorType(detector_type)) {
            fads.add(new CookieDetector(props));
        } else if (HeaderToHeaderDetector.isDetectorType(detector_type)) {
            fads.add(new HeaderToHeaderDetector(props));
        } else if (StringDelimitedDetector.isDetectorType(detector_type)) {
            fads.add(new StringDelimitedDetector(props));
        } else if (VariableDelimitedDetector.isDetectorType(detector_type)) {
            fads.add(new VariableDelimitedDetector(props));
        } else if (RegExAssignmentDetector.isDetectorType(detector_type)) {
            fads.add(new RegExAssignmentDetector(props, context));
        } else if (StickyRegExAssignmentDetector.isDetectorType(detector_type)) {
            fads.add(new StickyRegExAssignmentDetector(props, context));
        } else if (DynamicPathSegmentDetector.isDetectorType(detector_type)) {
            fads.add(new DynamicPathSegmentDetector(props));
        } else if (UniversalPathSegmentDetector.isDetectorType(detector_type)) {
            fads.add(new UniversalPathSegmentDetector(props));
        } else if (NamelessQueryParameterRedirectDetector.isDetectorType(detector_type)) {
            fads.add(new NamelessQueryParameterRedirectDetector(props));
        } else if (FindXMLTagByNameAndAttributesDetector.isDetectorType(detector_type)) {
            // Both rules come from the same properties and differ only in the first argument.
            fads.add(FindXMLTagByNameAndAttributesDetector.makeDetector(true, props, context));
            fads.add(FindXMLTagByNameAndAttributesDetector.makeDetector(false, props, context));
        } else if (DynamicRegExAssignmentDetector.isDetectorType(detector_type)) {
            fads.add(new DynamicRegExAssignmentDetector(props));
        } else if (JsonAssignmentDetector.isDetectorType(detector_type)) {
            fads.add(new JsonAssignmentDetector(props));
        }
        return fads;
    }

    public void setCustomAssignmentDetectors(FieldAssignmentDetector... detectors) {
        setCustomAssignmentDetectors(Arrays.asList(detectors));
    }

    public void setCustomAssignmentDetectors(Collection<? extends FieldAssignmentDetector> detectors) {
        // Custom detectors come first, and fresh default instances are appended after them, which
        // matches the order loadDetectors builds.
        final FieldAssignmentDetector[] def_detectors = FieldAssignmentDetectorContext.getDefaultAssignmentDetectors();
        _assignment_detectors = new ArrayList<FieldAssignmentDetector>(detectors.size() + def_detectors.length);
        _assignment_detectors.addAll(detectors);
        Collections.addAll(_assignment_detectors, def_detectors);
    }

    public void overrideAssignmentDetector(FieldAssignmentDetector detector) {
        if (detector == null) {
            // Null clears the override, so the next access reloads detectors from the
            // configuration files.
            _assignment_detectors = null;
        } else {
            // The singleton list is immutable, so callers of peekAssignmentDetectorList cannot add
            // to it.
            _assignment_detectors = Collections.singletonList(detector);
        }
    }

    public void overrideCustomConfigurationDetectors(FieldConfigurationDetector... detectors) {
        List<FieldConfigurationDetector> customdetectors = null;
        if (detectors != null) {
            // A null array is passed on as null, which clears the override and forces a reload on
            // next access.
            customdetectors = Arrays.asList(detectors);
        }
        overrideCustomConfigurationDetectors(customdetectors);
    }

    public void overrideCustomConfigurationDetectors(Collection<? extends FieldConfigurationDetector> detectors) {
        _configuration_detectors = detectors;
    }

    public void overrideCustomConfigurationDetector(FieldConfigurationDetector detector) {
        if (detector == null) {
            _configuration_detectors = null;
        } else {
            _configuration_detectors = Collections.singletonList(detector);
        }
    }

    private void configFileError(Object source, Exception ex) {
        final String message = "Error in configuration file " + source;
        // Strict mode throws, so statements after this call in the caller do not run. source may
        // be a URL or a file name and only feeds the message.
        if (!_graceful_failures) {
            throw new RuntimeException(message, ex);
        }
        Debug.log.out(message, ex);
    }

    public void reloadDetectors() {
        // The parser configuration is cleared too, because it is built from the assignment
        // detector list. The equivalency context is not reset.
        _assignment_detectors = null;
        _configuration_detectors = null;
        _parser_config = null;
        loadDetectors();
    }

    private void loadDetectors() {
        List<FieldAssignmentDetector> assignment_detectors = null;
        // Only the lists that are currently unset are rebuilt. An override set earlier is kept,
        // and custom files then add rules only to the other list.
        if (null == _assignment_detectors) {
            assignment_detectors = new ArrayList<FieldAssignmentDetector>();
        }
        List<FieldConfigurationDetector> configuration_detectors = null;
        if (null == _configuration_detectors) {
            configuration_detectors = new ArrayList<FieldConfigurationDetector>();
            // Basic configuration support
            configuration_detectors.add(new FieldConfigurationMonitor());
            configuration_detectors.add(new ExternallyConfiguredFieldDetector());
            // SOAP reference digests
            configuration_detectors.add(new ReferenceDigestConfigurator());
            // Dynamic field name resolution
            try {
                configuration_detectors.addAll(
                        DynamicallyNamedField.parseConfiguration(
                                _prefs.getPreferenceFile(DYNAMICALLY_NAMED_FIELDS_FILE),
                                _graceful_failures));
            } catch (Exception ex) {
                configFileError(DYNAMICALLY_NAMED_FIELDS_FILE, ex);
            }
            // This list is stored before the file loop. If configFileError throws for a file, the
            // configuration detectors stay set with the rules added so far, while the assignment
            // detectors remain unset and are rebuilt on next access.
            _configuration_detectors = configuration_detectors;
        }
        Collection<PreferenceFile> files = getCustomDetectors();
        // One defaults object is shared by every file. detector.name is overwritten for each file
        // just before that file's Properties wraps it and its rules are built.
        final Properties default_props = CustomConfigurationRules.createDefaultRuleProperties(null);
        // Each file has its own try, so in graceful mode a bad file is logged and the remaining
        // files still load.
        for (PreferenceFile file : files) {
            Exception last_exception = null;
            URL source = file.getSource();
            try {
                default_props.setProperty("detector.name",
                        CustomConfigurationRules.getDefaultDetectorName(source));
                Properties props = new Properties(default_props);
                InputStream in = source.openStream();
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
                Collection<CustomFieldConfigurationRule> fads = loadDetector(props, this);
                for (CustomFieldConfigurationRule fad : fads) {
                    // A rule that is both kinds is added to both lists.
                    if (assignment_detectors != null) {
                        if (fad instanceof FieldAssignmentDetector) {
                            assignment_detectors.add((FieldAssignmentDetector)fad);
                        }
                    }
                    if (configuration_detectors != null) {
                        if (fad instanceof FieldConfigurationDetector) {
                            configuration_detectors.add((FieldConfigurationDetector)fad);
                        }
                    }
                }
            } catch (IllegalArgumentException iae) {
                Debug.log.out("Error in properties file " + source + ": " + iae.getMessage());
                last_exception = iae;
            } catch (RuntimeException re) {
                Debug.log.out("Failed to initialize configuration file " + source, re);
                last_exception = re;
            } catch (IOException e) {
                Debug.log.out("Could not load properties file " + source, e);
                last_exception = e;
            }
            if (last_exception != null) {
                configFileError(source, last_exception);
            }
        }
        if (assignment_detectors != null) {
            // Defaults go after the custom rules, so custom detectors come first in the list.
            Collections.addAll(assignment_detectors, getDefaultAssignmentDetectors());
            _assignment_detectors = assignment_detectors;
        }
        if (configuration_detectors != null) {
            _configuration_detectors = configuration_detectors;
        }
    }

    public ParserRegistryConfiguration getParserConfiguration() {
        // Cached until reloadDetectors clears it.
        if (_parser_config == null) {
            //Add custom parsers
            _parser_config = new ParserRegistryConfiguration(_prefs, _graceful_failures);
            // This triggers detector loading if needed. Detectors that also implement StringParser
            // are registered in list order.
            for (Object detector : peekAssignmentDetectorList()) {
                if (detector instanceof StringParser) {
                    StringParser parser = (StringParser)detector;
                    _parser_config.addParser(parser);
                }
            }
        }
        return _parser_config;
    }
}

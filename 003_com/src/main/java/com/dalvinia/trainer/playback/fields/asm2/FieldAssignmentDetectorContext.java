package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;
import com.dalvinia.util.CollectionUtils;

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
 * This class stores runtime global context information needed for dynamic
 * field assignment detectors and configuration file locations.
 *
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
	
	/**
	 * Create a new default context that loads configuration files from the filing directory
	 * this user. Errors loading custom configuration detectors will be printed or logged
	 * rather than throwing runtime exceptions.
	 */
	public FieldAssignmentDetectorContext() {
		this(new PreferenceFolder(DEFAULT_CONFIG_FOLDER), true);
	}
	
	/**
	 * Create a new context that loads configuration files from the specified folder.
	 * Errors loading custom configuration detectors will throw runtime exceptions.
	 * @param folder the preferences folder to configure from, not <code>null</code>
	 */
	public FieldAssignmentDetectorContext(PreferenceFolder folder) {
		this(folder, false);
	}
	
	/**
	 * Create a context that loads configuration files from the specified folder.
	 * If that folder does not exist then the detectors in the config folder accompanying
	 * the trainer application will be used.
	 * @param folder the preferences folder to configure from, <code>null</code> to only use the default configuraiton folder
	 */
	public FieldAssignmentDetectorContext(File folder) {
		// The configuration folder's dfc folder is passed as the second location, used when the
		// given folder does not exist.
		this(new PreferenceFolder(folder, new File(SystemProperties.getConfigFileLocation(), DEFAULT_CONFIG_FOLDER)));
	}
	
	/**
	 * Create a context that loads configuration files from the specified folder.
	 * The <code>graceful_failures</code> flag controls when runtime exceptions
	 * are thrown when configuration files cannot be read.
	 * @param folder the preferences folder to configure from, not <code>null</code>
	 * @param graceful_failures if configuration or IO errors should be printed/logged or throw runtime exceptions
	 */
	private FieldAssignmentDetectorContext(PreferenceFolder folder, boolean graceful_failures) {
		// Every constructor ends here, so _prefs is never null afterwards.
		if (folder == null) {
			throw new NullPointerException();
		}
		_prefs = folder;
		_graceful_failures = graceful_failures;
	}
	
	/**
	 * Load strings to ignore from the input stream.
	 * @param file the preference file to read from
	 * @param ignore_set adds the values from the input stream to this set, not <code>null</code>
	 */
	public void loadIgnoreSet(PreferenceFile file, Set<String> ignore_set) {
		// A null source means there is no file to read, and the set is left unchanged.
		URL src = file.getSource();
		if (src == null) {
			return;
		}
		try {
			LineNumberReader input = new LineNumberReader(
					StreamUtils.openTextStream(src.openConnection(), DEFAULT_CHARSET),
					2048);
			try {
				String str;
				// Each line is added exactly as read, with no trimming, so blank lines become
				// empty-string entries.
				while ((str = input.readLine()) != null) {
					ignore_set.add(str);
				}
			} catch (IOException ioe) {
				// With graceful failures off, configFileError throws, but the finally below still
				// closes the reader.
				Debug.log.out("Error reading ignore list " + src + " on line " + input.getLineNumber(), ioe);
				configFileError(src, ioe);
			} finally {
				input.close();
			}
		} catch (IOException connect_ioe) {
			Debug.log.out("Error reading ignore list " + src, connect_ioe);
			configFileError(src, connect_ioe);
		}
	}
	
	public void saveIgnoreSet(PreferenceFile file, Set<String> pattern) throws IOException {
		// An empty set deletes a removable file rather than writing an empty one.
		// deleteDestination runs only when the first two checks pass. If the delete fails, an
		// empty file is written instead.
		if (pattern.isEmpty() && file.isRemovable() && file.deleteDestination()) {
			return;
		}
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(file.openDestination(), DEFAULT_CHARSET));
		try {
			for (String str : pattern) {
				out.write(str);
				out.newLine();
			}
		} finally {
			out.close();
		}
	}
	
	public Set<String> getIgnoredFieldNames() {
		return getIgnoreSet(IGNORED_FIELD_NAMES_FILE);
	}
	
	public Set<String> getIgnoredFieldValues() {
		return getIgnoreSet(IGNORED_FIELD_VALUES_FILE);
	}
	
	private Set<String> getIgnoreSet(String file_name) {
		HashSet<String> ignore_set = new HashSet<String>();
		loadIgnoreSet(getPreferenceFile(file_name), ignore_set);
		return ignore_set;
	}
	
	public FieldNameEquivalencyContext.Equivalency getEquivalencyContext(String tag) {
		if (tag == null) {
			return null;
		}
		return getEquivalencyContext().getEquivalencyFamily(tag);
	}
	
	public FieldNameEquivalencyContext getEquivalencyContext() {
		// Built once and cached even after a read error, so a broken file is not read again. A
		// missing file leaves the rule set empty.
		if (_field_name_equivs == null) {
			_field_name_equivs = new FieldNameEquivalencyContext();
			try {
				InputStreamReader reader = new InputStreamReader(getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openSource());
				try {
					_field_name_equivs.loadRules(reader);
				} finally {
					reader.close();
				}
			} catch (FileNotFoundException ignore) {
				// File not found, skip the equivalency rules
			} catch (IOException ioe) {
				configFileError(FIELD_NAME_EQUIVALENCY_FILE, ioe);
			}
		}
		return _field_name_equivs;
	}
	
	public void saveEquivalencyContext() {
		// Nothing is written unless the rules were loaded or built by getEquivalencyContext first.
		if (_field_name_equivs != null) {
			try {
				PreferenceFile pref = getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE);
				OutputStream out = pref.openDestination();
				try {
					Writer writer = new OutputStreamWriter(out);
					_field_name_equivs.storeRules(writer);
					writer.flush();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				configFileError(FIELD_NAME_EQUIVALENCY_FILE, e);
			}
		}
	}
	
	/**
	 * Returns a reference to a configuration file.
	 * @param name the name of a configuration file
	 * @return a reference to the configuration file, not <code>null</code>
	 */
	public PreferenceFile getPreferenceFile(String name) {
		return _prefs.getPreferenceFile(name);
	}
	
	public PreferenceFile createPreferenceFile(String name) throws IOException {
		// The .properties suffix makes getCustomDetectors list the new file, so it is loaded as a
		// custom detector the next time detectors load.
		return _prefs.createUniqueFile(name, ".properties");
	}
	
	private FieldAssignmentDetector getAssignmentDetector() {
		if (_assignment_detectors == null) loadDetectors();
		// A single detector is returned unwrapped so it is not wrapped in a composite.
		switch (_assignment_detectors.size()) {
		case 0:
			return null;
		case 1:
			return _assignment_detectors.get(0);
		default:
			return new CompositeFieldAssignmentDetector(_assignment_detectors);
		}
	}
	
	public FieldConfigurationDetector getConfigurationDetector() {
		// This loads only the lists that are still null, so an overridden list is kept.
		if (_configuration_detectors == null) loadDetectors();
		FieldAssignmentDetector assignments = getAssignmentDetector();
		Collection<? extends FieldConfigurationDetector> detector_list = _configuration_detectors;
		// Assignment detectors are adapted and placed last, after the configuration detectors.
		if (assignments != null) {
			ArrayList<FieldConfigurationDetector> new_config_list =
					new ArrayList<FieldConfigurationDetector>(detector_list.size()+1);
			new_config_list.addAll(detector_list);
			new_config_list.add(new FieldConfigurationViaAssignmentDetector(assignments));
			detector_list = new_config_list;
		}
		// With no configuration detectors and no assignment detector, an empty composite is
		// returned, never null.
		if (detector_list.size() == 1) {
			return CollectionUtils.first(detector_list);
		}
		return new CompositeFieldConfigurationDetector(detector_list);
	}
	
	private static FieldAssignmentDetector[] getDefaultAssignmentDetectors() {
		// New instances are made on every call, so each context gets its own default detectors.
		return new FieldAssignmentDetector[] {
				new FormFieldValueDetector(),
				new QueryFieldValueDetector(),
				new PathSegmentVariableDetector() ,
		};
	}
	
	public List<FieldAssignmentDetector> peekAssignmentDetectorList() {
		if (_assignment_detectors == null) loadDetectors();
		// This returns the live list; getAssignmentDetectorList wraps it for outside callers.
		return _assignment_detectors;
	}
	
	/**
	 * Get an unmodifiable list of assignment detectors.
	 * <p>Currently the ordering is custom ASM detectors and then default ASM detectors.
	 * Clients should <i>not</i> depend on this ordering.
	 * @return a, possiblly empty, immutable <code>List</code> of detectors, never <code>null</code>
	 */
	public List<FieldAssignmentDetector> getAssignmentDetectorList() {
		return Collections.unmodifiableList(peekAssignmentDetectorList());
	}
	
	public Collection<PreferenceFile> getCustomDetectors() {
		return _prefs.listFiles(".properties");
	}
	
	public static CustomFieldConfigurationRule loadDetector(Properties prop, FieldAssignmentDetectorContext session_prefs) throws RuntimeException {
		// Types are tested in this order and the first match wins. An unknown or missing type
		// returns null, and loadDetectors then skips it.
		String det_type = prop.getProperty("detector");
		CustomFieldConfigurationRule det = null;
		if (CookieDetector.isDetectorType(det_type)) {
			det = new CookieDetector(prop);
		} else if (HeaderToHeaderDetector.isDetectorType(det_type)) {
			det = new HeaderToHeaderDetector(prop);
		} else if (StringDelimitedDetector.isDetectorType(det_type)) {
			det = new StringDelimitedDetector(prop);
		} else if (VariableDelimitedDetector.isDetectorType(det_type)) {
			det = new VariableDelimitedDetector(prop);
		} else if (RegExAssignmentDetector.isDetectorType(det_type)) {
			det = new RegExAssignmentDetector(prop, session_prefs);
		} else if (DynamicPathSegmentDetector.isDetectorType(det_type)) {
			det = new DynamicPathSegmentDetector(prop);
		} else if (NamelessQueryParameterRedirectDetector.isDetectorType(det_type)) {
			det = new NamelessQueryParameterRedirectDetector(prop);
		}
		return det;
	}
	
	public void setCustomAssignmentDetectors(FieldAssignmentDetector... detectors) {
		setCustomAssignmentDetectors(Arrays.asList(detectors));
	}
	
	public void setCustomAssignmentDetectors(Collection<? extends FieldAssignmentDetector> detectors) {
		// Custom detectors come first and the defaults last, the order getAssignmentDetectorList
		// documents.
		FieldAssignmentDetector[] default_detectors = getDefaultAssignmentDetectors();

		_assignment_detectors = new ArrayList<FieldAssignmentDetector>(detectors.size()+default_detectors.length);
		
		_assignment_detectors.addAll(detectors);
		// add the defaults last
		Collections.addAll(_assignment_detectors, default_detectors);
	}
	
	public void overrideAssignmentDetector(FieldAssignmentDetector detector) {
		if (detector == null) {
			// Null clears the override, so the next use reloads detectors from the configuration
			// files.
			_assignment_detectors = null;
		} else {
			_assignment_detectors = Collections.singletonList(detector);
		}
	}
	
	public void overrideCustomConfigurationDetectors(FieldConfigurationDetector... detectors) {
		List<FieldConfigurationDetector> override = null;
		// A null array clears the override, and the list is reloaded from files on next use.
		if (detectors != null) {
			override = Arrays.asList(detectors);
		}
		overrideCustomConfigurationDetectors(override);
	}
	
	public void overrideCustomConfigurationDetectors(Collection<? extends FieldConfigurationDetector> override) {
		_configuration_detectors = override;
	}
	
	public void overrideCustomConfigurationDetector(FieldConfigurationDetector detector) {
		if (detector == null) {
			_configuration_detectors = null;
		} else {
			_configuration_detectors = Collections.singletonList(detector);
		}
	}
	
	private void configFileError(Object file, Exception e) {
		String msg = "Error in configuration file " + file;
		if (!_graceful_failures) {
			throw new RuntimeException(msg, e);
		}
		Debug.log.out(msg, e);
	}
	
	private void loadDetectors() {
		// A null list marks a kind that was overridden and must not be replaced.
		List<FieldAssignmentDetector> asm_list = null;
		if (_assignment_detectors == null) {
			asm_list = new ArrayList<FieldAssignmentDetector>();
		}

		List<FieldConfigurationDetector> alt_conf_list = null;
		if (_configuration_detectors == null) {
			alt_conf_list = new ArrayList<FieldConfigurationDetector>();
			// The externally configured detector always comes before the detectors from the
			// dynamically named fields file.
			alt_conf_list.add(new ExternallyConfiguredFieldDetector());
			try {
				alt_conf_list.addAll(DynamicallyNamedField.parseConfiguration(
						_prefs.getPreferenceFile(DYNAMICALLY_NAMED_FIELDS_FILE), _graceful_failures));
			} catch (Exception e) {
				configFileError(DYNAMICALLY_NAMED_FIELDS_FILE, e);
			}
			_configuration_detectors = alt_conf_list;
		}
		
		Collection<PreferenceFile> extra_detectors = getCustomDetectors();
		// These defaults back every custom file. detector.name is reset per file before that
		// file's Properties is created and loaded.
		Properties defaults = CustomConfigurationRules.createDefaultRuleProperties(null);
		for (PreferenceFile det_pref : extra_detectors) {
			Exception failure = null;
			URL location = det_pref.getSource();
			try {
				defaults.setProperty("detector.name",
						CustomConfigurationRules.getDefaultDetectorName(location));
				Properties prop = new Properties(defaults);
				InputStream in = location.openStream();
				try {
					prop.load(in);
				} finally {
					in.close();
				}
				CustomFieldConfigurationRule new_asm = loadDetector(prop, this);
				// One rule may implement both interfaces, and is then added to both lists.
				if (asm_list != null && new_asm instanceof FieldAssignmentDetector) {
					asm_list.add((FieldAssignmentDetector)new_asm);
				}
				if (alt_conf_list != null && new_asm instanceof FieldConfigurationDetector) {
					alt_conf_list.add((FieldConfigurationDetector)new_asm);
				}
			} catch (IllegalArgumentException e) {
				Debug.log.out("Error in properties file " + location + ": " + e.getMessage());
				failure = e;
			} catch (RuntimeException e) {
				Debug.log.out("Failed to initialize configuration file " + location, e);
				failure = e;
			} catch (IOException ioe) {
				Debug.log.out("Could not load properties file " + location, ioe);
				failure = ioe;
			}
			// Each failure is logged and then either thrown or logged again by configFileError.
			// With graceful failures on, the remaining files still load.
			if (failure != null) configFileError(location, failure);
		}
		if (asm_list != null) {
			// The defaults go after the custom detectors, matching setCustomAssignmentDetectors.
			Collections.addAll(asm_list, getDefaultAssignmentDetectors());
			_assignment_detectors = asm_list;
		}
		if (alt_conf_list != null) {
			_configuration_detectors = alt_conf_list;
		}
	}
	
	public ParserRegistryConfiguration getParserConfiguration() {
		if (_parser_config == null) {
			// Built once. Parsers are taken from the detectors present at first call only, so
			// detectors set later are not added.
			_parser_config = new ParserRegistryConfiguration(_prefs, _graceful_failures);
			List<FieldAssignmentDetector> detectors = peekAssignmentDetectorList();
			for (FieldAssignmentDetector det : detectors) {
				if (det instanceof StringParser) {
					_parser_config.addParser((StringParser) det);
				}
			}
		}
		return _parser_config;
	}
	
}

package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** Parser configuration.
 * 
 * Most parsers will not use this class; this is just here to provide support for
 * user menu-based configuration of custom parsers.
 */
public class ParserRegistryConfiguration {
	/** The folder containing the custom parser files. */
	private final PreferenceFolder _prefs;
	/** Are failures while reading these files graceful, i.e. will processing continue. */
	private final boolean _graceful_failures;
	/** Parsers that are derived from files in _prefs. */
	private Set<StringParser> _custom_parsers;
	/** Patternized parsers that are derived from files in _prefs. */
	private Set<PatternizedParser> _custom_field_splitters;
	/** The file suffix for files that describe custom parsers. */
	public static final String CUSTOM_PARSER_FILE_SUFFIX = ".properties";

	public ParserRegistryConfiguration() {
		this(new PreferenceFolder("dfc"), true);
	}
	
	/** Constructor for custom configurations from a given folder. 
	 * 
	 * @param folder the folder that contains preference files
	 * @param gracefulfailures true if failures while handling file IO will be ignored (inaccurate but not fatal results)
	 * @exception NullPointerException when {@code folder} is {@code null}
	 */
	public ParserRegistryConfiguration(PreferenceFolder folder, boolean gracefulfailures) {
		if(folder == null) {
			throw new NullPointerException("preference folder");
		}
		_prefs = folder;
		_graceful_failures = gracefulfailures;
	}
	
	/** Retrieve all config files for custom detectors.
	 * 
	 *  This method does not parse the file contents, and so does not check whether a given
	 *  file is a valid custom detector.
	 * @return the list of custom detector files that are in the preference folder.
	 * @see #loadParser(Properties)
	 */
	public Collection<PreferenceFile> getCustomDetectors() {
		return _prefs.listFiles(CUSTOM_PARSER_FILE_SUFFIX);
	}
	
	/** Parse properties into a parser instance.
	 * 
	 * @param props the properties describing a particular custom parser.
	 * @return the parser described by the properties, or null if the type of parser configured by
	 *         {@code props} is not supported.
	 */
	public static StringParser loadParser(Properties props) {
		// A missing "detector" key gives null, which neither isParserType accepts, so the result
		// is null rather than an exception.
		String parser_type = props.getProperty("detector");
		StringParser parser = null;
		if(PatternizedAnonymousUsageDetector.isParserType(parser_type)) {
			parser = new PatternizedAnonymousUsageDetector(props);
		} else if(PatternizedNameAndValueUsageDetector.isParserType(parser_type)) {
			parser = new PatternizedNameAndValueUsageDetector(props);
		}
		return parser;
	}
	
	/** Possibly report and ignore an error with a specific custom parser file.
	 * 
	 * @param source the file / URL pointing to the configuration
	 * @param ex the descriptor of the error that occurred
	 * @throws RuntimeException Only if {@link ParserRegistryConfiguration#_graceful_failures}
	 *         is disabled.
	 */
	private void configFileError(URL source, Exception ex) {
		if(!_graceful_failures) {
			throw new RuntimeException("Error in properties file " + source, ex);
		} // else ignore 
	}
	
	/** Load all configured custom detectors. */
	private void loadCustomParsers() {
		Collection<PreferenceFile> files = getCustomDetectors();
		for(PreferenceFile file : files) {
			// Each file starts from the default detector properties, and the file's own keys then
			// override them.
			Properties props = FieldConfigurationRules.createDefaultDetectorProperties(file);
			Exception last_exception = null;
			URL source = file.getSource();
			try (InputStream in = source.openStream()) {
				props.load(in);
				StringParser parser = loadParser(props);
				if(parser != null) {
					addParser(parser);
				}
			} catch(IllegalArgumentException iae) {
				Debug.log.out("Error in properties file " + source + ": " + iae.getMessage());
				last_exception = iae;
			} catch(RuntimeException re) {
				Debug.log.out("Failed to initialize configuration file " + source, re);
				last_exception = re;
			} catch(IOException e) {
				Debug.log.out("Could not load properties file " + source, e);
				last_exception = e;
			} if(last_exception != null) {
				configFileError(source, last_exception);
			}
		}
	}
	
	/** Add a parser
	 * 
	 * @param parser the parsers to use during custom parsing.
	 */
	public void addParser(StringParser parser) {
		// This may trigger loading of the configured files the first time, so a parser added by
		// hand joins whatever the preference folder defines.
		initCustomParsers();
		// Patternized parsers are kept apart because getParserRegistry wraps them in a
		// FieldSplitterRegistry, not an InheritableParserRegistry.
		if(parser instanceof PatternizedParser) {
			_custom_field_splitters.add((PatternizedParser)parser);
		} else {
			_custom_parsers.add(parser);
		}
	}
	
	/** Lazily create the custom parser sets and load the configured custom parsers.
	 * 
	 * @see #_custom_parsers
	 * @see #_custom_field_splitters
	 */
	private void initCustomParsers() {
		// Both sets must exist before loading starts. loadCustomParsers calls addParser, which
		// calls back here, and the non-null sets stop that from loading again. If loading throws,
		// the sets stay non-null, and the files are not read again.
		if(_custom_parsers == null || _custom_field_splitters == null) {
			_custom_parsers = new HashSet<>();
			_custom_field_splitters = new HashSet<>();
			loadCustomParsers();
		}
	}
	
	/** Retrieve the parser registry determined by the settings in this object.
	 * 
	 * @return the global parser registry, wrapped by registries for any custom parsers.
	 */
	public ParserRegistry getParserRegistry() {
		initCustomParsers();
		// The global registry is fetched on each call, so a later setGlobalParserRegistry affects
		// registries built afterwards.
		ParserRegistry registry = ParserRegistry.getGlobalParserRegistry();
		if(!_custom_parsers.isEmpty()) {
			// Each layer is added only when it has parsers. The field splitters end up as the
			// outermost registry, wrapping the plain custom parsers.
			registry = new InheritableParserRegistry(registry, Collections.<BinaryParser>emptySet(), _custom_parsers);
		}
		if(!_custom_field_splitters.isEmpty()) {
			registry = new FieldSplitterRegistry(registry, _custom_field_splitters);
		}
		return registry;
	}
}

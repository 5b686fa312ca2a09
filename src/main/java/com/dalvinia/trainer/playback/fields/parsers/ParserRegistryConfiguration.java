/*
 * Assembles the parser registry used for field detection from the global registry plus custom
 * detectors read from .properties files in a preference folder. Loading is lazy: the first
 * addParser or getParserRegistry call creates both sets and reads every file. PatternizedParser
 * instances go into the field-splitter set and other string parsers into the other.
 * getParserRegistry then wraps the global registry in a layer for each non-empty set.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
Builds a parser registry from the global one plus custom detectors loaded from properties files.
*/
public class ParserRegistryConfiguration
{
	// XXX must have an order for this so that we can implement forward/reverse transforms accurately
	private Set<StringParser> _custom_parsers;
	private Set<PatternizedParser> _custom_field_splitters;
	
	private final PreferenceFolder _prefs;
	/**
	 * When false, the first failing file raises a RuntimeException and later files are not read;
	 * when true, failures are only logged.
	 */
	private final boolean _graceful_failures;
	
	public ParserRegistryConfiguration() {
		this(	PreferenceFolder.forUserFolderAndBundledName(
					new File(SystemProperties.getDetectionRulesLocation())
					, "dfc")
			, true);
	}
	
	public ParserRegistryConfiguration(PreferenceFolder folder, boolean gracefulfailures) {
		if (folder == null) {throw new NullPointerException("preference folder");}
		_prefs = folder;
		_graceful_failures = gracefulfailures;
	}
	
	public Collection<PreferenceFile> getCustomDetectors() {
		return _prefs.listFiles(CUSTOM_PARSER_FILE_SUFFIX);
	}
	
	public static StringParser loadParser(Properties props) {
		// The "detector" property names the type; a missing or unknown value gives null, and the
		// file is skipped.
		String parser_type = props.getProperty("detector");
		StringParser parser = null;

		if (PatternizedAnonymousUsageDetector.isParserType(parser_type)) {
			parser = new PatternizedAnonymousUsageDetector(props);
		} else if (PatternizedNameAndValueUsageDetector.isParserType(parser_type)) {
			parser = new PatternizedNameAndValueUsageDetector(props);
		}
		
		return parser;
	}
	
	private void configFileError(URL source, Exception ex) {
		if (!_graceful_failures) {
			throw new RuntimeException("Error in properties file " + source, ex);
		}
	}
	
	private void loadCustomParsers() {
		Collection<PreferenceFile> files = getCustomDetectors();
		for (PreferenceFile file : files) {
			// Starts from default detector properties for the file; load then adds the file's own
			// keys, replacing any with the same name.
			Properties props = FieldConfigurationRules.createDefaultDetectorProperties(file);
			Exception last_exception = null;
			URL source = file.getSource();
			try {
				try (InputStream in = source.openStream()) {
					props.load(in);
				}
				StringParser parser = loadParser(props);
				if (parser != null) {
					addParser(parser);
				}
				// else unknown type
			} catch (IllegalArgumentException iae) {
				// IllegalArgumentException is caught before its RuntimeException superclass. Bad
				// values, such as equal group numbers or a non-numeric group property, therefore
				// log only the message.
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
	}
	
	public void addParser(StringParser parser) {
		initCustomParsers();
		if (parser instanceof PatternizedParser) {
			_custom_field_splitters.add((PatternizedParser) parser);
		} else {
			_custom_parsers.add(parser);
		}
	}
	
	private void initCustomParsers() {
		if (_custom_parsers == null || _custom_field_splitters == null) {
			// Both sets are assigned before loading because loadCustomParsers calls addParser,
			// which calls back here; the non-null sets stop that re-entry.
			_custom_parsers = new HashSet<StringParser>();
			_custom_field_splitters = new HashSet<PatternizedParser>();
			loadCustomParsers();
		}
	}
	
	public ParserRegistry getParserRegistry() {
		initCustomParsers();
		
		ParserRegistry registry = ParserRegistry.getGlobalParserRegistry();
		if (!_custom_parsers.isEmpty()) {
			// Custom string parsers are layered over the global registry first, and field
			// splitters over that; with both sets empty the global registry is returned as is.
			registry = new InheritableParserRegistry(registry
				, Collections.<BinaryParser>emptySet()
				, _custom_parsers
			);
		}
		if (!_custom_field_splitters.isEmpty()) {
			registry = new FieldSplitterRegistry(registry, _custom_field_splitters);
		}
		return registry;
	}
	
	
	public static final String CUSTOM_PARSER_FILE_SUFFIX = ".properties";
}

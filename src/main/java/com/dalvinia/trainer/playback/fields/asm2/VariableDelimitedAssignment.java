/*
 * Builds a delimited assignment whose prefix and suffix delimiters follow another field's value at
 * playback instead of staying fixed. Each MessageFormat is formatted with a marker character as
 * argument 0. The text is then split on that marker, and the pieces become fixed-value sources
 * interleaved with the name field's current source. The name field is reported as the only
 * dependency, so it is configured first.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.DatasourceDelimitedExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class VariableDelimitedAssignment extends DelimitedAssignment {

	private final FieldFacade _name_field;
	private final MessageFormat _prefix;
	private final MessageFormat _suffix;

	public VariableDelimitedAssignment(AssignmentSource source,
			DataSourceValueAdapter valueadapter,
			int matchcount,
			EncodableDetectorBase.EncodingMatch encodingspec,
			FieldFacade field,
			MessageFormat prefix,
			MessageFormat suffix)
	{
		super(source, valueadapter, matchcount, encodingspec);
		// All three are checked here because createExtractor, equals and hashCode dereference them
		// without further checks.
		if (field == null) throw new NullPointerException("field");
		_name_field = field;
		
		if (prefix == null) throw new NullPointerException("prefix");
		_prefix = prefix;
		
		if (suffix == null) throw new NullPointerException("suffix");
		_suffix = suffix;
	}

	@Override
	protected HttpExtractor createExtractor(String varname) {
		DataSource namedependancy_source = _name_field.getCurrentSource(true);
		return new DatasourceDelimitedExtractor(
				convertToExtractorDataSource(_prefix, namedependancy_source),
				_match_count,
				convertToExtractorDataSource(_suffix, namedependancy_source),
				varname,
				_encoding_spec._decoder);
	}
	
	public Set<FieldFacade> getDependancies() {
		return Collections.singleton(_name_field);
	}
	
	/**
	 * Passed as argument 0 so its positions in the formatted text mark where the name field's
	 * value belongs; the same character appearing in a pattern's fixed text would also be treated
	 * as a substitution point.
	 */
	private final static String VALUE_REPLACEMENT_MARKER = "\u001a";
	
	private DataSource convertToExtractorDataSource(MessageFormat message, DataSource dependant_source) {
		String marked;
		// MessageFormat is not thread-safe, and these instances are the detector's own, shared by
		// every assignment it creates, so each use locks on the format object.
		synchronized (message) {
			marked = message.format(new String[] { VALUE_REPLACEMENT_MARKER });
		}
		List<DataSource> sources = new ArrayList<DataSource>(5);
		// Returning delimiters as tokens keeps the markers in the stream; for the pattern "{0}="
		// the tokens are the marker and "=", giving the name field's source followed by a fixed
		// "=" source.
		StringTokenizer tokenizer = new StringTokenizer(marked, VALUE_REPLACEMENT_MARKER, true);
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (VALUE_REPLACEMENT_MARKER.equals(token)) {
				sources.add(dependant_source);
			} else {
				sources.add(new FixedValueSource(dsinit, token, getTransaction().getResponse().getSpecifiedTextCharsetName()));
			}
		}
		// A pattern with no fixed text yields only the dependent source, and one with no
		// placeholder yields a single fixed source; either is returned unwrapped.
		if (sources.size() == 1) return sources.get(0);
		return new ConcatenatingDataSource(dsinit, sources);
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		VariableDelimitedAssignment that = (VariableDelimitedAssignment)obj;
		if (!_name_field.equals(that._name_field)) return false;
		// The formats are compared by reference, so assignments made by one detector, which all
		// receive its own prefix and suffix objects, compare equal.
		if (_prefix != that._prefix) return false;
		if (_suffix != that._suffix) return false;
		return true;
	}
	
	/**
	 * Locks for the same reason as formatting, since the format objects are shared.
	 */
	private static int safeHash(MessageFormat format) {
		synchronized (format) {
			return format.hashCode();
		}
	}

	public int hashCode() {
		// Rotating the prefix hash by 16 bits keeps a swapped prefix and suffix from producing the
		// same hash, as a plain XOR would.
		return super.hashCode() ^ _name_field.hashCode() ^ Integer.rotateLeft(safeHash(_prefix), 16) ^ safeHash(_suffix);
	}
	
}

/*
 * Runs an extractor script against an HTTP response and stores what it returns as user-state
 * variables. extractData calls the script, converts a non-null result to Java, and writes either
 * each entry of a returned map or the single value under the configured variable name, turning
 * every name and value into a string and then bytes. Script failures and save failures both
 * surface as ExtractorSourceNotFoundException. getDependencies works out, once per instance, which
 * user-state variables the script reads, by letting it initialise a blank UserState;
 * replaceReferences refuses to replace any of those sources.
 */
package com.dalvinia.net.http.extractor;

import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.javascript.JavaScriptConversions;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;

/**
 * An Extractor that delegates to a JavaScript method.
 */
public class ScriptedExtractor 
extends BaseExtractor
implements EditableHttpExtractor
{
	/**
	 * Create an Extractor that delegates to a JavaScript
	 * @param script
	 */
	public ScriptedExtractor(ExtractorScript script, String variable_name, boolean requires_body) {
		_script = script;
		_variable_name = variable_name;
		_requires_body = requires_body;
	}

	@Override
	public boolean requiresContent() {
		return _requires_body;
	}
	
	@Override
	public HttpMessageFilter getHttpMessageFilter() {
		// Scripts that declared they need the body receive the whole message; all others get the
		// message without its content.
		return _requires_body ? HttpMessageFilters.EVERYTHING : HttpMessageFilters.NOT_CONTENT;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user_state, DataSourceAssembler assembler)
	throws ExtractorSourceNotFoundException
	{
		Object result;
		try {
			result = _script.extract(response, user_state);
		} catch (Throwable t) {
			throw new ExtractorSourceNotFoundException(String.format("Unable to extract %s due to script failure: %s", _variable_name, t.getMessage()));
		}
		if (result == null) {
			throw new ExtractorSourceNotFoundException(String.format("Script (%s) did not find value for variable %s", _script.getName(), _variable_name));
		}
		try {
			result = JavaScriptConversions.convertToJava(result);
			// A map result fans out into several variables, e.g. {a:1, b:2} stores variables "a"
			// and "b" and never uses _variable_name.
			if (result instanceof HashMap<?,?>) {
				HashMap<?,?> map = (HashMap<?, ?>)result;
				for (Map.Entry<?,?> me: map.entrySet()) {
					Object key = me.getKey();
					Object value = me.getValue();
					saveValue(key, value, user_state);
				}
			} else {
				saveValue(_variable_name, result, user_state);
			}
		} catch (Throwable t) {
			throw new ExtractorSourceNotFoundException(String.format("Unable to save extracted value (%s), due to (conversion?) failure: %s", result.toString(), t.getMessage()));
		}
	}

	@Override
	public Set<String> getUserVariableNames() {
		// Names are decided by the script at run time, so a fixed placeholder is reported instead
		// of a real variable name.
		return Collections.singleton("(?)");
	}
	
	private void saveValue(Object name, Object value, UserState state) {
		String name_string;
		if (name instanceof String) {
			name_string = (String)name;
		} else {
			// Non-string names and values are turned into text with Rhino's JavaScript conversion
			// rules rather than Java's toString.
			name_string = Context.toString(name);
		}
		String value_string;
		if (value instanceof String) {
			value_string = (String)value;
		} else {
			value_string = Context.toString(value);
		}
		// The string is stored as bytes in the platform's default charset.
		state.setVariable(name_string, value_string.getBytes());
	}

	@Override
	public CharSequence getDescription() {
		return "Run extractor script: " + _script.getName();
	}

	public ExtractorScript getScript() {
		return _script;
	}
	
	@Override
	public String getVariableName() {
		return _variable_name;
	}
	
	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		// replacing any of the script's dependencies is not supported
		for (DataSource<Http> source: getDependencies()) {
			// A replacement for any single dependency is enough to throw; when none has one, the
			// same instance is returned unchanged.
			if (references.hasReplacementFor(source)) {
				throw new DataSourceReplacementException("not implemented for ScriptedExtractor");
			}
		}
		// if we get here, nothing was replaced
		return this;
	}

	@Override
	public Set<DataSource<Http>> getDependencies() {
		// The set is transient, so it is null after deserialization and is rebuilt on the first
		// call.
		if (_sources == null) {
			UserState user_state = new UserState();
			// The scratch UserState only records the variables the script registers during
			// initialisation, and each one becomes an automatic-context source.
			_script.initUserState(user_state);
			_sources = new HashSet<DataSource<Http>>();
			for (String name: user_state.getUserVariableNames()) {
				_sources.add(new UserStateSource<Http>(DataSourceInitializer.createAutomaticContext(), name));
			}
		}
		return _sources;
	}

	/**
	 * The script implementing the extractor.
	 */
	private ExtractorScript _script;
	
	/**
	 * Name of the variable used to identify this extractor to the user
	 */
	private String _variable_name;
	
	/**
	 * Does the script require access to the content's body?
	 */
	private boolean _requires_body;
	
	/** Serialization */
	private static final long serialVersionUID = -8411400074931164278L;

	/**
	 * Derived field -- user state variables used by the script 
	 */
	private transient Set<DataSource<Http>> _sources;
}

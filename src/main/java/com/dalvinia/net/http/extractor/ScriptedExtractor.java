/*
 * Runs a JavaScript extractor script against an HTTP response and the user's state, and stores
 * what it returns as user variables. extractData calls the script, fails with
 * ExtractorSourceNotFoundException when the script throws or returns null, converts the result to
 * Java, and writes it through saveValue. A map result stores each key as its own variable; any
 * other result is stored under the configured variable name. getDependencies finds its inputs by
 * running the script's initUserState on an empty UserState and caching one UserStateSource per
 * variable name it sets.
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

public class ScriptedExtractor extends BaseExtractor implements
		EditableHttpExtractor {

	public ScriptedExtractor(ExtractorScript script, String variable_name,
			boolean requires_body) {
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
		// Agrees with requiresContent: the body is only delivered to this extractor when the
		// script was declared to need it.
		return _requires_body ? HttpMessageFilters.EVERYTHING
				: HttpMessageFilters.NOT_CONTENT;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response,
			UserState user_state, DataSourceAssembler assembler)
			throws ExtractorSourceNotFoundException {
		Object result;
		try {
			result = _script.extract(response, user_state);
		}
		catch (Throwable t) {
			// Any Throwable, including Errors, becomes a not-found failure; only the message is
			// kept, not the cause.
			throw new ExtractorSourceNotFoundException(
					String.format("Unable to extract %s due to script failure: %s",
							_variable_name, t.getMessage()));
		}
		if (result == null) {
			throw new ExtractorSourceNotFoundException(
					String.format("Script (%s) did not find value for variable %s",
							_script.getName(), _variable_name));
		}
		try {
			result = JavaScriptConversions.convertToJava(result);
			
			// Result may be a HashMap (a JavaScript object).  If so, then add each key,val
			// to the user's state as a variable.
			if (result instanceof HashMap) {
				Object key, value;
				HashMap<?,?> map = (HashMap<?,?>)result;
				for(Map.Entry<?,?> entry : map.entrySet()) {
					key = entry.getKey();
					value = entry.getValue();
					saveValue(key, value, user_state);
				}
			}
			else {
				// Only non-map results land under _variable_name; a map result never sets that
				// name itself.
				saveValue(_variable_name, result, user_state);
			}
		}
		catch (Throwable t) {
			// result is non-null here because of the check above, so the message can call toString
			// on it.
			throw new ExtractorSourceNotFoundException(
					String.format("Unable to save extracted value (%s), due to (conversion?) failure: %s",
							result.toString(),
							t.getMessage()));
		}
	}

	@Override
	public Set<String> getUserVariableNames() {
		// A single placeholder name is reported because the real names depend on the keys the
		// script returns at run time.
		return Collections.singleton("(?)");
	}
	
	/**
	 * Keys and values that are not already Strings are converted with JavaScript ToString rules,
	 * so a Double 3.0 is stored as "3".
	 */
	private void saveValue(Object name, Object value, UserState state) {
		String name_string;
		if (name instanceof String) name_string = (String)name;
		else name_string = Context.toString(name);
		String value_string;
		if (value instanceof String) value_string = (String)value;
		else value_string = Context.toString(value);
		// getBytes uses the platform default charset.
		state.setVariable(name_string, value_string.getBytes());
	}

	@Override
	public CharSequence getDescription() { 
		return new StringBuilder("Run extractor script: ").append(_script.getName()).toString();
	}
	
	
	public ExtractorScript getScript() { return _script; }
	@Override
	public String getVariableName() { return _variable_name; }
	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		// No substitution is supported: if any dependency has a replacement this throws; otherwise
		// the same instance is returned.
		for(DataSource<Http> ds : getDependencies()) {
			if (references.hasReplacementFor(ds))
				throw new DataSourceReplacementException("not implemented for ScriptedExtractor");
		}
		return this;
	}
	
	@Override
	public Set<DataSource<Http>> getDependencies() {
		// Built once per instance and not synchronized; two threads may both build the set, each
		// getting an equal result.
		if (_sources == null) {
			UserState user_state = new UserState();
			_script.initUserState(user_state);
			_sources = new HashSet<DataSource<Http>>();
			for(String name : user_state.getUserVariableNames()) {
				_sources.add(new UserStateSource<Http>(DataSourceInitializer.createAutomaticContext(),name));
			}
		}
		return _sources;
	}
	
	private ExtractorScript _script;
	private String _variable_name;
	private boolean _requires_body;
	private static final long serialVersionUID = -8411400074931164278L;
	/**
	 * Transient, so after deserialization the set is null and is rebuilt on the next
	 * getDependencies call.
	 */
	private transient Set<DataSource<Http>> _sources;
}

/*
 * Runs an extractor script against a response and stores what it returns as user variables. A
 * HashMap result sets one variable per entry, any other non-null result sets the configured
 * variable to its string form, and a null result is reported as not found. Dependencies are found
 * by letting the script initialize a fresh UserState and turning each variable it declares into a
 * UserStateSource. That set is cached in a transient field and rebuilt after deserialization.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.javascript.ExtractorScript;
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Context;

public class ScriptedExtractor extends BaseExtractor implements EditableHttpExtractor
{
	public ScriptedExtractor(ExtractorScript script, String variable_name, boolean requires_body)
	{
		_script = script;
		_variable_name = variable_name;
		_requires_body = requires_body;
	}

	public boolean requiresContent()
	{
		return _requires_body;
	}

	public void extractData(HttpRequest request, HttpResponse response,
			UserState user_state, DataSourceAssembler dataSourceAssembler) throws ExtractorSourceNotFoundException, OutOfDataError
	{
		Object result = _script.extract(response, user_state);
		if (result == null)
		{
			throw new ExtractorSourceNotFoundException("Script ("+ _script.getName() + ") did not find value for variable " + _variable_name);
		}
		// Only HashMap is recognised; other Map types fall through to toString and are stored as
		// one value under _variable_name.
		if (result instanceof HashMap)
		{
			HashMap map = (HashMap) result;
			for (Object key: map.keySet())
			{
				saveValue(key, map.get(key), user_state);
			}
		}
		else
		{
			user_state.setVariable(_variable_name, result.toString().getBytes());
		}
	}

	private void saveValue(Object k, Object v, UserState user_state)
	{
		// Non-string keys and values go through Rhino's JavaScript ToString conversion, and
		// getBytes encodes with the platform default charset.
		String key = k instanceof String ? (String) k : Context.toString(k);
		String value = v instanceof String ? (String) v : Context.toString(v);
		user_state.setVariable(key, value.getBytes());
	}

	public CharSequence getDescription()
	{
		return "Run extractor script: " + _script.getName();
	}

	public ExtractorScript getScript()
	{
		return _script;
	}

	public String getVariableName()
	{
		return _variable_name;
	}

	/**
	 * References cannot be rewritten inside a script, so any requested replacement of a dependency
	 * fails. When none is requested, this instance is returned unchanged.
	 */
	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		for (DataSource source: getDependencies())
		{
			if (context.hasReplacementFor(source))
			{
				throw new DataSourceReplacementException("not implemented for ScriptedExtractor");
			}
		}
		return this;
	}

	public Set<DataSource> getDependencies()
	{
		// Built lazily on the first call; the throwaway UserState only records which variables the
		// script sets up.
		if (_sources == null)
		{
			UserState user_state = new UserState();
			_script.initUserState(user_state);
			_sources = new HashSet<DataSource>();
			for (String user_variable: user_state.getUserVariableNames())
			{
				_sources.add(new UserStateSource(DataSourceInitializer.createAutomaticContext(), user_variable));
			}
		}
		return _sources;
	}

	private ExtractorScript _script;

	private String _variable_name;

	private boolean _requires_body;

	private static final long serialVersionUID = -8411400074931164278L;

	private transient Set<DataSource> _sources;
}

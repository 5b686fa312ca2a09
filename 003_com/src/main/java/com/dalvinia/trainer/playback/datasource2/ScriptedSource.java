package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extends AbstractCompoundDataSource and encapsulates a DatasourceScript which when
 * evaluated returns some information about the running test.
 */
public class ScriptedSource extends AbstractCompoundDataSource
{
	/** The script to evaluate when provided with a UserState object containing 
	 *  variables specific to the test currently running. */
	DatasourceScript _script;
	/** storage for the variables parsed for the script */
	private transient Set<DataSource> _sources;

	static final long serialVersionUID = 8130234458205350534L;

	/**
	 * Creates an instance of this class using default values.
	 * @param script The script to use when converting data from UserState to bytes.
	 */
	public ScriptedSource(DatasourceScript script)
	{
		// The default context treats the script as authored by a person, through
		// HumanDataSourceAuthor.
		this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), script);
	}

	/**
	 * Creates an instance of this class using the given values.
	 * @param init The initializer object that this DataSource can register with
	 * @param script The script to use when converting data from UserState to bytes.
	 */
	public ScriptedSource(DataSourceInitializer init, DatasourceScript script)
	{
		super(init);
		_script = script;
	}

	/**
	 * Writes the result of _script to assembler. Nothing is written if the script returns null.
	 * @param assembler The assembler used to store the bytes from calling this method
	 * @throws OutOfDataError If insufficient data exists to fulfill the request.
	 * @throws NullPointerException If the assembler is null
	 * @see com.dalvinia.javascript.DatasourceScript
	 */
	@Override public void write(DataSourceAssembler assembler) throws OutOfDataError
	{
		// A null script result writes no bytes for this source at all.
		Object v = _script.getValue(assembler.getUserState());
		if (v == null) return;

		// getBytes() uses the JVM's default charset, so any non-ASCII output depends on the
		// platform's encoding.
		assembler.write(v.toString().getBytes());
	}

	public DatasourceScript getScript()
	{
		return _script;
	}

	/**
	 * Throws a DataSourceReplacementException if any of the referenced sources has a replacement;
	 * otherwise this instance is returned.
	 */
	@Override protected DataSource wrapChildReplacements(DataSourceReplacementContext context)
	{
		//Check our children for replacements
		Iterator<DataSource> it = getReferences().iterator();
		while (it.hasNext())
		{
			DataSource source = (DataSource)it.next();
			// Any replacement of a referenced variable aborts the whole replacement, instead of
			// returning a changed copy.
			if (context.hasReplacementFor(source))
			//Will be difficult to replace our DataSource, because parsing back from the script is not well supported and error prone
				throw new DataSourceReplacementException("not implemented for ScriptedSource");
		}

		return this;
	}

	/**
	 * Creates a list of variables used by the script by assembling an empty UserState object,
	 * initializing it using the initUserState method of _script and then returning the variable
	 * names contained in the created UserState as _script's variables.
	 * The resulting list is then cached to speedup repeated calls.
	 */
	@Override public Collection<DataSource> getReferences()
	{
		// _sources is transient, so after deserialization it is null and gets rebuilt on the next
		// call.
		if (_sources == null)
		//Create a lazy cache of the sub datasources as needed
		{
			UserState us = new UserState();
			_script.initUserState(us);

			_sources = new HashSet<DataSource>();
			Iterator<String> keys = us.getUserVariableNames().iterator();
			while (keys.hasNext())
			{
				String key = (String)keys.next();
				// Each variable that the script sets on an empty UserState becomes its own
				// UserStateSource.
				_sources.add(new UserStateSource(DataSourceInitializer.createAutomaticContext(), key));
			}
		}
		// The cached set itself is returned, not a copy.
		return _sources;
	}

	/**
	 * Returns the localized text for "script" as the generic display name
	 */
	@Override public String toString()
	{
		return TextFactory.getText("script");
	}
}

/*
 * Builds a cookie string by concatenating up to five component sources with fixed separators,
 * giving name=value;path=...;domain=...;expires=..., where each null component is left out
 * together with its separator. Instances behave as values: setters and reference replacement
 * return modified copies. The concatenation is built lazily on first use and cached in a transient
 * field. A delete flag marks a cookie that has no value but still emits the '=' after the name.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class composes a cookie by concatenating. The order is:
 * name=value;path=path;domain=domain;expires=expires
 * All components but NAME are optional.
 */
public class CookieAssemblyDataSource<Implementation extends IDataSourceAssembler>
extends AbstractCompoundDataSource<Implementation>
{
	/**
	 * Each constant's index selects its slot in _components.
	 */
	public enum Component
	{
		NAME(0,"name"),
		VALUE(1,"value"),
		PATH(2,"path"),
		DOMAIN(3,"domain"),
		EXPIRES(4,"expires");

		private final int _index;
		public final String _name;
		
		Component(int index, String name) {
			_index = index;
			_name = name;
		}
	}
	
	/**
	 * Copies the component references and the delete flag but not the cached concatenation, so
	 * each copy builds its own.
	 */
	private CookieAssemblyDataSource(final CookieAssemblyDataSource orig) {
		super(DataSourceInitializer.createCopyContext(orig));
		for (int i=0; i < _components.length; i++) {
			_components[i] = orig._components[i];
		}
		_delete = orig._delete;
	}
	public CookieAssemblyDataSource(
			DataSourceInitializer init, 
			DataSource name,
			DataSource value,
			DataSource path, 
			DataSource domain, 
			DataSource expires)
	{
		super(init);
		_components[Component.NAME._index] = name;
		_components[Component.VALUE._index] = value;
		_components[Component.PATH._index] = path;
		_components[Component.DOMAIN._index] = domain;
		_components[Component.EXPIRES._index] = expires;
	}
	
	/**
	 * The result holds only a name and has the delete flag set, so its output is the name followed
	 * by '='.
	 */
	public static CookieAssemblyDataSource newDeleteCookieByName(DataSourceInitializer init, DataSource name) {
		CookieAssemblyDataSource result = new CookieAssemblyDataSource(init, name, null,null,null,null);
		result._delete=true;
		return result;
	}
	
	public DataSource getConcatenation()
	{
		init();
		return _concatenation;
	}
	@Override
	public void write(Implementation assembler) throws OutOfDataError {
		DataSourceAssembler.write(assembler, getConcatenation());
	}

	public DataSource getComponent(Component index) {
		return getSource(index._index);
	}
	public DataSource getSource(int index) {
		return _components[index];
	}

	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
		// Each non-null component is replaced in a copy; the copy is returned only if some
		// component changed as an object, otherwise this.
		CookieAssemblyDataSource result = new CookieAssemblyDataSource(this);
		for (int i=0; i < result._components.length; i++) {
			if (_components[i]!=null) {
				result._components[i] = _components[i].replaceReferences(replacements);
			}
		}
		for (int i=0; i < result._components.length; i++) {
			if (result._components[i]!=_components[i]) return result;
		}
		return this;
	}
	@Override
	public List<DataSource<Implementation>> getReferences() {
		// A list view backed by the array, including null entries for absent components.
		return Arrays.asList(_components);
	}

	public CookieAssemblyDataSource setComponent(Component index, DataSource ds) {
		CookieAssemblyDataSource result = new CookieAssemblyDataSource(this);
		result._components[index._index] = ds;
		// Giving the cookie a non-null value clears the delete flag.
		if (index==Component.VALUE && ds!=null) {
			result._delete = false;
		}
		return result;
	}

	public boolean isDelete() {
		return _delete;
	}
	public DataSource setDelete(boolean delete) {
		CookieAssemblyDataSource result;
		// Deleting clears the value and sets the flag; undeleting only clears the flag and leaves
		// the value as it is.
		if (delete) {
			result = setComponent(Component.VALUE,null);
		} else {
			result = new CookieAssemblyDataSource(this);
		}
		result._delete = delete;
		return result;
	}
	private void init()
	{
		// Already built; the components cannot change on this instance, so the cache stays valid.
		if(_concatenation != null)
		{
			return;
		}
		ArrayList<DataSource> sources = new ArrayList<DataSource>();
		if(_components[Component.NAME._index] != null) {
			sources.add(_components[Component.NAME._index]);
		} else {
			Debug.log.out("CookieAssemblyDataSource: cookie has no name.");
		}
		// '=' is emitted for a value or for a delete cookie, so a delete cookie renders as name=.
		if(this._delete || _components[Component.VALUE._index] != null) {
			sources.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), "="));
		}
		if(_components[Component.VALUE._index] != null) {
			sources.add(_components[Component.VALUE._index]);
		}
		if(_components[Component.PATH._index] != null) {
			sources.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), ";path="));
			sources.add(_components[Component.PATH._index]);
		}
		if(_components[Component.DOMAIN._index] != null) {
			sources.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), ";domain="));
			sources.add(_components[Component.DOMAIN._index]);
		}
		if(_components[Component.EXPIRES._index] != null) {
			sources.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), ";expires="));
			sources.add(_components[Component.EXPIRES._index]);
		}
		_concatenation = new ConcatenatingDataSource(DataSourceInitializer.createCopyContext(this),
				sources.toArray(new DataSource[0]));
	}


	@Override
	public boolean equals(Object other)
	{
		if(other == null) { return false; }
		if(!this.getClass().equals(other.getClass())) return false;
		final CookieAssemblyDataSource other_cookie = (CookieAssemblyDataSource)other;
		// The delete flag is part of equality, while hashCode leaves it out; equal objects still
		// share components and therefore hash alike.
		if(_delete != other_cookie._delete) return false;
		if(!Arrays.equals(_components, other_cookie._components)) { return false; }
		return true;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(_components) ^ this.getClass().hashCode();
	}


	@Override
	public String toString() {
		return getConcatenation().toString();
	}

	/**
	 * Transient, so it is null after deserialization and rebuilt by init on the next access.
	 */
	private transient DataSource _concatenation;
	private final DataSource<Implementation>[] _components = new DataSource[Component.values().length];
	private boolean _delete = false;

	private static final long serialVersionUID = -3722715108136079392L;
}

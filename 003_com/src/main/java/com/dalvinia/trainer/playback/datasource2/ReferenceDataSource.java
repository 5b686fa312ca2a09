package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.util.Collection;
import java.util.Collections;

/**
 * A named reference to another DataSource, writing that source's data.
 */
public class ReferenceDataSource extends AbstractCompoundDataSource
{
	private final DataSource _source;
	private final String _name;

	/**
	 * Creates a new instance of this class using the given parameters
	 * @param in The context that will create and store references to this instance
	 * @param source The DataSource referenced by this instance
	 * @param name The name of this ReferenceDataSource instance, to be used for display purposes to the user
	 */
	public ReferenceDataSource(DataSourceInitializer in, DataSource source, String name)
	{
		super(in);
		// The source is checked only here; write and getReferences use it without checking again.
		if (source == null) throw new NullPointerException("source");
		_source = source;
		// _name may be null; toString falls back to the class name in that case.
		_name = name;
	}

    /**
	 * Writes the resulting data from the wrapped _source to assembler
	 */
	@Override public void write(DataSourceAssembler assembler) throws OutOfDataError
	{
		assembler.write(_source);
	}

	public DataSource getSource() {return _source;}

	/**
	 * If the result from calling replaceReferences on _source is not the same as _source
	 * then this returns a new ReferenceDataSource wrapping the new source. If both sources
	 * are the same then this instance is returned.
	 */
	@Override protected DataSource wrapChildReplacements(DataSourceReplacementContext context)
	{
		DataSource replacement = _source.replaceReferences(context);
		// Only a changed source creates a copy, and the copy keeps the same name. A null
		// replacement makes this constructor throw NullPointerException.
		if (replacement != _source) return new ReferenceDataSource(DataSourceInitializer.createCopyContext(this), replacement, _name);
		return this;
	}

	/**
	 * returns a collection containing (item) _source
	 */
	@Override public Collection<DataSource> getReferences() {return Collections.singleton(_source);}

	/**
	 * returns the result of TextFactory.getText("Reference:") + " " + _name
	 * to allow the text to be localized.
	 */
	@Override public String toString()
	{
		if (_name == null) return getClass().getSimpleName();
		return TextFactory.getText("Reference:") + " " + _name;
	}

    private static final long serialVersionUID = -1576443944321653118L;
}

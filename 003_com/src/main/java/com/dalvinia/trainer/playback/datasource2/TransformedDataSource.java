package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.util.Collection;
import java.util.Collections;

/**
 * Writes the data of another DataSource after applying a Transform to it.
 */
public class TransformedDataSource extends AbstractCompoundDataSource implements DataSource
{
	private final DataSource _source;
	private final Transform _transform;

	/**
	 * Creates a new instance of this class and initializes it's member fields, (_source, _transform)
	 * @param init The initializer context that will create and store references to this instance.
	 * @param source The source to transform
	 * @param transform The technique to use to transform _source
	 */
	public TransformedDataSource(DataSourceInitializer init, DataSource source, Transform transform)
	{
		super(init);
		// Neither value is checked for null; write, equals and hashCode dereference both.
		_source = source;
		_transform = transform;
	}

    /**
	 * Writes the transformed result of _source to assembler
	 */
	@Override public void write(DataSourceAssembler assembler) throws OutOfDataError
	{
		try
		{
			assembler.write(_transform.transform(assembler.getValue(_source)));
		}
		catch (TransformationException e)
		{
			// write declares only OutOfDataError, so a transform failure is rethrown as one with
			// the original exception as its cause.
			OutOfDataError err = new OutOfDataError(e.getMessage());
			err.initCause(e);
			throw err;
		}
	}

	/**
	 * Calls replaceReferences on _source and if the result is not the same as _source then
	 * a new TransformedDataSource is returned wrapping the new instance, or null if _source
	 * was removed. If the returned DataSource is the same as _source then this instance is returned.
	 */
	@Override protected DataSource wrapChildReplacements(DataSourceReplacementContext context)
	{
		DataSource source = _source.replaceReferences(context);
		if (source == _source) return this;
		// A removed source removes this transform as well, instead of wrapping null.
		if (source == null) return null;
		return new TransformedDataSource(DataSourceInitializer.createCopyContext(this), source, _transform);
	}

	/**
	 * returns a collection (of 1 item) containing the member variable _source
	 */
	@Override public Collection<DataSource> getReferences() {return Collections.singleton(_source);}
	
	public Transform getTransformation() {return _transform;}
	public DataSource getTransformedSource() {return _source;}
	
	/**
	 * returns true if obj is an instance of this class and _transform is equal to the supplied 
	 * object's transform and _source is equal to the supplied object's source.
	 */
	@Override public boolean equals(Object obj)
	{
		if (obj == null) return false;
		if (obj == this) return true;
		// The class must match exactly, so subclasses never compare equal to this class.
		if (obj.getClass() != getClass()) return false;
		TransformedDataSource that = (TransformedDataSource)obj;
		return this._transform.equals(that._transform)
		&& this._source.equals(that._source);
	}
	
	/**
	 * Returns the exclusive OR of:
	 * 	getClass().getName().hashCode(),
	 * 	Integer.rotateLeft(_transform.hashCode(), 1) and
	 * 	Integer.rotateLeft(_source.hashCode(), 2)
	 * @return the value of that exclusive OR 
	 */
	@Override public int hashCode() {
		// The transform and source hashes are rotated by different amounts, so swapping their
		// values does not give the same hash.
		return getClass().getName().hashCode()^Integer.rotateLeft(_transform.hashCode(), 1)^Integer.rotateLeft(_source.hashCode(), 2);
	}
	
	/**
	 * Returns the result: 
	 * TextFactory.getText("TransformedDataSource.description", _transform.getName(), _source)
	 */
	@Override public String toString()
	{
		return TextFactory.getText("TransformedDataSource.description", _transform.getName(), _source);
	}

    private static final long serialVersionUID = 1779966202417767016L;
}

/*
 * Writes a value derived from a single child source: write fetches the child's value through
 * DataSourceAssembler.getValue, passes it through the Transform and hands the result to the
 * underlying assembler. A TransformationException is reported as an OutOfDataError. Reference
 * replacement is delegated to the child, and a new instance is built only when the child actually
 * changes. Equality and hashing depend on the exact class, the transform and the child.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.util.Collection;
import java.util.Collections;

/**
 * A DataSource that transforms the result of a base
 * DataSource into a value of a different form.
 */
@SuppressWarnings("unchecked")
public class TransformedDataSource<Implementation extends IDataSourceAssembler>
                          extends AbstractCompoundDataSource<Implementation>
	                      implements DataSource<Implementation>
{
    private final DataSource<Implementation> _source;
    private final Transform _transform;
    
    private static final long serialVersionUID = 1779966202417767016L;
    
    public TransformedDataSource(final DataSourceInitializer init,
                                 final DataSource source,
                                 final Transform transform)
    {
        super(init);
        
        _source = source;
        _transform = transform;
    }

    @Override
    public void write(final Implementation assembler) throws OutOfDataError
    {
        try
        {
            // The child is evaluated first and its value goes straight into the transform, so a
            // failure in either step stops the write before anything is written.
            assembler.getAssembler()
                     .write(_transform.transform(DataSourceAssembler.getValue(assembler, _source)));
        }
        catch(TransformationException te)
        {
            // write may only throw OutOfDataError, so the transform failure is wrapped; initCause
            // keeps the original exception and its stack trace reachable.
            final OutOfDataError ood = new OutOfDataError(te.getMessage());
            ood.initCause(te);
            
            throw ood;
        }
    }    

    /*
     * This implementation propagates replaceReferences calls to the child
     * components of the DataSource.
     */
    @Override
    protected DataSource wrapChildReplacements(final DataSourceReplacementContext replacements)
    {
        final DataSource replacement = _source.replaceReferences(replacements);
        // An identity check is enough: a child that made no replacement hands itself back, and
        // this instance is then reused.
        if (replacement == _source)
            return this;
        
        // A removed child means this source is removed too, so the null goes up to the caller.
        if (replacement == null)
            return null;
        
        // The transform is shared with the new instance, and only the child changes.
        return new TransformedDataSource<Implementation>(DataSourceInitializer.createCopyContext(this),
                                                         replacement, _transform);
    }
    
    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        return Collections.<DataSource<Implementation>>singleton(_source);
    }

    public Transform getTransformation()
    {
        return _transform;
    }

    public DataSource getTransformedSource()
    {
        return _source;
    }
    
    @Override
    public boolean equals(final Object obj)
    {
    	if (obj == null)
    		return false;
    	
    	if (obj == this)
    		return true;
    	
    	// The exact class must match, so a subclass instance never equals a plain
    	// TransformedDataSource.
    	if (obj.getClass() != getClass())
    		return false;
    	
    	final TransformedDataSource that = (TransformedDataSource)obj;
    	return _transform.equals(that._transform) &&
    		   _source.equals(that._source);
    }
    
    @Override
    public int hashCode()
    {
    	// The rotations keep the two parts from cancelling: if the transform and the source both
    	// hashed to h, a plain XOR would give h ^ h = 0, but rotating them by 1 and 2 bits keeps
    	// the result nonzero.
    	return getClass().getName().hashCode() ^
    		   Integer.rotateLeft(_transform.hashCode(), 1) ^
    		   Integer.rotateLeft(_source.hashCode(), 2);
    }
    
    @Override
    public String toString()
    {
        return TextFactory.getText("TransformedDataSource.description",
                                   new Object[] {
                                   _transform.getName(),
                                   _source });
    }
}

/*
 * Narrows the target chosen by FormFieldFilter to a fixed byte range inside the field value. The
 * range is an offset counted from the start of the value plus a length. The three constructors
 * mirror the three ways the parent can be given its value source: a variable name, a ParamID or a
 * VUStateDataSource. Each constructor rejects a negative offset or length. When the range does not
 * fit the field, mapFilter logs it and returns null, so the field is left unchanged.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.util.Coordinates1D;

public class FormFieldSubRangeValueFilter
    extends FormFieldFilter
{
    public
    FormFieldSubRangeValueFilter(
        final int            field_index,
        final String        field_name,
        final String       variable_name,
        final int              priority,
        final int                offset,
        final int                length)
    {
        super( field_index, field_name, variable_name, priority );
        // OR-ing the two values sets the sign bit if either is negative, so one test covers both.
        // Example: offset 3, length -1 gives a negative result and throws.
        if( ( offset | length ) < 0 ) {
            throw new IllegalArgumentException();
        }

        _offset = offset;
        _length = length;
    }

    public
    FormFieldSubRangeValueFilter(
        final int           field_index,
        final String       field_name,
        final ParamID     param_id,
        final int             priority,
        final int               offset,
        final int               length)
    {
        super( field_index, field_name, param_id, priority );
        if( ( offset | length ) < 0 ) {
            throw new IllegalArgumentException();
        }

        _offset = offset;
        _length = length;
    }

    public
    FormFieldSubRangeValueFilter(
        final int               field_index,
        final String           field_name,
        final VUStateDataSource      source,
        final int                  priority,
        final int                    offset,
        final int                    length)
    {
        super( field_index, field_name, source, priority );
        if( ( offset | length ) < 0 ) {
            throw new IllegalArgumentException();
        }

        _offset = offset;
        _length = length;
    }


    @Override
    public FilterTarget
    mapFilter(
        final HttpMessage    message)
    {
        // A null from the parent means the field was not matched, and it is passed straight
        // through.
        final FilterTarget     target = super.mapFilter( message );

        if( target == null ) {
            return target;
        }

        // Converts the field-relative offset into a message offset. Example: value at 200 with
        // length 30 and _offset 5 gives 205.
        final int    destination_offset = target._offset + _offset;

        // Compares the parent's value range with the requested range starting at
        // destination_offset with length _length. The mismatch is logged unconditionally, not only
        // under the filtration debug switch.
        if( ! Coordinates1D.canRangeContainRange(
            target._offset,
            target._length,
            destination_offset,
            _length) )
        {
            Debug.log.out(
                "FormFieldSubRangeValueFilter - attempted to filter subrange off=" + _offset + ", len=" + _length +
                " into field of dimensions off=" + target._offset + ", len="  + target._length
            );
            return null;
        }

        // Continuing the example, with _length 10 the target becomes offset 205, length 10.
        target._offset = destination_offset;
        target._length = _length;

        return target;
    }


    public int    getOffsetFromField()    { return _offset; }
    public int    getLengthOfFilter()     { return _length; }


    @Override
    public CharSequence
    getDescription()
    {
        return TextFactory.getText(
            "FormFieldSubRangeValueFilter.description",
            new Object [] {
                getFieldName(),
                BaseVUDataSource.suggestDataFieldDescriptionFor( this, isResultUrlEncoded() ),
                _offset,
                _length
            }
        );
    }


    /**
     * Both are relative to the field value, not to the message, and are never negative.
     */
    protected final int    _offset;
    protected final int    _length;


    private static final long serialVersionUID = 325302101286976894L;
}

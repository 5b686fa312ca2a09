package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** List Fields whose size can be determined without reference to state data
 *  such as a prior field's value or the contents of a runtime config file.
 */
public class ParsedListFieldData<F extends ParsedBinaryFieldData> 
    extends BaseParsedFieldData
    implements ParsedCompositeFieldData<F>, BinaryListFieldData<F>
{

    private final List<F> _fields;
    private final SanitizingTransform _whole_list_encoding;
    private final String _list_delimiter;
    
    public ParsedListFieldData(final ByteBuffer value, final int offset, List<F> fields, final SanitizingTransform whole_field_encoder, final String list_delimiter) {
        super( value, offset);
        // unmodifiableList wraps without copying, so changes made later to the caller's list are
        // visible through getChildren.
        _fields = Collections.unmodifiableList( fields);
        _whole_list_encoding = whole_field_encoder;
        _list_delimiter = list_delimiter;
        // Called last, once all fields are assigned, because it is passed this.
        validateChildren( this);
    }
    
    /** List fields by definition have children.
     */
    @Override
    public List<F> getChildren() {
        return _fields;
    }
    
    @Override
    public boolean isContentEqual( final FieldData field) {
        if ( !super.isContentEqual( field)) {
            return false;
        }
        
        // Make sure both lists have the same number of children.
        final ParsedListFieldData<?> that = (ParsedListFieldData<?>)field;
        // The same list instance is trivially equal, so the per-child comparison is skipped.
        if ( this._fields == that._fields) {
            return true;
        }
        
        if ( this._fields.size() != that._fields.size()) {
            return false;
        }
        
        // Compare each of the children for equality.
        final Iterator<F> selfit = _fields.iterator();
        final Iterator<? extends ParsedBinaryFieldData> otherit = that._fields.iterator();
        // The sizes are already equal, so the loop ends through the first branch once all pairs
        // match. Children are compared pairwise in order.
        for (;;) {
            
            if ( !selfit.hasNext()) {
                return !otherit.hasNext();
            }
            
            final F value = selfit.next();
            if ( !otherit.hasNext()) {
                return false;
            }
            
            final ParsedBinaryFieldData comp = otherit.next();
            if ( !value.isContentEqual( comp)) {
                return false;
            }
        }
    }
    
    @Override
    public SanitizingTransform getWholeFieldEncoding() {
        return _whole_list_encoding;
    }

    @Override
    public String getListDelimiter() {
        return _list_delimiter;
    }

}

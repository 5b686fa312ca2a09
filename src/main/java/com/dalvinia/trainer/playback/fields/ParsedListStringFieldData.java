package com.dalvinia.trainer.playback.fields;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** List Fields whose size can be determined without reference to state data
 *  such as a prior field's value or the contents of a runtime config file.
 */
public class ParsedListStringFieldData<F extends ParsedStringFieldData>
    extends BaseParsedStringFieldData
    implements ListFieldData<F>
{

    private final List<F> _fields;
    
    public ParsedListStringFieldData( final String value, final int offset, final List<F> fields) {
        super( value, offset);
        
        // Null entries are rejected up front, and the message reports the first null index. A null
        // list throws NullPointerException here.
        final int null_idx = fields.indexOf( null);
        if ( null_idx >= 0) {
            throw new IllegalArgumentException( "Null field at index " + null_idx);
        }
        
        // unmodifiableList wraps without copying, so changes made later to the caller's list are
        // visible through getChildren.
        _fields = Collections.unmodifiableList( fields);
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
        final ParsedListStringFieldData<?> that = (ParsedListStringFieldData<?>)field;
        // The same list instance is trivially equal.
        if ( this._fields == that._fields) {
            return true;
        }
        
        if ( this._fields.size() != that._fields.size()) {
            return false;
        }
        
        // Compare each of the children for equality.
        final Iterator<F> selfit = _fields.iterator();
        final Iterator<? extends ParsedStringFieldData> otherit = that._fields.iterator();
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
            
            final ParsedStringFieldData comp = otherit.next();
            if ( !value.isContentEqual( comp)) {
                return false;
            }
        }
    }

    @Override
    public String getListDelimiter() {
        // String lists always report no delimiter.
        return null;
    }
}

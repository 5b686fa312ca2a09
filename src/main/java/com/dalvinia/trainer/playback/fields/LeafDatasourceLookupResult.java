/*
 * Maps a single leaf field to one datasource. Only a lookup covering the field's whole value range
 * returns this result, and any narrower range counts as overlapped.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/** A result implementation for a leaf-node.  Designed to represent a mapping
    of a field from/to a datasource */
class LeafDatasourceLookupResult extends DatasourceLookupResult {
    private final DataSource _stored_result;
    private final BinaryValueFieldData _field_data;

    LeafDatasourceLookupResult (DataSource value, BinaryValueFieldData field_data) {
        this._stored_result = value;
        this._field_data = field_data;
    }
    @Override
    public DataSource getValue (boolean hideencoding) {
        // The hideencoding flag is ignored; the same stored source is always returned.
        return this._stored_result; // TODO - handle encoding...
    }
    @Override
    public DatasourceLookupResult getChild (int offset, int length) {
        // For a value of length 8, getChild(0,8) returns this, while getChild(0,4) or
        // getChild(2,6) return OVERLAPPED_RESULT.
        if (offset==0 && length == this._field_data.getValueLength()) {
            return this;
        }
        return OVERLAPPED_RESULT;
    }
    @Override
    public boolean equals (Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LeafDatasourceLookupResult)) {
            return false;
        }
        LeafDatasourceLookupResult that = (LeafDatasourceLookupResult)obj;
        // The source is compared by identity and the field data with equals; hashCode mirrors this
        // with identityHashCode.
        if (this._stored_result == that._stored_result && this._field_data.equals(that._field_data)) {
            return true;
        }
        return false;
    }
    @Override
    public int hashCode () {
        int hash = System.identityHashCode(this._stored_result);
        hash += Integer.rotateLeft (this._field_data.hashCode(), 10);
        // Mixing in the class name keeps these hashes apart from those of other result types.
        hash ^= this.getClass().getName().hashCode();
        return hash;
    }
}

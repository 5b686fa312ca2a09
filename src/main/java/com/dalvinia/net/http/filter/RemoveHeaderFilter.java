package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/**
 * Removes one HTTP header from a message by mapping its span in the header block and resolving it
 * to no bytes.
 */
public class RemoveHeaderFilter extends BaseFilter implements Serializable {
    public RemoveHeaderFilter(HeaderID header_id, int priority) {
        _header_id = header_id;
        _priority = priority;
    }
    public FilterTarget mapFilter(HttpMessage message) {
        HeaderSetMap msg_headers = message.getHeaders().getMap();
        // Only the single index returned here is targeted, so one filter removes one header
        // occurrence per message.
        int header_i = msg_headers.findHeaderIndex(_header_id);
        if (header_i == -1) {
            //  This message doesn't contain any headers of this type.
            return null;
        }
        FilterTarget filter_target = new FilterTarget();
        filter_target._offset = msg_headers.getHeaderStartIndex(header_i);
        filter_target._length = msg_headers.getHeaderLength(header_i);
        filter_target._filter = this;
        return filter_target;
    }
    public byte[] resolveFilter(HttpMessage message, UserState user_state, NetworkContext network_context,
                                FilterMap filters, FilterDataBuffer filter_data_buffer, FilterTarget target) {

        // An empty replacement over the mapped span deletes the header's bytes outright.
        return ByteArrayUtils.EMPTY_DATA;
    }
    public CharSequence getDescription() {
        return TextFactory.getText("RemoveHeaderFilter.description", new Object[]{_header_id});
    }
    /**
     * Lets the filter report whether a particular row in the data set is used by the filter.
     * @param data_set - row of data set information
     * @return true if the row is used by this filter.
     */
    public boolean isUsing(DataSet data_set) {
        // Removal takes no data, so no data set row is ever reported as used.
        return false;
    }
    public int getPriority() {
        return _priority;
    }
    public int getMessageSegment() {
        // Segment 1, unlike the URL filters' 0; the offsets from mapFilter come from the header
        // map rather than the request line.
        return 1;
    }
    /**
     * Gets the HTTP header that's been removed
     * @return the HTTP header that's been removed
     */
    public HeaderID getHeaderID() {
        return _header_id;
    }
    private final HeaderID _header_id;
    private int _priority;

    /**
     * Replaces the removed header with a null source.
     */
    public DataSource convertToDataSource(byte[] recorded_bytes, int replacement_start_index, int replacement_length) {
        return FixedValueSource.createNullSource();
    }
    private static final long serialVersionUID = -6084178254087824694L;
}

package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

/**
 * A filter that inserts the proxified URL prefix into the request line.
 * The prefix is "http://" followed by the value of the HOST header
 */
public class ProxifyStartLineFilter extends BaseFilter {
    /**
     * Returns which message segment that the filter targets
     * @see HttpMessage
     */
    public int getMessageSegment() {
        return 0; // start line segment
    }

    /**
     * Gets the priority of this filter
     * @see BaseFilter#getPriority();
     */
    public int getPriority() {
        return 70;
    }

    public FilterTarget mapFilter(HttpMessage message) {
        // The message must be an HttpRequest; the cast fails for any other kind.
        return new ProxificationTarget(this, (HttpRequest)message);
    }

    /**
     * Resolves filter's target data
     * @see HttpFilter#resolveFilter(HttpMessage, UserState, NetworkContext, FilterMap, FilterDataBuffer, FilterTarget)
     */
    public byte[] resolveFilter(HttpMessage message, UserState user, 
        NetworkContext network, FilterMap map, FilterDataBuffer buffer, 
        FilterTarget target) 
        throws OutOfDataError 
    {
        return ((ProxificationTarget)target).getValue(message, map, buffer);
    }

    public CharSequence getDescription() {
        return TextFactory.getText("ProxifyStartLineFilter.description");
    }

    static class ProxificationTarget extends FilterTarget {
        ProxificationTarget(ProxifyStartLineFilter filter, HttpRequest request) {
            _filter = filter;
            
            RequestLine rl = request.getRequestLine();
            _offset = rl.getUrlStart();
            // Zero length marks an insertion point at the URL start rather than a span of recorded
            // bytes.
            _length = 0;
            
            HeaderSet headers = request.getHeaders();
            int hosthdr = headers.findHeaderByID(HeaderID.HOST);
            _host_header_offset = headers.getHeaderValueStart(hosthdr);
            _host_header_length = headers.getHeaderValueLength(hosthdr);
        }
        
        byte[] getValue(HttpMessage request, FilterMap map, FilterDataBuffer buffer) {
            // init must run first, since it fills _prefix or _deferred_target from the filter map.
            init(request, map);
            // A null prefix after init means a non-constant filter rewrites the Host value, so its
            // resolved bytes are read from segment 1 at the matching target index on every call.
            if (_prefix != null)
                return _prefix;
            else
                return ByteArrayUtils.join(new byte[][] {
                    PROTOCOL_PREFIX, buffer.getData(1, _deferred_target)
                });
        }
        
        /**
         * Synchronized so only one thread fills the cached fields; once _initialized is set, later
         * calls return at once.
         */
        private synchronized void init(HttpMessage request, FilterMap map) {
            if (!_initialized) {
                FilterTarget targets[] = map.getFilterTargets(1);
                if (targets != null) {
                    for (int idx=0; idx<targets.length; ++idx) {
                        FilterTarget target = targets[idx];
                        // Only a target covering exactly the recorded Host value range counts; a
                        // filter on part of the value does not match.
                        if (target._offset == _host_header_offset &&
                            target._length == _host_header_length) {
                            _deferred_target = idx;
                            if (target._filter instanceof HeaderValueConstantFilter)
                                _prefix = ByteArrayUtils.join(new byte[][]{PROTOCOL_PREFIX, ((HeaderValueConstantFilter)target._filter).getValue()});
                            else if (target._filter instanceof HeaderValueFilter) {
                                // A HeaderValueFilter without a constant leaves _prefix null, so
                                // the value comes from the buffer.
                                byte[] value = ((HeaderValueFilter)target._filter).getConstant();
                                if (value != null)
                                    _prefix = ByteArrayUtils.join(new byte[][] {PROTOCOL_PREFIX, value});
                            }
                            _initialized = true;
                            return;
                        }
                    }
                }
                
                /* we fell through */
                HeaderSet headers = request.getHeaders();                
                // No filter targets the Host value, so the recorded bytes are used: an 11-byte
                // Host value gives a 7 + 11 = 18 byte prefix.
                _prefix = ByteArrayUtils.join(new byte[][] {PROTOCOL_PREFIX, 
                    ByteArrayUtils.copy(headers.peekBytes(), _host_header_offset, _host_header_length)});
                _initialized = true;
            }
        }
        
        private int _deferred_target = -1;
        private byte[] _prefix = null;
        private boolean _initialized = false;
        private final int _host_header_offset;
        private final int _host_header_length;        
        private static final byte PROTOCOL_PREFIX[] = "http://".getBytes();
    }

    private static final long serialVersionUID = -986057472204421711L;
}

/*
 * Drives HTTP authentication of one type, chosen by the HttpAuthenticationType given at
 * construction, for requests passing through a transaction interceptor. When a response carries
 * that type's challenge status code, reissueRequest scans the challenge headers, gets a state
 * factory from the registry, and returns a rewritten request to resend. Otherwise it returns null,
 * meaning nothing is resent. The current token provider in _auth_state is shared by
 * getAuthenticationToken and reissueRequest and is cleared by reset. Connection-based states run
 * their multi-step exchange through beginAuthentication and processToken. resendRequest rewrites
 * the request's data-source tree to swap in or insert the authentication header, and can drop the
 * body together with its Content-Length.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.TransactionInterceptor;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;

import java.nio.ByteBuffer;

public class AuthenticationInterceptor extends TransactionInterceptor {
    public AuthenticationInterceptor(HttpAssemblerAdapter assembler, HttpAuthenticationType type, AuthenticationStateRegistry registry) {
        super(assembler);
        if(type == null) { throw new NullPointerException("type"); }
        _type = type;
        if(registry == null) { throw new NullPointerException("registry"); }
        _registry = registry; 
    }

    @Override
    public void reset() {
        _auth_state = null;
    }
    
    public HttpAuthenticationType getType() {
        return _type;
    }
    
    /**
     * Returns the cached provider if one exists. Otherwise it asks the registry using the URL of
     * the assembler's current transaction, or a null URL when there is no transaction. A null
     * result from the registry is not cached, so the next call asks again.
     */
    public AuthenticationTokenProvider getAuthenticationToken() throws OutOfDataError {
        if(_auth_state != null) { return _auth_state; }
        DataSourceAssembler assembler = getDataSourceAssembler();
        HttpTransaction txn = assembler.getTransaction();
        DataSource url = null;
        if(txn != null) {
            url = txn.getRequestDataSource().getUrlSource();   
        }
        AuthenticationStateFactory authenticator = _registry.getState(url, assembler);
        if(authenticator == null) {
            return null;
        }
        _auth_state = authenticator.createTokenProvider(this);
        return _auth_state;
    }
    
    @Override
    protected RequestDataSource reissueRequest(RequestDataSource request, HttpResponse response) throws OutOfDataError, AuthenticationException {
        // A status other than the challenge code means no challenge for this type. A
        // connection-based state is told about the response and kept; any other state is dropped.
        // Returning null means nothing is resent.
        if(response.getStatusLine().getStatusCode() != _type.response_status_code) {
            //reset the authentication state
            if(_auth_state instanceof ConnectionAuthenticationState) {
                ((ConnectionAuthenticationState)_auth_state).handleResponseWithoutAuthentication(response);
            } else {
                _auth_state = null;
            }
            return null;
        }
        HeaderSet headers = response.getHeaders();
        // Raw header bytes. Scheme names are matched against them at each header value's start
        // offset.
        final byte[] hdrcontent = headers.peekBytes();
        DataSourceAssembler assembler = getDataSourceAssembler();  
        // Runs at most two passes. The second pass starts only after _auth_state is cleared at the
        // bottom. With a null state every path there either returns a resend or ends the scan, so
        // the loop always terminates.
        for(;;) {            
            int hdridx = -1;        
            boolean find_specific_method = (_auth_state != null);
            for(;;) {
                // Feeding the last index back in walks the challenge headers one by one, starting
                // from -1. A negative result ends the scan.
                hdridx = headers.findHeaderByID(_type.response_header, hdridx);
                if(hdridx < 0) { break; }
                //find the header that corresponds to the _scheme object
                int content_index = headers.getHeaderValueStart(hdridx); 
                if(_auth_state == null) {
                    //authentication is fresh just starting
                    boolean update_auth_state = false;
                    // A fresh start: the registry may build a state from this particular header.
                    // The first header that yields one wins. A connection-based state begins its
                    // handshake at once; any other state resends with its token and keeps the body
                    // (false).
                    AuthenticationStateFactory authenticator = _registry.createState(request.getUrlSource(), assembler, response, hdridx);
                    if(authenticator != null) {
                        _auth_state = authenticator.createTokenProvider(this);
                        if(_auth_state instanceof ConnectionAuthenticationState) {
                            return ((ConnectionAuthenticationState)_auth_state).beginAuthentication(request, assembler);
                        }
                        update_auth_state = true;
                    }
                    if(update_auth_state) {
                        return resendRequest(request, _auth_state, false);
                    }
                    //else - no state was created for this header, so keep looking
                } else {
                    //ongoing authentication
                    //check whether the authentication header belongs to this scheme
                    byte[] name = _auth_state.getScheme().peekNameBytes();
                    // A case-insensitive prefix match on the header value. For example, a state
                    // named "NTLM" matches both "NTLM TlRM..." and "ntlm".
                    if(ByteArrayUtils.startsWithIgnoreCase(hdrcontent, content_index, name)) {
                        if(_auth_state instanceof ConnectionAuthenticationState) {
                            ConnectionAuthenticationState constate = (ConnectionAuthenticationState)_auth_state;
                            //pass on the token so that the authentication such as NTLM can continue or be completed
                            ByteBuffer token = getToken(headers, hdridx, name); //possibly null, the header may carry only the scheme name
                            if(token != null) {
                                RequestDataSource resend = constate.processToken(request, token, assembler);
                                if(resend != null) {
                                    return resend;
                                }
                            }
                            // Reached when there was no token or processToken produced no resend.
                            // A completed exchange that is challenged again starts a new
                            // handshake.
                            if(constate.isAuthenticationComplete()) {
                                return constate.beginAuthentication(request, assembler);
                            }
                        }
                        //authentication failed so restart looking for an alternate state
                        AuthenticationStateFactory authenticator = _registry.refreshRejectedState(_auth_state.getFactory(), response); 
                        if(authenticator != null) {
                            _auth_state = authenticator.createTokenProvider(this);
                            if(_auth_state instanceof ConnectionAuthenticationState) {
                                return ((ConnectionAuthenticationState)_auth_state).beginAuthentication(request, assembler);
                            }
                            return resendRequest(request, _auth_state, false);
                        }
                        // No alternative exists. With the state cleared, the remaining headers
                        // after this one are handled as a fresh start by the same inner loop.
                        _auth_state = null;
                        find_specific_method = false;
                        continue;
                    }
                    //else - not an authentication state we are currently using so keep looking
                }
            }
            // No header matched the current scheme. The state is forgotten and every header is
            // rescanned from the first as a fresh start.
            if(find_specific_method) {
                _auth_state = null;
            }
            if(!find_specific_method) {
                //there is no alternate authentication method available so return the error code to the browser
                return null;
            }
            //else - we intentionally forgot the previous state, now try again
        }
    }
    
    /**
     * Example: the value "NTLM abc" with name "NTLM" gives nameend = start+4 and contentend =
     * start+8. The difference is 4, the byte at nameend is a space, and the token is "abc"
     * (start+5, length 3). Both "NTLM" and "NTLM " give null. The buffer wraps the header byte
     * array without copying it.
     */
    private static ByteBuffer getToken(final HeaderSet headers, final int headerindex, final byte[] name) {
        final byte[] content = headers.peekBytes();
        final int content_start = headers.getHeaderValueStart(headerindex);
        int nameend = content_start+name.length;
        int contentend = content_start+headers.getHeaderValueLength(headerindex);
        if(contentend-nameend <= 1) {
            return null;  //a token should be at least one character long
        }
        
        if(content[nameend] != ' ') {
            return null;  //a token will have a space between the name and the token data
        }
        nameend += 1;
        return ByteBuffer.wrap(content, nameend, contentend-nameend);
    }
    
    /**
     * Shared replacement sources for a bodyless resend: an empty body, and the single ASCII digit
     * '0' as the Content-Length value. Both are built once in a context authored by Authenticator.
     */
    static final ConstantDataSource NO_BODY;
    static final ConstantDataSource NO_BODY_LENGTH;
    static {
        DataSourceInitializer dynamicsources = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
        NO_BODY = new ByteArrayDataSource<>(dynamicsources, ByteArrayUtils.EMPTY_DATA);
        NO_BODY_LENGTH = new ByteArrayDataSource<>(dynamicsources, new byte[] { (byte)'0' });
    }
    
    private static boolean isEmpty(DataSource source) {
        // Only a ConstantDataSource of length zero counts as empty. Any other kind of source is
        // treated as non-empty, so body removal goes ahead.
        if(source instanceof ConstantDataSource) {
            ConstantDataSource csource = (ConstantDataSource)source;
            if(csource.getLength() == 0) {
                return true;
            }
        }
        return false;
    }
    
    public RequestDataSource resendRequest(RequestDataSource request, final AuthenticationTokenProvider token, final boolean removebody) {
        final DataSource oldheaders = request.getHeaderSource();
        final DataSource oldbody = request.getBodySource();
        // The body is replaced only when removal is requested and the body is not already empty.
        // For example, removebody=true with an empty constant body leaves the body and
        // Content-Length untouched.
        final boolean mustchangebody = removebody && !isEmpty(oldbody);
        DataSourceReplacementContext context = new DataSourceReplacementContext(new DataSourceReplacementContext.PostChildReplacementFilter() {
            @Override
            public DataSource map(DataSource orig, DataSourceReplacementContext context) {
                // A Content-Length computed as the byte length of the old body becomes the
                // constant "0". Setting the flag records that no header-region patch is needed
                // later.
                if(mustchangebody && orig instanceof TransformedDataSource) {
                    TransformedDataSource tds = (TransformedDataSource)orig;
                    if( tds.getTransformedSource() == oldbody &&
                        tds.getTransformation() == ByteLengthTransform.INSTANCE) {
                        //because we are removing the request body, we need to change the content length transform
                        _content_length_updated = true;
                        return NO_BODY_LENGTH;
                    }
                }
                // Only an authentication header of this interceptor's type is affected. It gets
                // the new token, or is removed when token is null. A header of the other type is
                // kept as it is.
                if(orig instanceof AuthenticationDataSource) {
                    AuthenticationDataSource authsource = (AuthenticationDataSource)orig;
                    if(_type != authsource.getAuthenticationType()) {
                        return orig;
                    }
                    _auth_header_changed = true;
                    if(token == null) {
                        return null;
                    }
                    return new AuthenticationDataSource(authsource, token);
                }
                return orig;
            }
            
            // True when the body is being removed but no length transform of the old body was
            // found to replace.
            private boolean needToUpdateContentLength() {
                if(mustchangebody) {
                    if(!_content_length_updated) {
                        return true;
                    }
                }
                return false;
            }
            
            // False only when the authentication header was already replaced and no Content-Length
            // patch is pending. For example, with removebody false and an existing header this
            // returns false; with no existing header it returns true so that one is inserted.
            private boolean needToModifyHeaders() {
                if(_auth_header_changed) {
                    if(!needToUpdateContentLength()) {
                        //we didn't need to modify the headers because the only one we had to change was the authentication header
                        //and we have already replaced that header
                        return false;
                    }
                }
                return true;
            }

            @Override
            public DataSource finishReplacement(CompoundDataSource orig, DataSource childrenreplaced, DataSourceReplacementContext context) {
                // Uses the flags set by map on the header's children, so it relies on those
                // children having been visited before the header source itself is finished.
                if(orig == oldheaders && needToModifyHeaders()) {
                    DataSourceInitializer insertcontext = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
                    AuthenticationDataSource insertion = null;
                    if(!_auth_header_changed) {
                        insertion = new AuthenticationDataSource(insertcontext, _type, token);
                    }
                    if(childrenreplaced instanceof PartitionableDataSource) {
                        PartitionableDataSource newheaders = (PartitionableDataSource)childrenreplaced;
                        
                        if(needToUpdateContentLength()) {
                            // The recorded message headers supply the offset and length of each
                            // Content-Length value, and each one is replaced with "0" in the new
                            // header source. A failed replacement is logged and that header is
                            // left as it was.
                            HeaderSet recheaders = getAssembler().getMessage().getHeaders();
                            for(int hdridx = recheaders.findHeaderByID(HeaderID.CONTENT_LENGTH); hdridx >= 0; 
                                hdridx = recheaders.findHeaderByID(HeaderID.CONTENT_LENGTH, hdridx)) {
                                try {
                                    newheaders = newheaders.replaceRegion(  recheaders.getHeaderValueStart(hdridx), 
                                                                            recheaders.getHeaderValueLength(hdridx), 
                                                                            NO_BODY_LENGTH, 
                                                                            DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
                                } catch(DataSourceReplacementException dsre) {
                                    Debug.log.out("AuthenticationInterceptor.resendRequest - unable to update content length for bodyless request", dsre);
                                }
                            }
                        }
                        
                        if(insertion != null) {
                            // The new authentication header is inserted at offset 0, ahead of
                            // every existing header.
                            newheaders = newheaders.replaceRegion(0, 0, insertion, DataSourceReplacementConflictHandler.INSERT_BEFORE);
                        }
                        return newheaders;
                    }
                    if(insertion != null) {
                        // For headers that cannot be partitioned, the new header is prepended by
                        // concatenation; this branch applies no Content-Length patch.
                        childrenreplaced = new ConcatenatingDataSource<>(insertcontext, insertion, childrenreplaced);
                    }
                }
                return childrenreplaced;
            }
            private boolean _auth_header_changed = false;
            private boolean _content_length_updated = false;
        }, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null);
        // The body swap is registered before replaceReferences runs, so it happens in the same
        // pass that rewrites the headers.
        if(mustchangebody) {
            //put no body into the request
            context.substitueReplacement(request.getBodySource(), NO_BODY);
        }
        return (RequestDataSource)request.replaceReferences(context);
    }
    
    //PROPERTIES:
    protected final HttpAuthenticationType _type;
    private final AuthenticationStateRegistry _registry;
    /**
     * The provider of the authentication currently in progress, or null when none is running.
     */
    private AuthenticationTokenProvider _auth_state;
}

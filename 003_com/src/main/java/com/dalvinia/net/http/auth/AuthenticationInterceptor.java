/*
 * Replays HTTP authentication for one authentication type during playback. When a response carries
 * this type's challenge status, reissueRequest walks the response's challenge headers and uses the
 * AuthenticationStateRegistry to create, refresh or drop a token provider. It then returns a
 * rebuilt request, or null to keep the response as it is. The chosen provider stays in mAuthState
 * across transactions until reset() or a rejection clears it, and getAuthenticationToken hands it
 * out for later requests. resendRequest does the rebuilding by swapping authentication header
 * sources in the request's data-source tree, and can also strip the body and set Content-Length to
 * 0.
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
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.nio.ByteBuffer;

public class AuthenticationInterceptor extends TransactionInterceptor
{
    /**
     * Both constants share one initializer context authored by the authenticator: NO_BODY is a
     * zero-length body and NO_BODY_LENGTH is the single ASCII digit 0, used as a Content-Length
     * value.
     */
    static
    {
        final DataSourceInitializer context =
            DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
        NO_BODY = new ByteArrayDataSource(context, ByteArrayUtils.EMPTY_DATA);
        NO_BODY_LENGTH = new ByteArrayDataSource(context, new byte[] { '0' });
    }
    
    static final ConstantDataSource NO_BODY;
    static final ConstantDataSource NO_BODY_LENGTH;
    
    /**
     * Rejects a null type or registry at once, because reissueRequest and getAuthenticationToken
     * dereference both without further checks.
     */
    public AuthenticationInterceptor(final HttpAssemblerAdapter assembler,
        final HttpAuthenticationType type, final AuthenticationStateRegistry registry)
    {
        super(assembler);
        if (type == null)
            throw new NullPointerException("type");
        _type = type;
        
        if (registry == null)
            throw new NullPointerException("registry");
        mRegistry = registry;
    }
    
    /**
     * Drops the cached token provider, so the next getAuthenticationToken call or challenge starts
     * again from the registry.
     */
    @Override
    public void reset()
    {
        mAuthState = null;
    }
    
    public HttpAuthenticationType getType()
    {
        return _type;
    }
    
    /**
     * Returns the cached provider when there is one. Otherwise it asks the registry for state
     * matching the URL of the request now being assembled (null when no transaction exists) and
     * caches the provider built from it. A null factory gives null and nothing is cached, so the
     * registry is asked again on the next call.
     */
    public AuthenticationTokenProvider getAuthenticationToken() throws OutOfDataError
    {
        if (mAuthState != null)
            return mAuthState;
        
        final DataSourceAssembler assembler = getDataSourceAssembler();
        final HttpTransaction txn = assembler.getTransaction();
        final UrlDataSource urls;
        if (txn != null)
            urls = txn.getRequestDataSource().getUrlSource();
        else
            urls = null;
        
        final AuthenticationStateFactory factory = mRegistry.getState(urls, assembler);
        if (factory == null)
            return null;
        
        mAuthState = factory.createTokenProvider(this);
        return mAuthState;
    }
    
    @Override
    protected RequestDataSource reissueRequest(final RequestDataSource source,
        final HttpResponse response) throws OutOfDataError, AuthenticationException
    {
        // A response without the challenge status ends the exchange with no reissue. A
        // connection-based state is told about the response and kept, while any other state is
        // discarded so the next request starts over.
        if (response.getStatusLine().getStatusCode() != _type.response_status_code)
        {
            if (mAuthState instanceof ConnectionAuthenticationState)
                ((ConnectionAuthenticationState)mAuthState).handleResponseWithoutAuthentication(response);
            else
                mAuthState = null;
            return null;
        }
        
        final HeaderSet headers = response.getHeaders();
        final byte[] data = headers.peekBytes();
        int index = -1;
        final DataSourceAssembler assembler = getDataSourceAssembler();
        // Each pass finds the next challenge header after index, starting from -1 so the first
        // match counts; continue therefore moves on to the next challenge header.
        while ((index = headers.findHeaderByID(_type.response_header, index)) >= 0)
        {
            final int valueStart = headers.getHeaderValueStart(index);
            
            // With a live state, only challenges whose value starts with the same scheme name
            // (case-insensitive) are considered, and all others are skipped.
            if (mAuthState != null)
            {
                final byte[] scheme = mAuthState.getScheme().peekNameBytes();
                if (!ByteArrayUtils.startsWithIgnoreCase(data, valueStart, scheme))
                    continue;
                
                if (mAuthState instanceof ConnectionAuthenticationState)
                {
                    final ConnectionAuthenticationState connState = (ConnectionAuthenticationState)mAuthState;
                
                    // For a connection-based scheme, a token after the scheme name may continue
                    // the handshake, and a non-null reissue from processToken is returned
                    // directly.
                    final ByteBuffer token = getToken(headers, index, scheme);
                    if (token != null)
                    {
                        final RequestDataSource reissue = connState.processToken(source, token, assembler);
                        if (reissue != null)
                            return reissue;
                    }
                    
                    // When no token reply was produced and the handshake had already completed, it
                    // restarts on the same state.
                    if (connState.isAuthenticationComplete())
                        return connState.beginAuthentication(source, assembler);
                }
                
                // Otherwise the current factory counts as rejected, and the registry may supply a
                // replacement, which is either started (connection-based) or sent as a plain
                // header resend. With no replacement the state is cleared and the loop continues,
                // so later challenge headers take the no-state path below; the current header is
                // not retried.
                final AuthenticationStateFactory factory =
                    mRegistry.refreshRejectedState(mAuthState.getFactory(), response);
                if (factory != null)
                {
                    mAuthState = factory.createTokenProvider(this);
                    if (mAuthState instanceof ConnectionAuthenticationState)
                    {
                        final ConnectionAuthenticationState connState = (ConnectionAuthenticationState)mAuthState;
                        return connState.beginAuthentication(source, assembler);
                    }
                    else
                    {
                        return resendRequest(source, mAuthState, false);
                    }
                }
                else
                {
                    mAuthState = null;
                    continue;
                }
            }
            
            // Without a state, the registry builds one from this particular challenge header. A
            // null factory means the header can't be used, and the next one is tried.
            final AuthenticationStateFactory factory =
                mRegistry.createState(source.getUrlSource(), assembler, response, index);
            if (factory == null)
                continue;
            
            mAuthState = factory.createTokenProvider(this);
            if (mAuthState instanceof ConnectionAuthenticationState)
            {
                final ConnectionAuthenticationState connState = (ConnectionAuthenticationState)mAuthState;
                return connState.beginAuthentication(source, assembler);
            }
            else
            {
                return resendRequest(source, mAuthState, false);
            }
        }
        
        // No challenge header led to a reissue, so the challenge response stands.
        return null;
    }
    
    /**
     * Example: value "NTLM abc" at offset s with scheme "NTLM" gives tokenStart s+4 and end s+8.
     * The distance 4 is over 1 and data[s+4] is a space, so the buffer wraps the 3 bytes "abc"
     * without copying them. "NTLM", "NTLM " or a value where a non-space follows the scheme yields
     * null.
     */
    private static ByteBuffer getToken(final HeaderSet headers, final int index,
        final byte[] scheme)
    {
        final byte[] data = headers.peekBytes();
        final int start = headers.getHeaderValueStart(index);
        final int tokenStart = start + scheme.length;
        final int end = start + headers.getHeaderValueLength(index);
        if (end - tokenStart <= 1)
            return null;
        
        if (data[tokenStart] != ' ')
            return null;
        
        return ByteBuffer.wrap(data, tokenStart + 1, end - tokenStart - 1);
    }
    
    /**
     * Only a constant source of length zero counts as empty; any other source counts as non-empty,
     * whatever it would produce.
     */
    private static boolean isEmpty(final DataSource src)
    {
        return src instanceof ConstantDataSource &&
            ((ConstantDataSource)src).getLength() == 0;
    }
    
    /**
     * Rebuilds the request by walking its data-source tree with a replacement context. Existing
     * authentication headers of this type get the new provider, and a missing one is inserted at
     * the front of the headers. With forceNoBody, a non-empty body becomes NO_BODY and its
     * Content-Length becomes 0. A null authentication removes this type's existing header sources.
     */
    public RequestDataSource resendRequest(final RequestDataSource source,
        final AuthenticationTokenProvider authentication, final boolean forceNoBody)
    {
        final DataSource oldHeaders = source.getHeaderSource();
        final DataSource oldBody = source.getBodySource();
        // Stripping happens only when it is asked for and the body is not already a zero-length
        // constant; an empty body keeps its own Content-Length.
        final boolean mustChangeBody = forceNoBody && !isEmpty(oldBody);
        
        final DataSourceReplacementContext context =
            new DataSourceReplacementContext(
                new DataSourceReplacementContext.PostChildReplacementFilter()
                {
                    @Override
                    public DataSource map(final DataSource src, final DataSourceReplacementContext context)
                    {
                        // A Content-Length computed by a byte-length transform over the old body
                        // is swapped for the literal 0, and the flag records that no region patch
                        // is needed later.
                        if (mustChangeBody && src instanceof TransformedDataSource)
                        {
                            final TransformedDataSource transformSrc = (TransformedDataSource)src;
                            if (transformSrc.getTransformedSource() == oldBody &&
                                transformSrc.getTransformation() == ByteLengthTransform.INSTANCE)
                            {
                                mContentLengthUpdated = true;
                                return NO_BODY_LENGTH;
                            }
                        }
                        // Authentication headers of another type pass through unchanged. For this
                        // type, the flag records that an existing header was found, so none is
                        // inserted later. A null provider removes the header; otherwise it is
                        // rebuilt around the new provider.
                        if (src instanceof AuthenticationDataSource)
                        {
                            final AuthenticationDataSource authSrc = (AuthenticationDataSource)src;
                            if (_type != authSrc.getAuthenticationType())
                                return src;
                            
                            mAuthHeaderChanged = true;
                            if (authentication == null)
                                return null;
                            return new AuthenticationDataSource(authSrc, authentication);
                        }
                        
                        return src;
                    }
                    
                    // True when the body is being dropped but map found no computed
                    // Content-Length, so the literal header values must be patched instead.
                    private boolean needToUpdateContentLength()
                    {
                        return mustChangeBody && !mContentLengthUpdated;
                    }
                    
                    private boolean needToModifyHeaders()
                    {
                        return !mAuthHeaderChanged || needToUpdateContentLength();
                    }
                    
                    @Override
                    public DataSource finishReplacement(final CompoundDataSource src,
                        final DataSource replacement, final DataSourceReplacementContext context)
                    {
                        // Only the request's original header source is edited here, using the
                        // flags that map set while visiting the sources.
                        if (src == oldHeaders && needToModifyHeaders())
                        {
                            final DataSourceInitializer ctx =
                                DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
                            AuthenticationDataSource authHeader = null;
                            if (!mAuthHeaderChanged)
                            {
                                authHeader =
                                    new AuthenticationDataSource(ctx, _type, authentication);
                            }
                            // A partitionable header block is patched in place. Each
                            // Content-Length value region, located through the assembler's current
                            // message headers, is replaced by 0, and a failed replacement leaves
                            // that value unchanged. The new auth header is then inserted at offset
                            // 0, ahead of everything else.
                            if (replacement instanceof PartitionableDataSource)
                            {
                                PartitionableDataSource consistentSrc = (PartitionableDataSource)replacement;
                                if (needToUpdateContentLength())
                                {
                                    final HeaderSet headers =
                                        getAssembler().getMessage().getHeaders();
                                    int index = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
                                    while (index >= 0)
                                    {
                                        try
                                        {
                                            consistentSrc = consistentSrc.replaceRegion(
                                                headers.getHeaderValueStart(index),
                                                headers.getHeaderValueLength(index),
                                                NO_BODY_LENGTH,
                                                DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
                                        }
                                        catch (DataSourceReplacementException e)
                                        {
                                            // Log and go on with the content length left unchanged
                                            Debug.log.out("AuthenticationInterceptor.resendRequest - unable to update content length for bodyless request", e);
                                        }
                                        // Searches past the current Content-Length header, so each
                                        // duplicate is patched and the loop ends when none remain.
                                        index = headers.findHeaderByID(HeaderID.CONTENT_LENGTH, index);
                                    }
                                }
                                if (authHeader != null)
                                {
                                    consistentSrc = consistentSrc.replaceRegion(0, 0, authHeader,
                                        DataSourceReplacementConflictHandler.INSERT_BEFORE);
                                }
                                return consistentSrc;
                            }
                            else if (authHeader != null)
                            {
                                // A block that can't be partitioned can only be prefixed with the
                                // auth header; Content-Length stays as it is on this path.
                                return new ConcatenatingDataSource(ctx,
                                    authHeader, replacement);
                            }
                        }
                        return replacement;
                    }
                    
                    // Each resendRequest call builds a new filter, so both flags start false every
                    // time.
                    private boolean mAuthHeaderChanged = false;
                    private boolean mContentLengthUpdated = false;
                },
                DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null);
        
        // The body is swapped by an explicit substitution in the context rather than through the
        // filter.
        if (mustChangeBody)
        {
            context.substitueReplacement(source.getBodySource(), NO_BODY);
        }
        
        return (RequestDataSource)source.replaceReferences(context);
    }
    
    /**
     * The token provider in use. It is set from registry factories and cleared by reset, by a
     * non-challenge response for non-connection states, or when the registry has no replacement
     * for a rejected one.
     */
    private AuthenticationTokenProvider mAuthState;
    private final AuthenticationStateRegistry mRegistry;
    protected final HttpAuthenticationType _type;
}

/*
 * Drives the authentication step for one challenge type, whose status code and challenge header
 * are taken from the type, for replayed HTTP transactions. reissueRequest inspects each response.
 * A non-challenge status lets a connection-based state see the response, or else drops the cached
 * state. A challenge picks or refreshes a token provider through the registry and returns a
 * rewritten request to send again. The cached provider in _auth_state is shared by
 * getAuthenticationToken, reissueRequest and reset, and reset clears it. resendRequest builds the
 * rewritten request by substituting or inserting the authentication header and, optionally,
 * blanking the body and its Content-Length.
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

/**
 * Handles authentication challenges of one {@link HttpAuthenticationType type} found in responses, and reissues
 * requests with authentication headers when needed. If there is a value in {@link #_auth_state}, the challenge is
 * handled with that token provider; otherwise a new authentication state is created from the registry.
 * <P>
 * If a {@link RequestDataSource} needs to be resent, it is returned from {@link #reissueRequest}; otherwise null
 * is returned and the current response is used as-is.
 */
public class AuthenticationInterceptor extends TransactionInterceptor
{
  /**
   * Both type and registry are required. A null for either throws NullPointerException naming the
   * argument, after the superclass has already been given the assembler.
   */
  public AuthenticationInterceptor(final HttpAssemblerAdapter assembler, final HttpAuthenticationType type, final AuthenticationStateRegistry registry)
  {
    super(assembler);
    if (type == null)
    {
      throw new NullPointerException("type");
    }
    this._type = type;
    if (registry == null)
    {
      throw new NullPointerException("registry");
    }
    this._registry = registry;
  }

  @Override
  public void reset()
  {
    this._auth_state = null;
  }

  public HttpAuthenticationType getType()
  {
    return this._type;
  }

  /**
   * Returns the cached token provider when there is one. Otherwise it asks the registry for a
   * factory keyed by the URL source of the current transaction's request, passing null when the
   * assembler has no transaction, and caches the provider that factory creates for this
   * interceptor. When the registry has no state it returns null and caches nothing, so a later
   * call asks again.
   */
  public AuthenticationTokenProvider getAuthenticationToken() throws OutOfDataError
  {
    if (this._auth_state != null) return this._auth_state;
    final DataSourceAssembler assembler = getDataSourceAssembler();
    final HttpTransaction txn = assembler.getTransaction();
    DataSource url = null;
    if (txn != null)
    {
      url = txn.getRequestDataSource().getUrlSource();
    }
    final AuthenticationStateFactory authenticator = this._registry.getState(url, assembler);
    if (authenticator == null) return null;
    this._auth_state = authenticator.createTokenProvider(this);
    return this._auth_state;
  }

  /**
   * Returns a request to send again, or null to keep the response. The outer loop runs at most
   * twice. The first pass looks only for challenge headers whose value starts with the cached
   * scheme's name; if none matches, the cached state is dropped and a second pass treats every
   * challenge header as new.
   */
  @Override
  protected RequestDataSource reissueRequest(final RequestDataSource request, final HttpResponse response) throws OutOfDataError,
          AuthenticationException
  {
    // A response without this type's challenge status ends the exchange: a connection-based state
    // is told about it and kept, and any other state is discarded so the next challenge starts
    // fresh.
    if (response.getStatusLine().getStatusCode() != this._type.response_status_code)
    {
      if (this._auth_state instanceof ConnectionAuthenticationState)
      {
        ((ConnectionAuthenticationState)this._auth_state).handleResponseWithoutAuthentication(response);
      }
      else
      {
        this._auth_state = null;
      }
      return null;
    }
    final HeaderSet headers = response.getHeaders();
    // Header offsets from the set index into this shared byte array, so scheme names are matched
    // in place without copying values.
    final byte[] hdrcontent = headers.peekBytes();
    final DataSourceAssembler assembler = getDataSourceAssembler();
    for (boolean find_specific_method; true; )
    {
      int hdridx = -1;
      find_specific_method = this._auth_state != null;
      // findHeaderByID resumes after hdridx, so each continue moves on to the next challenge
      // header of this type.
      while ((hdridx = headers.findHeaderByID(this._type.response_header, hdridx)) >= 0)
      {
        final int content_index = headers.getHeaderValueStart(hdridx);
        if (this._auth_state != null)
        {
          final byte[] name = this._auth_state.getScheme().peekNameBytes();
          // Case-insensitive prefix test, so a value beginning "basic realm" matches a scheme name
          // "Basic".
          if (!ByteArrayUtils.startsWithIgnoreCase(hdrcontent, content_index, name)) continue;
          if (this._auth_state instanceof ConnectionAuthenticationState)
          {
            final ConnectionAuthenticationState constate = (ConnectionAuthenticationState)this._auth_state;
            // A token after the scheme name continues the handshake. If processToken yields no
            // request and the handshake already counts as complete, it is started again for this
            // request.
            final ByteBuffer token = getToken(headers, hdridx, name);
            if (token != null)
            {
              final RequestDataSource resend = constate.processToken(request, token, assembler);
              if (resend != null) return resend;
            }
            if (constate.isAuthenticationComplete()) return constate.beginAuthentication(request, assembler);
          }
          // The cached state was answered with another challenge, so the registry may supply a
          // replacement factory to retry with.
          final AuthenticationStateFactory authenticator = this._registry.refreshRejectedState(this._auth_state.getFactory(), response);
          if (authenticator != null)
          {
            this._auth_state = authenticator.createTokenProvider(this);
            if (this._auth_state instanceof ConnectionAuthenticationState) return ((ConnectionAuthenticationState)this._auth_state).beginAuthentication(
      request, assembler);
            return resendRequest(request, this._auth_state, false);
          }
          // With no replacement the state is forgotten, and the remaining headers of this same
          // pass are handled as new challenges.
          this._auth_state = null;
          find_specific_method = false;
        } else
        {
          //  Create the token to use to authenticate the request with.
          final AuthenticationStateFactory authenticator = this._registry.createState(request.getUrlSource(), assembler, response, hdridx);
          // A header whose scheme the registry cannot handle is skipped in favour of the next one.
          if (authenticator == null) continue;
          this._auth_state = authenticator.createTokenProvider(this);
          if (this._auth_state instanceof ConnectionAuthenticationState)
          {
            //  Connection-based schemes start a handshake instead of resending directly.
            return ((ConnectionAuthenticationState)this._auth_state).beginAuthentication(request, assembler);
          }
          return resendRequest(request, this._auth_state, false);
        }
      }
      // Only a pass that began with a cached state is retried, now with the state cleared, which
      // bounds the loop to two passes.
      if (!find_specific_method) break;
      this._auth_state = null;
    }
    // No usable challenge header was found, so the challenge response is kept as it is.
    return null;
  }

  /**
   * Extracts the token that follows the scheme name and one space in the header value, as a view
   * on the header bytes. Example: the value "Scheme abc" with a 6-byte name starting at s gives
   * nameend s+6 and contentend s+10, a space at s+6, and a 3-byte buffer from s+7. A value with at
   * most one byte after the name, or with no space right after it, gives null.
   */
  private static ByteBuffer getToken(final HeaderSet headers, final int headerindex, final byte[] name)
  {
    final byte[] content = headers.peekBytes();
    final int content_start = headers.getHeaderValueStart(headerindex);
    int nameend = content_start + name.length;
    final int contentend = content_start + headers.getHeaderValueLength(
      headerindex);
    if ((contentend - nameend) <= 1) return null;

    if (content[nameend] != 0x20/*' '*/) return null;
    ++nameend;
    return ByteBuffer.wrap(content, nameend, (contentend - nameend));
  }

  /**
   * Only a zero-length ConstantDataSource counts as empty; any other source, null included, is
   * treated as a body that can be removed.
   */
  private static boolean isEmpty(final DataSource source)
  {
    return source instanceof ConstantDataSource && ((ConstantDataSource)source).getLength() == 0;
  }

  /**
   * Copies the request through a replacement pass. An existing authentication header of this type
   * gets the new token, or a new one is inserted at the start of the headers. With removebody set
   * and a non-empty body, the body becomes NO_BODY and its Content-Length becomes "0". A null
   * token replaces a matching existing header with null.
   */
  public RequestDataSource resendRequest(final RequestDataSource request, final AuthenticationTokenProvider token,
      final boolean removebody)
  {
    final DataSource oldheaders = request.getHeaderSource();
    final DataSource oldbody = request.getBodySource();
    final boolean mustchangebody = removebody && !isEmpty(oldbody);
    final DataSourceReplacementContext context = new DataSourceReplacementContext(
      new DataSourceReplacementContext.PostChildReplacementFilter()
    {
      // Set by map while children are visited and read by finishReplacement, which receives the
      // already-replaced children, so the flags tell it whether map already did the work.
      private boolean _auth_header_changed = false;
      private boolean _content_length_updated = false;

      @Override
      public DataSource map(final DataSource orig, final DataSourceReplacementContext context)
      {
        // A body length computed as a ByteLengthTransform of the old body is swapped for the
        // constant "0".
        if (mustchangebody && orig instanceof TransformedDataSource)
        {
          final TransformedDataSource tds = (TransformedDataSource)orig;
          if (tds.getTransformedSource() == oldbody && tds.getTransformation() == ByteLengthTransform.INSTANCE)
          {
            this._content_length_updated = true;
            return NO_BODY_LENGTH;
          }
        }
        if (orig instanceof AuthenticationDataSource)
        {
          final AuthenticationDataSource authsource = (AuthenticationDataSource)orig;
          // Authentication headers of another type, such as proxy rather than server, are left as
          // they are.
          if (_type != authsource.getAuthenticationType()) return orig;
          this._auth_header_changed = true;
          return token == null ? null : new AuthenticationDataSource(authsource, token);
        }
        return orig;
      }

      private boolean needToUpdateContentLength()
      {
        return mustchangebody && !this._content_length_updated;
      }

      private boolean needToModifyHeaders()
      {
        // Header work remains when no existing authentication header was replaced, or when a
        // Content-Length still needs zeroing.
        return !this._auth_header_changed || needToUpdateContentLength();
      }

      @Override
      public DataSource finishReplacement(final CompoundDataSource orig, DataSource childrenreplaced,
          final DataSourceReplacementContext context)
      {
        // Acts only on the request's original header source, and only when map left something
        // undone.
        if (orig == oldheaders && needToModifyHeaders())
        {
          final DataSourceInitializer insertcontext = DataSourceInitializer.createNewContext(
            AutomatedDataSourceAuthor.Authenticator);
          AuthenticationDataSource insertion = null;
          if (!this._auth_header_changed)
          {
            insertion = new AuthenticationDataSource(insertcontext, _type, token);
          }
          if (childrenreplaced instanceof PartitionableDataSource)
          {
            PartitionableDataSource newheaders = (PartitionableDataSource)childrenreplaced;
            if (needToUpdateContentLength())
            {
              // Regions come from the Content-Length values of the assembled message's headers and
              // are applied to the new header source. A failed replacement is logged, and that
              // header keeps its value.
              final HeaderSet recheaders = getAssembler().getMessage().getHeaders();
              //  Replace each Content-Length header value with a zero length.
              for (int hdridx = recheaders.findHeaderByID(HeaderID.CONTENT_LENGTH); hdridx >= 0; hdridx = recheaders.findHeaderByID(
                      HeaderID.CONTENT_LENGTH, hdridx))
              {
                try
                {
                  newheaders = newheaders.replaceRegion(
                          recheaders.getHeaderValueStart(hdridx), recheaders.getHeaderValueLength(hdridx), NO_BODY_LENGTH,
                          DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
                }
                catch (final DataSourceReplacementException dsre)
                {
                  Debug.log.out("AuthenticationInterceptor.resendRequest - unable to update content length for bodyless request",
                          dsre);
                }
              }
            }
            if (insertion != null)
            {
              // A zero-length region at offset 0 with INSERT_BEFORE places the new authentication
              // header ahead of all existing headers.
              newheaders = newheaders.replaceRegion(0, 0, insertion,
                DataSourceReplacementConflictHandler.INSERT_BEFORE);
            }
            return newheaders;
          }
          else if (insertion != null)
          {
            // A header source that is not partitionable gets the new header concatenated in front
            // instead; a pending Content-Length change is not applied on this path.
            childrenreplaced = new ConcatenatingDataSource<>(insertcontext, insertion, childrenreplaced);
          }
        }
        return childrenreplaced;
      }
    }, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null);
    // Registered before replaceReferences runs, so the body source itself is swapped during the
    // same pass.
    if (mustchangebody)
    {
      //  Replace the request body with an empty one.
      context.substitueReplacement(request.getBodySource(), NO_BODY);
    }
    return (RequestDataSource)request.replaceReferences(context);
  }

  /**
   * Shared by every instance: an empty body, and the one-byte value "0" used for Content-Length.
   */
  static final ConstantDataSource NO_BODY;
  static final ConstantDataSource NO_BODY_LENGTH;

  static
  {
    final DataSourceInitializer dynamicsources = DataSourceInitializer.createNewContext(
      AutomatedDataSourceAuthor.Authenticator);
    NO_BODY = new ByteArrayDataSource<>(dynamicsources, ByteArrayUtils.EMPTY_DATA);
    NO_BODY_LENGTH = new ByteArrayDataSource<>(dynamicsources, new byte[]
    {
      '0'
    });
  }

  //  Current authentication state, or null if none is in use.
  private AuthenticationTokenProvider _auth_state;
  private final AuthenticationStateRegistry _registry;
  /**
   * Supplies the challenge status code and response header this interceptor reacts to, and selects
   * which request authentication headers it rewrites.
   */
  protected final HttpAuthenticationType _type;
}

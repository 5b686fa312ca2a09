/*
 * Base for scheme-specific factories that pair an authentication scheme with the identity to
 * authenticate as, both required to be non-null, and that create a token provider for an
 * interceptor on demand.
 */
package com.dalvinia.net.http.auth;

public abstract class AuthenticationStateFactory
{
  public AuthenticationStateFactory(final HttpAuthenticationScheme scheme, final Identity id)
  {
    if (scheme == null)
    {
      throw new NullPointerException("scheme");
    }
    this._scheme = scheme;
    if (id == null)
    {
      throw new NullPointerException("id");
    }
    this._identity = id;
  }

  public HttpAuthenticationScheme getScheme()
  {
    return this._scheme;
  }

  public Identity getIdentity()
  {
    return this._identity;
  }

  /**
   * AuthenticationInterceptor calls this with itself each time it adopts a new state.
   */
  public abstract AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor);
  private final HttpAuthenticationScheme _scheme;
  private final Identity _identity;
}

/*
 * Base for registries that choose the authentication state factory for a URL or for a challenge,
 * and that replace a factory whose state was rejected. Subclasses implement these lookups and
 * reset, using the shared identity supplier.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

public abstract class AuthenticationStateRegistry
{
  protected AuthenticationStateRegistry(final IdentitySupplier<?> identities)
  {
    if (identities == null) throw new NullPointerException("identities");
    this._identities = identities;
  }

  public abstract void reset();

  public abstract AuthenticationStateFactory getState(DataSource urlsource, DataSourceAssembler assembler) throws OutOfDataError;

  public abstract AuthenticationStateFactory createState(final DataSource urlsource, final DataSourceAssembler assembler, final HttpResponse response,
          final int headerIndex) throws OutOfDataError;

  public abstract AuthenticationStateFactory refreshRejectedState(final AuthenticationStateFactory factory, final HttpResponse response) throws
          OutOfDataError;

  /**
   * Resolves the scheme named by the given challenge header. It returns null when the scheme is
   * not recognised or the supplier has no identity for it; otherwise it returns the scheme's own
   * factory for that identity.
   */
  protected AuthenticationStateFactory createState(final HttpResponse response, final int header) throws OutOfDataError
  {
    final HttpAuthenticationScheme scheme = HttpAuthenticationScheme.getScheme(response.getHeaders(), header);
    if (scheme == null) return null;
    return createState(this._identities.getIdentity(null, scheme, response), scheme);
  }

  protected AuthenticationStateFactory createState(final Identity id, final HttpAuthenticationScheme scheme) throws OutOfDataError
  {
    // A null identity or scheme yields null rather than a factory.
    return id == null || scheme == null ? null : scheme.createStateFactory(id);
  }

  protected final IdentitySupplier<?> _identities;
}

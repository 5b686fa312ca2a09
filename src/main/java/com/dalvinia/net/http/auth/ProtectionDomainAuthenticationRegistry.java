/*
 * Remembers which URL path prefixes demanded authentication and which state factory answered them,
 * so later requests under the same prefix get that factory before any challenge arrives. Prefixes
 * live in one list that is searched in order, and the first match wins. createState keeps more
 * specific paths ahead of the paths that enclose them and drops entries nested under a new path.
 * refreshRejectedState swaps or removes every entry that used a rejected factory.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ProtectionDomainAuthenticationRegistry extends
        AuthenticationStateRegistry {

  public ProtectionDomainAuthenticationRegistry(IdentitySupplier<?> identities) {
    super(identities);
  }

  @Override
  public void reset() {
    _domains.clear();
  }

  @Override
  public AuthenticationStateFactory getState(DataSource url,
          DataSourceAssembler assembler) throws OutOfDataError {
    // With no domains registered, the URL is not assembled at all.
    if (_domains.isEmpty()) {
      return null;
    }
    return getState(DataSourceAssembler.getValue(assembler, url));
  }

  /**
   * Returns the factory of the first domain whose path prefixes the URL, so list order decides
   * which of two overlapping domains applies; null if none match.
   */
  private AuthenticationStateFactory getState(ByteBuffer[] url) {
    AuthenticationStateFactory result = null;
    for (ProtectedDomain pd : _domains) {
      if (pd.isInDomain(url)) {
        result = pd._factory;
        break;
      }
    }
    if (DEBUG_PROGRESS) {
      Debug.log.out("ProtectionDomainAuthenticationRegistry - expect authentication for URL "
              + ByteBufferUtils.toString(url)
              + " " + result);
    }
    return result;
  }

  @Override
  public AuthenticationStateFactory createState(DataSource url,
          DataSourceAssembler assembler, HttpResponse response, int header) throws OutOfDataError {
    ByteBuffer[] urldata = DataSourceAssembler.getValue(assembler, url);

    /* If another thread is creating an authenticator for the same URL, attempt
     to reuse it to prevent having two separate authentication sequences going.
     */
    AuthenticationStateFactory authenticator = getState(urldata);
    HeaderSet headers = response.getHeaders();
    if (authenticator != null && ByteArrayUtils.startsWithIgnoreCase(
            headers.peekBytes(), headers.getHeaderValueStart(header),
            authenticator.getScheme().peekNameBytes())) {
      if (DEBUG_PROGRESS) {
        Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - discovered concurrently created authenticator for URL "
                + ByteBufferUtils.toString(urldata));
      }
      return authenticator;
    }

    // A null result means no state could be built from the challenge, and then nothing is
    // registered.
    authenticator = createState(response, header);
    if (authenticator == null) {
      return null;
    }
    // This trims the assembled URL buffers in place, e.g. "/app/docs/page.html?x=1" becomes the
    // domain "/app/docs/".
    reduceToLastFolder(urldata);
    ProtectedDomain freshdomain = new ProtectedDomain(
            ByteBufferUtils.toByteArray(urldata), authenticator);
    // Existing domains at or below the new path are removed, and an equal path counts as below, so
    // it is replaced. If the new path lies under an existing one, the iterator steps back so add
    // puts it just before that entry. Otherwise it goes at the end. With ["/app/"] and a new
    // "/app/docs/", the list becomes ["/app/docs/", "/app/"], so "/app/docs/x" finds the specific
    // factory first.
    ListIterator<ProtectedDomain> li = _domains.listIterator();
    while (li.hasNext()) {
      ProtectedDomain pd = li.next();
      if (pd.isSubDomainOf(freshdomain)) {
        li.remove();
      } else if (freshdomain.isSubDomainOf(pd)) {
        // Insert before the enclosing domain so the more specific path
        // is matched first.
        li.previous();
        break;
      }
    }
    li.add(freshdomain);
    if (DEBUG_PROGRESS) {
      Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - registering new protected zone "
              + freshdomain);
    }
    return authenticator;
  }

  /**
   * Once a '?' is found, that buffer's limit is cut at it and every later buffer is emptied by
   * setting its limit to its position. For example, ["/a/b?x", "=1"] becomes ["/a/b", ""].
   */
  private static void removeQuery(ByteBuffer[] path) {
    int query = -1;
    for (int b = 0; b < path.length; b++) {
      ByteBuffer bb = path[b];
      if (query >= 0) {
        bb.limit(bb.position());
      } else {
        query = ByteBufferUtils.positionOf((byte) '?', bb);
        if (query >= 0) {
          bb.limit(query);
        }
      }
    }
  }

  /**
   * After dropping the query, scans buffers from the end for the last '/', keeps everything
   * through that slash and empties later buffers. If no buffer contains '/', the path is left as
   * it is after query removal.
   */
  private static void reduceToLastFolder(ByteBuffer[] path) {
    removeQuery(path);
    for (int b = path.length - 1; b >= 0; b--) {
      ByteBuffer bb = path[b];
      int foldersep = ByteBufferUtils.lastPositionOf((byte) '/', bb);
      if (foldersep >= 0) {
        bb.limit(foldersep + 1);
        for (int later = b + 1; later < path.length; later++) {
          path[later].limit(path[later].position());
        }
        break;
      }
    }
  }

  @Override
  public AuthenticationStateFactory refreshRejectedState(
          AuthenticationStateFactory oldstate, HttpResponse response) throws OutOfDataError {
    // The identity supplier is asked for a replacement for the rejected identity, and a new
    // factory is built with the same scheme; every domain entry holding the old factory (compared
    // by reference) is then updated.
    HttpAuthenticationScheme scheme = oldstate.getScheme();
    AuthenticationStateFactory replacement = createState(
            _identities.processRejectedIdentity(oldstate.getIdentity(), null,
            scheme, response), scheme);


    ListIterator<ProtectedDomain> domaincache = _domains.listIterator();
    while (domaincache.hasNext()) {
      ProtectedDomain pd = domaincache.next();
      if (pd._factory != oldstate) {
        continue;
      }
      if (replacement == null) {
        domaincache.remove();
      } else {
        // Entries are immutable, so a new one keeps the old path but points to the replacement
        // factory.
        domaincache.set(new ProtectedDomain(pd._protected_path, replacement));
      }
    }

    return replacement;
  }

  /**
   * Pairs a path prefix, as raw bytes, with the factory used for URLs starting with it.
   */
  static class ProtectedDomain {

    final byte[] _protected_path;
    final AuthenticationStateFactory _factory;

    ProtectedDomain(byte[] protectedpath, AuthenticationStateFactory factory) {
      _protected_path = protectedpath;
      _factory = factory;
    }

    public boolean isInDomain(ByteBuffer[] url) {
      return ByteBufferUtils.startsWith(url, _protected_path);
    }

    /**
     * Plain byte-prefix test, so a path counts as a subdomain of an equal path too.
     */
    public boolean isSubDomainOf(ProtectedDomain other) {
      return ByteArrayUtils.startsWith(_protected_path, 0,
              other._protected_path);
    }

    @Override
    public String toString() {
      return new String(_protected_path) + ": " + _factory;
    }
  }
  private final List<ProtectedDomain> _domains
          = new ArrayList<ProtectedDomain>();
  /**
   * Read from the debug properties when the class loads; being a non-final public field, it can be
   * changed at runtime.
   */
  public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState(
          "ProtectionDomainAuthentication.debug_progress");
}

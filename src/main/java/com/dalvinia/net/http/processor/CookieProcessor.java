/*
 * Builds a Set-Cookie header line from a configured data source and stores the resulting cookie in
 * the virtual user's cookie jar while a transaction is processed. processTransaction resolves the
 * source through the caller's assembler and parses the bytes against the request's host.
 * replaceReferences keeps the same instance when the source is unchanged and otherwise returns a
 * shallow clone holding the new source, which getDependencies then reports as the single
 * dependency.
 */
package com.dalvinia.net.http.processor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.TransactionLocalUserState;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/** Add a Set-Cookie HttpResponseHeader line to the cookie jar.
*/
public class CookieProcessor extends BaseActor implements TransactionProcessor, Serializable {
	/** Creates CookieProcessor that parses its Set-cookie line with a specified DataSource. */
	public CookieProcessor(DataSource cookie, int priority) {
		// Rejecting null here means every other method can dereference _cookie without checks.
		if (cookie == null)
      throw new NullPointerException( "cookie" );
		_cookie = cookie;
		_priority = priority;
	}

  public boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState userstate, ServerConnectionHandler handler, VirtualUser user, DataSourceAssembler assembler) {
    DataSourceAssembler transaction_assembler;
    try {
      transaction_assembler = new DataSourceAssembler( new TransactionLocalUserState( userstate, response ), txn );
      // The value is resolved through the assembler passed by the caller, so the cookie text can
      // depend on the current transaction and user data.
      byte[] set_cookie_line = DataSourceAssembler.getValueAsByteArray( assembler, _cookie );
      // The whole line is parsed (offset 0, full length) together with the request's host bytes.
      userstate.getCookieJar().parseSetCookieHeader( set_cookie_line, 0, set_cookie_line.length, txn.getRequest().getHeaders().getHostBytes() );
    } catch ( OutOfDataError e ) {
      // Running out of data for the source becomes an unchecked failure whose message carries the
      // source's description.
      throw new RuntimeException( "CookieProcessor failed to generate cookie: " + _cookie.toString(), e );
    }
    // Always returns false, whereas PageRefreshProcessor returns true only after it has scheduled
    // a refresh.
    return false;
  }

	public DataSource getDataSource() {
		return _cookie;
	}

	public int getPriorityClass() {
		return _priority;
	}

  public boolean requiresContent() {
    return false;
  }

	public CharSequence getDescription() {
		return TextFactory.getText("CookieProcessor.description", new Object[]{_cookie.toString()});
	}

  public Set<DataSource<Http>> getDependencies() {
    return Collections.singleton( _cookie );
  }

	public Object clone() {
    try {
      return super.clone();
    } catch ( CloneNotSupportedException e ) {
      throw new RuntimeException( e );
    }
	}

  public Actor replaceReferences( DataSourceReplacementContext references ) {
    DataSource ds = _cookie.replaceReferences( references );
    if ( ds == _cookie )
      return this;
    else {
      // Object.clone copies the tag and priority, and only the clone receives the replaced source,
      // so this instance stays unchanged.
      CookieProcessor result = (CookieProcessor) this.clone();
      result._cookie = ds;
      return result;
    }
	}


  public String getTag() {
    return _tag;
  }


  public void setTag( String tag ) {
    _tag = tag;
  }


  private String _tag = null;
	private DataSource<Http> _cookie;
	/**
	 * The only constructor always overwrites this initial value.
	 */
	private int _priority = 3;
  private static final long serialVersionUID = 8035630442943967967L;
}

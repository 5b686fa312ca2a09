/*
 * Resolves a configured DataSource to bytes after a transaction and feeds them to the user's
 * cookie jar as a cookie header. processTransaction builds its own assembler over a
 * TransactionLocalUserState that combines the user state with the current response, then reads the
 * source's value and parses it against the host of the previous request. A failing source surfaces
 * as a RuntimeException rather than as a false return. replaceReferences keeps this instance when
 * the source is unchanged and otherwise returns a clone holding the replacement source.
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

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class CookieProcessor extends BaseActor
	implements TransactionProcessor, Serializable {

   /**
    * A null source is rejected at once, so every other method can use _cookie without checks; the
    * given priority replaces the field's default of 3.
    */
   public CookieProcessor(final DataSource cookie, final int priority) {
      if (cookie == null)
         throw new NullPointerException("cookie");
      _cookie = cookie;
      _priority = priority;
   }

	public boolean processTransaction(final HttpTransaction prev_trans,
												 final HttpResponse response,
												 final UserState state,
												 final ServerConnectionHandler connection,
												 final VirtualUser virtual_user,
												 final DataSourceAssembler assembler) {
      try {
         final DataSourceAssembler myAssembler = new DataSourceAssembler(new TransactionLocalUserState(state, response), prev_trans);
		   final byte[] value = myAssembler.getValueAsByteArray(_cookie);
	      // The whole byte array is parsed, from offset 0 to its length, and the cookies are
	      // scoped using the host bytes from the previous request's headers.
	      state.getCookieJar().parseCookieHeader(value, 0, value.length, prev_trans.getRequest().getHeaders().getHostBytes());
      } catch (final OutOfDataError ex) {
			// OutOfDataError is checked, so it is rethrown unchecked with the DataSource text.
			throw new RuntimeException("CookieProcessor failed to generate cookie: " + _cookie.toString(), ex);
      }
		return false;
	}

   public DataSource getDataSource() { return _cookie; }

	public int getPriorityClass() {
		return _priority;
	}

	public boolean requiresContent() {
		return false;
	}

	public CharSequence getDescription() {
		return TextFactory.getText("CookieProcessor.description", _cookie.toString());
	}

	/**
	 * The one source this processor reads is its only dependency, returned as an immutable
	 * one-element set.
	 */
	public Set<DataSource> getDependencies() {
		return Collections.singleton(_cookie);
	}

   public Object clone() {
      try {
         return super.clone();
      } catch (final CloneNotSupportedException ex) {
         throw new Error("clone not supported");
      }
   }

   public String getTag() { return _tag; }

   public void setTag(final String tag) { _tag = tag; }

   private String _tag = null;

   public Actor replaceReferences(final DataSourceReplacementContext context) {
      final DataSource new_source = _cookie.replaceReferences(context);
      if (new_source == _cookie)
         return this;
      // The clone keeps the tag and priority, and only the copy's source field is replaced, so
      // this instance is left untouched.
      final CookieProcessor copy = (CookieProcessor) clone();
      copy._cookie = new_source;
      return copy;
   }

   private DataSource _cookie;
   private int _priority      = 3;
   private static final long serialVersionUID = 8035630442943967967L;
}

package com.dalvinia.net.http.processor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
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

/**
 * CookieProcessor is a utility class for interpreting HTTP Set-Cookie headers from the server's
 * response during playback, and updating the users cookie jar
 *
 */
public class CookieProcessor extends BaseActor implements TransactionProcessor, Serializable {

    /**
     * The cookie source is required; null fails here at construction rather than later during
     * playback.
     */
    public CookieProcessor(final DataSource cookie, final int priority) {
        if(cookie == null) throw new NullPointerException("cookie");
        _cookie = cookie;
        _priority = priority;
    }//end constructor(DataSource, int)

    /**
     * Resolves the cookie source to bytes through the given assembler. It then hands them to the
     * user's cookie jar as a Set-Cookie header, scoped by the request's host. OutOfDataError is
     * logged and rethrown unchecked; otherwise the method returns false.
     */
    public boolean processTransaction(final HttpTransaction txn, final HttpResponse response, final UserState userstate,
            final ServerConnectionHandler handler, final VirtualUser user, final DataSourceAssembler assembler) {
        try {
            @SuppressWarnings("unused")
            DataSourceAssembler dsa = new DataSourceAssembler(new TransactionLocalUserState(userstate, response), txn);
            byte[] cookie = DataSourceAssembler.getValueAsByteArray(assembler, _cookie);
            userstate.getCookieJar().parseSetCookieHeader(cookie, 0, cookie.length, txn.getRequest().getHeaders().getHostBytes());
        } catch(final OutOfDataError fixme) {
            Debug.log.out("CookieProcessor: This should have been thrown - ", fixme);
            throw new RuntimeException("CookieProcessor failed to generate cookie: " + _cookie, fixme);
        }//end try / catch
        return false;
    }//end processTransaction(HttpTransaction, HttpResponse, UserState, ServerConnectionHandler)
    
    public DataSource getDataSource() {
        return _cookie;
    }//end getDataSource()

    public int getPriorityClass() {
        return _priority;
    }//end getPriorityClass()

    public boolean requiresContent() {
        return false;
    }//end requiresContent()

    /**
     * The description embeds the cookie source's toString().
     */
    public CharSequence getDescription() {
        return TextFactory.getText("CookieProcessor.description", new Object[] {
                _cookie.toString()
        });
    }//end getDescription()
    
    /**
     * The cookie source is the only dependency.
     */
    public Set<DataSource<Http>> getDependencies() {
        return Collections.singleton(_cookie);
    }//end getDependencies()
    
    /**
     * Shallow clone: the copy shares tag, priority and cookie source until replaceReferences swaps
     * the source.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch(CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }//end catch
    }//end clone()

    /**
     * Returns this when the source is unchanged. Otherwise it returns a clone with only the cookie
     * source replaced, so the original is never modified.
     */
    public Actor replaceReferences(final DataSourceReplacementContext references) {
        DataSource ds = _cookie.replaceReferences(references);
        if(ds == _cookie) return this;
        
        CookieProcessor result = (CookieProcessor)clone();
        result._cookie = ds;
        return result;
    }//end replaceReferences(DataSourceReplacementContext)
    
    public String getTag() {
        return _tag;
    }//end getTag()
    
    public void setTag(final String tag) {
        _tag = tag;
    }//end setTag(String)
    
    private String _tag=null;
    private DataSource<Http> _cookie;
    private int _priority = 3;
    private static final long serialVersionUID = 8035630442943967967L;
}//end class CookieProcessor

/*
 * Works with an NTLM handshake whose transactions sit at a known index in the user's BCState. Once
 * the index is set, any response whose status is not the unauthorized constant marks the next two
 * transactions as completed. An unset index, still -1, makes processTransaction do nothing. The
 * method always returns false.
 */
package com.dalvinia.net.http.processor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.BCState;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

@Deprecated
public class NtlmPostProcessor extends BaseActor implements NtlmActor, TransactionProcessor, Serializable {
    
    @SuppressWarnings("deprecation")
    public boolean processTransaction(final HttpTransaction txn, final HttpResponse response, final UserState userstate,
            final ServerConnectionHandler handler, final VirtualUser user, final DataSourceAssembler assembler) {
        // -1 is the unset value from the field initializer.
        if(_iTransactionIndex == -1) return false; //we don't know what to do
        
        int status = response.getStatusLine().getStatusCode();
        if(status != HttpConstants.STATUS_UNAUTHORIZED) {
            //not challenged again, so the following handshake transactions are marked completed
            BCState state = user.getBCState();
            // Example: with index 4, transactions 5 and 6 are marked completed.
            state.markCompleted(_iTransactionIndex+1, true);
            state.markCompleted(_iTransactionIndex+2, true);
        }//end if
        
        return false;
    }//end processTransaction(HttpTransaction, HttpResponse, UserState, ServerConnectionHandler)
    
    /**
     * Fixed priority class, the same value the clearance processor returns.
     */
    public int getPriorityClass() {
        return 2;
    }//end getPriorityClass()
    
    public boolean requiresContent() {
        return false;
    }//end requiresContent()
    
    public int getNtlmTransactionIndex() {
        return _iTransactionIndex;
    }//end getNtlmTransactionIndex()
    
    public void setNtlmTransactionIndex(final int iNtlmTransaction) {
        _iTransactionIndex = iNtlmTransaction;
    }//end setNtlmTransactionIndex(int)
    
    public String getTag() {
        return _tag;
    }//end getTag()
    
    public void setTag(final String tag) {
        _tag = tag;
    }//end setTag(String)
    
    public CharSequence getDescription() {
        return TextFactory.getText("NtlmPostProcessor.description");
    }//end getDescription()

    /**
     * Holds no data sources, so the same instance is always returned.
     */
    public Actor replaceReferences(final DataSourceReplacementContext references) {
        //no data sources to replace
        return this; 
    }//end replaceReferences(DataSourceReplacementContext)

    /**
     * Stays -1 until setNtlmTransactionIndex is called.
     */
    private int _iTransactionIndex = -1;
    private String _tag = null;
    
    static final long serialVersionUID = -5434548138540739233L;
}//end class NtlmPostProcessor

/*
 * Clears one named user variable after every transaction and always returns false. It needs no
 * content and has no data sources, so replaceReferences returns the same instance. Equality and
 * hash depend only on the variable name, so two instances for the same variable are equal whatever
 * their tags.
 */
package com.dalvinia.net.http.processor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

public class UserVariableClearanceProcessor extends BaseActor implements TransactionProcessor, Serializable {

    /**
     * Rejecting null keeps the equals and hashCode calls on the name from failing.
     */
    public UserVariableClearanceProcessor(final String user_var_name) {
        if (user_var_name == null)
            throw new IllegalArgumentException("Variable must be defined");
        _variable = user_var_name;
    }//end constructor(String)

    public boolean processTransaction(final HttpTransaction txn, final HttpResponse response, final UserState userstate,
            final ServerConnectionHandler handler, final VirtualUser user, final DataSourceAssembler assembler) {
        // Runs unconditionally, whatever the response status.
        userstate.clearVariable(_variable);
        return false;
    }//end processTransaction(HttpTransaction, HttpResponse, UserState, ServerConnectionHandler)

    public int getPriorityClass() {
        return 2;
    }//end getPriorityClass()

    public boolean requiresContent() {
        return false;
    }//end requiresContent()
    
    /**
     * XORs the class hash with the name hash, so a String with that name never shares this value
     * by chance.
     */
    public int hashCode() {
        return UserVariableClearanceProcessor.class.hashCode() ^ _variable.hashCode();
    }//end hashCode()
    
    /**
     * Uses instanceof, so a subclass instance with the same variable name also compares equal.
     */
    public boolean equals(final Object o) {
        if(o==this) return true;

        if(!(o instanceof UserVariableClearanceProcessor))
            return false;
                
        return _variable.equals(((UserVariableClearanceProcessor)o)._variable);
    }//end equals(Object)
    
    public String getVariable() {
        return _variable;
    }//end getVariable()
    
    public String getTag() {
        return _tag;
    }//end getTag()
    
    public void setTag(final String tag) {
        _tag = tag;
    }//end setTag(String)
    
    public CharSequence getDescription() {
        return TextFactory.getText("UserVariableClearanceProcessor.description", new Object[] {
            _variable
        });
    }//end getDescription()
    
    public Actor replaceReferences(final DataSourceReplacementContext references) {
        return this;//nothing can be replaced
    }//end replaceReferences(DataSourceReplacementContext)

    private String _tag=null;
    /**
     * Final and non-null, so the hash stays stable while the instance is stored in a hashed
     * collection.
     */
    final private String _variable;

    static final long serialVersionUID = 5065380948409798970L;
}//end class UserVariableClearanceProcessor

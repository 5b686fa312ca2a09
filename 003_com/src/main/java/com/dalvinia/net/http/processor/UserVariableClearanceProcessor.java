/*
 * Clears one named user variable from the UserState after every transaction, whatever the
 * response. The name is required at construction and never changes. Equality and hashing depend on
 * the name alone, so two instances that clear the same variable are equal even if their tags
 * differ.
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
	public UserVariableClearanceProcessor(final String var_name) { 
		// A null name is refused here, which lets hashCode and equals use _variable without null
		// checks.
		if (var_name == null)
			throw new IllegalArgumentException("Variable must be defined");

		_variable = var_name;
	}
	public boolean processTransaction(final HttpTransaction t,
												 final HttpResponse response,
												 final UserState state,
												 final ServerConnectionHandler connection,
												 final VirtualUser virtual_user,
												 final DataSourceAssembler assembler) {
		state.clearVariable(_variable);
		// Returns false after clearing, on every call.
		return false;
	}

	public int getPriorityClass() {
		return 2;
	}
	
	public boolean requiresContent() { return false; }

	public int hashCode() {
		// Mixing in the class's hash keeps these apart from other objects hashed on the same
		// string. It stays consistent with equals because equal instances share the same name.
		return UserVariableClearanceProcessor.class.hashCode() ^ _variable.hashCode();
	}

	public boolean equals(final Object o) {
		if (o == this)
			return true;
		// instanceof also admits subclasses, which are then compared by variable name alone.
		if ( ! (o instanceof UserVariableClearanceProcessor))
			return false;
		return _variable.equals(((UserVariableClearanceProcessor) o)._variable);
	}

	public String getVariable() { return _variable; }

   public String getTag() { return _tag; }

   public void setTag(final String tag) { _tag = tag; }

   private String _tag = null;

   public CharSequence getDescription() {
        return TextFactory.getText("UserVariableClearanceProcessor.description", _variable);
   }

   public Actor replaceReferences(final DataSourceReplacementContext context) {
      return this; // Nothing to replace
   }

	private final String _variable;
	static final long serialVersionUID = 5065380948409798970L;
}

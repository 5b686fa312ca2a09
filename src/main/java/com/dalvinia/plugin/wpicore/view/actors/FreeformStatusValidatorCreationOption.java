/*
 * Offers free-form status-code validators as a creation choice and decides which existing
 * assignments it may edit. Dialogs are built by the matching creation dialog, and the default edit
 * target comes from the shared first-editable-target search.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

/**
 * Creation option for validators that check the response status against a
 * free-form list of status codes.
 */
public class FreeformStatusValidatorCreationOption extends ActorCreationOption<HttpValidator> {

	@Override
	public ActorCreationDialog<HttpValidator> createDialog(Shell shell, HttpTransaction txn, HTTPTestCase tc,
			Repository repo, HttpValidator original) {
		// A null original passes through and the dialog builds a default; a validator of another
		// class would throw ClassCastException here.
		return new FreeformStatusValidatorCreationDialog(shell, txn, repo, (FreeformStatusValidator) original);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("FreeformStatusValidatorCreationOption.menu_description");
	}

	@Override
	public SourceActorAssignment<HttpValidator> findDefaultEditTarget(
			Collection<SourceActorAssignment<HttpValidator>> assignments, HttpTransaction txn) {
		return ActorListProvider.findFirstEditableTarget(assignments, txn, this);
	}

	@Override
	public boolean supportsEditing(SourceActorAssignment<HttpValidator> sp) {
		// Exact class comparison excludes subclasses, and the transaction must also pass
		// isEnabledFor.
		return isEnabledFor(sp._transaction) && sp._actor.getClass() == FreeformStatusValidator.class;
	}
}

/*
 * Offers a size validator in the actor-creation menu and opens SizeValidatorCreationDialog to
 * create or edit one.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.SizeValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

class SizeValidatorCreationOption extends ActorCreationOption<HttpValidator>
	{
	
	@Override
	public boolean isEnabledFor(HttpTransaction tx)
		{
		// Enabled only when the response has a Content-Length header (an index of 0 or more) and
		// the base check also passes.
		return tx.getResponse().getHeaders().findHeaderByID(HeaderID.CONTENT_LENGTH) >= 0 && super.isEnabledFor(tx);
		}

	@Override
	public SourceActorAssignment<HttpValidator> findDefaultEditTarget(Collection<SourceActorAssignment<HttpValidator>> actors, HttpTransaction tx)
		{
		return ActorListProvider.findFirstEditableTarget(actors, tx, this);
		}
	
	@Override
	public boolean supportsEditing(SourceActorAssignment<HttpValidator> validator)
		{
		// An exact class match, so subclasses of SizeValidator are not edited here.
		return isEnabledFor(validator._transaction) && validator._actor.getClass() == SizeValidator.class;
		}
	
	@Override
	public ActorCreationDialog<HttpValidator> createDialog(Shell shell, HttpTransaction tx, HTTPTestCase ntt, Repository repository, HttpValidator actor)
		{
		// A null actor passes the cast, and the dialog then starts with every constraint off.
		return new SizeValidatorCreationDialog(shell, tx.getResponse(), repository, (SizeValidator)actor);
		}
	
	@Override
	public CharSequence getDescription()
		{
		return TextFactory.getText("SizeValidatorCreation.menu_description");
		}
	
	}

/*
 * One way to create or edit actors of type A for an ActorListProvider. It builds the dialog, says
 * which rows it can edit and which row to edit by default, and gives a description of itself.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

abstract class ActorCreationOption<A extends Actor>
{
	@SuppressWarnings("unused")
	public boolean isEnabledFor(HttpTransaction tx)
	{
		// Every transaction qualifies unless a subclass narrows this; getFirstCreationOption picks
		// the first option that returns true.
		return true;
	}
	
	public abstract ActorCreationDialog<A> createDialog(Shell parent_shell, HttpTransaction tx, 
			HTTPTestCase tc, Repository repos, A actor);
	
	public abstract boolean supportsEditing(SourceActorAssignment<A> actor);
	
	public abstract SourceActorAssignment<A> findDefaultEditTarget(Collection<SourceActorAssignment<A>> items, HttpTransaction tx);
	
	public abstract CharSequence getDescription();
}

/*
 * Ties an actor assignment to the HTTP transaction it belongs to, so that editing checks such as
 * SizeValidatorCreationOption.supportsEditing can inspect that transaction.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;

public class SourceActorAssignment<A extends Actor> extends ActorAssignment<A>
	{
	public final HttpTransaction _transaction;
	
	public SourceActorAssignment(ActorList<A> actor_list, A actor, HttpTransaction tx)
		{
		super(actor_list, actor);
		_transaction = tx;
		}
	}

/*
 * Links one kind of actor list on an HTTP transaction to the actors table. It turns that list into
 * SourceActorAssignment rows, supplies their icons and descriptions, and runs the edit dialog that
 * creates or replaces an actor. The list is reached through an ActorListAccessor, and creation
 * options are kept in the order they were given. Table code passes rows as plain Objects, so the
 * ...ForData methods cast them back to SourceActorAssignment<A>.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

class ActorListProvider<A extends Actor>
{
	@SuppressWarnings("unchecked")
	protected ActorListProvider(String base_icon_name, ActorListAccessor<A> list_accessor, 
			ActorCreationOption<A> ...create_options)
	{
		// Null options are dropped, so the loops over _create_options need no null checks.
		for(int i = 0; i < create_options.length; i++)
			if(create_options[i] != null)
				_create_options.add(create_options[i]);

		_list_accessor = list_accessor;
		_base_img_name = base_icon_name;
	}
	
	public void createAssignmentsFor(HttpTransaction tx, Collection<SourceActorAssignment<?>> output_assignments)
	{
		ActorList al = _list_accessor.getListFrom(tx);
		
		for(int i = 0; i < al.size(); i++)
		{
			A actor = (A)al.get(i);
			
			// Actors rejected by isDisplayable, which by default are only nulls, get no row.
			if(isDisplayable(actor))
				output_assignments.add(new SourceActorAssignment<A>(al, actor, tx));
		}
	}
	
	protected boolean isDisplayable(A actor)
	{
		return actor != null; 
	}
	
	protected Image getIconImageFor(SourceActorAssignment<A> assignment)
	{
		return getBaseIconImage();
	}

	public Image getIconImageForData(Object src_actor_assignment)
	{
		return getIconImageFor((SourceActorAssignment<A>)src_actor_assignment);
	}
	
	public Image getBaseIconImage()
	{
		return WPImageCache.getInstance().getImage(_base_img_name);
	}
	
	public A getActorFromData(Object src_actor_assignment)
	{
		return ((SourceActorAssignment<A>)src_actor_assignment)._actor;
	}
	
	public EditedActor<A> openEditDialog(Shell parent_shell, HttpTransaction tx, HTTPTestCase tc,
			Repository repos, ActorCreationOption<A> option, SourceActorAssignment<A> assignment_to_edit)
	{
		A orig_actor = null;
		
		// A null assignment means a new actor is being created, so the dialog gets null as its
		// starting actor.
		if(assignment_to_edit != null)
			orig_actor = assignment_to_edit._actor;
			
		ActorCreationDialog<A> dlg = option.createDialog(parent_shell, tx, tc, repos, orig_actor);
		
		// With blocking on, open() returns only after the dialog closes, so getActor below reads
		// the final result.
		dlg.setBlockOnOpen(true);
		
		dlg.open();
		
		A actor = dlg.getActor();
		
		// Null means the dialog was cancelled, and nothing is changed.
		if(actor == null)
			return null;
		
		// With no tag, removing this actor later in ActorsTableHandler.removeSelectedAssignments
		// needs no confirmation.
		actor.setTag(null);
		
		SourceActorAssignment<A> assignment = 
			new SourceActorAssignment<A>(_list_accessor.getListFrom(tx), actor, tx);
		
		EditedActor<A> returned = new EditedActor<A>(assignment_to_edit, assignment); 
		
		// When EditedActor reports a different actor, the old assignment, if any, is deleted
		// before the new one is created.
		if(returned.isSameActor() == false)
		{
			if(assignment_to_edit != null)
				assignment_to_edit.delete();
			
			assignment.create();
		}
		
		return returned;
	}
	
	/**
	 * Gives the first item that the option can edit and that belongs to tx, or null.
	 */
	static <C extends Actor> SourceActorAssignment<C> findFirstEditableTarget(Collection<SourceActorAssignment<C>> items,
			HttpTransaction tx, ActorCreationOption<C> option)
	{
		for(SourceActorAssignment<C> assignment : items)
			if(option.supportsEditing(assignment) && assignment._transaction.equals(tx))
				return assignment;
		
		return null;
	}
	
	public ActorCreationOption<A> getEditOptionFor(SourceActorAssignment<A> source_assignment)
	{
		// Options are tried in constructor order; null if none of them can edit the row.
		for(ActorCreationOption<A> option : _create_options)
			if(option.supportsEditing(source_assignment))
				return option;

		return null;
	}
	
	public List<ActorCreationOption<A>> getCreationOptions()
	{
		return Collections.unmodifiableList(_create_options);
	}
	
	public ActorCreationOption<A> getFirstCreationOption(HttpTransaction tx)
	{
		// A null transaction gives no option; otherwise the first option enabled for tx is
		// returned, or null.
		if(tx == null)
			return null;
		
		for(ActorCreationOption<A> option : _create_options)
			if(option.isEnabledFor(tx))
				return option;
		
		return null;
	}
	
	public CharSequence getDescription(A actor)
	{
		return actor.getDescription();
	}
	
	protected CharSequence getDescription(SourceActorAssignment<A> actor_assignment)
	{
		return getDescription(actor_assignment._actor);
	}

	public CharSequence getDescriptionForData(Object source_actor_assignment)
	{
		return getDescription((SourceActorAssignment<A>)source_actor_assignment);
	}
	
	public String getName()   
	{ return getNameAttribute("_title");  }

	public String getActorName() 
	{ return getNameAttribute("_type"); }
	
	private String getNameAttribute(CharSequence ext)
	{
		// For an actor class whose simple name is Header, getName reads "ActorsView.Header_title".
		return TextFactory.getText("ActorsView." + _list_accessor.getActorType().getSimpleName() + ext);
	}
	
	public ActorListAccessor<A> getListAccessor() { return _list_accessor; }
	
	protected final String _base_img_name;
	protected final ArrayList<ActorCreationOption<A>> _create_options = new ArrayList<ActorCreationOption<A>>();
	private final ActorListAccessor<A> _list_accessor;
}

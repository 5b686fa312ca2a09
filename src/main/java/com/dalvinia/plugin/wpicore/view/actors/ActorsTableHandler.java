/*
 * Backs the actors table. Its rows are SourceActorAssignment objects held in _viewer_data, which
 * are fed to the TableManager and drawn through the current ActorListProvider. Rows are loaded by
 * calling resetInput, then includeActors once per transaction, then refreshInput. Later creates,
 * edits, additions and removals update both _viewer_data and the TableManager so the two stay in
 * step. A list provider has to be set before any row is drawn or changed, and most
 * TableManagerListener callbacks do nothing.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class ActorsTableHandler implements TableManagerListener
{
	public String getTooltip(Object element, int col) { return null; }
	
	public Image getImage(Object element, int col) 
	{
		return _list_provider.getIconImageForData(element);
	}

	public String getText(Object element, int col) 
	{
		return _list_provider.getDescriptionForData(element).toString();
	}

	public Object[] getElements() 
	{ 
		return _viewer_data.toArray(); 
	}

	public RGB getBackground(Object element, int col) { return null; }
	public RGB getForeground(Object element, int col) { return null; }
	public void handleEvent(Event event) { }
	public void textModified(Object element, int col, int start_pos, String text) { }
	public Object getEmptyRowItem() { return null; }
	public void columnSelected(int col) { }
	public void keyPressed(KeyEvent event, int pos, int start_pos, String string) { }
	public void keyReleased(KeyEvent event, int pos, int start_pos, String string) { }
	public void editStarted() { }
	public void editCompleted() { }
	public ComboData getComboItems(int column, int row) { return null; }
	public Listener getColumnListener(int column) { return null; }
	public boolean validToSave() { return false; }
	public void initializeItem(Object t) { }
	public void columnModified(String column_name, Object value, int row) { }

	public boolean isEditable(Object element, int column) 
	{
		// Any attempt to edit a cell runs the edit action and returns false, so cells are never
		// edited in place.
		_edit_action.edit(element);
		return false;
	}

	public ActorListProvider<?> getListProvider() { return _list_provider; }
	public void setListProvider(ActorListProvider<?> list_provider) { _list_provider = list_provider; }
	
	void refreshInput()
	{
		// Passes a snapshot array, so rows added to _viewer_data later appear only through addItem
		// or another refresh.
		_table_manager.setInput(getElements());
	}
	
	void resetInput()
	{
		_viewer_data.clear();
	}

	void includeActors(HttpTransaction tx)
	{
		// Appends without clearing, so resetInput must come first to avoid duplicate rows.
		_list_provider.createAssignmentsFor(tx, _viewer_data);
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	void createActor(IShellProvider parent, HttpTransaction tx, HTTPTestCase tc,
			Repository repos, ActorCreationOption option)
	{
		// Edits the option's default target if it finds one among the current rows; with a null
		// target the dialog creates a new actor.
		editActor(parent, tx, tc, repos, option, option.findDefaultEditTarget(_viewer_data, tx));
	}
	
	<A extends Actor> void editActor(IShellProvider parent, HttpTransaction tx, HTTPTestCase tc,
			Repository repos, ActorCreationOption<A> option, SourceActorAssignment<A> source_assignment_to_edit)
	{
		// The option's actor type must match that of the current provider for this unchecked cast
		// to hold.
		@SuppressWarnings("unchecked")
		ActorListProvider<A> provider = (ActorListProvider<A>)_list_provider;
		
		EditedActor<A> edited_actor = provider.openEditDialog(parent.getShell(), tx, tc, repos, option, 
				source_assignment_to_edit);
		
		// The dialog was cancelled.
		if(edited_actor == null) return;
		
		// Same actor: only the row's display is refreshed.
		if(edited_actor.isSameActor())
		{
			_table_manager.updateItem(edited_actor._edited);
		}
		else
		{
			if(edited_actor._edited != null)
			{
				// The new row takes the old row's index, which keeps the order the same in both
				// lists.
				int list_index = _viewer_data.indexOf(edited_actor._edited);
				
				_viewer_data.set(list_index, edited_actor._created);
				
				_table_manager.replaceItem(edited_actor._edited, edited_actor._created);
			}
			else
			{
				// New actor: it is appended at the end of both _viewer_data and the table.
				_viewer_data.add(edited_actor._created);
				_table_manager.addItem(edited_actor._created, false);
			}
		}
	}

	@SuppressWarnings("unchecked")
	<A extends Actor> void addActors(HttpTransaction tx, A[] actors)
	{
		ActorList<A> actor_list = (ActorList<A>)_list_provider.getListAccessor().getListFrom(tx);
		
		for(A a : actors)
		{
			// Each actor is untagged, created in the transaction's list through its assignment,
			// and appended as a row.
			a.setTag(null);
			SourceActorAssignment<A> assignment = new SourceActorAssignment<A>(actor_list, a, tx);
			assignment.create();
			_viewer_data.add(assignment);
			_table_manager.addItem(assignment, false);
		}
	}
	
	public IStructuredSelection getSelectedAssignments()
	{
		return (IStructuredSelection)_table_manager.getViewer().getSelection();
	}
	
	public void removeSelectedAssignments()
	{
		Object [] assignments = getSelectedAssignments().toArray();
		
		// If any selected actor has a tag, the user confirms once for the whole selection, and
		// declining returns before anything is deleted.
		for(int i = assignments.length - 1; i >= 0; i--)
			if(((ActorAssignment)assignments[i])._actor.getTag() != null)
			{
				String name = _list_provider.getActorName();
				
				if(MessageDialog.openConfirm(_table_manager.getViewer().getControl().getShell(),
						TextFactory.getText("ActorsView.confirm_remove_title", new Object[]{name}),
						TextFactory.getText("ActorsView.confirm_remove_message", new Object[]{name})) == false)
					return;
				
				break;
			}
		
		// Each assignment is deleted first; after that, its rows are removed from the table and
		// from _viewer_data.
		for(int i = 0; i < assignments.length; i++)
		{
			ActorAssignment assignment = (ActorAssignment)assignments[i]; 
			assignment.delete();
		}
		
		_table_manager.removeItems(assignments);
		_viewer_data.removeAll(Arrays.asList(assignments));
	}
	
	ActorsTableHandler(ActorsView.EditAction edit_action)
	{
		_edit_action = edit_action;
	}

	/**
	 * Created with this handler as its listener, so the table asks this object for its rows, text
	 * and images.
	 */
	final TableManager _table_manager = new TableManager(this);
	private final List<SourceActorAssignment<?>> _viewer_data = new LinkedList<SourceActorAssignment<?>>();
	private ActorListProvider<?> _list_provider = null;
	private final ActorsView.EditAction _edit_action;
}

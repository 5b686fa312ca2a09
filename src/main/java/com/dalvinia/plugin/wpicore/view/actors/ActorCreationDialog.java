/*
 * Base for modal dialogs that build one actor of type A. When OK is pressed, the subclass's
 * createActor result is stored for getActor, and a cancel clears it to null. The OK button starts
 * disabled and is enabled only through setOkStatus(true) while the repository allows writes.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.repository.Repository;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

abstract class ActorCreationDialog<A extends Actor> extends WpiTitleAreaDialog 
{
	protected abstract A createActor();
	
	protected void setOkStatus(boolean ready_to_ok)
	{
		getButton(OK).setEnabled(ready_to_ok && _repository.isWriteEnabled());
	}
	
	@Override
	protected void handleDialogCancelled()
	{
		_actor = null;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// The buttons exist only after the superclass call, so this is the first point where OK
		// can be disabled.
		setOkStatus(false);
	}
	
	@Override
	protected void okPressed()
	{
		// The actor is built before the superclass closes the dialog, while its widgets can still
		// be read.
		_actor = createActor();
		super.okPressed();
	}
	
	public ActorCreationDialog(Shell parent_shell, Repository repos)
	{
		super(parent_shell);
		
		Assert.isNotNull(repos);
		_repository = repos;
	}
	
	public ActorCreationDialog(Shell parent_shell, String dialog_title, Repository repos)
	{
		super(parent_shell, dialog_title);
		
		Assert.isNotNull(repos);
		_repository = repos;
	}
	
	public A getActor()
	{
		return _actor;
	}
	
	protected A _actor = null;
	protected final Repository _repository;
}

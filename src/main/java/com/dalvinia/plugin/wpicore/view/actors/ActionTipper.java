/*
 * Selection listener that rewrites an action's tooltip to name the actor type of the selected
 * item, whose data must be an ActorListProvider.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.util.TextFactory;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionTipper extends SelectionAdapter 
{
	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		ActorListProvider<?> provider = (ActorListProvider<?>)e.item.getData();
		
		_action.setToolTipText(_tip_format.format(new Object[]{provider.getActorName()}));
	}
	
	public ActionTipper(Action viewer_action, String actor_msg_key)
	{
		_action = viewer_action;
		// The key is built from the message key, so "add" reads "ActorsView.add_tip"; the {0}
		// placeholder receives the actor name.
		_tip_format = new MessageFormat(TextFactory.getText("ActorsView." + actor_msg_key + "_tip"));
	}
	
	private final MessageFormat _tip_format;
	private final Action _action;
}

package com.dalvinia.plugin.wpicore.editor;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.editor.configuration.ReplayConfigurationDialog;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Class to handle managing the editor's replays combo
 *
 */
public class ReplayComboManager 
implements SelectionListener
{
	/**
	 * The basic replays combo
	 */
	private Combo _replays;
	
	private WPEditor _editor;

	/**
	 * Index of the item to go back to when a selection is refused or undone. It starts on the
	 * original testcase at index 0.
	 */
	private int lastSelectedReplay = 0;
	
	/**
	 * Constructor
	 * @param editor
	 */
	public ReplayComboManager(WPEditor editor)
	{
		_editor = editor;
	}
	
	
	/**
	 * Dispose the replays combo
	 */
	public void dispose()
	{
		if(_replays != null)
		{
			_replays.dispose();
		}
	}
	
	/**
	 * Create the replays combo
	 * @param top
	 */
	public void createReplayCombo(Composite top)
	{
		// Read-only, so the user can pick only the items that setupReplays adds.
		_replays = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		_replays.setLayoutData(BorderLayout.WEST);
		_replays.addSelectionListener(this);
	}
	
	/**
	 * Sets up the replays combo based on model
	 */
	public void setupReplays()
	{
		// createReplayCombo must have run first. After disposal this quietly does nothing.
		if(_replays.isDisposed())
			return;
		
		HTTPTestCase testcase = _editor.getTestcase();
		if(testcase == null)
		{
			Debug.log.out("WPEditor.setupReplays() - testcase null");
			return;
		}

		// Item layout this class relies on: index 0 is the original testcase, 1..n are the
		// replays, count-2 is the separator and count-1 is "Edit Replays...".
		_replays.removeAll();
		
		int replays = testcase.getNumberReplays();
		_replays.add( testcase.getName() );
		
		int selectedIndex = 0;
		HTTPTestCase tc = _editor.getDisplayedTestcase();
		for(int i=0; i<replays; i++)
		{
			String name = testcase.getReplayTestcase(i).getName();
			_replays.add(name);
			// Replay i sits at combo index i + 1 because the original takes index 0. If no name
			// matches, the original stays selected.
			if(name.equals(tc.getName()))
				selectedIndex = i + 1;
		}
		_replays.add(TextFactory.getText("WPEditor.menu.separator"));
		_replays.add(TextFactory.getText("Edit_Replays..."));

		_replays.select(selectedIndex);
		lastSelectedReplay = selectedIndex;
		_replays.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		_replays.layout();
	}
	
	public void updateSelection()
	{
		// Restores the index saved by the last accepted selection or by findReplay.
		_replays.select( lastSelectedReplay );
	}
	
	/**
	 * Handle Replay Selection change
	 */
	private void handleReplaySelection()
	{
		int selectionIndex = _replays.getSelectionIndex();
		HTTPTestCase httptc = null;
		// Choosing nothing or the separator is undone by going back to the last accepted item.
		if(selectionIndex < 0 || selectionIndex == _replays.getItemCount()-2)
		{
			_replays.select( lastSelectedReplay );
			return;
		}
				
		HTTPTestCaseReplay replay = null;
		
		HTTPTestCase testcase = _editor.getTestcase();
		if(selectionIndex == 0)//original
		{
			httptc = testcase;
		}
		else if(selectionIndex < _replays.getItemCount()-2 )//replay
		{
			httptc = testcase.getReplayTestcase(selectionIndex-1);
			replay = testcase.getReplay(selectionIndex-1);
		}
		else if (selectionIndex == _replays.getItemCount()-1) //edit
		{
			// The edit item is not a real selection. The combo reverts before the dialog opens,
			// and lastSelectedReplay is left as it was.
			_replays.select( lastSelectedReplay );
			new ReplayConfigurationDialog(_editor.getSite().getShell(), _editor).open();
		}			
		
		if (httptc != null)
		{
			// Saved only for the original or a replay, never for the separator or edit items.
			lastSelectedReplay = selectionIndex;
			_editor.replaySelected(httptc, replay);
		}
	}
	
	/**
	 * Find and select the replay with the given name
	 * @param replayName
	 * @return whether an item with that name was found
	 */
	public boolean findReplay(String replayName)
	{
		boolean found = false;
		for(int i=0; i<_replays.getItemCount(); i++)
		{
			if(!found && _replays.getItem(i).equals(replayName))
			{
				// The replay found becomes the item a refused or undone selection goes back to.
				// Only the first matching name is selected.
				_replays.select(i);
				lastSelectedReplay = i;
				found = true;
			}
		}
		return found;
	}
	
	/**
	 * Rebuilds the combo like {@code setupReplays()} and selects the replay
	 * that the replayer is about to run, falling back to the original testcase.
	 */
	public void aboutToStartReplay()
	{
		// Redraw is off while the items are cleared and re-added, so the combo is not repainted
		// half built.
		_replays.setRedraw(false);
		_replays.removeAll();
		setupReplays();
		
		// If the replay about to run is not listed, the combo falls back to the original testcase.
		if(!findReplay(Replayer.getInstance().getReplayTestcase().getName()))
		{
			lastSelectedReplay = _replays.getSelectionIndex();
			_replays.select(0);
		}
		
		_replays.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		_replays.layout();
		_replays.redraw();
		_replays.setRedraw(true);
	}
	
	/**
	 * Reset the replays combo based on model
	 */
	public void updateReplays()
	{
		_replays.setRedraw(false);
		_replays.removeAll();
		setupReplays();
		_replays.setRedraw(true);
	}
	
	/**
	 * Sets whether the combo is enabled or disabled
	 * @param enabled
	 */
	public void setEnabled(boolean enabled)
	{
		_replays.setEnabled(enabled);
	}
	
	/**
	 * Allow testcase name changes to be reflected
	 * while the editor is open. 
	 * @param name
	 */
	public void setTestcaseName(String name)
	{
		if(_replays.getItemCount() > 0)
		{
			// Item 0 is replaced in place, then the old index is selected again, so the current
			// choice survives the rename.
			int index = _replays.getSelectionIndex();
			_replays.remove(0);
			_replays.add(name, 0);
			_replays.select(index);
		}
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent selectionEvent) 
	{
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent selectionEvent) 
	{
		// Only selections on this manager's own combo are handled.
		if(selectionEvent.getSource() == _replays)
		{
			handleReplaySelection();
		}		
	}
}

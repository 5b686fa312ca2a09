package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iComposite;
import com.aldelix.model.iElement;
import com.aldelix.util.iCloneable;

import java.util.Stack;
import java.util.Vector;

/**
* Paste deep clones of the objects on the internal clipboard into a composite
* element.
*/
public class CompositePasteCommand extends Command {
	
	protected iComposite _composite;
	private Vector _vecPasted;
	private int[] _indexes;
	private boolean _bAfter;
	
	public CompositePasteCommand(iComposite composite, int[] indexes, boolean bAfter) {
		super("Paste URL",iElement.class);
		_composite = composite;
		_indexes = indexes;
		_bAfter  = bAfter;
	}	
	
	 public CompositePasteCommand(iComposite composite, int[] indexes, boolean bAfter, Stack stack) {
		super("Paste URL",iElement.class,stack);
		_composite = composite;
		_indexes = indexes;
		_bAfter  = bAfter;
	}		
	
	//--------------------------------------------------------------------------

	public void execute() throws Exception {
		Vector vecObjects = getClipboard();
		_vecPasted = new Vector(vecObjects.size());
		
		
		int iLocation = -1; // add at end

		// The insertion point is the last entry of _indexes, so the array must not be empty. With
		// _bAfter the point moves one past it: indexes {2,5} paste at 6.
		iLocation = _indexes[_indexes.length - 1];
		if ( _bAfter )
			iLocation++;
		
		

		// add each new object in order: the clipboard holds the highest index first, so it is read
		// from its end, and each insert goes in after the one before it
		for ( int i = vecObjects.size() - 1; i >= 0; i-- ) {
			iComposite entry = (iComposite)vecObjects.elementAt(i);
			iCloneable iCanClone = (iCloneable)entry;
			// Every clipboard entry must implement both iComposite and iCloneable, or this throws
			// ClassCastException. Pasting clones leaves the clipboard entries unchanged for
			// another paste.
			iComposite eleNew = (iComposite)iCanClone.deepClone();
			doPaste(eleNew, iLocation);
			if ( iLocation >= 0 )
				iLocation++;
			// Undo removes exactly these clones.
			_vecPasted.addElement(eleNew);
		}

		// Fire event.
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}
	
	//--------------------------------------------------------------------------
	
	protected void doPaste(iComposite eleNew, int iLoc) {
		// A negative index appends at the end instead of inserting.
		if ( iLoc < 0 )
			_composite.add(eleNew);
		else
			_composite.add(eleNew, iLoc);
	}
	
	//--------------------------------------------------------------------------

	protected void doUndo() {
		for ( int i = 0; i < _vecPasted.size(); i++ ) {
			_composite.remove((iComposite)_vecPasted.elementAt(i));
		}
	}
	
	//--------------------------------------------------------------------------
	
	public boolean referencesObject(Object o) {
		
		if ( _composite == o)
			return true;
		
		// _vecPasted is only set by execute.
		if ( _vecPasted.contains(o) )
			return true;
		
		return false;
	}
}

package com.dalvinia.plugin.wpicore.prefs.asm;

import com.dalvinia.swt.helpers.EditableList;

import java.util.Set;

/*
 * Marks the ASM preferences dirty when the list is changed.
*/

public class ASMEditableList extends EditableList {

	public ASMEditableList(
		Set raw_list)
	{
		super(raw_list);
	}

	public void dataChanged()
	{
		super.dataChanged();
		// Any edit to the list flags the global rules so runASM offers a rerun.
		ASMPreferencePageFamily.getInstance().setDirty(true);
	}

}

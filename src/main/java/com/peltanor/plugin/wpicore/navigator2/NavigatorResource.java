/*
 * Defines the operations the navigator performs on a selected model object: open, copy, delete,
 * rename and selection.
 */
package com.peltanor.plugin.wpicore.navigator2;

import java.io.Serializable;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;

public interface NavigatorResource {
	void open(Shell shell);
	
	Serializable getCopy();

	void delete();

	String getName();
	void setName(String new_name);
	
	List<String> getRelatedNames();

	ISelection getSelection();
}

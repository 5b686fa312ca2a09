package com.peltanor.plugin.wpicore.navigator2;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * The resource of a node with no testcase, dataset or load profile behind it (a repository,
 * category or result node): there is nothing to open, copy, delete or rename.
 */
public class DudResource implements NavigatorResource {

	@Override
	public void open(Shell shell) {
		// such a node has no editor
	}

	/**
	 * Returns null, as there is nothing to copy; callers skip null copies.
	 */
	@Override
	public Serializable getCopy() {
		return null;
	}

	@Override
	public void delete() {
		// such a node is not removed through the navigator's delete
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void setName(String new_name) {
		// such a node has no name of its own to change
	}

	@Override
	public List<String> getRelatedNames() {
		return Collections.emptyList();
	}

	@Override
	public ISelection getSelection() {
		return StructuredSelection.EMPTY;
	}
}

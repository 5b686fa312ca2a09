/*
 * Viewer filter that hides diff elements of kind Differencer.NO_CHANGE while the given action is
 * checked. Elements that are not IDiffElement always pass, and an unchecked action lets everything
 * through.
 */
package com.dalvinia.plugin.wpicore.compare.view;

import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ShowChangedFilter extends ViewerFilter
{
	public ShowChangedFilter(final IAction action)
	{
		if (action == null)
		{
			throw new NullPointerException("action");
		}
		_show_changed_action = action;
	}
	
	@Override
	public Object[] filter(final Viewer viewer, final Object parent, final Object[] elements)
	{
		// When the action is unchecked, the original array is returned without calling select for
		// each element.
		if (!_show_changed_action.isChecked())
		{
			return elements;
		}
		return super.filter(viewer, parent, elements);
	}

    @Override
	public boolean select(final Viewer viewer, final Object parentElement, final Object element)
    {
        // E.g. with the action checked, a NO_CHANGE diff gives false, and a CHANGE diff or any
        // non-diff object gives true.
        return !_show_changed_action.isChecked() || !(element instanceof IDiffElement) || ((IDiffElement)element).getKind() != Differencer.NO_CHANGE;
    }

    private final IAction _show_changed_action;
}

/*
 * Labels iNamed elements by their getName value and leaves all other elements to LabelProvider's
 * default text.
 */
package com.dalvinia.jface;

import com.aldelix.util.iNamed;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * A label provider that can handle iNamed instances.
 */
public class NamedLabelProvider extends LabelProvider
{
    @Override
    public String getText(Object element)
    {
        if (element instanceof iNamed)
        {
            return ((iNamed) element).getName();
        }
        return super.getText(element);
    }
}

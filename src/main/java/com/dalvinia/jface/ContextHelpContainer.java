/*
 * Wraps one child control in a two-column grid with no margins or spacing. The first getChildren
 * call that finds exactly that one child adds a help button beside it and attaches the help
 * context to the child. The button is added late since the child can only be created after this
 * composite exists. The constructors only record the help id, the child's vertical alignment and
 * whether it fills horizontally for that later step.
 */
package com.dalvinia.jface;

import com.aldelix.util.Debug;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * A simple composite that can accept a single control and add a context help button to that control
 * as well.
 */
public class ContextHelpContainer extends Composite
{

    public ContextHelpContainer(Composite parent, String help_context_id)
    {
        // The literal 2 is passed through unchanged as the child's vertical alignment.
        this(parent, help_context_id, 2);
    }

    public ContextHelpContainer(Composite parent, String help_context_id, boolean horizontal_fill)
    {
        this(parent, help_context_id, 2);
        // Set after the delegated constructor runs, overriding the field's default of true.
        _child_fills_horizontally = horizontal_fill;
    }

    public ContextHelpContainer(Composite parent, String help_context_id, int vertical_alignment)
    {
        super(parent, 0);
        _help_context_id = help_context_id;
        _control_vertical_alignment = vertical_alignment;

        GridLayout gl = new GridLayout(2, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginBottom = 0;
        gl.marginTop = 0;
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        setLayout(gl);
    }

    @Override
    public Control[] getChildren()
    {
        Control[] children = super.getChildren();
        // With zero children, or more than one, the array is returned untouched; once the button
        // exists there are two, so the button is never added twice.
        if (children.length == 1)
        {
            children[0].setLayoutData(new GridData(SWT.FILL,
                    _control_vertical_alignment,
                    _child_fills_horizontally,
                    false));
            ContextHelpButton help_button = new ContextHelpButton(this, _help_context_id);
            // The button grabs spare width only when the child does not, so exactly one column
            // absorbs extra space.
            help_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, !_child_fills_horizontally, false));
            PlatformUI.getWorkbench().getHelpSystem().setHelp(children[0], _help_context_id);
            // Re-read so the returned array includes the new button.
            children = super.getChildren();
            if (children.length != 2)
            {
                Debug.log.out("ContextHelpContainer.getChildren() - unable to add help button!");  //$NON-NLS-1$
            }
        }
        return children;
    }

    private String _help_context_id;
    private int _control_vertical_alignment;
    private boolean _child_fills_horizontally = true;
}

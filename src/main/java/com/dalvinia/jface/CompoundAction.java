package com.dalvinia.jface;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

/**
 * A simple route to combining a set of actions (one image, one text) into a single action. 
 */
public class CompoundAction extends Action
{

    /**
     * At least one subaction is required. The enabled state is recomputed whenever any subaction's
     * "enabled" property changes.
     */
    public CompoundAction(IAction... actions)
    {
        Assert.isLegal(actions.length >= 1);
        _subactions = actions;
        IPropertyChangeListener prop_listener = new IPropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if ("enabled".equals(event.getProperty()))  //$NON-NLS-1$
                {
                    updateEnabled();
                }
            }
        };
        for (IAction sa : _subactions)
        {
            sa.addPropertyChangeListener(prop_listener);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run()
    {
        // Subactions run in array order; one that throws stops the rest.
        for (IAction sa : _subactions)
        {
            sa.run();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#runWithEvent(org.eclipse.swt.widgets.Event)
     */
    @Override
    public void runWithEvent(Event event)
    {
        for (IAction sa : _subactions)
        {
            sa.runWithEvent(event);
        }
    }

    /**
     * Calculates a new enabled state based on the enabled states of the subactions; failure of any
     * of them is considered to mean that we should disable this compound action as well.
     */
    void updateEnabled()
    {
        // Enabled only if every subaction is enabled: with three subactions and the second
        // disabled, the result is false.
        for (IAction sa : _subactions)
        {
            if (!sa.isEnabled())
            {
                setEnabled(false);
                return;
            }
        }
        setEnabled(true);
    }

    private final IAction[] _subactions;
}

package com.dalvinia.plugin.wpicore.editors.dataset;

import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.ValidationListener;
import com.dalvinia.util.generators.DataGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base class for the panels to pick a fill method to generate values for the dataset.
 */
public abstract class FillMethodPanel extends Composite
{
    /**
     * Constructor.
     *
     * @param parent parent of this element
     * @param prev   DataGenerator from a previous instance of this panel (null if a previous instance doesn't exist)
     */
    public FillMethodPanel(Composite parent, DataGenerator prev)
    {
        super(parent, SWT.NONE);
    }

    /**
     * Method used to validate the parameters of the panel.
     * The panel should be responsible for checking the validity of
     * inputs.  This method should be called to perform checks.
     *
     * @return null if the panel parameters are valid, otherwise returns a message describing why a validation failed
     */
    public abstract String validate();

    /**
     * Fires a notification to all the listeners that validation has failed.
     *
     * @param message message explaining reason for failed validation
     */
    protected void notifyValidationFailed(String message)
    {
        // _listener is the implementation returned by the MethodDispatcher built over
        // _listener_manger. The targets are those registered through addValidationListener.
        _listener.validationFailed(this, message);
    }

    /**
     * Fires a notification to all the listeners that validation has succeeded.
     */
    protected void notifyValidationSucceeded()
    {
        _listener.validationSucceeded();
    }

    /**
     * Adds a listener that will be notified of validation changes in the panel.
     *
     * @param listener listener to add
     */
    public void addValidationListener(ValidationListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    /**
     * Removes a listener
     *
     * @param listener listener to remove
     */
    public void removeValidationListener(ValidationListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Returns the generator for this fill method.
     *
     * @return the generator for this fill method
     */
    public abstract DataGenerator getGenerator();

    //----------------------------------------------------------------------
    //                  LISTENER DISPATCH
    //----------------------------------------------------------------------

    private MethodDispatcher _listener_manger = new MethodDispatcher(ValidationListener.class);
    /**
     * Must be declared after _listener_manger, because instance initializers run in textual order.
     * Both run only after the Composite super constructor returns, so they are null during that
     * call.
     */
    protected ValidationListener _listener = (ValidationListener) MethodDispatcher.getImplementation(_listener_manger);
}

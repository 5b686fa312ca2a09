/*
 * Wraps a DurationSelector in its own Composite with a two-column grid, so a duration editor can
 * be placed as a single control. Most methods forward to the selector, while tooltip and enabled
 * state are applied both to the composite and to its spinner and combo.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.dalvinia.util.Duration;
import com.dalvinia.util.Duration.Unit;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DurationWidget extends Composite {

    /**
     * Construct a widget containing all of the {@link Unit} values.
     */
    public DurationWidget(Composite parent, int style)
    {
        this(parent, style, EnumSet.allOf(Unit.class));
    }

    /**
     * Construct a widget containing the given units.
     */
    public DurationWidget(Composite parent, int style, EnumSet<Unit> supported_units)
    {
        super(parent, style);
        // The selector creates its spinner and combo on this composite, so they fill the two
        // columns side by side with 1 unit of spacing between them.
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 1;
        setLayout(layout);
        _selector = new DurationSelector(this, supported_units);
        // The spinner fills and takes extra horizontal space, while the unit combo keeps its
        // preferred size at the right end.
        _selector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false), new GridData(SWT.END, SWT.CENTER, false, false));
    }

    public Duration getSelection()
    {
        return _selector.getSelection();
    }

    public void setSelection(Duration selection)
    {
        _selector.setSelection(selection);
    }

    public void setMaxScalarByDigits(int digits)
    {
        _selector.setMaxScalarByDigits(digits);
    }

    public void setMinimumScalarValue(int min)
    {
        _selector.setMinimumScalarValue(min);
    }

    public void addModifyListener(ModifyListener modifyListener)
    {
        _selector.addModifyListener(modifyListener);
    }

    @Override
    public void setToolTipText(String string)
    {
        super.setToolTipText(string);
        // The children are the spinner and combo created by the selector, so both show the same
        // tooltip as the composite.
        for(Control c: getChildren())
        {
            c.setToolTipText(string);
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The state is also passed directly to the spinner and combo through the selector.
        super.setEnabled(enabled);
        _selector.setEnabled(enabled);
    }


    private final DurationSelector _selector;
}

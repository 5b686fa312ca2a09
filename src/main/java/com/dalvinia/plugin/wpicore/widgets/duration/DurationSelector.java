/*
 * Pairs an SWT spinner holding an amount with a UnitSelector combo so that together they edit a
 * Duration. Reading combines the spinner value with the selected unit. Writing goes through the
 * unit selector's scaleAndSelect, which starts at the duration's own unit (or the next smaller
 * displayed one) and moves to larger displayed units until the amount fits within the spinner
 * maximum. Both controls are created directly on the given parent, so the caller must lay them
 * out.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.dalvinia.util.Duration;
import com.dalvinia.util.Duration.Unit;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

public class DurationSelector {

    public DurationSelector(Composite parent, EnumSet<Unit> units)
    {
        _scalar = new Spinner(parent, SWT.RIGHT|SWT.BORDER);
        _unit_selector = new UnitSelector(parent, units);
        // A default of six digits gives a spinner maximum of 999999.
        setMaxScalarByDigits(6);
    }

    /**
     * Computes 10 to the power of digits by repeated multiplication, so 3 digits gives v = 1000, a
     * maximum of 999 and a three-character text limit; zero or negative digits leave v at 1 and
     * the maximum at 0, and from 10 digits on v passes the int range and wraps.
     */
    public void setMaxScalarByDigits(int digits)
    {
        int v = 1;
        int remaining = digits;
        while(remaining > 0)
        {
            v *= 10;
            --remaining;
        }
        _scalar.setTextLimit(digits);
        _scalar.setMaximum(v - 1);
    }

    public void setMinimumScalarValue(int min)
    {
        _scalar.setMinimum(min);
    }

    /**
     * Returns null when the combo has no selected item, otherwise the spinner amount in the
     * selected unit.
     */
    public Duration getSelection()
    {
        Unit u = _unit_selector.getSelection();
        if(u == null)
        {
            return null;
        }
        return new Duration(_scalar.getSelection(), u);
    }

    public void setSelection(Duration duration)
    {
        // scaleAndSelect also selects the chosen unit in the combo, and it throws
        // IllegalArgumentException when even the largest displayed unit cannot bring the amount
        // within the current spinner maximum.
        _scalar.setSelection(_unit_selector.scaleAndSelect(duration, _scalar.getMaximum()));
    }

    public void setValueLayoutData(Object layoutData)
    {
        _scalar.setLayoutData(layoutData);
    }

    public void setUnitLayoutData(Object layoutData)
    {
        _unit_selector.getControl().setLayoutData(layoutData);
    }

    public void setLayoutData(Object scalar_layoutData, Object unitSelector_layoutData)
    {
        setValueLayoutData(scalar_layoutData);
        setUnitLayoutData(unitSelector_layoutData);
    }

    public void setUnits(EnumSet<Unit> units)
    {
        // Replacing the combo items loses its selection, so the current duration is captured first
        // and then re-applied, rescaled for the new unit set.
        Duration dur = getSelection();
        _unit_selector.setUnits(units);
        if(dur != null)
        {
            setSelection(dur);
        }
    }

    public void addModifyListener(ModifyListener modifyListener)
    {
        // The listener goes on both controls, so it fires when either the amount or the unit
        // changes.
        _scalar.addModifyListener(modifyListener);
        _unit_selector.addModifyListener(modifyListener);
    }

    public void setEnabled(boolean enabled)
    {
        _scalar.setEnabled(enabled);
        _unit_selector.getControl().setEnabled(enabled);
    }

    /**
     * The value is scaled against the given max rather than the spinner's current maximum; a null
     * value starts the spinner at min, and the 0 passed to setValues means no decimal digits.
     */
    public void init(Duration value, int min, int max, int increment, int pageIncrement)
    {
        int v_selection = min;
        if(value != null)
        {
            v_selection = _unit_selector.scaleAndSelect(value, max);
        }
        _scalar.setValues(v_selection, min, max, 0, increment, pageIncrement);
    }

    public void setToolTipText(String text)
    {
        _scalar.setToolTipText(text);
    }

    public void setFocus()
    {
        _scalar.setFocus();
    }

    private final Spinner _scalar;
    private final UnitSelector _unit_selector;
}

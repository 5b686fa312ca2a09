package com.dalvinia.plugin.wpicore.widgets.duration;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Duration.Unit;

import java.util.Arrays;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Read-only combo listing units in ascending enum order, which lets index lookups use binary
 * search.
 */
public class UnitSelector {

    public UnitSelector(Composite parent, EnumSet<Unit> units)
    {
        _control = new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY);
        setUnits(units);
    }

    /**
     * Null when nothing is selected, e.g. right after construction or after the units were
     * replaced.
     */
    public Unit getSelection()
    {
        int i = _control.getSelectionIndex();
        if(i < 0)
        {
            return null;
        }
        return _units[i];
    }

    public Control getControl()
    {
        return _control;
    }

    public void setUnits(EnumSet<Unit> units)
    {
        // An empty set would leave no unit to show or scale into, so it is refused up front.
        if(units.isEmpty())
        {
            throw new IllegalArgumentException("At least one unit must be available");
        }
        // EnumSet iterates in declaration order, so the array comes out sorted as binarySearch
        // requires.
        setUnits(units.toArray(new Unit[units.size()]));
    }

    private void setUnits(Unit[] units)
    {
        String[] contents = new String[units.length];
        for(int i = units.length - 1; i >= 0;--i)
        {
            contents[i] = units[i].toString();
        }
        _control.setItems(contents);
        _units = units;
    }

    /**
     * Set the selection to the given unit.
     * If u is not displayed then an exception is thrown, unless
     * add_unit_if_missing is true, in which case the unit is added.
     * @param add_unit_if_missing if true, add the unit if it is not
     * represented in the control.
     */
    public void setSelection(Unit u, boolean add_unit_if_missing)
    {
        int i = Arrays.binarySearch(_units, u);
        if(i < 0)
        {
            if(!add_unit_if_missing)
            {
                throw new IllegalArgumentException("Selector not displaying unit " + u);
            }
            // Flipping all bits of binarySearch's negative result yields the insertion point, so
            // the inserted unit keeps the array sorted.
            i ^= 0xFFFFFFFF; // the index _if_ u were added.
            setUnits(ArrayUtils.insert(_units, u, i));

        }
        _control.select(i);
    }

    /**
     * Select the unit in which d is shown, starting at the unit of d (or the
     * next smaller displayed one) and moving to larger units until the
     * magnitude of the value does not exceed {@code maximum}.
     * @return the value in the currently selected units.
     * @throws IllegalArgumentException if no displayed unit is large enough.
     */
    int scaleAndSelect(Duration d, int maximum)
    {
        int i = Arrays.binarySearch(_units, d.units);
        long value = d.value;
        if(i < 0)
        {
            // scale down to the next existing exponent
            i ^= 0xFFFFFFFF;
            // Insertion point 0 means every displayed unit is larger than d's unit, so the
            // smallest one is used as is.
            if(i != 0)
            {
                --i;
            }
            value = d.getValue(_units[i]);
        }

        // scale to include max
        try
        {
            // Each step moves to the next larger unit; stepping past the last one raises the index
            // exception caught below. The loop only exits once the magnitude is within maximum, so
            // the value fits an int.
            while(Math.abs(value) > maximum)
            {
                ++i;
                value = d.getValue(_units[i]);
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("Value (" + d + ") must be less than " + new Duration(maximum, _units[_units.length - 1]));
        }

        _control.select(i);
        return (int)value;
    }

    public Unit getGreatestUnit()
    {
        return _units[_units.length - 1];
    }

    public Unit getLeastUnit()
    {
        return _units[0];
    }

    public void addModifyListener(ModifyListener modifyListener)
    {
        _control.addModifyListener(modifyListener);
    }

    private final Combo _control;
    private Unit[] _units; // sorted, for binary search
}

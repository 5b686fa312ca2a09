/*
 * Stand-in for the GFace date widgets (not served by any registry), written for this project from
 * its one caller (SelectTimeDialog) on top of SWT widgets.
 */
package com.gface.date;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only combo of the times of one day, one entry every minute interval (60 by default),
 * shown in the date format given. The selection is read as minutes since midnight.
 */
public class HourSelectionCombo extends Composite {

    public HourSelectionCombo(Composite parent, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        _combo = new Combo(this, SWT.READ_ONLY | (style & SWT.BORDER));
        _combo.addListener(SWT.Selection, e -> fireDateSelected());
        fill();
    }

    public void setMinuteInterval(int minutes) {
        int selected = getMinutes();
        _interval = Math.max(1, minutes);
        fill();
        select(selected);
    }

    public void setDateFormat(DateFormat format) {
        int selected = getMinutes();
        _format = format;
        fill();
        select(selected);
    }

    public void addDateSelectionListener(DateSelectionListener listener) {
        _listeners.add(listener);
    }

    /** Selects the entry at or just before the time of day of the date. */
    public void setTime(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        select(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }

    /** The selected time as minutes since midnight. */
    public int getMinutes() {
        int index = _combo.getSelectionIndex();
        return index < 0 ? 0 : index * _interval;
    }

    private void select(int minutes) {
        _combo.select(Math.min(_combo.getItemCount() - 1, minutes / _interval));
    }

    private void fill() {
        _combo.removeAll();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000, Calendar.JANUARY, 1);
        for (int minutes = 0; minutes < 24 * 60; minutes += _interval) {
            calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
            calendar.set(Calendar.MINUTE, minutes % 60);
            _combo.add(_format.format(calendar.getTime()));
        }
        _combo.select(0);
    }

    private void fireDateSelected() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, getMinutes() / 60);
        calendar.set(Calendar.MINUTE, getMinutes() % 60);
        DateSelectedEvent event = new DateSelectedEvent(this, calendar.getTime());
        for (DateSelectionListener listener : new ArrayList<>(_listeners))
            listener.dateSelected(event);
    }

    private final Combo _combo;
    private int _interval = 60;
    private DateFormat _format = DateFormat.getTimeInstance(DateFormat.SHORT);
    private final List<DateSelectionListener> _listeners = new ArrayList<>();
}

/*
 * Stand-in for the GFace date widgets (not served by any registry), written for this project from
 * its one caller (SelectTimeDialog) on top of SWT widgets.
 */
package com.gface.date;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

/**
 * A month calendar (SWT DateTime) with a button that goes to today. The picker style of the
 * original widget is accepted and not used.
 */
public class DatePicker extends Composite {

    public DatePicker(Composite parent, int style, int pickerStyle) {
        super(parent, style);
        setLayout(new GridLayout(1, false));
        _calendar = new DateTime(this, SWT.CALENDAR);
        _calendar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        _calendar.addListener(SWT.Selection, e -> fireDateSelected());
        _today = new Button(this, SWT.PUSH);
        _today.setText("Today");
        _today.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        _today.addListener(SWT.Selection, e -> {
            setDate(new Date());
            fireDateSelected();
        });
    }

    public void addDateSelectionListener(DateSelectionListener listener) {
        _listeners.add(listener);
    }

    public void setTodayText(String text) {
        _today.setText(text);
        layout(true);
    }

    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        _calendar.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** The selected day, at midnight. */
    public Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(_calendar.getYear(), _calendar.getMonth(), _calendar.getDay());
        return calendar.getTime();
    }

    private void fireDateSelected() {
        DateSelectedEvent event = new DateSelectedEvent(this, getDate());
        for (DateSelectionListener listener : new ArrayList<>(_listeners))
            listener.dateSelected(event);
    }

    private final DateTime _calendar;
    private final Button _today;
    private final List<DateSelectionListener> _listeners = new ArrayList<>();
}

/*
 * Stand-in for the GFace date widgets (not served by any registry), written for this project from
 * its one caller (SelectTimeDialog) on top of SWT widgets.
 */
package com.gface.date;

import java.util.Date;
import java.util.EventObject;

/** A date or time selection: the widget that changed and the date it now holds. */
public class DateSelectedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public DateSelectedEvent(Object source, Date date) {
        super(source);
        _date = date;
    }

    public Date getDate() {
        return _date;
    }

    private final Date _date;
}

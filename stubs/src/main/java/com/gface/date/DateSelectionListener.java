/*
 * Stand-in for the GFace date widgets (not served by any registry), written for this project from
 * its one caller (SelectTimeDialog) on top of SWT widgets.
 */
package com.gface.date;

/** Told when the user selects a date or a time in a DatePicker or an HourSelectionCombo. */
public interface DateSelectionListener {

    void dateSelected(DateSelectedEvent event);
}

/*
 * The NumberFormat counterpart of DurationFormat: it formats a plain number as a duration through
 * DateUtil.toDurationString, using the format code given at construction. parse returns null and
 * leaves the position at 0.
 */
package com.aldelix.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class DurationFormat2 extends NumberFormat {
    public DurationFormat2(int format) {
        _format = format;
    }

    @Override
    public StringBuffer format(double number, StringBuffer buffer, FieldPosition pos) {
        // The cast truncates toward zero, so 1500.9 is formatted as 1500.
        return(DateUtil.toDurationString((long)number,_format,buffer));
    }

    @Override
    public StringBuffer format(long number, StringBuffer buffer, FieldPosition pos) {
        return(DateUtil.toDurationString(number,_format,buffer));
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        return (null);
    }

    private final int _format;
    private static final long serialVersionUID = 8265416436251776474L;
}

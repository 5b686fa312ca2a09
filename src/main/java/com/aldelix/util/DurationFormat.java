/*
 * Lets a Date be rendered as an elapsed duration through the DateFormat interface. Its millisecond
 * value, not a calendar time, goes to DateUtil.toDurationString together with the format code
 * fixed at construction. Parsing yields null.
 */
package com.aldelix.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

public class DurationFormat extends DateFormat {
    public DurationFormat(int format) {
        _format = format;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return (DateUtil.toDurationString(date.getTime(),_format,toAppendTo));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return (null);
    }

    private final int _format;
    private static final long serialVersionUID = 8265416436251776474L;
}

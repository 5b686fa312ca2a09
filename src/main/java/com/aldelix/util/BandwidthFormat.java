/*
 * Adapts NumberUtil's transfer-speed formatting to the NumberFormat interface, with byte or bit
 * units chosen once at construction. It only formats; parse returns null.
 */
package com.aldelix.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class BandwidthFormat extends NumberFormat {
    public BandwidthFormat(boolean bytes_units) {
        _bytes_units = bytes_units;
    }

    @Override
    public StringBuffer format(double number,
                               StringBuffer buffer,
                               FieldPosition pos)
    {
        if (_bytes_units) {
            // The double is narrowed to float before formatting, so digits beyond float precision
            // are lost. The FieldPosition is ignored in both overloads.
            return NumberUtil.formatBytesTransferSpeed((float)number,buffer);
        } else {
            return NumberUtil.formatBitsTransferSpeed((float)number,buffer);
        }
    }

    @Override
    public StringBuffer format(long number,
                               StringBuffer buffer,
                               FieldPosition pos)
    {
        if (_bytes_units) {
            return NumberUtil.formatBytesTransferSpeed(number,buffer);
        } else {
            return NumberUtil.formatBitsTransferSpeed(number,buffer);
        }
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        // The parse position's index stays at 0, so NumberFormat.parse(String) turns this result
        // into a ParseException.
        return null;
    }

    private boolean _bytes_units;
}

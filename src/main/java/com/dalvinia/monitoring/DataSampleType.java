/*
 * Encodes counter samples in a ByteBuffer as int, long or double, each with a Windows format flag
 * and a byte size. A missing value is stored as a marker: -1 for the integer types and NaN for
 * double. Every read path maps the marker back to null or NaN. Writes and readNextValue advance
 * the buffer position, while extractValue and extractDoubleValue read at an absolute position and
 * leave it unchanged.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public enum DataSampleType {

    INT_TYPE(0x00000100,4) {
        protected ByteBuffer parseAndStore(String value, ByteBuffer target) throws NumberFormatException {
            // A null string stores the marker. A string that is not an int throws
            // NumberFormatException, which store(String) wraps.
            int iValue = -1;
            if (value != null) {
                iValue = Integer.parseInt(value);
            }
            return target.putInt(iValue);
        }

        public ByteBuffer store(long value, ByteBuffer target) {
            // Narrowing keeps only the low 32 bits, so 4294967297 becomes 1.
            return target.putInt((int)value);
        }
        public Number extractValue(ByteBuffer buffer, int position) {
            return promote(buffer.getInt(position));
        }
        public double extractDoubleValue(ByteBuffer buffer, int position) {
            final int v = buffer.getInt(position);
            double result = Double.NaN;
            // Turns the marker into NaN, matching the double encoding of a missing value.
            if (v != -1) {
                result = v;
            }
            return result;
        }

        public Number readNextValue(ByteBuffer buffer) {
            return promote(buffer.getInt());
        }

        public ByteBuffer storeDifference(Number a, Number b, ByteBuffer target) {
            int diff = -1;
            // If either operand is missing the marker is stored. Both operands are read as int, so
            // long inputs are narrowed first.
            if ((a != null) & (b != null)) {
                diff = a.intValue() - b.intValue();
            }
            return target.putInt(diff);
        }

        private Integer promote(int value) {
            // -1 is reserved as the marker, so it is reported as null.
            if (value == -1) {
                return null;
            }
            return value;
        }
    },
    LONG_TYPE(0x00000400,8) {
        protected ByteBuffer parseAndStore(String value, ByteBuffer target) throws NumberFormatException {
            long lValue = -1;
            if (value != null) {
                lValue = Long.parseLong(value);
            }
            return target.putLong(lValue);
        }
        public ByteBuffer store(long value, ByteBuffer target) {
            return target.putLong(value);
        }
        public Number extractValue(ByteBuffer buffer, int position) {
            return promote(buffer.getLong(position));
        }

        public double extractDoubleValue(ByteBuffer buffer, int position) {
            final long v = buffer.getLong(position);
            double result = Double.NaN;
            if (v != -1L) {
                result = v;
            }
            return result;
        }

        public Number readNextValue(ByteBuffer buffer) {
            return promote(buffer.getLong());
        }

        public ByteBuffer storeDifference(Number a, Number b, ByteBuffer target) {
            long diff = -1L;
            if ((a != null) & (b != null)) {
                diff = a.longValue() - b.longValue();
            }
            return target.putLong(diff);
        }

        private Long promote(long value) {
            if (value == -1L) {
                return null;
            }
            return value;
        }
    },
    DOUBLE_TYPE(0x00000200,8) {
        protected ByteBuffer parseAndStore(String value, ByteBuffer target) throws NumberFormatException {
            double dValue = Double.NaN;
            if (value != null) {
                dValue = Double.parseDouble(value);
            }
            return target.putDouble(dValue);
        }
        public ByteBuffer store(long value, ByteBuffer target) {
            // Converts the long to double. The store(double) override below writes its value
            // unrounded, NaN included.
            return target.putDouble(value);
        }
        public ByteBuffer store(double value, ByteBuffer target) {
            return target.putDouble(value);
        }
        public Number extractValue(ByteBuffer buffer, int position) {
            return promote(buffer.getDouble(position));
        }
        public double extractDoubleValue(ByteBuffer buffer, int position) {
            // Has no marker check, because NaN already means missing in this encoding.
            return buffer.getDouble(position);
        }

        public Number readNextValue(ByteBuffer buffer) {
            return promote(buffer.getDouble());
        }

        public ByteBuffer storeDifference(Number a, Number b, ByteBuffer target) {
            double diff = Double.NaN;
            if ((a != null) & (b != null)) {
                diff = a.doubleValue() - b.doubleValue();
            }
            return target.putDouble(diff);
        }

        private Double promote(double value) {
            if (Double.isNaN(value)) {
                return null;
            }
            return value;
        }
    };

    DataSampleType(int fmt, int size) {
        _windows_format = fmt;
        _data_size = size;
    }

    public int getWindowsFormatFlags() { return _windows_format; }

    protected abstract ByteBuffer parseAndStore(String value, ByteBuffer target) throws NumberFormatException;
    /**
     * Wraps parse errors in PerformanceMonitorException, so callers handle a single checked
     * exception type.
     */
    public ByteBuffer store(String value, ByteBuffer target) throws PerformanceMonitorException {
        try {
            return parseAndStore(value, target);
        } catch (NumberFormatException nfe) {
            throw new PerformanceMonitorException(nfe);
        }
    }
    public abstract ByteBuffer storeDifference(Number a, Number b, ByteBuffer target);
    public abstract ByteBuffer store(long value, ByteBuffer target);
    /**
     * Used by the integer types. NaN becomes -1, and other values round half up, so 2.5 stores 3
     * and -2.5 stores -2. INT_TYPE then narrows the result to int.
     */
    public ByteBuffer store(double value, ByteBuffer target) {
        // approximates silent cast.
        long rounded = -1;
        if (!Double.isNaN(value)) {
            rounded = Math.round(value);
        }
        return store(rounded, target);
    }
    public abstract Number extractValue(ByteBuffer buffer, int position);
    public abstract double extractDoubleValue(ByteBuffer buffer, int position);

    public abstract Number readNextValue(ByteBuffer buffer);

    private final int _windows_format;
    public final int _data_size;
}

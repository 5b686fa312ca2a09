package com.dalvinia.net.http;

/**
 * Snapshot of one User Variable's state, paired with the "where set"
 * trace note and the captured value's preview/length. Returned in
 * bulk by {@link UserState#snapshotVariables()}.
 *
 * <p>Read-only view — the value bytes are NOT exposed, only the
 * preview string + length. Callers that need the raw bytes use
 * {@link UserState#getVariable(String)} directly.
 */
public final class VariableSnapshot
{
    /** Max chars used for {@link #getValuePreview()}. */
    public static final int PREVIEW_MAX_CHARS = 200;

    /** Value used for {@link #getWhereSet()} when no
     * trace note was active.
     */
    public static final String UNKNOWN_SOURCE = "(unknown)";

    private final String _value_preview;
    private final int _value_length;
    private final String _where_set;

    public VariableSnapshot(final String valuePreview,
                            final int valueLength,
                            final String whereSet)
    {
        _value_preview = valuePreview;
        _value_length = valueLength;
        _where_set = whereSet;
    }

    /** A short string preview of the captured value. May end with
     * an ellipsis if the full value was cut off.
     */
    public String getValuePreview() { return _value_preview; }

    /** Length of the captured value in bytes. */
    public int getValueLength() { return _value_length; }

    /** Trace-stamp note pointing at where this value was set, or
     * {@link #UNKNOWN_SOURCE} when no active trace context existed.
     */
    public String getWhereSet() { return _where_set; }

    /**
     * Convenience constructor: builds a preview + length from a
     * raw byte array. Only a prefix is decoded, with the platform
     * default charset.
     */
    public static VariableSnapshot from(final byte[] value, final String whereSet)
    {
        // A missing note becomes the unknown-source marker.
        final String source = (whereSet == null) ? UNKNOWN_SOURCE : whereSet;
        // A null value gives an empty preview of length 0.
        if (value == null)
            return new VariableSnapshot("", 0, source);

        // Decode the prefix only — avoid constructing a full String
        // from potentially-huge captured bodies. Over-read by 4x so
        // multibyte sequences still fill the preview.
        final int bytesToDecode = Math.min(value.length, PREVIEW_MAX_CHARS * 4);
        // At most 800 bytes are decoded. For a 1000-byte ASCII value that gives 800 chars, cut to
        // 200, plus the ellipsis. A multibyte sequence split at the cut decodes to a replacement
        // character.
        String preview = new String(value, 0, bytesToDecode);
        // Bytes past the decoded prefix mark the preview truncated even when it is shorter than
        // 200 chars.
        boolean truncated = value.length > bytesToDecode;
        if (preview.length() > PREVIEW_MAX_CHARS)
        {
            preview = preview.substring(0, PREVIEW_MAX_CHARS);
            truncated = true;
        }
        if (truncated)
            preview = preview + '\u2026';     // ellipsis suffix
        // The length is that of the whole value in bytes, not of the preview.
        return new VariableSnapshot(preview, value.length, source);
    }
}

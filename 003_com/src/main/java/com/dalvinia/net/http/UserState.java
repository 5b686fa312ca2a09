package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.encoding.IVariableDecoder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages the user variables used by HTTP transactions during test replay,
 * along with cookies and the parameter and file content providers.
 *
 * Variables are captured from responses and then made available to
 * substitute back in to subsequent requests.
 */
public class UserState {
    public UserState() {
        this(new HashMap<String, UserVariable>());
    }

    private UserState(final Map<String, UserVariable> variables) {
        this._variables = variables;
    }

    /**
     * @return  instance backed by an immutable empty map, so it never
     *          holds any variables.
     */
    public static UserState createUnextractableState() {
        // The map is Collections.emptyMap, so any method that creates a variable throws
        // UnsupportedOperationException. findVariable always throws MissingVariableError.
        return new UserState(Collections.<String, UserVariable>emptyMap());
    }

    /**
     * Variables are cleared, not removed, so their names stay in getUserVariableNames. The cookie
     * jar is reset too.
     */
    public void reset() {
        for (UserVariable uv : this._variables.values()) {
           uv.clear();
        }
        this._cookies.init();
    }

    /**
     * @return user variable with <code>name</code>, throwing a
     *         missing variable error if no such variable exists
     *         or the variable has been cleared
     */
    public UserVariable findVariable(final String name) throws MissingVariableError {
        UserVariable uv = this._variables.get(name);
        // A cleared variable still has a map entry but is treated the same as an absent one.
        if (uv == null || uv.isCleared()) {
            throw new MissingVariableError(name);
        }
        return uv;
    }

    /**
     * Duplicates the value found in the user variable named
     * <code>src_name</code> to <code>dest_name</code>. Copying
     * a variable to itself is a no-op. The source variable must
     * exist and hold a value.
     */
    public void copyVariable(final String src_name, final String dest_name) throws MissingVariableError {
        // The source is checked first, so copying a missing variable to itself still throws.
        UserVariable src = findVariable(src_name);
        if (src_name.equals(dest_name)) {
            return; //copy to self is a no-op
        }
        UserVariable dest = createVariable(dest_name);
        // The destination shares the source's arrays rather than copies of them.
        dest.copy(src);
    }

    /**
     * Remove any values from the variable named by
     * <code>name</code>.
     */
    public void clearVariable(final String name) {
        // An unknown name is a no-op. A known name keeps its entry in the map.
        UserVariable target = this._variables.get(name);
        if (target != null) {
            target.clear();
        }
    }

    private UserVariable createVariable(final String name) {
        UserVariable uv = this._variables.get(name);
        if (uv == null) {
            uv = new UserVariable();
            this._variables.put(name, uv);
        }
        return uv;
    }

    /**
     * @return the decoded form of the named user variable, throwing an error
     *         if it does not exist or the variable has been cleared.
     * @throws MissingVariableError if variable does not exist or has been cleared
     */
    public byte[] getVariable(final String var_name) throws MissingVariableError {
        final UserVariable var = findVariable(var_name);
        return var.decodedForm();
    }

    /**
     * @return the encoded form of the named user variable, throwing an error
     *         if it does not exist or the variable has been cleared.
     * @throws MissingVariableError if variable does not exist or has been cleared
     */
    public byte[] getEncodedVariable(final String var_name) throws MissingVariableError {
        final UserVariable var = findVariable(var_name);
        return var.encodedForm();
    }

    public void setVariable(final String var_name, final byte[] value) {
        final UserVariable var = createVariable(var_name);
        var.setDecodedValue(value);
    }

    /**
     * Stores a value taken from a URL path segment. Content that would
     * need URL encoding is decoded (if possible) and stored in decoded form;
     * otherwise it is stored as the encoded value.
     *
     * @param var_name   variable name
     * @param path_segment_content  content served in URL
     */
    public void setUrlSegment(final String var_name, byte[] path_segment_content) {
        final UserVariable var = createVariable(var_name);

        if (URLEncoder.URL_ENCODER.encodingRequiredForContent(path_segment_content)) {
            try {
                // Converts between bytes and String with the platform default charset.
                byte[] decoded_content = URLDecoder.decode(new String(path_segment_content)).getBytes();
                path_segment_content = decoded_content;
            } catch (Exception e) {
                // Keep the content as it was if it cannot be decoded
            }

            var.setDecodedValue(path_segment_content);
        } else {
            var.setEncodedValue(path_segment_content);
        }
    }

    public void captureFormVariable(final String var_name, final byte[] value, final int value_start, final int value_length, final IVariableDecoder captured_value_decoder) {
        byte[] requested_value = captured_value_decoder.capture(value, value_start, value_length);

        final UserVariable var = createVariable(var_name);

        // Values captured by a URL-encoding decoder are stored as the encoded form, and all others
        // as the decoded form.
        if (URLEncoder.isUrlEncoding(captured_value_decoder)) {
            var.setEncodedValue(requested_value);
        } else {
            var.setDecodedValue(requested_value);
        }
    }

    public void captureVariable(final String var_name, final byte[] value, final int value_start, final int value_length, final IVariableDecoder captured_value_decoder) {
        byte[] requested_value = captured_value_decoder.capture(value, value_start, value_length);

        final UserVariable var = createVariable(var_name);

        if (URLEncoder.isUrlEncoding(captured_value_decoder)) {
            var.setEncodedValue(requested_value);
        } else {
            // Values that would change under URL encoding are also URL-decoded here. If decoding
            // fails they are kept as captured.
            if (!URLDecoder.isEncodingIndifferent(requested_value)) {
                try {
                    byte[] decoded_value = URLDecoder.decode(new String(requested_value)).getBytes();
                    requested_value = decoded_value;
                } catch (Exception e) {
                    // Keep the value as it was if it cannot be decoded
                }
            }
            var.setDecodedValue(requested_value);
        }
    }

    public ByteBuffer captureVariable(final String var_name,
                                      final CharBuffer value_chars, final CharsetEncoder value_encoder, final ByteBuffer encoded_value_storage,
                                      final IVariableDecoder captured_value_decoder) throws CharacterCodingException {
        final boolean url_EncodedVar = URLEncoder.isUrlEncoding(captured_value_decoder);

        // Decode the raw value extracted
        CharSequence requested_value = captured_value_decoder.toDecodedForm(value_chars);

        // If the decoder is not a URL encoding but the value still looks URL encoded,
        // try to URL-decode it as well
        if (!url_EncodedVar && !URLDecoder.isEncodingIndifferent(requested_value)) {
            try {
                requested_value = URLDecoder.decodeSequence(requested_value);
            } catch (IllegalArgumentException e) {
                // Not decodable - go with the value as it is
            }
        }

        CharBuffer extracted_value = requested_value instanceof CharBuffer ?
                                    ((CharBuffer)requested_value) : CharBuffer.wrap(requested_value);

        // Encode the value into bytes, reusing the supplied buffer if any
        ByteBuffer encoded_value = encode(value_encoder, extracted_value, encoded_value_storage);
        byte[] encoded_content = null;
        if (!encoded_value.hasRemaining()) {
            encoded_content = ByteArrayUtils.EMPTY_DATA;
        } else {
            // Zero-copy path. The backing array is taken only when it holds exactly the encoded
            // bytes. For example, an 8-byte array with limit 8 is taken, while limit 5 means 5
            // bytes are copied out.
            if (encoded_value.hasArray() && encoded_value.arrayOffset() == 0 && encoded_value.position() == 0) {
                encoded_content = encoded_value.array();
                if (encoded_value.limit() == encoded_content.length) {
                    // the backing array is now owned by the variable, so the buffer can't be reused
                    encoded_value = null;
                } else {
                    // A partly filled array cannot become the value, so the copy below is used.
                    encoded_content = null;
                }
            }
            if (encoded_content == null) {
                encoded_content = new byte[encoded_value.remaining()];
                encoded_value.get(encoded_content);
            }
        }

        final UserVariable var = createVariable(var_name);

        if (url_EncodedVar) {
            var.setEncodedValue(encoded_content);
        } else {
            var.setDecodedValue(encoded_content);
        }

        // Returns the buffer so the caller can pass it back as storage next time. Returns null
        // when its array now belongs to the variable.
        return encoded_value;
    }

    private static ByteBuffer encode(final CharsetEncoder encoder, final CharBuffer value, final ByteBuffer original) throws CharacterCodingException {
        ByteBuffer out = null;
        if (original != null) {
            out = original;
            // A reused buffer is cleared, so encoding starts at position 0 with its full capacity.
            original.clear();
        } else {
            // The average is truncated to int. For example, an average of 1.1 with 10 chars gives
            // 10 bytes; overflow is handled by growing.
            out = ByteBuffer.allocate((int)encoder.averageBytesPerChar() * value.remaining());
        }

        try {
            for (;;) {
                // endOfInput is true because the whole value is encoded in one call. Overflow
                // grows the buffer and retries.
                final CoderResult cr = encoder.encode(value, out, true);
                if (cr.isUnderflow()) {
                    break;
                }
                out = adjustForResult(out, cr, encoder, value);
            }

            for (;;) {
                final CoderResult cr = encoder.flush(out);
                if (cr.isUnderflow()) {
                    break;
                }
                out = adjustForResult(out, cr, encoder, value);
            }
        } finally {
            // Resets the encoder even on failure so it can be reused for the next value.
            encoder.reset();
        }

        // After flipping, position is 0 and limit is the number of bytes written.
        out.flip();
        return out;
    }

    private static ByteBuffer adjustForResult(ByteBuffer out_buf, final CoderResult result,
                                              final CharsetEncoder encoder, final CharBuffer value) throws CharacterCodingException {
        // Any non-overflow result, such as malformed or unmappable input, is thrown as its
        // CharacterCodingException.
        if (!result.isOverflow()) {
            result.throwException();    // will throw appropriate exception
        }

        // The bytes written so far are copied to the front of the larger buffer. For example, a
        // full 4-byte buffer becomes one of at least 9 bytes holding those 4 bytes.
        out_buf.flip();
        final ByteBuffer target = ByteBuffer.allocate(out_buf.remaining() +
                                            Math.max((int)encoder.averageBytesPerChar() * value.remaining(), out_buf.remaining() + 1));   // at least doubles
        target.put(out_buf);
        return target;
    }

    @Deprecated
    public void captureFormVariable(final String var_name, final byte[] value, final int value_start, final int value_length) {
        // Defaults to form URL encoding
        captureFormVariable(var_name, value, value_start, value_length, URLEncoder.FORM_URL_ENCODER);
    }

    public ParameterProvider getParameterProvider() {
        return _param_provider;
    }

    public void setParameterProvider(final ParameterProvider param_provider) {
        this._param_provider = param_provider;
    }

    public void setFileContentProvider(final FileContentProvider file_content_provider) {
        this._file_content_provider = file_content_provider;
    }

    public FileContentProvider getFileContentProvider() {
        return this._file_content_provider;
    }

    /**
     * Writes one name=value line per variable with no trailing newline. Cleared variables print as
     * [empty].
     */
    public String report() {
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, UserVariable>> user_vars_e = this._variables.entrySet().iterator();
        while (user_vars_e.hasNext()) {
            Map.Entry<String, UserVariable> user_var_e = user_vars_e.next();
            builder.append(user_var_e.getKey());
            builder.append('=');
            builder.append(user_var_e.getValue());
            if (user_vars_e.hasNext()) {
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    /**
     * Also true when variables exist but every one has been cleared.
     */
    public boolean isEmpty() {
        for (UserVariable uv: this._variables.values()) {
           if (!uv.isCleared()) {
               return false;
           }
        }
        return true;
    }

    /**
     * Get list of user variables held in this <code>UserState</code>.
     *
     * @return collection of user variable names
     */
    public Collection<String> getUserVariableNames() {
        // Returns the map's live key set, which includes cleared variables.
        return this._variables.keySet();
    }

    public CookieJar getCookieJar() {
        return this._cookies;
    }

    private ParameterProvider _param_provider = null;
    private FileContentProvider _file_content_provider = null;
    private final Map<String, UserVariable> _variables;
    protected CookieJar _cookies = new CookieJar();

    /**
     * Variable is a stored value usually extracted from a server
     * response and reused to parameterize subsequent client requests.
     *
     * The variable can be requested as either URL decoded or URL encoded data;
     * the other form is computed on demand from whichever form was set.
     */
    public static class UserVariable {
        /**
         * Instances are created by <code>UserState</code>.
        */
        UserVariable() { }

        /**
         * @return encoded form of value held by this instance,
         *         converting from decoded form if necessary.
         */
        public byte[] encodedForm() {
            // Computed once and cached until a setter or clear discards it.
            if (this._encoded == null) {
                this._encoded = URLEncoder.encode(this._decoded);
                if (ByteArrayUtils.equals(this._encoded, this._decoded)) {
                    // When encoding changes nothing, both forms share one array.
                    this._encoded = this._decoded; // save memory
                }
            }
            return this._encoded;
        }

        /**
         * @return decoded form of value held by this instance,
         *         converting from encoded form if necessary.
         */
        public byte[] decodedForm() {
            if (this._decoded == null) {
                try {
                    final boolean encoding_indifferent = URLDecoder.isEncodingIndifferent(this._encoded);
                    if (encoding_indifferent) {
                        this._decoded = this._encoded;  // bytes that don't change with encoding or decoding (encoding indifferent)
                    } else {
                        this._decoded = URLDecoder.decode(new String(this._encoded)).getBytes();
                    }
                } catch (Exception e) {
                    // Not decodable - treat the stored bytes as the decoded value
                    Debug.log.out("UserVariable.decodedForm() - cannot decode back from encoded form: " + new String(this._encoded), e);
                    // If decoding fails, the stored bytes become the decoded form. The encoded
                    // form is dropped so encodedForm re-encodes from them.
                    this._decoded = this._encoded;
                    this._encoded = null;
                }
            }
            return this._decoded;
        }

        public void setEncodedValue(final byte[] value) {
            // Keeps the cached decoded form only when both forms are present and the encoded bytes
            // are equal. Otherwise the decoded form is recomputed on demand.
            if (this._encoded != null && this._decoded != null && ByteArrayUtils.equals(this._encoded, value)) {
                // Same value already stored in both forms
            } else {
                this._encoded = value;
                this._decoded = null;
            }
        }

        public void setDecodedValue(final byte[] value) {
            // Keeps the cached encoded form only when both forms are present and the decoded bytes
            // are equal.
            if (this._encoded != null && this._decoded != null && ByteArrayUtils.equals(this._decoded, value)) {
                // Same value already stored in both forms
            } else {
                this._encoded = null;
                this._decoded = value;
            }
        }

        public void clear() {
            this._encoded = null;
            this._decoded = null;
        }

        /**
         * Sets both the encoded and the decoded form to the same value.
         * @param value encoding indifferent value
         */
        void setEncodingIndifferent(final byte[] value) {
            // The caller must ensure that the value is unchanged by URL encoding and decoding,
            // since both forms are set without conversion.
            this._encoded = value;
            this._decoded = value;
        }

        void copy(final UserVariable src) {
            // Shares array references with src. A later setter on either variable replaces
            // references and leaves the other untouched.
            this._encoded = src._encoded;
            this._decoded = src._decoded;
        }

        /**
         * @return true if this variable retains no value either
         *         decoded or otherwise
         */
        public boolean isCleared() {
            return (this._encoded == null && this._decoded == null);
        }

        @Override
        public String toString() {
            // The decoded form is preferred when both forms are present.
            if (this._decoded != null) {
                return "[decoded: ] " + new String(this._decoded);
            } else if (this._encoded != null) {
                return "[encoded: ] " + new String(this._encoded);
            } else {
                return "[empty]";
            }
        }

        private byte[] _encoded = null;
        private byte[] _decoded = null;
    }
}

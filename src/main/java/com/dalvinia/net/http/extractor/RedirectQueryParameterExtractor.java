/*
 * Copies one query parameter from the URL in the first Location header of a response into a named
 * URL-segment slot of the user state. It copies either just the parameter's value or the
 * parameter's whole span. extractData parses the header value with HttpUrl over the shared header
 * bytes and copies by the parameter's offsets. The value-only flag, which the constructor sets to
 * true, decides which offsets are used. getDescription and toString both report the same settings,
 * the former through localized text keys.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extracts the specified URL query parameter from a redirection header URL
 * and inserts into a variable.
 */
public class RedirectQueryParameterExtractor extends BaseExtractor implements Serializable {

    /**
     * param_index is zero-based. Extraction stays value-only until setExtractValueOnly(false) is
     * called.
     */
    public RedirectQueryParameterExtractor(final int param_index, final String variable_name) {
        _param_index = param_index;
        _var_name = variable_name;
        _value_only = true;
    }

    @Override
    public boolean requiresContent() { return false; }

    @Override
    public String getVariableName() { return _var_name; }

    /**
     * Labels the extracted data in the user state
     */
    public void setVariableName(final String var_name) {
        _var_name = var_name;
    }

    public int getParameterIndex() { return _param_index; }

    public void setParameterIndex(final int param_index) { _param_index = param_index; }

    /**
     * Returns true if only the query parameter's value should be extracted (not the name as well).
     */
    public boolean isExtractValueOnly() { return _value_only; }

    /**
     * If value_only=true the query parameter's value will be extracted without it's name.
     */
    public void setExtractValueOnly(final boolean value_only) {
        _value_only = value_only;
    }

    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException {
        final HeaderSet headers = response.getHeaders();
        final int num_headers = headers.getNumberHeaders();
        // Only the first Location header is used, because the method returns right after storing.
        // If no header matches, the loop falls through to the exception, and the user state is
        // left untouched.
        for (int i = 0; i < num_headers; ++i) {
            if (headers.getHeaderType(i) == HeaderID.LOCATION) {
                final HttpUrl url = new HttpUrl(headers.peekBytes(), headers.getHeaderValueStart(i),
                        headers.getHeaderValueLength(i));
                byte[] param_data;
                // The value-only branch copies just the parameter's value bytes. The other branch
                // copies the parameter's full span, starting at getQueryParameterStart. Either way
                // the offsets index the header buffer, so the copy reads from peekBytes.
                if (_value_only) {
                    param_data = ByteArrayUtils.copy(headers.peekBytes(), url.getQueryParameterValueStart(_param_index),
                            url.getQueryParameterValueLength(_param_index));
                } else {
                    param_data = ByteArrayUtils.copy(headers.peekBytes(), url.getQueryParameterStart(_param_index),
                            url.getQueryParameterLength(_param_index));
                }
                // When the debug flag is set, the copied bytes are decoded with the platform
                // default charset and logged together with the source URL.
                if (_debug_show_extraction) {
                    Debug.log.out("RedirectQueryParameterExtractor.extractData(): " + new String(param_data) + "\n  from: " + url);
                }
                user.setUrlSegment(_var_name, param_data);
                return;
            }
        }
        // did not find the location header - raise an exception
        throw new ExtractorSourceNotFoundException("Could not find Location header assigning query parameter #" + _param_index);
    }

    @Override
    public CharSequence getDescription() {
        String extract_type;
        if(_value_only) {
            extract_type = "value";
        } else {
            extract_type = "full";
        }
        extract_type = TextFactory.getText("RedirectQueryParameterExtractor." + extract_type);
        // The index is shown 1-based, so parameter 0 is described as 1. toString, by contrast,
        // prints the raw zero-based index.
        return TextFactory.getText("RedirectQueryParameterExtractor.description",
                new Object[] {HeaderID.LOCATION, extract_type,
                              Integer.valueOf(_param_index + 1), _var_name});
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(super.toString());
        builder.append(" extracting parameter #");
        builder.append(_param_index);
        builder.append(" as ");
        if(_value_only) {
            builder.append("value");
        } else {
            builder.append("name value pair");
        }
        builder.append(" into user variable ");
        builder.append(_var_name);
        return builder.toString();
    }

    @Override
    public Actor replaceReferences(final DataSourceReplacementContext references) {
        // The object holds no data-source references, so it returns itself unchanged.
        return this;
    }

    private String _var_name = null;

    private int _param_index;

    private boolean _value_only;

    private static final long serialVersionUID = -1801268851382865409L;
}

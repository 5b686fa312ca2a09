/*
 * Pulls the token out of an NTLM challenge in a response's WWW-Authenticate headers and stores it
 * as a user-state variable. The variable's name is built from a client index when the object is
 * created. extractData scans the headers, uses isNtlmValue as the filter, and copies the bytes
 * that follow the scheme. getVariableName and getNtlmIdentifier both return that same name, so
 * other code can look up the stored token.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extracts the variable from a WWW- Authenticate header.
 */
@Deprecated
public class NtlmExtractor extends BaseExtractor implements NtlmActor, Serializable {

    public NtlmExtractor(int client_IDx) {
        // The name is the prefix followed by the index, so client 3 stores its token under
        // "#NTLM3".
        _strNtlm = new StringBuilder(NTLM_USER_PREFIX).append(client_IDx).toString();
    }

    @Override
    public boolean requiresContent() {
        // Only response headers are read, so the response body does not have to be kept for this
        // extractor.
        return false;
    }

    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState userState, DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException {
        // Only the first WWW-Authenticate header carrying an NTLM token is used. With none, the
        // exception below is thrown and no variable is set.
        final HeaderSet headers = response.getHeaders();
        final int num_headers = headers.getNumberHeaders();
        for (int i = 0; i < num_headers; ++i) {
            if (headers.getHeaderType(i) == HeaderID.WWW_AUTHENTICATE
                && isNtlmValue(headers.peekBytes(), headers.getHeaderValueStart(i), headers.getHeaderValueLength(i))) {
                // The "NTLM " before the token is dropped, so a 12-byte value stores 7 bytes.
                final byte[] field = ByteArrayUtils.copy(headers.peekBytes(), headers.getHeaderValueStart(i) + 5, headers.getHeaderValueLength(i) - 5);
                userState.setVariable(_strNtlm, field);
                return;
            }
        }
        throw new ExtractorSourceNotFoundException("NTLM: Unable to find the " + HeaderID.WWW_AUTHENTICATE.toString() + " header.  (Running in parallel mode?)");
    }

    /**
     * Accepts a value that starts with NTLM in any letter case and is followed by a space.
     * Requiring the length to exceed n keeps index n inside the value. So a bare "NTLM" of 4 bytes
     * is rejected, while "ntlm abc" passes and later yields the token "abc".
     */
    private static boolean isNtlmValue(byte[] bytes, int start, int length) {
        final int n = NTLM.length();
        if (length <= n)
            return false;
        // Each byte is cast to a char and upper-cased before the compare, which is why "Ntlm" and
        // "NTLM" match alike.
        for (int j = 0; j < n; ++j) {
            if (Character.toUpperCase((char) bytes[start + j]) != NTLM.charAt(j))
                return false;
        }
        return bytes[start + n] == ' ';
    }

    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("NtlmExtractor.description", new Object[] {_strNtlm});
    }

    @Override
    public String getVariableName() {
        return _strNtlm;
    }

    @Override
    public Actor replaceReferences(final DataSourceReplacementContext references) {
        // The object refers to no data sources, so the same instance is returned unchanged.
        return this;
    }

    public String getNtlmIdentifier() {
        return _strNtlm;
    }

    public String _strNtlm = null;

    static final long serialVersionUID = 7679601299303278615L;

    public static final String NTLM = "NTLM";
    public static final String NTLM_USER_PREFIX = "#" + NTLM;
}

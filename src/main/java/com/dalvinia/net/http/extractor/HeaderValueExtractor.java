/*
 * Stores the value of one response header, chosen by HeaderID, in a user variable, and falls back
 * to an alternate DataSource when the header is missing. Whether _alternate_source is null decides
 * if the extractor is required, what it depends on and how it is described. readResolve turns
 * deserialized instances that were marked optional but have no alternate source into ones backed
 * by a UserStateSource on the same variable. replaceReferences returns a clone only when the
 * alternate source actually changes.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

/**
 * HTTP Actor for capturing individual HTTP Headers, by name.
 * Headers are matched using a HeaderID.
 * @see HeaderID
 */
public class HeaderValueExtractor extends BaseExtractor {
    private final HeaderID _header_id;
    private final String _user_variable_name;
    /**
     * Kept only so readResolve can tell deserialized instances that were optional without an
     * alternate source.
     */
    @Deprecated // Use isRequired()
    private final boolean _must_extract;
    /**
     * Null means the header must be present; this field is not final because replaceReferences
     * reassigns it on a clone.
     */
    private DataSource _alternate_source;

    /**
     * Constructor.
     * @param id id of the header to capture
     * @param var_name user variable_name to set header value into
     * @param alt_source source used when the header is missing, or null if the header is required
     */
    public HeaderValueExtractor(final HeaderID id, final String var_name, final DataSource alt_source) {
        _header_id = id;
        _user_variable_name = var_name;
        _alternate_source = alt_source;
        // isRequired reads _alternate_source, so that field has to be assigned first.
        _must_extract = isRequired();
    }

    /**
     * This Extractor does not require response content. Will return false.
     */
    public boolean requiresContent() {
        return false;
    }

    /**
     * Extractor implementation.
     */
    public void extractData(HttpRequest request, HttpResponse response,
                            UserState user, DataSourceAssembler ds)
            throws ExtractorSourceNotFoundException, OutOfDataError {
        byte[] value;
        final HeaderSet headers = response.getHeaders();
        final int found = headers.findHeaderByID(_header_id);
        if (found < 0) {
            if (_alternate_source == null)
                throw new ExtractorSourceNotFoundException(
                        TextFactory.getText(
                                "HeaderValueExtractor.missing_header",
                                new Object[]{_header_id}));
            // A UserStateSource fallback copies the named user variable straight into the target
            // variable and returns without assembling a value.
            if (_alternate_source instanceof UserStateSource) {
                user.copyVariable(
                        ((UserStateSource) _alternate_source).getVariableName(),
                        _user_variable_name);
                return;
            }
            // Any other fallback source is assembled through ds into bytes.
            value = DataSourceAssembler.getValueAsByteArray(ds, _alternate_source);
        } else {
            // The value is read from the header buffer at the found header's value start and
            // length.
            value = ByteArrayUtils.copy(
                    headers.peekBytes(),
                    headers.getHeaderValueStart(found),
                    headers.getHeaderValueLength(found));
        }
        user.setVariable(_user_variable_name, value);
    }

    @Override
    public boolean isRequired() {
        return (_alternate_source == null);
    }

    public DataSource getAlternateSource() {
        return _alternate_source;
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        // The alternate source, when present, is the only dependency; otherwise the superclass's
        // set is used.
        return _alternate_source != null ? Collections.singleton(_alternate_source) : super.getDependencies();
    }

    /**
     * Return this object's description.
     *
     * @return description object.
     */
    @Override
    public CharSequence getDescription() {
        String required_key = isRequired() ? "required" : "optional";
        final String required = TextFactory.getText("HeaderValueExtractor." + required_key);
        return TextFactory.getText("HeaderValueExtractor.description",
                new Object[]{_header_id, required, _user_variable_name});
    }

    @Override
    public String getVariableName() {
        return _user_variable_name;
    }

    /**
     * Return id of the header this instance captures.
     *
     * @return internal header id constant.
     */
    public HeaderID getHeader() {
        return _header_id;
    }

    private Object readResolve() throws ObjectStreamException {
        HeaderValueExtractor result = this;
        // An instance read with _must_extract false and no alternate is replaced by one whose
        // alternate reads the same variable name, so isRequired returns false for it.
        if (!_must_extract && _alternate_source == null) {
            result = new HeaderValueExtractor(_header_id, _user_variable_name,
                    new UserStateSource(DataSourceInitializer.upgradeTag(this),
                            _user_variable_name));
        }
        return result;
    }

    private static final long serialVersionUID = -7478419579695436301L;

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        // Without an alternate source there is nothing to rewrite.
        if (_alternate_source == null) return this;
        DataSource new_alternate = _alternate_source.replaceReferences(references);
        if (new_alternate == _alternate_source) return this;
        // The change is applied to a clone, so the original extractor keeps its old source.
        HeaderValueExtractor result = (HeaderValueExtractor) clone();
        result._alternate_source = new_alternate;
        return result;
    }
}

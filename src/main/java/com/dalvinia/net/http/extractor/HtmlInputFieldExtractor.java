package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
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

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Extract the 'value' of a named input field, from the n-th occurrence of that field in the page.
 */
public class HtmlInputFieldExtractor extends BaseExtractor
    implements Serializable
{
    private static final long serialVersionUID = 2891151292009876201L;
   
    private final String _variable_name;
    private final int _match_index;
    private DataSource<Http> _field_name;

    /**
     * Constructor for Web Page Input Field Extractor.
     * @param field_name name of the form/input Processed according ot order indicated by match_count param.
     * @param variable_name user variable_name to create and set.
     * @param match_count number of n-th form encountered for the same field_name. Numbering: 0, 1, 2, 3, 4...(and so
     * on) Use 0 to process first occurrence, which is appropriate for all cases other than when a page has  multiple
     * forms with exactly the same field names.
     */
    public HtmlInputFieldExtractor(DataSource field_name,
                                   String variable_name,
                                   int match_count) {
        // Null field name or variable name, or a negative match count, is rejected at
        // construction.
        if (field_name == null) {
            throw new NullPointerException("field name");
        }
        _field_name = field_name;
        if (variable_name == null) {
            throw new NullPointerException("variable name");
        }
        _variable_name = variable_name;
        if (match_count < 0)
            throw new IllegalArgumentException("match count: " + match_count);
        _match_index = match_count;
    }

    /**
     * This Extractor requires a response is present and will return true.
     */
    public boolean requiresContent() {
        return true;
    }

    /**
     * Extractor implementation.
     */
    public void extractData(HttpRequest request, HttpResponse response,
                            UserState user, DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException, OutOfDataError {
        // Callers may pass no assembler; one is then built from the user state for this call only.
        if (assembler == null)
            assembler = new DataSourceAssembler(user);
        // The field name comes from a data source, so it is resolved again on every extraction
        // rather than fixed at construction.
        final byte[] field_name = DataSourceAssembler.getValueAsByteArray(
                assembler, _field_name);
        // The 0-based match index selects which occurrence of the field is read. For example, 1
        // means the second form that has this field name.
        ContentFormFieldExtractor.extractData(response, field_name,
                _match_index, user, _variable_name);
    }

    /**
     * Return this object's description.
     *
     * @return description object.
     */
    public CharSequence getDescription() {
        // The variable name is wrapped in a UserStateSource so the description shows it the same
        // way as the field-name source.
        return TextFactory.getText("HtmlInputFieldExtractor.description",
                new Object[]{
                        Integer.valueOf(_match_index), _field_name,
                        new UserStateSource(DataSourceInitializer.upgradeTag(this),
                                _variable_name) });
    }

    public String getVariableName() {
        return _variable_name;
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        // The field-name source is the only dependency, since extractData resolves it before every
        // extraction.
        return Collections.<DataSource<Http>>singleton(_field_name);
    }

    /**
     * Return a string representation of this object.
     *
     * @return string representation.
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "HtmlInputFieldExtractor" + getSuperString();
    }

    /**
     * Returns string representation of this object minus the class name. Returned string
     * begins with a comma and space and ends without any.
     *
     * @return string rep of this object, minus class name, no lead/trail. commas.
     */
    @Override
    public String getSuperString() {
        return ", extract field '" + _field_name + "'"
                + " into user variable '" + _variable_name + "'"
                + super.getSuperString();
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        DataSource new_field_name = _field_name.replaceReferences(references);
        // Returns this instance, without a clone, when replacement left the field-name source
        // unchanged.
        if (new_field_name == _field_name) return this;
        // If the field-name source is replaced by null, the actor itself is replaced by null
        // instead of being copied without a field name.
        if (new_field_name == null) return null;
        HtmlInputFieldExtractor result = (HtmlInputFieldExtractor) clone();
        result._field_name = new_field_name;
        return result;
    }
}

/*
 * Recognises a query parameter value with no name, at a configured position in a URL that was
 * reached through the Location header of an earlier response, and records a definite redirect
 * assignment for that position. Settings come from properties: parameter.index is required, and
 * value.pattern optionally limits which values qualify. findAssignments runs cheap structural
 * checks first, then the pattern and index checks, and only then resolves the Location header and
 * compares it with the field's own URL.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.CompositeFieldFacade;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamelessQueryParameterRedirectDetector extends CustomFieldConfigurationRule
        implements FieldAssignmentDetector {
    public static boolean isDetectorType(String det) {
        return "NamelessQueryParameterRedirectDetector".equals(det) || "nqprd".equalsIgnoreCase(det);
    }

    public NamelessQueryParameterRedirectDetector(Properties props) {
        super(props);
        // A missing or non-numeric parameter.index makes Integer.parseInt throw
        // NumberFormatException, so construction fails.
        _index = Integer.parseInt(props.getProperty("parameter.index"));
        String pattern = props.getProperty("value.pattern");
        // With no value.pattern, findAssignments skips the value check and accepts any value.
        if (pattern == null) {
            _pattern = null;
        } else {
            _pattern = Pattern.compile(pattern);
        }
    }

    /**
     * Climbs from the canonical field through its containers until it reaches a list named QUERY
     * whose parent is a component field, then returns the position of the field it arrived from in
     * that list; it returns -1 once no container is left.
     */
    private int getQueryParameterIndex(FieldFacade field) {
        field = field.getCanonicalSelf();
        CompositeFieldFacade container = field.getContainer();
        if (container == null) {
            return -1;
        } else if (container instanceof ListFieldFacade &&
                "QUERY".equals(container.getDisplayName()) &&
                container.getParent() instanceof ComponentFieldFacade) {
            // Zero-based, so the third parameter yields 2; indexOf also gives -1 if the field is
            // not among the children.
            return ((ListFieldFacade)container).getChildren().indexOf(field);
        }

        return getQueryParameterIndex(container);
    }

    @Override
    public void findAssignments(FieldSource fieldsource, AssignmentSource source,
                                AssignmentCollector collector) {
        FieldFacade field = fieldsource.getField();
        // A value under a name/value pair has a name, so it is not a nameless parameter.
        if (field.getParent() instanceof NameValueFieldFacade) {
            // This isn't a nameless parameter value
            return;
        }

        FieldFacade query = field.getParent();
        if (!(query instanceof ListFieldFacade) ||
                !"QUERY".equals(query.getDisplayName())) {
            // This field isn't directly contained in a query.
            return;
        }

        FieldFacade url = query.getParent();
        if (!(url instanceof ComponentFieldFacade)) {
            // Nothing to compare to.
            return;
        }

        if (_pattern != null) {
            // matches() needs the whole value to match: a pattern of [0-9]+ accepts "123" but
            // rejects "123a".
            Matcher matcher = _pattern.matcher(field.getStringValue());
            if (!matcher.matches()) {
                // This isn't a value we care about.
                return;
            }
        }

        // the field must be the appropriate index.
        int fieldindex = getQueryParameterIndex(field);
        // _index is zero-based, so parameter.index=0 selects the first query parameter.
        if (fieldindex != _index) {
            return;
        }

        // The field's URL must match the Location header of the source HTTP response
        HttpResponse response = source.getResponse();
        if (response == null) {
            return;
        }

        HeaderSet headers = response.getHeaders();
        int location = headers.findHeaderByID(HeaderID.LOCATION);
        // A negative result means the response carries no Location header, so it cannot be a
        // redirect to this URL.
        if (location < 0) {
            return;
        }

        try {
            URL field_txn_url = fieldsource.getUrl();
            URL source_txn_url = new URL(source.getUrl(),
                    headers.getHeaderValue(location));
            if (!field_txn_url.equals(source_txn_url)) {
                return; // This transaction is not resolving to the source transaction's Location
            }
        } catch (MalformedURLException mue) {
            // A field URL that cannot be built and a Location that cannot be resolved both end
            // here with no assignment.
            Debug.log.out("NamelessQueryParameterDetector: unable to resolve URL", mue);
            return;
        }

        // Find matching parameter in the redirect URL.
        collector.addAssignment(
                new RedirectNamelessQueryParameterAssignment(source, _index),
                AssignmentConfidence.DEFINITE);
    }

    @Override
    public AssignmentConfidence getMaximumConfidence() {
        return AssignmentConfidence.DEFINITE;
    }

    @Override
    public Set<String> getFieldEquivalencyFamilies() {
        return Collections.emptySet();
    }

    /**
     * Zero-based parameter position, compared with getQueryParameterIndex.
     */
    private final int _index;
    /**
     * Null when value.pattern was not given.
     */
    private final Pattern _pattern;
}

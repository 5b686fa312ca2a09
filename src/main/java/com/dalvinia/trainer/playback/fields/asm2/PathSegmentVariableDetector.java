package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

public class PathSegmentVariableDetector implements FieldAssignmentDetector {
    @Override
    public AssignmentConfidence getMaximumConfidence() {
        return AssignmentConfidence.DEFINITE;
    }

    @Override
    public void findAssignments(FieldSource fieldsource, AssignmentSource source,
                                AssignmentCollector collector) {
        // Requires a value field in a name-value pair under a URL path segment, with both the name
        // and the value held as binary data.
        FieldFacade valuefield = fieldsource.getField();
        if (!valuefield.isType(FieldType.Value)) {
            return;
        }

        if (valuefield.getParent() == null ||
                !valuefield.getParent().isType(FieldType.NameValuePair)) {
            return;
        }

        NameValueFieldFacade namevalue = (NameValueFieldFacade)valuefield.getParent();
        if (!namevalue.isDescendentOfType(FieldType.UrlPathSegment)) {
            return;
        }

        // TODO: is it necessary to search for content array fields which are directly
        // contained within the field data? Or in other high-level summary data??
        FieldData field = valuefield.getField();
        if (!(field instanceof BinaryValueFieldData)) {
            return;
        }

        FieldFacade name_field = namevalue.getName();
        if (name_field == null) {
            return; // We need the name field in order to analyze the other fields.
        }

        field = name_field.getField();
        if (!(field instanceof BinaryValueFieldData)) {
            return;
        }

        URL target_url;
        try {
            target_url = fieldsource.getUrl();
            if (target_url == null) {
                return;
            }
        } catch (MalformedURLException mue) {
            Debug.log.out("FormFieldValueDetector - could not resolve request URL", mue);
            return;
        }

        // The extractors look for the name followed by '=', so a name sid gives the prefix sid=.
        // String.valueOf turns a null display value into "null".
        byte[] extract_prefix =
                (String.valueOf(name_field.getDisplayValue()) + "=").getBytes();

        // See if we can match the URL with the target URL from a redirect response header
        int location_header_index = source.getTransaction().getResponse().getHeaders().
                findHeaderByID(HeaderID.LOCATION);
        // The Location value must equal the request URL exactly as text. No resolution is done, so
        // a relative Location does not match here.
        if (location_header_index >= 0) {
            if (target_url.toString().equals(
                    source.getTransaction().getResponse().getHeaders().
                            getHeaderValue(location_header_index)) &&
                tryHeaderExtractor(source, collector, extract_prefix)) {
                // Returning here stops a header assignment from also producing a content
                // assignment. Content is tried only when there is no matching Location or the
                // header trial fails.
                return;
            }
        }

        // Otherwise try resolving the value against the response content.
        if (source.getTransaction().getResponse().getBodyLength() > 0) {
            // Reached only when the response body is non-empty.
            tryContentExtractor(source, collector, extract_prefix);
        }
    }

    /**
     * Runs the candidate extractor once against the recorded transaction with a scratch UserState.
     * The assignment is added only if extraction and the variable lookup throw nothing. Returns
     * whether it was added.
     */
    private boolean tryHeaderExtractor(AssignmentSource source,
                                       AssignmentCollector collector,
                                       byte[] prefix) {
        UrlPathVariableRedirectAssignment assignment =
                new UrlPathVariableRedirectAssignment(source, HeaderID.LOCATION, prefix);
        HttpExtractor extractor = assignment.createExtractor(TEST_VAR_NAME);

        UserState user_state = new UserState();
        try {
            extractor.extractData(source.getTransaction().getRequest(),
                    source.getTransaction().getResponse(), user_state, null);
            // The lookup is done only so a missing variable throws; the value itself is not used.
            user_state.getVariable(TEST_VAR_NAME);
            // Extractor runs properly. Add it as an assignment
            collector.addAssignment(assignment, AssignmentConfidence.DEFINITE);
            return true;
        } catch (Exception e) {
            // Must not be able to find the right string or variable in the header.
        }

        return false;
    }

    /**
     * The same trial as tryHeaderExtractor, but extracting from the response content.
     */
    private boolean tryContentExtractor(AssignmentSource source,
                                        AssignmentCollector collector,
                                        byte[] prefix) {
        UrlPathVariableContentAssignment assignment =
                new UrlPathVariableContentAssignment(source, prefix);
        HttpExtractor extractor = assignment.createExtractor(TEST_VAR_NAME);

        UserState user_state = new UserState();
        try {
            extractor.extractData(source.getTransaction().getRequest(),
                    source.getTransaction().getResponse(), user_state, null);
            user_state.getVariable(TEST_VAR_NAME);
            // Extractor runs properly. Add it as an assignment
            collector.addAssignment(assignment, AssignmentConfidence.DEFINITE);
            return true;
        } catch (Exception e) {
            // Must not be able to find the right string or variable in the content.
        }

        return false;
    }

    @Override
    public Set<String> getFieldEquivalencyFamilies() {
        return Collections.emptySet();
    }

    /**
     * Scratch variable name used only for the trial extractions.
     */
    private static final String TEST_VAR_NAME = "path_segment_variable_value";
}

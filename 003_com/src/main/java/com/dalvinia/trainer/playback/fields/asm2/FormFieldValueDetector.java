package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.ContentFormFieldExtractor;
import com.dalvinia.net.http.extractor.SearchResult;
import com.dalvinia.net.http.extractor.TextContentParser;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.MultipartParser;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.W3FormParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects a correlation between field values and the content generating them.
 * This detector locates links to fields that originated from the custom HTML in a response.
 * 
 */
public class FormFieldValueDetector implements FieldAssignmentDetector {

    /**
     * Creates the detector, using the decoder suggested by the EntityDecoder
     * to decode attribute values found in the response content.
     */
    public FormFieldValueDetector() {
        // Attribute bytes from the response are converted with this decoder before they are
        // compared with posted values.
        _content_to_post_decoder = EntityDecoder.suggestDecoder(
                IVariableDecoder.NULL_DECODER);
    }

    public AssignmentConfidence getMaximumConfidence() {
        return AssignmentConfidence.DEFINITE;
    }

    /**
     * Returns true if the chain of parents defining the given field starts with name/value pairs
     * parsed from a web form.
     *
     * @param nvbff
     */
    private static boolean canFieldOriginateFromForm(NameValueBinaryFieldFacade nvbff) {
        // A field counts as form data when a form or multipart parser produced it, or when it
        // comes from a URL query string.
        Parser parser = nvbff.getOriginatingParser();
        if (parser instanceof W3FormParser || parser instanceof MultipartParser) {
            return true;
        }
        FieldFacade parent = nvbff.getParent();
        if (parent == null) {
            return false;
        }
        if ("QUERY".equals(parent.getDisplayName()) && parent.getParent() instanceof UrlFieldFacade.PathQueryFieldFacade) {
            return true;
        }
        return false;

    }

    /**
     * Reports tags in the response whose name attribute equals this field's name and whose value
     * attribute equals its value. Confidence is raised when the enclosing form posts to the
     * field's URL.
     */
    public void findAssignments(final FieldSource source_field_info, final AssignmentSource input_data,
            final AssignmentCollector assignments) {

         // First, check the blacklist stuff, to prevent wasting time
        if (TextContentConfigurationUtils.doesContentTypeMatch(
                "image/.*",
                input_data)) {
            return;
        }

        // Get down to business - extract fields
        FieldFacade field_iface = source_field_info.getField();

        // This diagnostic is only applicable to names parsed from a form
        if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field_iface.getDisplayName())) {
            return;
        }

        FieldFacade parent = field_iface.getParent();
        if (!(parent instanceof NameValueBinaryFieldFacade)) {
            return;
        }

        NameValueBinaryFieldFacade nvbff = (NameValueBinaryFieldFacade) parent;
        if (!canFieldOriginateFromForm(nvbff)) {
            return;
        }

        FieldFacade name_iface = nvbff.getName();
        if (name_iface == null) {
            return;
        }

        FieldData name_fd = name_iface.getField();
        if (!(name_fd instanceof BinaryValueFieldData)) {
            return;
        }

        byte[] name_key = ByteBufferUtils.toByteArray(((BinaryValueFieldData) name_fd).getValue());

        // The response is matched by identity, paired with the field name decoded using the
        // platform default charset.
        MatchSignature msig = new MatchSignature(
                input_data.getTransaction().getResponse(), new String(name_key));
        if (_known_failed_matches.contains(msig)) {
            return;
        }

        // Get the byte array content of the response.  (Return if it's missing)
        ByteArrayBuffer content_buffer = input_data.getTransaction().getResponse().getContent();
        if (content_buffer == null) {
            return;
        }

        // The backing array may be longer than the content, so only the first file_data_length
        // bytes are searched.
        byte[] file_data = content_buffer.peekByteArray();
        int file_data_length = content_buffer.getDataLength();

        FieldData field_data = field_iface.getField();
        ByteBuffer field_value;
        if (field_data instanceof BinaryValueFieldData) {
            field_value = ((BinaryValueFieldData) field_data).getValue();
        } else {
            return;
        }

        // Get other assignment URLs...
        URL field_url, request_url;
        try {
            field_url = source_field_info.getUrl();
            request_url = input_data.getUrl();
            if (field_url == null || request_url == null) {
                return;
            }
        } catch (MalformedURLException murple) {
            Debug.log.out("FormFieldValueDetector - could not resolve request URL", murple);
            return;
        }

        // Search the response data for a string match
        int last_match_index = -1;
        int matches_found = 0;
        SearchResult best_match = null;
        AssignmentConfidence maximum_confidence = null;

        // The pair is marked as failed up front. The mark is removed only when the name is found
        // inside a tag, so a search that never gets that far is not repeated for the same response
        // and name.
        _known_failed_matches.add(msig);

        // An empty name is never searched. The loop ends only by returning, either when no further
        // occurrence exists or on a DEFINITE match.
        while (name_key != null && name_key.length != 0) {
            // Each search starts one byte after the previous position.
            int name_start = last_match_index + 1;
            last_match_index = ByteArrayUtils.findSubarray(file_data, name_start,
                    file_data_length - name_start, name_key);
            if (last_match_index < 0) {
                return;
            }

            SearchResult attribute_value = TextContentParser.getAttributeValue(file_data,
                    file_data_length, last_match_index, false);
            if (attribute_value == null) {
                continue;
            }
            // The whole attribute value must be exactly the name. Otherwise the search jumps
            // toward the end of that value instead of rescanning inside it.
            if (attribute_value._match_start != last_match_index
                    || attribute_value.length() != name_key.length) {
                last_match_index = Math.max(last_match_index, attribute_value._match_end - name_key.length);
                continue;
            }

            // We know a field with this name was found
            SearchResult enclosing_tag = TextContentParser.enclosingTag(file_data, file_data_length, last_match_index);
            if (enclosing_tag == null) {
                continue;
            }

            // We know that we're inside an enclosing HTML tag
            if (maximum_confidence == null) {
                _known_failed_matches.remove(msig);
            }

            // This counts every tag containing the name, even ones whose value then fails to
            // match. That count becomes the assignment's match number.
            matches_found += 1;
            attribute_value = TextContentParser.getAttributeValue(file_data, enclosing_tag,
                    ContentFormFieldExtractor.VALUE_ATTRIB);

            // Make sure the value portion matches
            if (attribute_value == null) {
                // A tag with no value attribute matches only an empty field value.
                if (field_value.hasRemaining()) {
                    continue;
                }
            } else {
                // The next name search starts after this value attribute.
                if (attribute_value._match_end > last_match_index) {
                    last_match_index = attribute_value._match_end;
                }
                byte[] sample_data = _content_to_post_decoder.capture(file_data,
                        attribute_value._match_start, attribute_value.length());
                ByteBuffer comparator_buffer = ByteBuffer.wrap(sample_data);
                // ByteBuffer.equals compares only the remaining bytes of each buffer.
                if (!field_value.equals(comparator_buffer)) {
                    continue;
                }
            }

            // At this point, we know that some HTML tag contains our Field ID, and a value field
            // that matches the data of our field.  Now, we need to find out which form the field
            // is (if any), and as much information as we can
            maximum_confidence = AssignmentConfidence.MISDIRECTED;

            SearchResult form_tag = TextContentParser.parentTagStart(file_data,
                    enclosing_tag._match_start, ContentFormFieldExtractor.FORM_TAG);
            if (form_tag != null) {
                attribute_value = TextContentParser.getAttributeValue(file_data, form_tag,
                        ContentFormFieldExtractor.ACTION_ATTRIB);
                // A form without an action posts to the request URL. Relative actions are resolved
                // against it.
                URL form_url = request_url;
                if (attribute_value != null) {
                    try {
                        byte[] url_bytes = _content_to_post_decoder.capture(file_data,
                                attribute_value._match_start, attribute_value.length());
                        form_url = new URL(request_url, new String(url_bytes));
                    } catch (MalformedURLException murple) {
                        // A malformed action skips this tag without reporting it, but it has
                        // already been counted in matches_found.
                        continue;
                    }
                }
                if (FieldConfigurationRules.sameFile(form_url, field_url)) {
                    maximum_confidence = AssignmentConfidence.DEFINITE;
                } else if (FieldConfigurationRules.sameBasis(form_url, field_url)) {
                    maximum_confidence = AssignmentConfidence.PARTIAL;
                }
            }

            // Now we have complete information for this assignment, we need to report it
            // to the assignment collector.
            FormFieldValueAssignment ffva = new FormFieldValueAssignment(input_data,
                    name_iface, matches_found);

            // Every matching tag is reported. The search continues for a better one unless this
            // one is DEFINITE.
            assignments.addAssignment(ffva, maximum_confidence);

            if (maximum_confidence == AssignmentConfidence.DEFINITE) {
                return;
            }

        }

    }

    public Set<String> getFieldEquivalencyFamilies() {
        return Collections.emptySet();
    }

    /** 
     * To reduce the amount of time wasted by this assignment detector,
     * we keep track of when we fail to enter a partial match.
     */
    private final Set<MatchSignature> _known_failed_matches = new HashSet<MatchSignature>();

    private final IVariableDecoder _content_to_post_decoder;

}

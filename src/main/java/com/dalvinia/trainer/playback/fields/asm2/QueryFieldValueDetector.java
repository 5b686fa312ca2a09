/*
 * Finds where a query-string parameter value sent in a request could have come from in an earlier
 * response: either a parameter of the response's Location redirect header, or a query parameter
 * inside a link in the response body. findAssignments first checks that the field is the value
 * half of a name-value pair inside a QUERY field whose parent is a component facade. It then runs
 * the redirect search, and runs the link search only while the collector still accepts DEFINITE
 * assignments. Hits are reported as RedirectAssignment or LinkFieldAssignment, with a confidence
 * that depends on how closely the found URL matches the field's target URL. The decoder list built
 * in the constructor sets the order in which body text is decoded during the link search.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.URLDecoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.ContentUrlParameterExtractor;
import com.dalvinia.net.http.extractor.SearchResult;
import com.dalvinia.net.http.extractor.TextContentParser;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryFieldValueDetector implements FieldAssignmentDetector
{
    /**
     * Builds the decoder order used by findLinkAssignment: the HTML entity decoder when one is
     * available, then the null decoder, then the JavaScript-only decoder, so each occurrence in
     * the body is tried under each decoder in turn.
     */
    public QueryFieldValueDetector ()
    {
        IVariableDecoder entity_decoder = EntityDecoder.getHTMLEntityDecoder ();
        // getHTMLEntityDecoder may return null, in which case the entity step is skipped and the
        // list holds two decoders.
        if (entity_decoder != null)
            _decoder_sequence.add (entity_decoder);
        _decoder_sequence.add (IVariableDecoder.NULL_DECODER);
        _decoder_sequence.add (JavascriptDecoder.JAVASCRIPT_ONLY_DECODER);
    }

    /**
     * Scans the query parameters of the Location header for name-value pairs whose name equals the
     * field's name and whose URL-decoded value equals the field's value, adding one
     * RedirectAssignment per matching parameter index. Returns quietly when there is no Location
     * header or the field's parent is not a binary name-value facade; a Location that cannot be
     * resolved against the source URL throws MalformedURLException to the caller.
     */
    private static void findRedirectAssignment (FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) throws MalformedURLException
    {
        HeaderSet resp_headers = source.getTransaction ().getResponse ().getHeaders ();
        int fwd_header_index = resp_headers.findHeaderByID (HeaderID.LOCATION);
        if (fwd_header_index < 0)
            return;
        FieldFacade ff = fieldsource.getField ().getParent ();
        if ( !(ff instanceof NameValueBinaryFieldFacade) )
            return;
        NameValueBinaryFieldFacade namevalue = (NameValueBinaryFieldFacade) ff;
        BinaryValueFieldData name = namevalue.getName ().getField ();
        BinaryValueFieldData value = namevalue.getValue ().getField ();
        // The HttpUrl is parsed in place over the header set's backing bytes, so the parameter
        // offsets it reports below index into resp_headers.peekBytes().
        HttpUrl target_url = new HttpUrl (resp_headers.peekBytes (), resp_headers.getHeaderValueStart (fwd_header_index), resp_headers.getHeaderValueLength (fwd_header_index));
        AssignmentConfidence match_confidence = AssignmentConfidence.PARTIAL;
        // The Location value is resolved against the response's own URL before comparing, so a
        // relative redirect such as ?id=7 still counts as DEFINITE when it names the same file as
        // the field's target.
        if (FieldConfigurationRules.sameFile (fieldsource.getUrl (), new URL (source.getUrl (), resp_headers.getHeaderValue (fwd_header_index))))
            match_confidence = AssignmentConfidence.DEFINITE;
        for (int param_index = 0; param_index < target_url.getNumberQueryParameters (); param_index++)
        {
            // Parameters that are not name-value pairs are skipped, since the comparison below
            // needs both a name and a value.
            if ( !target_url.isQueryParameterNameValuePair (param_index) )
                continue;
            ByteBuffer name_found = ByteBuffer.wrap (resp_headers.peekBytes (), target_url.getQueryParameterStart (param_index), target_url.getQueryParameterNameLength (param_index));
            try
            {
                // The raw encoded name is compared first when the field keeps one; only if that
                // comparison fails, or no encoded form exists, is the found name URL-decoded and
                // compared with the field's decoded name.
                if ( !(name instanceof EncodedBinaryFieldData) || !((EncodedBinaryFieldData) name).getEncodedValue ().equals (name_found) )
                {
                    name_found = URLDecoder.INSTANCE.transform (name_found);
                    if ( !name_found.equals (name.getValue ()) )
                        continue;
                }
                ByteBuffer decoded_value = URLDecoder.INSTANCE.transform (ByteBuffer.wrap (resp_headers.peekBytes (), target_url.getQueryParameterValueStart (param_index),
                                                                                           target_url.getQueryParameterValueLength (param_index)));
                if ( !decoded_value.equals (value.getValue ()) )
                    continue;
            }
            catch (TransformationException te)
            {
                // A name or value that fails to URL-decode cannot be compared, so only that
                // parameter is skipped and the scan goes on.
                continue;
            }
            // The parameter index, not its value, is recorded; the assignment later builds an
            // extractor for that position.
            collector.addAssignment (new RedirectAssignment (source, param_index), match_confidence);
        }
    }

    /**
     * Decodes the URL text at url_range with the given decoder, finds the field's parameter in it,
     * and returns null unless that parameter's URL-decoded value equals the field's value. On a
     * match the URL is resolved against origin and rated DEFINITE when it names the same file as
     * target, PARTIAL when it only shares a basis, and null when neither holds or the URL cannot
     * be resolved.
     */
    private static AssignmentConfidence matchType (byte[] content, SearchResult url_range, IVariableDecoder decoder, byte[] parameter, BinaryValueFieldData value, URL origin,
                                                   URL target)
    {
        byte[] url_bytes = decoder.capture (content, url_range._match_start, url_range.length ());
        HttpUrl url = new HttpUrl (url_bytes);
        // does the content url include its own name-value pair matching this field
        int param_index = url.findQueryParameter (parameter);
        // Both a missing parameter and one that is not a name-value pair give no match.
        if (param_index < 0 || !url.isQueryParameterNameValuePair (param_index))
            return null;
        try
        {
            ByteBuffer query_param_found = ByteBuffer.wrap (url_bytes, url.getQueryParameterValueStart (param_index), url.getQueryParameterValueLength (param_index));
            ByteBuffer decoded = URLDecoder.INSTANCE.transform (query_param_found);
            if ( !decoded.equals (value.getValue ()) )
                return null;
        }
        catch (TransformationException te)
        {
            return null;
        }
        AssignmentConfidence confidence = null;
        try
        {
            // Resolving against origin lets a relative link such as search?q=x be compared with
            // the absolute target URL.
            URL link_to = new URL (origin, new String (url_bytes));
            if (FieldConfigurationRules.sameFile (target, link_to))
                confidence = AssignmentConfidence.DEFINITE;
            else if (FieldConfigurationRules.sameBasis (target, link_to))
                confidence = AssignmentConfidence.PARTIAL;
            return confidence;
        }
        catch (MalformedURLException mue)
        {}
        return null;
    }

    /**
     * Searches the response body for each occurrence of the field's parameter name and, for each
     * decoder, checks whether that occurrence sits in a URL query string inside an attribute
     * value; URLs that matchType rates are reported as LinkFieldAssignment. Image responses,
     * missing bodies and fields whose parent is not a binary name-value facade are rejected before
     * any scanning. The search moves on to the next occurrence only while the collector still
     * accepts DEFINITE assignments.
     */
    private void findLinkAssignment (FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) throws MalformedURLException
    {
        if (TextContentConfigurationUtils.doesContentTypeMatch ("image/.*", source))
            return;
        ByteArrayBuffer body = source.getTransaction ().getResponse ().getContent ();
        if (body == null)
            return;
        byte[] bts = body.peekByteArray ();
        int end = body.getDataLength ();
        FieldFacade parent = fieldsource.getField ().getParent ();
        if ( !(parent instanceof NameValueBinaryFieldFacade) )
            return;
        NameValueBinaryFieldFacade namevalue = (NameValueBinaryFieldFacade) parent;
        BaseBinaryFieldFacade name_field = namevalue.getName ();
        BinaryValueFieldData name_data = name_field.getField ();
        BinaryValueFieldData value = namevalue.getValue ().getField ();
        URL field_destination = fieldsource.getUrl ();
        URL content_origin = source.getUrl ();
        boolean spaces_in_decoded_attrib;
        try
        {
            String decoded_url = URLDecoder.decode (field_destination.toExternalForm ());
            // True when decoding changes the target and the result contains a space; for example,
            // a target of /a%20b?x=1 decodes to "/a b?x=1", so the flag is set, and only then is
            // the quoted attribute form also tried below.
            spaces_in_decoded_attrib = !decoded_url.equals (field_destination.toExternalForm ()) && decoded_url.indexOf (' ') >= 0;
        }
        catch (Exception e)
        {
            // Failure to decode the target abandons the link search for this field; the first
            // failure is always logged, and later ones only when the debug property is set.
            if (_show_url_decode_warnings)
            {
                Debug.log.out ("QueryFieldDetector: Could not decode for parameter " + namevalue.getName ().getDisplayValue () + " the target URL " + source.getUrl (), e);
                _show_url_decode_warnings = DEBUG_URL_DECODE_WARNING;
            }
            return;
        }
        // Starting at -1 makes the first pre-increment search from index 0, and each later pass
        // resumes one byte past the previous hit, so the same occurrence is not found twice.
        int offset = -1;
        // Counts, per decoder, the occurrences that reached attribute extraction; the running
        // count is the ordinal stored in each LinkFieldAssignment, so the first qualifying hit
        // under a decoder is 1, the second is 2, and so on.
        Map<IVariableDecoder, Integer> matches = new HashMap<IVariableDecoder, Integer> ();
        byte[] param = ByteBufferUtils.toByteArray (name_data.getValue ());
        do
        {
            offset++;
            // The search window is bounded by the buffer's data length rather than the length of
            // the backing array.
            offset = ByteArrayUtils.findSubarray (bts, offset, end - offset, param);
            if (offset < 0)
                return;
            for (IVariableDecoder decoder : _decoder_sequence)
            {
                // The occurrence must be a query parameter under this decoder; otherwise the next
                // decoder is tried.
                if ( !ContentUrlParameterExtractor.locationIsQueryParameter (bts, offset, end, param.length, decoder) )
                    continue;
                // The attribute extraction does not depend on the decoder, so a null here would
                // repeat for every remaining decoder; the loop ends for this occurrence.
                SearchResult url_found = TextContentParser.getAttributeValue (bts, end, offset, param.length, false);
                if (url_found == null)
                    break;
                if ( !matches.containsKey (decoder) )
                    matches.put (decoder, 0);
                matches.put (decoder, matches.get (decoder) + 1);
                AssignmentConfidence match_type = matchType (bts, url_found, decoder, param, value, content_origin, field_destination);
                if (match_type != null)
                    collector.addAssignment (new LinkFieldAssignment (source, name_field, matches.get (decoder), false, decoder), match_type);
                // The quoted extraction runs only when the target decodes to a URL with spaces; it
                // shares the occurrence ordinal of the unquoted match and is marked true in the
                // assignment.
                if ( !spaces_in_decoded_attrib )
                    continue;
                SearchResult quoted_url_found = TextContentParser.getAttributeValue (bts, end, offset, param.length, true);
                // A quoted range equal to the unquoted one would give the same matchType result,
                // so it is skipped to avoid a duplicate assignment.
                if (quoted_url_found == null || quoted_url_found.equals (url_found))
                    continue;
                match_type = matchType (bts, quoted_url_found, decoder, param, value, content_origin, field_destination);
                if (match_type != null)
                    collector.addAssignment (new LinkFieldAssignment (source, name_field, matches.get (decoder), true, decoder), match_type);
            }
        }
        while (collector.willAcceptAssignments (AssignmentConfidence.DEFINITE));
    }

    /**
     * Accepts only the value of a name-value pair nested in a QUERY field whose parent is a
     * component facade, such as the value of id in ?id=7. The redirect search runs first, and the
     * body scan runs only if the collector still wants assignments at this detector's maximum
     * confidence. A MalformedURLException from either search is logged and ends detection for this
     * source.
     */
    @Override
    public void findAssignments (FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
    {
        FieldFacade value = fieldsource.getField ();
        if ( !NameValueFieldFacade.NAME_OF_VALUE.equals (value.getDisplayName ()) )
            return;
        FieldFacade parent = value.getParent ();
        if ( !(parent instanceof NameValueFieldFacade) )
            return;
        FieldFacade wholequery = parent.getParent ();
        if (wholequery == null || !(wholequery.getParent () instanceof ComponentFieldFacade) || !"QUERY".equals (wholequery.getDisplayName ()))
            return;
        try
        {
            findRedirectAssignment (fieldsource, source, collector);
            if (collector.willAcceptAssignments (getMaximumConfidence ()))
                findLinkAssignment (fieldsource, source, collector);
        }
        catch (MalformedURLException e)
        {
            Debug.log.out ("QueryFieldValueDetector - unable to determine origin for query parameter", e);
        }
    }

    @Override
    public AssignmentConfidence getMaximumConfidence ()
    {
        return AssignmentConfidence.DEFINITE;
    }

    @Override
    public Set<String> getFieldEquivalencyFamilies ()
    {
        return Collections.emptySet ();
    }

    /**
     * Per-instance switch: the decode warning in findLinkAssignment is printed once, and
     * afterwards only if the debug property keeps it on.
     */
    private boolean _show_url_decode_warnings = true;
    /**
     * Read once from the debug properties when the class loads; it decides whether decode warnings
     * after the first are printed.
     */
    public static boolean DEBUG_URL_DECODE_WARNING = DebugProperties.getDebugState ("QueryFieldDetector.url_decode_warnings");
    /**
     * Filled only by the constructor; its order is the order in which decoders are tried at each
     * occurrence.
     */
    private final List<IVariableDecoder> _decoder_sequence = new ArrayList<IVariableDecoder> (3);
}

/*
 * Scans a response body for the field's value between a prefix and a suffix, and reports each way
 * of reproducing it as a delimited assignment built by a caller-supplied factory. Each prefix
 * occurrence is numbered, and the bytes up to the next suffix are checked against the field
 * through getMatchOptions; every encoding match becomes an assignment at the detector's maximum
 * confidence. When nothing matches and a fragment pattern is configured, each decoder's capture
 * that fits the pattern is searched for inside the field value. The value is then split into
 * constants around each occurrence, and a fragmented-value adapter rebuilds it. The scan runs
 * until the body is exhausted or the collector declines.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

abstract class DelimitedDetectorBase extends EncodableDetectorBase implements FieldAssignmentDetector
{
    public DelimitedDetectorBase(Properties props)
    {
        super(props);
        // Optional "fragment.pattern" regex; when it is null the fragmented search below never
        // runs.
        _fragment_pattern=optionalPattern(props, "fragment.pattern");
    }

    /**
     * Looks for the field's value in the response content between each occurrence of
     * the prefix and the following suffix.
     */
    public void findAssignments(FieldSource fieldsource,
                                AssignmentSource source,
                                AssignmentCollector collector,
                                byte[] prefix,
                                byte[] suffix,
                                AssignmentFactory factory)
    {
        // Byte-wise comparison needs a binary view of the field; without one, nothing is added.
        FieldFacade field=fieldsource.getField();
        if (!(field instanceof BaseFieldFacade)) return;
        BaseBinaryFieldFacade binfield=
            ((BaseFieldFacade)field).asBinaryField();
        if (binfield==null) return;
        ByteBuffer value_match=binfield.getField().getValue();
        ByteArrayBuffer body=
            source.getTransaction().getResponse().getContent();
        if (body==null) return;
        // The backing array may be longer than the data, so every search is bounded by
        // getDataLength rather than by the array length.
        byte[] content=body.peekByteArray();
        if (content==null) return;
        int content_length=body.getDataLength();
        // Starting at -1 makes the first increment search from 0. Each later increment resumes one
        // byte past the previous prefix start, so overlapping prefixes are each found and counted.
        int start=-1;
        int matches=0;
        do
        {
            start++;
            start=ByteArrayUtils.findSubarray(content,
                                              start,
                                              content_length-start,
                                              prefix);
            if (start<0) break;
            // The 1-based occurrence number is passed into every assignment created for this
            // prefix.
            matches++;
            int prefix_end=start+prefix.length;
            int suffix_start=
                ByteArrayUtils.findSubarray(content,
                                            prefix_end,
                                            content_length-prefix_end,
                                            suffix);
            // A prefix with no suffix after it ends the whole scan: any later prefix ends further
            // on, so its search region is a subset of this one and cannot contain the suffix
            // either.
            if (suffix_start<0) break;
            // The candidate is exactly the bytes between the prefix end and the suffix start; for
            // example, a 3-byte prefix at 10 and a suffix at 17 copy bytes 13 to 16, four bytes in
            // all.
            Collection<EncodingMatch> match_options=
                getMatchOptions(ByteArrayUtils.copy(content,
                                                    prefix_end,
                                                    suffix_start-prefix_end),
                                binfield);
            if (!match_options.isEmpty())
            {
                for (EncodingMatch em: match_options)
                {
                    collector.addAssignment(factory.createAssignment(source,
                                                                     em,
                                                                     DataSourceValueAdapter.WHOLE_VALUE_ADAPTER,
                                                                     matches),
                                            getMaximumConfidence());
                    // This break leaves only the inner loop; the do-while then checks the same
                    // condition and ends the scan.
                    if(!collector.willAcceptAssignments(getMaximumConfidence()))
                    {
                        break;
                    }
                }
            }
            else if (_fragment_pattern!=null && collector.willAcceptAssignments(AssignmentConfidence.Fragmented))
            {
                for (IVariableDecoder decoder: _decoders)
                {
                    byte[] found_bts=decoder.capture(content,
                                                prefix_end,
                                                suffix_start-prefix_end);
                    // The captured bytes are decoded with the response's text charset, and the
                    // decoded text must match the fragment pattern in full.
                    if (!_fragment_pattern.matcher(source.getResponse().getContentTextCharset().decode(ByteBuffer.wrap(found_bts))).matches()) continue;
                    ByteBuffer[] frag_to_find=new ByteBuffer[]{ByteBuffer.wrap(found_bts)};
                    // Searching moves only this read-only duplicate, so value_match keeps its
                    // position. The code treats the position after a successful find as just past
                    // the fragment, so that position minus the fragment length is where the
                    // fragment began.
                    ByteBuffer remaining=
                            value_match.asReadOnlyBuffer();
                    int val_const_start=remaining.position();
                    if (!ByteBufferUtils.findInContent(frag_to_find,
                                                       remaining)) continue;
                    List<byte[]> constants=new ArrayList<byte[]>();
                    // The first constant is the part of the value before the first occurrence of
                    // the fragment.
                    captureConstant(value_match, 
                                    val_const_start, 
                                    remaining.position()-found_bts.length,
                                    constants);
                    val_const_start=remaining.position();
                    // Each further occurrence closes the constant that precedes it: for the value
                    // "abXYcdXY" and the fragment "XY", the constants collected are "ab", "cd" and
                    // finally "".
                    while (ByteBufferUtils.findInContent(frag_to_find,
                                                         remaining))
                    {
                        int end=remaining.position();
                        captureConstant(value_match, 
                                        val_const_start, 
                                        end-found_bts.length,
                                        constants);
                        val_const_start=end;
                    }
                    // The trailing constant can be empty when the value ends with the fragment.
                    captureConstant(value_match, 
                                    val_const_start, 
                                    remaining.limit(),//the end of the value is the end of the last constant
                                    constants);
                    // The encoding match names only the decoder, with its override flag set to
                    // false.
                    collector.addAssignment(factory.createAssignment(source,
                                                                     new EncodingMatch(decoder, false),
                                                                     new DataSourceToFragmentedValueAdapter(constants),//wraps the delimited data source with constants
                                                                     matches),
                                            //add assignment with a "fragmented value" value.
                                            AssignmentConfidence.leastConfidence(AssignmentConfidence.Fragmented,
                                                                                 getMaximumConfidence()));
                    if (DEBUG_DISCOVERY)
                    {
                        Debug.log.out("DelimitedDetectorBase - discovered fragmented assignment for field " +
                                      toDebugDisplay(field) + " delimited by (n=" + matches + ") " + new String(prefix) + "..." + new String(suffix));
                    }
                    if(!collector.willAcceptAssignments(AssignmentConfidence.Fragmented))
                    {
                        break;
                    }
                }
            }
        }
        while (collector.willAcceptAssignments(getMaximumConfidence()));
    }
    
    /**
     * Positions are absolute within the buffer, and reading goes through a read-only duplicate so
     * the caller's position is not disturbed. end must not be less than start, or the array
     * allocation throws NegativeArraySizeException.
     */
    private static void captureConstant(ByteBuffer value,
                                        int start,
                                        int end,
                                        List<byte[]> constants)
    {
        ByteBuffer bb=value.asReadOnlyBuffer();
        bb.position(start);
        byte[] capture=new byte[end-start];
        bb.get(capture);
        constants.add(capture);
    }

    /**
     * A field inside a name=value pair is shown by the whole pair's display value; any other field
     * is shown as name=value.
     */
    private static String toDebugDisplay(FieldFacade field)
    {
        FieldFacade parent=field.getParent();
        final String fielddisplay;
        if (parent instanceof NameValueFieldFacade)
        {
            fielddisplay=parent.getDisplayValue();
        }
        else
        {
            fielddisplay=field.getDisplayName()+'='+field.getDisplayValue();
        }
        return fielddisplay;
    }

    /**
     * Lets each subclass choose which DelimitedAssignment to build and which delimiters that
     * assignment keeps.
     */
    protected abstract static class AssignmentFactory
    {
        public abstract DelimitedAssignment createAssignment(AssignmentSource source,
                                                             EncodingMatch encodespec,
                                                             DataSourceValueAdapter valueadapter,
                                                             int matches);
    }

    /**
     * This is an inner class, so getName() in createAssignment comes from the enclosing detector.
     * It builds StringDelimitedAssignment instances with fixed prefix and suffix arrays, which are
     * kept as given.
     */
    protected class ConstantDelimitedAssignmentFactory extends AssignmentFactory
    {
        public ConstantDelimitedAssignmentFactory(byte[] prefix, byte[] suffix)
        {
            if (prefix==null) throw new NullPointerException("prefix");
            _prefix=prefix;
            if (suffix==null) throw new NullPointerException("suffix");
            _suffix=suffix;
        }
        
        @Override
        public DelimitedAssignment createAssignment(AssignmentSource source,
                                                    EncodingMatch encodespec,
                                                    DataSourceValueAdapter valueadapter,
                                                    int matches)
        {
            return new StringDelimitedAssignment(source,
                                                 valueadapter,
                                                 getName(),
                                                 _prefix,
                                                 _suffix,
                                                 matches,
                                                 encodespec);
        }
        
        private final byte[] _prefix;
        private final byte[] _suffix;
    }
    
    private final Pattern _fragment_pattern;
    
    /**
     * Read once at class load from the debug property "DelimitedDetectorBase.discovery"; the field
     * is public and not final, so it can also be set directly.
     */
    public static boolean DEBUG_DISCOVERY=
            DebugProperties.getDebugState(DelimitedDetectorBase.class.getSimpleName() + ".discovery");
}

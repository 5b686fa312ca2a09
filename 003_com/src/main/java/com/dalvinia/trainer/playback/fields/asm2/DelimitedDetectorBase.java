/*
 * Finds where a field's binary value appears in the response content between a given prefix and
 * suffix, so that the value can later be extracted from there. Each span between the delimiters is
 * captured with every decoder from the base class. A captured span that equals the field value
 * becomes a whole-value assignment. A span that only matches the optional fragment pattern and
 * occurs inside the field value becomes a fragmented assignment. Subclasses pass an
 * AssignmentFactory that builds the assignment objects, and the scan stops once the collector no
 * longer accepts this detector's maximum confidence.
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Base delimited detection class for detectors that find values delimited by patterns.
 */
abstract class DelimitedDetectorBase extends EncodableDetectorBase implements FieldAssignmentDetector
{
    /**
     * Holds the pattern that a captured span must fully match, after decoding with the response
     * charset, before it is tried as a fragment; when null, fragmented assignments are never
     * produced.
     */
    private final Pattern _fragment_pattern;

    public DelimitedDetectorBase(final Properties properties) {
        super(properties);

        _fragment_pattern = optionalPattern(properties, "fragment.pattern");
    }

    public void findAssignments(final FieldSource field_source,
                                final AssignmentSource assignment_source,
                                final AssignmentCollector collector,
                                final byte[] prefix, final byte[] suffix,
                                final AssignmentFactory factory) {
        final FieldFacade field = field_source.getField();
        // Fields without a binary view cannot be compared byte-for-byte, so they yield no
        // assignments.
        if(!(field instanceof BaseFieldFacade)) {
            return;
        }

        final BaseBinaryFieldFacade binary_field = ((BaseFieldFacade)field).asBinaryField();
        if(binary_field == null) {
            return;
        }
        final ByteBuffer field_value = binary_field.getField().getValue();

        // With no response content or no backing array there is nothing to search, so the method
        // returns without adding anything.
        final ByteArrayBuffer content = assignment_source.getTransaction().getResponse().getContent();
        if(content == null) {
            return;
        }

        final byte[] content_bytes = content.peekByteArray();
        if(content_bytes == null) {
            return;
        }

        // Searches are bounded by the buffer's data length, not by the length of the array that
        // peekByteArray returns.
        final int content_abs_end = content.getDataLength();

        // Starting at -1 makes the first search begin at offset 0. Each later search starts one
        // byte after the previous prefix, so overlapping prefixes are found too. For example, in
        // "a[1]b[2]" with "[" and "]", the first match yields "1" as occurrence 1 and the next
        // yields "2" as occurrence 2.
        int search_location = -1;
        int value_counter = 0;
        do {
            search_location = ByteArrayUtils.findSubarray(content_bytes, search_location + 1, content_abs_end - (search_location + 1), prefix);
            if(search_location < 0) {
                break;
            }
            final int prefix_end = search_location + prefix.length;
            // The occurrence number counts prefix matches in order, starting at 1, and is stored
            // in the assignment so that replay can pick the same occurrence.
            ++value_counter;

            final int suffix_begin = ByteArrayUtils.findSubarray(content_bytes, prefix_end, content_abs_end - prefix_end, suffix);
            // A prefix with no suffix after it means no later prefix can have one either, so the
            // whole scan ends.
            if(suffix_begin < 0) {
                break;
            }

            for(final IVariableDecoder decoder : _decoders) {
                // Stops trying decoders as soon as nothing at this detector's best confidence
                // would be kept.
                if(!collector.willAcceptAssignments(getMaximumConfidence())) {
                    break;
                }
                final byte[] raw_value = decoder.capture(content_bytes, prefix_end, suffix_begin - prefix_end);

                // ByteBuffer.equals compares only the remaining bytes, so the field value is
                // matched from its current position to its limit.
                if(ByteBuffer.wrap(raw_value).equals(field_value)) {
                    collector.addAssignment(factory.createAssignment(assignment_source,
                                                                                toExtractorDecoder(decoder),
                                                                                DataSourceValueAdapter.WHOLE_VALUE_ADAPTER,
                                                                                value_counter),
                                            getMaximumConfidence());
                    if(DEBUG_DISCOVERY) debug("discovered assignment", field, value_counter, prefix, suffix);
                } else if(_fragment_pattern != null &&
                        collector.willAcceptAssignments(AssignmentConfidence.Fragmented) &&
                        _fragment_pattern.matcher(assignment_source.getResponse().getContentTextCharset()
                                                                          .decode(ByteBuffer.wrap(raw_value))).matches()) {
                    // The captured value is searched for inside the field value. A read-only
                    // duplicate is used so that advancing its position leaves field_value
                    // untouched.
                    final ByteBuffer source_data[] = { ByteBuffer.wrap(raw_value) };
                    final ByteBuffer field_data = field_value.asReadOnlyBuffer();
                    // Records where the field data starts, because the first constant part runs
                    // from here up to the first hit.
                    int last_start_pos = field_data.position();
                    // If the fragment does not occur in the field value, this decoder contributes
                    // nothing and the next one is tried.
                    if(!ByteBufferUtils.findInContent(source_data,field_data)) {
                        continue;
                    }
                    final List<byte[]> data_parts = new ArrayList<byte[]>();
                    // After a hit, the duplicate's position is taken as the end of the match, so
                    // position minus the fragment length is where it began. For field "ab12cd12"
                    // and fragment "12", the parts come out as "ab", "cd" and an empty tail.
                    captureConstant(field_value,last_start_pos,field_data.position() - raw_value.length,data_parts);
                    last_start_pos = field_data.position();
                    while(ByteBufferUtils.findInContent(source_data, field_data)) {
                        captureConstant(field_value,last_start_pos,field_data.position() - raw_value.length,data_parts);
                        last_start_pos = field_data.position();
                    }
                    // The bytes after the last hit, possibly none, form the final constant part.
                    captureConstant(field_value,last_start_pos,field_data.limit(),data_parts);
                    // A fragmented match never claims more than Fragmented confidence, even if the
                    // detector's maximum is higher.
                    collector.addAssignment(factory.createAssignment(assignment_source,
                                                                                toExtractorDecoder(decoder),
                                                                                new DataSourceToFragmentedValueAdapter(data_parts),
                                                                                value_counter),
                                            AssignmentConfidence.leastConfidence(AssignmentConfidence.Fragmented,getMaximumConfidence()));

                    if(DEBUG_DISCOVERY) debug("discovered fragmented assignment", field, value_counter, prefix, suffix);
                }
            }
        } while(collector.willAcceptAssignments(getMaximumConfidence()));
    }

    /**
     * Copies the bytes from position up to limit through a read-only view, so the caller's buffer
     * position is not moved. A limit below position fails when the array is created.
     */
    private static void captureConstant(final ByteBuffer field_data,final int position, final int limit, final List<byte[]> dest) {
        final ByteBuffer local_data = field_data.asReadOnlyBuffer();
        local_data.position(position);
        final byte[] value_bytes = new byte[limit - position];
        local_data.get(value_bytes);
        dest.add(value_bytes);
    }

    private static void debug(final String message, final FieldFacade field, final int value_counter,
                              final byte[] prefix, final byte[] suffix) {
        // Delimiters are turned into text with the platform default charset, for logging only.
        Debug.log.out(DelimitedDetectorBase.class.getSimpleName() + " - " + message + " for field " + toDebugDisplay(field) +
                " delimited by (n=" + value_counter + ") " +
                new String(prefix) + "..." + new String(suffix));
    }

    private static String toDebugDisplay(final FieldFacade field) {
        // A value inside a name/value pair is shown through its parent, which displays the pair;
        // any other field is shown as name=value.
        final FieldFacade parent = field.getParent();
        if(parent instanceof NameValueFieldFacade) {
            return parent.getDisplayValue();
        }
        return field.getDisplayName() + '=' + field.getDisplayValue();
    }

    /**
     * Lets each subclass decide which assignment type records a match. occurence_num receives the
     * 1-based prefix count from findAssignments.
     */
    protected abstract static class AssignmentFactory {
        public abstract DelimitedAssignment createAssignment(AssignmentSource source,
                                                             IVariableDecoder decoder,
                                                             DataSourceValueAdapter adapter,
                                                             int occurence_num);
    }

    /**
     * An inner, non-static class, so getName() refers to the enclosing detector's name. It records
     * the fixed delimiters in each StringDelimitedAssignment it creates.
     */
    protected class ConstantDelimitedAssignmentFactory extends AssignmentFactory {
        private final byte[] _prefix;
        private final byte[] _suffix;

        public ConstantDelimitedAssignmentFactory(final byte[] prefix, final byte[] suffix) {
            // Null delimiters are rejected at construction instead of failing later, when an
            // assignment is built.
            if(prefix == null) {
                throw new NullPointerException("prefix");
            }
            _prefix = prefix;
            if(suffix == null) {
                throw new NullPointerException("suffix");
            }
            _suffix = suffix;
        }

        @Override
        public DelimitedAssignment createAssignment(final AssignmentSource source,
                                                    final IVariableDecoder decoder,
                                                    final DataSourceValueAdapter adapter,
                                                    final int occurence_num) {
            return new StringDelimitedAssignment(source, adapter, getName(),
                                                 _prefix, _suffix, occurence_num, decoder);
        }
    }

    /**
     * Reads the debug switch named after this class with ".discovery" appended. Because the field
     * is public and not final, it can also be changed at runtime.
     */
    public static boolean DEBUG_DISCOVERY = DebugProperties.getDebugState(DelimitedDetectorBase.class.getSimpleName() + ".discovery");
}

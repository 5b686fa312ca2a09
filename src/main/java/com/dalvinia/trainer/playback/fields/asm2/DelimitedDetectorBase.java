/*
 * Scans an HTTP response body for each occurrence of a prefix and suffix byte pair and proposes
 * the bytes between them as the source of a binary field's value. findAssignments walks the body
 * once and passes each delimited span to getMatchOptions to look for whole-value encodings. When
 * no encoding fits and a fragment pattern is configured, it instead looks for the decoded span
 * inside the field value and splits the value around it into constant pieces. Every proposal is
 * built by a caller-supplied AssignmentFactory and handed to the collector, and the collector's
 * willAcceptAssignments answer decides when the scan ends.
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
	/**
	 * Read once from the debug properties under the key DelimitedDetectorBase.discovery; when set,
	 * each fragmented discovery is logged.
	 */
	public static boolean DEBUG_DISCOVERY = DebugProperties.getDebugState( DelimitedDetectorBase.class.getSimpleName() + ".discovery" );

	/**
	 * Null when fragment.pattern is not configured, which switches off the fragmented branch of
	 * findAssignments.
	 */
	private final Pattern _fragment_pattern;
	
	public DelimitedDetectorBase(Properties props)
	{
		super(props);
		_fragment_pattern = optionalPattern(props, "fragment.pattern");
	}
	
	/**
	 * Lets subclasses choose the concrete DelimitedAssignment; distinct is the 1-based count of
	 * prefix occurrences up to and including the one that produced the match.
	 */
	protected abstract static class AssignmentFactory
	{
		public abstract DelimitedAssignment createAssignment(AssignmentSource assignmentsource, EncodingMatch encodespec, DataSourceValueAdapter valueadapter, int distinct);
	}
	
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector, byte[] prefix, byte[] suffix, AssignmentFactory factory)
	{
		// Returns without proposing anything unless the field has a binary form and the response
		// has content; prefix and suffix are matched as raw bytes.
		FieldFacade field = fieldsource.getField();
		if (!(field instanceof BaseFieldFacade))
		{
			return;
		}
		BaseBinaryFieldFacade binfield = ((BaseFieldFacade) field).asBinaryField();
		if (binfield == null)
		{
			return;
		}
		ByteBuffer value_match = binfield.getField().getValue();
		ByteArrayBuffer body = source.getTransaction().getResponse().getContent();
		if (body == null)
		{
			return;
		}
		byte[] content = body.peekByteArray();
		if (content == null)
		{
			return;
		}
		// Searches are bounded by getDataLength rather than by the length of the peeked array.
		final int content_length = body.getDataLength();
		int start = -1;
		int matches = 0;
		do
		{
			// Starting one byte past the previous prefix start, or at 0 on the first pass, means
			// overlapping prefix occurrences are each visited.
			start++;
			start = ByteArrayUtils.findSubarray(content, start, content_length - start, prefix);
			if (start < 0)
			{
				break;
			}
			// Counted before the suffix check, so matches is the 1-based index of this prefix
			// occurrence in the body.
			matches++;
			int prefix_end = start + prefix.length;
			int suffix_start = ByteArrayUtils.findSubarray(content, prefix_end, content_length - prefix_end, suffix);
			// A prefix with no suffix after it ends the whole scan, because any later prefix ends
			// further right and its suffix search covers a subset of this range.
			if (suffix_start < 0)
			{
				break;
			}
			// getMatchOptions receives a copy of only the bytes between the end of the prefix and
			// the start of the suffix.
			Collection<EncodingMatch> match_options = getMatchOptions(ByteArrayUtils.copy(content, prefix_end, suffix_start - prefix_end), binfield);
			if (!match_options.isEmpty())
			{
				final AssignmentCollector matchcollector = collector;
				final int final_matches = matches;
				for (EncodingMatch em : match_options)
				{
					DelimitedAssignment assignment = factory.createAssignment(source, em, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, final_matches);
					matchcollector.addAssignment(assignment, getMaximumConfidence());
					// Stops offering further encodings for this span once the collector is full at
					// this detector's top confidence; the outer loop condition then ends the scan
					// as well.
					if (!matchcollector.willAcceptAssignments(getMaximumConfidence()))
					{
						break;
					}
				}
			}
			else if ((_fragment_pattern != null) && collector.willAcceptAssignments(AssignmentConfidence.Fragmented))
			{
				// Each decoder gets its own chance to read the span, and the decoded span must
				// match fragment.pattern in full, read with the response's text charset.
				for (IVariableDecoder decoder : _decoders)
				{
					byte[] found_bts = decoder.capture(content, prefix_end, suffix_start - prefix_end);
					if (!_fragment_pattern.matcher(source.getResponse().getContentTextCharset().decode(ByteBuffer.wrap(found_bts))).matches())
					{
						continue;
					}
					final ByteBuffer[] frag_to_find = new ByteBuffer[] { ByteBuffer.wrap(found_bts) };
					// The read-only view leaves value_match's position untouched; the code treats
					// the view's position after a successful findInContent as the end of the found
					// fragment.
					ByteBuffer remaining = value_match.asReadOnlyBuffer();
					int val_const_start = remaining.position();
					if (!ByteBufferUtils.findInContent(frag_to_find, remaining))
					{
						continue;
					}
					// split the field value into the constant pieces around each occurrence of the fragment
					final List<byte[]> constants = new ArrayList<byte[]>();
					// For a value abXcdXef and fragment X, this call yields ab, the loop yields
					// cd, and the final call yields ef, so constants holds one more piece than
					// there are occurrences.
					captureConstant(value_match, val_const_start, remaining.position() - found_bts.length, constants);
					val_const_start = remaining.position();
					while (ByteBufferUtils.findInContent(frag_to_find, remaining))
					{
						final int end = remaining.position();
						captureConstant(value_match, val_const_start, end - found_bts.length, constants);
						val_const_start = end;
					}
					captureConstant(value_match, val_const_start, remaining.limit(), constants);
					// Confidence is capped at Fragmented even when this detector's maximum is
					// higher.
					collector.addAssignment(factory.createAssignment(source, new EncodingMatch(decoder, false), new DataSourceToFragmentedValueAdapter(constants), matches), AssignmentConfidence.leastConfidence(AssignmentConfidence.Fragmented, getMaximumConfidence()));
					if (DEBUG_DISCOVERY)
					{
						Debug.log.out(new StringBuilder("DelimitedDetectorBase - discovered fragmented assignment for field ").append(toDebugDisplay(field)).append(" delimited by (n=").append(matches).append(") ").append(new String(prefix)).append("...").append(new String(suffix)).toString());
					}
					if (!collector.willAcceptAssignments(AssignmentConfidence.Fragmented))
					{
						break;
					}
				}
			}
		} while (collector.willAcceptAssignments(getMaximumConfidence()));
	}
	
	/**
	 * An inner class, so each assignment carries the enclosing detector's name along with these
	 * fixed delimiters; null delimiters are rejected at construction.
	 */
	protected class ConstantDelimitedAssignmentFactory extends AssignmentFactory
	{
		private final byte[] _prefix;
		private final byte[] _suffix;
		
		public ConstantDelimitedAssignmentFactory(byte[] prefix, byte[] suffix)
		{
			super();
			if (prefix == null)
			{
				throw new NullPointerException("prefix");
			}
			_prefix = prefix;
			if (suffix == null)
			{
				throw new NullPointerException("suffix");
			}
			_suffix = suffix;
		}
		
		@Override
		public DelimitedAssignment createAssignment(AssignmentSource assignmentsource, EncodingMatch encodespec, DataSourceValueAdapter valueadapter, int distinct)
		{
			return new StringDelimitedAssignment(assignmentsource, valueadapter, DelimitedDetectorBase.this.getName(), _prefix, _suffix, distinct, encodespec);
		}
	}
	
	/**
	 * start and end are absolute positions in value, and the read-only duplicate leaves value's
	 * own position as it was.
	 */
	private static void captureConstant(ByteBuffer value, int start, int end, List<byte[]> constants)
	{
		final ByteBuffer bb = value.asReadOnlyBuffer();
		bb.position(start);
		final byte[] capture = new byte[end - start];
		bb.get(capture);
		constants.add(capture);
	}
	
	/**
	 * Inside a name/value pair the parent's display value is shown; otherwise the field's own
	 * name=value is shown, with a null name printed as null.
	 */
	private static String toDebugDisplay(FieldFacade field)
	{
		String fielddisplay;
		FieldFacade parent = field.getParent();
		if (parent instanceof NameValueFieldFacade)
		{
			fielddisplay = parent.getDisplayValue();
		}
		else
		{
			fielddisplay = new StringBuilder(String.valueOf(field.getDisplayName())).append('=').append(field.getDisplayValue()).toString();
		}
		return fielddisplay;
	}
}

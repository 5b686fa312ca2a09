package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.CompositeFieldFacade;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;
import com.dalvinia.trainer.playback.fields.parsers.ParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits URL path segments matching segment.pattern into one child per capture group, and finds
 * earlier requests whose URL path holds a field's value.
 */
public class UniversalPathSegmentDetector extends CustomFieldConfigurationRule implements FieldAssignmentDetector, StringParser
{
    /**	Confirms that a string value conforms to the conditions for a path-segment that can successfully parsed by this detector
     * @param	field	the field facade being checked
     * @return <code>true</code> if this field facade is a candidate
     */
    @Override
    public boolean shouldParse(final StringFieldFacade field)
    {
        FieldFacade pathelements = field.getParent();
        // Only a string sitting directly in a list named PATH whose parent is a component field,
        // that is, a URL path segment, is a candidate.
        if (!(pathelements instanceof ListFieldFacade) || !"PATH".equals(pathelements.getDisplayName()))
            return false;

        FieldFacade url = pathelements.getParent();
        if (!(url instanceof ComponentFieldFacade))
            return false;

        final Matcher matcher = _dynamic_pattern.matcher(field.getStringValue());
        // The whole value must match. A pattern without capture groups never splits anything.
        if (!matcher.matches() || matcher.groupCount() <= 0)
            return false;

        return true;
    }

    /**	Parses this path element into its component parts
     * @param	input	the value being parsed
     * @return the parsed value to overlay onto the enclosing field facade
     */
    @Override
    public ParsedStringFieldData parse(final StringValueFieldData input)
    throws ParsingException
    {
        final String value = input.getValue();

        // Execute the pattern
        final Matcher matcher = _dynamic_pattern.matcher(value);
        if (!matcher.matches())
            // This is bad: we were supposedly seeded with a parent char field whose value can be split
            throw new ParsingException(new StringBuilder("Unsplittable input ").append(value).toString());

        // Convert each of the captured groups into its own child field
        final int groups = matcher.groupCount();
        final List<BaseParsedStringFieldData> children = new ArrayList<BaseParsedStringFieldData>(groups);
        // Group numbering starts at 1 because group 0 is the whole match. For example, the pattern
        // (\w+)-(\d+) on "item-42" yields "item" at offset 0 and "42" at offset 5. Groups that
        // took no part in the match are skipped, so there can be fewer children than groups.
        for (int group = 1; group <= groups; ++group)
        {
            // Get the captured value for the current group expression
            final String childval = matcher.group(group);
            // We ignore groups that did not take part in the match
            if (childval != null)
            {
                // Construct a String field for each child
                final BaseParsedStringFieldData field = new BaseParsedStringFieldData(childval, matcher.start(group));
                // Mark the field's field type so that the transaction editor knows how to display it
                field.addType(FieldType.UserDefined);

                children.add(field);
            }
        }

        // Construct a list field to act as the parent container for the children
        final ParsedListStringFieldData<BaseParsedStringFieldData> field = new ParsedListStringFieldData<BaseParsedStringFieldData>(value, 0, children);
        // Mark the list as user defined as well
        field.addType(FieldType.UserDefined);

        // Done!
        return field;
    }

    @Override
    public ParserConfiguration getConfiguration()
    {
        return null;
    }

    @Override
    public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
        final FieldFacade field = fieldsource.getField();
        // Only a leaf parsed by this detector, or a child of a field parsed by it, is searched.
        if (!acceptAsDynamicPathSegment(field))
            return;
        
        // Earlier transactions can only be searched through a transaction iterator
        final FieldData value = field.getField();
        final int fieldindex = getPathSegmentIndex(field);
        // Only a TransactionIterator gives access to the testcase; any other source yields no
        // assignments.
        if (!(source instanceof TransactionIterator))
            return;
        final TransactionIterator sourceIterator = (TransactionIterator)source;
        final HTTPTestCase testcase = sourceIterator.getTestcase();
        final TransactionCursor currentCursor = source.getCursor();
        // A separate iterator, so the caller's source position is left untouched.
        final TransactionIterator searchIterator = new TransactionIterator(testcase);

        // For each previous transaction, check if the URL path contains the value
        searchIterator.seekToBeginningOfTestcase();
        // Stops at the first transaction at or after the current one, so only strictly earlier
        // transactions are searched.
        while (searchIterator.next() && searchIterator.getCursor().compareTo(currentCursor) < 0)
        {
         
            final HttpTransaction transaction = searchIterator.getTransaction();
            if (transaction == null)
                continue;

            final HttpRequest request = transaction.getRequest();
            if (request == null)
                continue;
            final RequestLine requestLine = request.getRequestLine();
            if (requestLine == null)
                continue;
            final HttpUrl requestUrl = requestLine.getUrl();
            if (requestUrl == null)
                continue;

            // Skip URLs outside the configured host and path filters
            final byte[] urlBytes = requestLine.peekBytes();
            if (!matchesUrlFilter(requestUrl, urlBytes))
                continue;

            // Check each path segment to see if contains the value
            final int numSegments = requestUrl.getNumberPathSegments();
            for (int pathIndex = 0; pathIndex < numSegments; pathIndex++)
            {
                // Every matching segment gives an assignment: DEFINITE when it sits at the field's
                // own path position, otherwise PARTIAL. When fieldindex is -1, all matches are
                // PARTIAL.
                if (matchValue(value, requestUrl, pathIndex))
                {
                    boolean sameIndex = (pathIndex == fieldindex);
                    AssignmentConfidence confidence = sameIndex ? AssignmentConfidence.DEFINITE : AssignmentConfidence.PARTIAL; 
                    collector.addAssignment(new RequestUrlPathSegmentAssignment(transaction, searchIterator.getCursor(), pathIndex), confidence);
                }
            }
        }
    }
    
    private boolean acceptAsDynamicPathSegment(FieldFacade field) {
        // A field parsed here that still has children is rejected itself, but its children are
        // accepted through the container branch below.
        if (field.getParser() == this) {
            final Collection<?> children = field.getChildren();
            // If a leaf node, then we're good
            if (children == null || children.isEmpty()) {
                return true;
            }
        } else {
            // Okay, take another look.  This might be a child part of the actual field we're looking for.
            CompositeFieldFacade parent = field.getContainer();
            if (parent != null && parent.getParser() == this) {
                return true;
            }
        }
        return false;
    }
    
    private int getPathSegmentIndex(FieldFacade field) {
        // Climbs containers until one is the PATH list of a URL component, and returns the index
        // of the ancestor found there, or -1 when no such list exists.
        field = field.getCanonicalSelf();
        CompositeFieldFacade container = field.getContainer();
        if (container == null) {
            return -1;
        }
        if (container instanceof ListFieldFacade && "PATH".equals(container.getDisplayName()) && container.getParent() instanceof ComponentFieldFacade) {
            return ((ListFieldFacade)container).getChildren().indexOf(field);
        } else {
            return getPathSegmentIndex(container);
        }
    }
    
    private boolean matchesUrlFilter(HttpUrl url, byte[] urlBytes) {
        // Each filter is skipped when unset. The host pattern must match the whole host; the path
        // filter is a plain prefix test.
        if (this._host_pattern != null) {
            String host = url.getHost();
            if (host == null || !this._host_pattern.matcher(host).matches()) {
                return false;
            }
        }
        if (this._path_prefix != null) {
            String path = url.getPath();
            if (path == null || !path.startsWith(this._path_prefix)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean matchValue(final FieldData field, final HttpUrl url, final int pathIndex) {
        boolean matched = false;
        final String pathSegment = url.getPathSegment(pathIndex);
        if (pathSegment == null) {
            return false;
        }
        // A binary value is compared with the segment encoded in the platform default charset,
        // using only the buffer's remaining bytes. Field data of any other type never matches.
        if (field instanceof BinaryValueFieldData) {
            final ByteBuffer fieldValue = ((BinaryValueFieldData)field).getValue();
            final byte[] segmentBytes = pathSegment.getBytes();
            matched = fieldValue.equals(ByteBuffer.wrap(segmentBytes));
        } else if (field instanceof StringValueFieldData) {
            matched = ((StringValueFieldData)field).getValue().equals(pathSegment);
        }
        return matched;
    }
    
    public UniversalPathSegmentDetector(Properties props) {
        super(props);
        // segment.pattern has no default; without it Pattern.compile fails here.
        this._dynamic_pattern = Pattern.compile(props.getProperty("segment.pattern")); // Required
        this._identity = new FieldFacadeRelativeUID("upsd", props);

        String hostPattern = props.getProperty("host.pattern"); // optional
        this._host_pattern = hostPattern != null ? Pattern.compile(hostPattern) : null;
        // When path.prefix is absent, the path filter is off.
        this._path_prefix = props.getProperty("path.prefix");
    }

    public AssignmentConfidence getMaximumConfidence() {
        return AssignmentConfidence.DEFINITE;
    }

    public FieldFacadeRelativeUID getIdentity() {
        return this._identity;
    }

    /**
     * Accepts the full class name exactly, or "upsd" in any letter case.
     */
    public static boolean isDetectorType(String det) {
        if (!"UniversalPathSegmentDetector".equals(det) && !"upsd".equalsIgnoreCase(det))
            return false;
        return true;
    }
    
    public Set<String> getFieldEquivalencyFamilies()
    {
        return Collections.emptySet();
    }



    private final Pattern _dynamic_pattern;
    
    private final FieldFacadeRelativeUID _identity;
    private final Pattern _host_pattern;
    private final String _path_prefix;
}

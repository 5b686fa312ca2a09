/*
 * Presents a parsed binary list as a sequence of child facades, and lets the user append elements
 * after a recording or remove appended ones. getInsertionOffsetPoints turns each parsed element
 * into three points: before the element, the element itself, and after it. getChildren walks those
 * points, wrapping parsed elements and adding synthetic facades for any inserted sources found at
 * the zero-length points. Inserted sources live in a ConcatenatingDataSource owned by this facade
 * and spliced into the recorded partitionable source. insertChild and deleteChild build such a
 * container, or a changed copy of one, and hand the swap to applyReplacements.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** A proxy to access a homogeneous list of binary data fields.
 */
@SuppressWarnings("hiding")
public class ListBinaryFieldFacade
    extends BaseCompositeBinaryFieldFacade
    implements ListFieldFacade
{

        /** Creates a new instance of ListBinaryFieldFacade
         */
    public ListBinaryFieldFacade(BaseFieldFacade parent,
                                 final FieldFacadeRelativeUID relative_uid,
                                 final String name,
                                 final BinaryListFieldData<?> field)
    {
        super( parent, relative_uid, name, field);
    }
    
    @Override
    public BinaryListFieldData<?> getField() {
        return (BinaryListFieldData<?>)super.getField();
    }
    
    /**
     * Builds three points per parsed element, in source order. For elements at offset 0 length 3
     * and offset 4 length 2, the result is [0:0 before], [0:3 element], [3:0 after], [4:0 before],
     * [4:2 element], [6:0 after]. An empty list gives an empty result. In a non-empty list, the
     * last point is always the after-element point of the last element.
     */
    protected List<InsertionReferencePoint> getInsertionOffsetPoints() {
        final List<? extends ParsedBinaryFieldData> children = getField().getChildren();
        final List<InsertionReferencePoint> result = new ArrayList<InsertionReferencePoint>( children.size()*2);
        for ( ListIterator<? extends ParsedBinaryFieldData> li = children.listIterator(); li.hasNext();) {
            final ParsedBinaryFieldData field_data = li.next();
            
            // Zero-length point at the element's start, where sources placed before the element
            // are looked up.
            result.add( new InsertionReferencePoint( 
                      field_data.getSourceOffset()
                    , 0
                    , InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT
                    , field_data ));
            
            result.add( new InsertionReferencePoint( 
                      field_data.getSourceOffset()
                    , field_data.getSourceLength()
                    , InsertionReferenceType.ELEMENT
                    , field_data ));
            
            // Zero-length point just past the element's end; insertChild appends at the last of
            // these.
            result.add( new InsertionReferencePoint( 
                      field_data.getSourceOffset() + field_data.getSourceLength()
                    , 0
                    , InsertionReferenceType.BEFORE_DELIMITER_AFTER_ELEMENT
                    , field_data ));
        }

        return result;
    }
    
    /**
    *   We have to add potential insertion child points to the
    *   normal children.
    */
    @Override
    public List<? extends FieldFacade> getChildren() {
        final List<? extends ParsedBinaryFieldData> children = getField().getChildren();
        final List<FieldFacade> fields = new ArrayList<FieldFacade>( children.size());
        

        // Walking the points in order puts inserted sources next to the element they surround. For
        // example, one parsed element with one appended source yields the parsed facade, then the
        // synthetic one.
        final List<InsertionReferencePoint> offset_points = getInsertionOffsetPoints();
        // Counts parsed elements only, so their UIDs and indexed names stay 0, 1, 2 and so on,
        // however many synthetic children sit between them.
        int i = 0;
        for ( Iterator<InsertionReferencePoint> offset_point_iterator = offset_points.iterator(); offset_point_iterator.hasNext();) {
            final InsertionReferencePoint point = offset_point_iterator.next();
            switch (point._type) {
                
                case AFTER_DELIMITER_BEFORE_ELEMENT:
                    // fall through (expecting these are all conceptually added at offset n)
                case BEFORE_DELIMITER_AFTER_ELEMENT:
                    // Both zero-length kinds are handled alike: whatever was inserted at that spot
                    // appears there, possibly nothing.
                    fields.addAll( getInsertedChildrenAt( point));
                    break;
                case ELEMENT:
                    fields.add( wrapChild( 
                              new FieldFacadeRelativeUID( i)
                            , getName( getDisplayName(), i)
                            , point._field));
                    i++;
                    break;
                default:
                    assert( false) : "Missing handler for " + point._type;
                    break;
            }                   
        }

        return fields;
    }
    
    /** If the point represents an insertion point with a ConcatenatingDataSource
     *  into which we (as ListBinaryFieldFacade) could have previously inserted "synthetic" field elements,
     *  then return the ConcatenatingDataSource. Otherwise, return null.
     */
    private ConcatenatingDataSource getInsertedChildrenContainer( final InsertionReferencePoint point) {
        // Inserted children are only looked for when the current source is partitionable and was
        // first authored by recording; any other source yields null, so only parsed elements are
        // shown.
        final DataSource ds = getCurrentSource(false);
        if (!( ds instanceof PartitionableDataSource)) {
            return null;
        }
        
        final PartitionableDataSource pds = (PartitionableDataSource)ds;
        if ( DataSourceAnalyzer.getInitialAuthor( pds.getStartingValue()) != AutomatedDataSourceAuthor.Recorded) {
            return null;
        }
        
        // Fetches the source covering the point's region. Only a ConcatenatingDataSource owned by
        // this facade's local identity counts, so containers belonging to other owners are
        // ignored.
        final DataSource possible_inserted_children_container = pds.getSourceAt( point._offset, point._length);
    
        if (( possible_inserted_children_container instanceof ConcatenatingDataSource)
            && getLocalIdentity().equals( DataSourceAnalyzer.getOwner( possible_inserted_children_container))
        ) {
            return (ConcatenatingDataSource)possible_inserted_children_container;
        }
        
        return null;
    }
    
    /** If there are inserted children at this insertion point, returns
     *  synthetic field facades for each one. Otherwise, returns empty.
     *
     */
    private List<? extends FieldFacade> getInsertedChildrenAt( final InsertionReferencePoint point) {
        final ArrayList<FieldFacade> result = new ArrayList<FieldFacade>();
        
        final ConcatenatingDataSource inserted_children_container = getInsertedChildrenContainer( point);
        if ( inserted_children_container == null) {
            return result;
        }
        
        // Creates one synthetic facade per source in the container. The UID encodes the point and
        // position: the second source at a point with offset 6 and length 0 gets
        // "Insertion-6+0[1]".
        for ( int i = 0; i < inserted_children_container.length(); i++) {
            result.add( SyntheticFieldFacade.createInsertedFieldFacade( this
                        , new FieldFacadeRelativeUID( "Insertion-" + Integer.toString(point._offset) + "+" + Integer.toString(point._length) + "[" + Integer.toString( i) + "]" )
                        , inserted_children_container.getSource( i)));
        }
            
        return result;
    }
    
    /** Only supports appending at the end of a list that has a parsed element.
     */
    @Override
    public void insertChild( int i, final DataSource ds) {
        
        // The size includes synthetic children, so only an index equal to the full visible count,
        // meaning an append, is accepted.
        if ( i != getChildren().size() ) {
            throw new UnsupportedOperationException( "Sorry, but we don't support arbitrary list insertion at this time.");
        }
        
        final List<InsertionReferencePoint> insertion_points = getInsertionOffsetPoints();
        // A list with no parsed element has no point to append at.
        if ( insertion_points.isEmpty()) {
            throw new UnsupportedOperationException( "Sorry, but we don't support inserting into an empty list at this time.");
        }
        // This is the after-element point of the last parsed element, so new sources always go
        // after everything else.
        final InsertionReferencePoint point = insertion_points.get( insertion_points.size() - 1);
        final ConcatenatingDataSource orig_container = getInsertedChildrenContainer( point);
        if (orig_container == null) {
            
            // If we have no container for this insertion point, we have
            // to add it all the way to the base parsed field data.
            
            final DataSource current = getCurrentSource( false);
            if ( !( current instanceof PartitionableDataSource)) {
                throw new UnsupportedOperationException(( current == null ? "null" : current.getClass()) + " is not a PartitionableDataSource");
            }
            final PartitionableDataSource orig_partitionable = (PartitionableDataSource)current;
            
            // Given the point chosen above, the BEFORE_DELIMITER_AFTER_ELEMENT branch is the one
            // taken. The container is created owned by this facade's local identity, so
            // getInsertedChildrenContainer finds it on later calls, and it holds ds as its first
            // entry.
            final DataSource new_container;
            switch ( point._type) {
                case AFTER_DELIMITER_BEFORE_ELEMENT:
                    new_container = ConcatenatingDataSource.createPrependedListContainer( 
                            DataSourceInitializer.createOwnedContext( ds, getLocalIdentity())
                            , getField().getListDelimiter()).insert( 0, ds);
                    break;
                case BEFORE_DELIMITER_AFTER_ELEMENT:
                    new_container = ConcatenatingDataSource.createAppendedListContainer( DataSourceInitializer.createOwnedContext( ds, getLocalIdentity()), getField().getListDelimiter()).insert( 0, ds);
                    break;
                default:
                    throw new UnsupportedOperationException( "Tried to directly replace a list element.");
            }
            
            // Splices the container into the zero-length region at the point, giving a new
            // partitionable source. The context records it as the replacement for the current
            // source, and applyReplacements swaps it in.
            final PartitionableDataSource repl_partitionable = orig_partitionable.replaceRegion(
                     point._offset, point._length, new_container, DataSourceReplacementConflictHandler.NEVER_REPLACE);
            final DataSourceReplacementContext<DataSource> context = new DataSourceReplacementContext<DataSource>();
            context.suggestReplacement( orig_partitionable, repl_partitionable);
            applyReplacements( context);
        }
        else {
            // A container already exists, so ds is added at its end and the old container is
            // swapped for the new one.
            final ConcatenatingDataSource repl_container = orig_container.insert( orig_container.length(), ds);
            final DataSourceReplacementContext<DataSource> context = new DataSourceReplacementContext<DataSource>();
            context.suggestReplacement( orig_container, repl_container);
            applyReplacements( context);
        }
    }
    
    /** Only supports removing the last element on an append list.
     */
    @Override
    public void deleteChild( int i) {
        // Only the last visible child, counting synthetic ones, may be removed.
        if ( i != getChildren().size() - 1) {
            throw new UnsupportedOperationException( "Sorry, but we don't support arbitrary list insert at this time.");
        }
        
        final List<InsertionReferencePoint> insertion_points = getInsertionOffsetPoints();
        // Uses the same point as insertChild, so this finds the container that appends went into.
        final InsertionReferencePoint point = insertion_points.get( insertion_points.size() - 1);
        final ConcatenatingDataSource orig_container = getInsertedChildrenContainer( point);
        // With no owned container the last child is a parsed element, which cannot be removed.
        if ( orig_container == null) {
            throw new UnsupportedOperationException( "Sorry, but we don't support removing a parsed list element at this time.");
        }
        // Removing the only entry replaces the container with null instead of leaving an empty
        // container in the source.
        if ( orig_container.length() <= 1) {
            final DataSourceReplacementContext<DataSource> context = new DataSourceReplacementContext<DataSource>();
            context.suggestReplacement( orig_container, null);
            applyReplacements( context);
        }
        else {
            final DataSourceReplacementContext<DataSource> context = new DataSourceReplacementContext<DataSource>();
            // Otherwise, swaps in a copy without its last entry.
            context.suggestReplacement( orig_container, orig_container.remove(  orig_container.length() - 1));
            applyReplacements( context);
        }
    }
    
    /**
     * Kind of point: the zero-length spot before or after an element where inserted sources may
     * sit, or the parsed element itself.
     */
    protected enum InsertionReferenceType {
        AFTER_DELIMITER_BEFORE_ELEMENT,
        BEFORE_DELIMITER_AFTER_ELEMENT,
        ELEMENT
    }
    
    /**
     * Immutable region of the list's source, given as offset and length, together with its kind
     * and the parsed element it was built from.
     */
    protected static final class InsertionReferencePoint {
        protected final int _offset;
        protected final int _length;
        protected final InsertionReferenceType _type;
        protected final ParsedBinaryFieldData _field;
        
        protected InsertionReferencePoint( final int offset, final int length, 
                  final InsertionReferenceType type, final ParsedBinaryFieldData field)
        {
            _offset = offset;
            _length = length;
            _type = type;
            _field = field;
        }
        
        @Override
        public String toString() {
            return "[" + _offset + ":" + _length + "; " + _type + "]";
        }
    }
    
    /** Create a localized and indexed name,
     * e.g. for key "xx.yy" and index 1, use text
     * for key "ListBinaryFieldFacade.name.xx.yy" with the index as {0},
     * or "xx.yy [1]" if there is no text for that key.
     */
    protected static String getName( final String text_key, final int index) {
        final String key_name = "ListBinaryFieldFacade.name." + text_key;
        if ( TextFactory.isTextExists( key_name)) {
            return TextFactory.getText( key_name, new Object[] { index});
        }
        final String indexed_name;
        // MessageFormat is not thread-safe, and every caller shares this static instance, so
        // formatting is synchronized on it.
        synchronized ( INDEXED_NAME) {
            // The integer pattern uses the default locale's grouping, so index 1234 renders as
            // "xx.yy [1,234]" in an English locale.
            indexed_name = text_key + " " + INDEXED_NAME.format( new Object[] { index});
        }
        return indexed_name;
    }
    private static final MessageFormat INDEXED_NAME = new MessageFormat( "[{0,number,integer}]");
}

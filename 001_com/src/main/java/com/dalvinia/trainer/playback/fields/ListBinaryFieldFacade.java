/*
 * Presents a parsed binary list field as facade children, mixing the parsed elements with children
 * inserted later. getInsertionOffsetPoints turns each parsed element into three ordered reference
 * points, and getChildren walks them in order. It wraps each element and, at the zero-length
 * points, adds the items held in an owned ConcatenatingDataSource found at that region of the
 * current PartitionableDataSource. insertChild and deleteChild work only at the end of the list,
 * through the last point. They create, grow, shrink or drop that container and push the change
 * through a DataSourceReplacementContext and applyReplacements.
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

public class ListBinaryFieldFacade extends BaseCompositeBinaryFieldFacade
    implements ListFieldFacade {
    /**
     * Kind of reference point: the two zero-length positions on either side of an element, or the
     * element's own byte range.
     */
    protected enum InsertionReferenceType {
        /**
         * An insertion point marking the position immediately after a delimiter and before the next field.
         */
        AFTER_DELIMITER_BEFORE_ELEMENT,

        /**
         * An insertion point marking the position immediately after a field and before the following delimiter.
         */
        BEFORE_DELIMITER_AFTER_ELEMENT,

        /**
         * An existing, field (and offsets that will define a field).
         */
        ELEMENT
    }

    /**
     * Immutable source region (offset and length) with its kind and the parsed element it was
     * built from; the offset and length are the region key used to look up an inserted-children
     * container.
     */
    protected static final class InsertionReferencePoint {
        protected final int _offset;
        protected final int _length;
        protected final InsertionReferenceType _type;
        protected final ParsedBinaryFieldData _field;

        protected InsertionReferencePoint(int offset, int length, InsertionReferenceType type, ParsedBinaryFieldData field) {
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

    public ListBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, BinaryListFieldData<?> field) {
        super(parent, relative_uid, name, field);
    }

    public BinaryListFieldData<?> getField() {
        return (BinaryListFieldData<?>)super.getField();
    }

    /**
     * Builds three points per parsed child, in child order. For example, a child at offset 10 with
     * length 4 gives [10:0 AFTER_DELIMITER_BEFORE_ELEMENT], [10:4 ELEMENT] and [14:0
     * BEFORE_DELIMITER_AFTER_ELEMENT]. The list therefore always ends with the after-element point
     * of the last child, and is empty when there are no children.
     */
    protected List<InsertionReferencePoint> getInsertionOffsetPoints() {
        List<? extends ParsedBinaryFieldData> children = getField().getChildren();
        // Only an initial capacity; three points per child are added, so the list grows past it.
        List<InsertionReferencePoint> result = new ArrayList<>(children.size() * 2);
        
        ListIterator<? extends ParsedBinaryFieldData> li = children.listIterator();
        while (li.hasNext()) {
            ParsedBinaryFieldData field_data = li.next();
            result.add(new InsertionReferencePoint(field_data.getSourceOffset(), 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, 
                    field_data));
            result.add(new InsertionReferencePoint(field_data.getSourceOffset(), field_data.getSourceLength(), InsertionReferenceType.ELEMENT, 
                    field_data));
            result.add(new InsertionReferencePoint(field_data.getSourceOffset() + field_data.getSourceLength(), 0,
                    InsertionReferenceType.BEFORE_DELIMITER_AFTER_ELEMENT,  field_data));
        }
        
        return result;
    }

    /**
     * Result order follows the source layout: items inserted before an element, then the element,
     * then items inserted after it.
     */
    @Override
    public List<? extends FieldFacade> getChildren() {
        List<? extends ParsedBinaryFieldData> children = getField().getChildren();
        List<FieldFacade> fields = new ArrayList<>(children.size());
        List<InsertionReferencePoint> offset_points = getInsertionOffsetPoints();
        Iterator<InsertionReferencePoint> offset_point_iterator = offset_points.iterator();
        // i counts only ELEMENT points, so parsed elements keep relative UIDs 0, 1, 2... no matter
        // how many inserted children lie between them.
        for (int i = 0; offset_point_iterator.hasNext(); ) {
            InsertionReferencePoint point = offset_point_iterator.next();
            switch (point._type) {
                case AFTER_DELIMITER_BEFORE_ELEMENT:
                case BEFORE_DELIMITER_AFTER_ELEMENT: {
                    fields.addAll(getInsertedChildrenAt(point));
                    break;
                }

                case ELEMENT: {
                    fields.add(wrapChild(new FieldFacadeRelativeUID(i), getName(getDisplayName(), i), point._field));
                    ++i;
                    break;
                }
            }
        }
        return fields;
    }

    /**
     * Returns a container only if the current source is partitionable, its starting value was
     * first authored as Recorded, and the source covering this point's region is a
     * ConcatenatingDataSource owned by this facade's local identity; in every other case it
     * returns null.
     */
    private ConcatenatingDataSource getInsertedChildrenContainer(InsertionReferencePoint point) {
        DataSource ds = getCurrentSource(false);
        if (!(ds instanceof PartitionableDataSource)) {
            return null;
        }
        PartitionableDataSource pds = (PartitionableDataSource)ds;
        if (DataSourceAnalyzer.getInitialAuthor(pds.getStartingValue()) != AutomatedDataSourceAuthor.Recorded) {
            // Only recorded sources are handled.
            return null;
        }
        DataSource possible_inserted_children_container = pds.getSourceAt(point._offset, point._length);
        if (possible_inserted_children_container instanceof ConcatenatingDataSource && 
                getLocalIdentity().equals(DataSourceAnalyzer.getOwner(possible_inserted_children_container)))
        {
            // This seems to be a previously-inserted child container; return it.  Easy way to validate: if it has our owner, we almost
            // certainly made it.
            return (ConcatenatingDataSource) possible_inserted_children_container;
        }
        return null;
    }

    /**
     * Yields an empty list when there is no owned container. Otherwise it yields one synthetic
     * facade per item in the container, in container order.
     */
    private List<? extends FieldFacade> getInsertedChildrenAt(InsertionReferencePoint point) {
        ArrayList<FieldFacade> result = new ArrayList<>();

        ConcatenatingDataSource inserted_children_container = getInsertedChildrenContainer(point);
        if (inserted_children_container != null) {
            for (int i = 0; i < inserted_children_container.length(); ++i) {
                // The UID encodes the region and item index. For example, the second item at point
                // [14:0] gets "Insertion-14+0[1]", so items in different containers never share a
                // UID.
                result.add(SyntheticFieldFacade.createInsertedFieldFacade(this,
                        new FieldFacadeRelativeUID("Insertion-" + Integer.toString(point._offset) + "+" + Integer.toString(point._length) + "[" + Integer.toString(i) + "]"),
                        inserted_children_container.getSource(i)));
            }
        }

        return result;
    }

    @Override
    public void insertChild(int i, DataSource ds) {
        if (i != getChildren().size()) {
            // For the moment, we can only append.
            throw new UnsupportedOperationException("Sorry, but we don't support arbitrary list insertion at this time.");
        }
        // The last point lies just after the last parsed element, so new items go at the end. At
        // least one parsed child is required; with none there is no point to use, and the insert
        // is refused.
        List<InsertionReferencePoint> insertion_points = getInsertionOffsetPoints();
        if (insertion_points.isEmpty()) {
            throw new UnsupportedOperationException("Sorry, but we don't support inserting into an empty list at this time.");
        }
        // Use the last insertion point
        InsertionReferencePoint point = insertion_points.get(insertion_points.size() - 1);
        // The container is looked up at the last point, so a second append finds the container
        // that the first append created there.
        ConcatenatingDataSource orig_container = getInsertedChildrenContainer(point);
        if (orig_container == null) {
            // There isn't yet a container for inserted items; create one.
            DataSource current = getCurrentSource(false);
            if (!(current instanceof PartitionableDataSource)) {
                throw new UnsupportedOperationException(
                        (current != null ? current.getClass() : "null") + " is not a PartitionableDataSource");
            }

            PartitionableDataSource orig_partitionable = (PartitionableDataSource)current;
            DataSource new_container = null;
            switch (point._type) {
                case BEFORE_DELIMITER_AFTER_ELEMENT:
                    new_container = ConcatenatingDataSource.createAppendedListContainer(
                            DataSourceInitializer.createOwnedContext(ds, getLocalIdentity()), getField().getListDelimiter())
                        .insert(0, ds);
                    break;

                case AFTER_DELIMITER_BEFORE_ELEMENT:
                    new_container = ConcatenatingDataSource.createPrependedListContainer(
                            DataSourceInitializer.createOwnedContext(ds, getLocalIdentity()), getField().getListDelimiter())
                        .insert(0, ds);
                    break;

                default:
                    throw new UnsupportedOperationException("Tried to directly replace a list element.");

            }
            // The replaced region has the point's length, 0 for both insertion kinds, so the
            // container is spliced in without removing any parsed bytes.
            PartitionableDataSource repl_partitionable = orig_partitionable.replaceRegion(point._offset, point._length,
                    new_container, DataSourceReplacementConflictHandler.NEVER_REPLACE);
            DataSourceReplacementContext context = new DataSourceReplacementContext();
            // Recording the old-to-new source pair and applying the context is what makes the
            // change take effect; building repl_partitionable alone does not change what this
            // facade reads.
            context.suggestReplacement(orig_partitionable, repl_partitionable);
            applyReplacements(context);
        }
        else {
            // Well, update the existing container.
            ConcatenatingDataSource repl_container = orig_container.insert(orig_container.length(), ds);
            DataSourceReplacementContext context = new DataSourceReplacementContext();
            context.suggestReplacement(orig_container, repl_container);
            applyReplacements(context);
        }
    }

    @Override
    public void deleteChild(int i) {
        if (i != getChildren().size() - 1) {
            throw new UnsupportedOperationException("Sorry, but we don't support arbitrary list insert at this time.");
        }
        List<InsertionReferencePoint> insertion_points = getInsertionOffsetPoints();
        // Use the last insertion point
        InsertionReferencePoint point = insertion_points.get(insertion_points.size() - 1);
        ConcatenatingDataSource orig_container = getInsertedChildrenContainer(point);
        // With no owned container the last child is a parsed element, which cannot be removed.
        if (orig_container == null) {
            throw new UnsupportedOperationException("Sorry, but we don't support removing a parsed list element at this time.");
        }
        // Removing the only item replaces the container with null, which drops the inserted region
        // entirely instead of leaving an empty container behind.
        if (orig_container.length() <= 1) {
            // Remove the children.
            DataSourceReplacementContext context = new DataSourceReplacementContext();
            context.suggestReplacement(orig_container, null);
            applyReplacements(context);
        }
        else {
            // Well, update the existing container.
            DataSourceReplacementContext context = new DataSourceReplacementContext();
            context.suggestReplacement(orig_container, orig_container.remove(orig_container.length() - 1));
            applyReplacements(context);
        }
    }
    
    /**
     * Uses the localized text for "ListBinaryFieldFacade.name." + text_key when it exists, passing
     * the index as its argument. Otherwise it appends the bracketed index: text_key "Header" with
     * index 2 gives "Header [2]".
     */
    protected static String getName(String text_key, int index) {
        String key_name = "ListBinaryFieldFacade.name." + text_key;
        if (TextFactory.isTextExists(key_name)) {
            return TextFactory.getText(key_name, new Object[]{index});
        }
        else {
            // MessageFormat is not thread-safe, so the shared static instance is locked while it
            // formats.
            synchronized (INDEXED_NAME) {
                // Default name building
                return text_key + " " + INDEXED_NAME.format(new Object[]{index});
            }
        }
    }

    /**
     * Formats the index as an integer in the default locale inside square brackets.
     */
    private static final MessageFormat INDEXED_NAME = new MessageFormat("[{0,number,integer}]");

}

/*
 * Builds reversible List edits that find their targets by value when committed, not when created.
 * Each factory returns an anonymous ReversableEdit. Its commit scans the given list and records
 * index-based changes in a ReplaceElementsByIndex, DeleteElementsByIndex or InsertElementsByIndex.
 * It then returns that helper's commit result, which is the undo edit.
 */
package com.aldelix.util.listutils;

import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class ArrayListEdits {

    public static <E extends Serializable> ReversableEdit<List<E>> modifySubset(final Collection<? extends E> subset_to_modify, final Modification<E> modification) {
        return new ReversableEdit<List<E>>() {

            @Override
            public ReversableEdit<List<E>> commit(List<E> list) {
                ReplaceElementsByIndex<E> replacer = new ReplaceElementsByIndex<E>();
                for (int i = 0; i < list.size(); i++) {
                    // Matching uses contains, so every element equal to a subset member is
                    // changed, duplicates included.
                    if (subset_to_modify.contains(list.get(i))) {
                        // The replacement is only recorded here, so the rest of the scan still
                        // reads the unmodified list.
                        replacer.replace(i, Modifications.modify(modification, list.get(i)));
                    }
                }
                return replacer.commit(list);
            }
        };
    }

    public static <E> ReversableEdit<List<E>> delete(final Collection<E> things_to_delete) {
        return new ReversableEdit<List<E>>() {

            @Override
            public ReversableEdit<List<E>> commit(List<E> list) {
                DeleteElementsByIndex<E> deleter = new DeleteElementsByIndex<E>();
                for (int i = 0; i < list.size(); i++) {
                    if (things_to_delete.contains(list.get(i))) {
                        // Indices are only collected during the scan; removing now would shift
                        // later elements and make the loop skip some.
                        deleter.delete(i);
                    }
                }
                return deleter.commit(list);
            }
        };
    }

    public static <E> ReversableEdit<List<E>> insertBefore(final E insert_before, final List<E> values_to_add) {
        return new ReversableEdit<List<E>>() {

            @Override
            public ReversableEdit<List<E>> commit(List<E> list) {
                InsertElementsByIndex<E> inserter = new InsertElementsByIndex<E>();
                // Only the first occurrence is used; if insert_before is absent, indexOf gives -1
                // and max clamps it to 0, so the values go at the front.
                int i = list.indexOf(insert_before);
                inserter.insertAll(Math.max(0, i), values_to_add);
                return inserter.commit(list);
            }
        };
    }

    public static <E> ReversableEdit<List<E>> insertAfter(final E insert_after, final List<E> values_to_add) {
        return new ReversableEdit<List<E>>() {

            @Override
            public ReversableEdit<List<E>> commit(List<E> list) {
                InsertElementsByIndex<E> inserter = new InsertElementsByIndex<E>();
                int i = list.indexOf(insert_after);
                // An absent anchor also sends the values to the front rather than the end.
                if (i < 0) {
                    inserter.insertAll(0, values_to_add);
                } else {
                    inserter.insertAll(i + 1, values_to_add);
                }
                return inserter.commit(list);
            }
        };
    }
}

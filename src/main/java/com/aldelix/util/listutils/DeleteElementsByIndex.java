/*
 * Removes a set of list positions in one commit and returns an InsertElementsByIndex that puts the
 * removed values back. Repeated indices collapse in the set.
 */
package com.aldelix.util.listutils;

import java.util.List;
import java.util.TreeSet;

public class DeleteElementsByIndex<E> implements ReversableEdit<List<E>> {

    private final TreeSet<Integer> _deletions = new TreeSet<Integer>(); // sorted by key

    public void delete(int i) {
        _deletions.add(i);
    }

    @Override
    public InsertElementsByIndex<E> commit(List<E> list) {
        InsertElementsByIndex<E> inserter = new InsertElementsByIndex<E>();
        int deleted_count = 0;
        for (Integer i : _deletions) { // traversal order at i ascending
            // Indices refer to the list before any removal, and subtracting deleted_count maps
            // them onto the shrinking list: for {1,3}, index 1 goes first, then index 3-1=2.
            E value = list.remove(i.intValue() - deleted_count);
            inserter.insert(i.intValue() - deleted_count, value);
            deleted_count++;
        }        
        return inserter;
    }

    public int size() {
        return _deletions.size();
    }
}

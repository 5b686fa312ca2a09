/*
 * Queues insertions keyed by pre-commit index and applies them in one commit. It returns a
 * DeleteElementsByIndex that removes exactly the inserted elements. Repeated insertAll calls at
 * one index append to the same group in call order.
 */
package com.aldelix.util.listutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InsertElementsByIndex<E> implements ReversableEdit<List<E>> {

    private final TreeMap<Integer, List<E>> _insertions = new TreeMap<Integer, List<E>>(); // sorted by key

    public void insert(int i, E value) {
        insertAll(i, Collections.singletonList(value));
    }

    public void insertAll(int i, List<E> values) {
        if (!_insertions.containsKey(i)) {
            _insertions.put(i, new ArrayList<E>());
        }
        _insertions.get(i).addAll(values);
    }

    @Override
    public DeleteElementsByIndex<E> commit(List<E> list) {
        DeleteElementsByIndex<E> deleter = new DeleteElementsByIndex<E>();
        int inserted_count = 0;
        for (Map.Entry<Integer, List<E>> i : _insertions.entrySet()) { // traversal order at i ascending
            // Keys refer to the original list, and inserted_count shifts each later group past the
            // earlier ones. Example: {0:[a], 2:[b,c]} on [x,y] gives [a,x,y], then b and c are
            // added at 3, giving [a,x,y,b,c].
            list.addAll(i.getKey().intValue() + inserted_count, i.getValue());
            for (int j = 0; j < i.getValue().size(); j++) {
                // The recorded positions are in the final list, here 0, 3 and 4, which is the
                // frame DeleteElementsByIndex expects.
                deleter.delete(i.getKey().intValue() + j + inserted_count);
            }
            inserted_count += i.getValue().size();
        }
        return deleter;
    }

    public int size() {
        return _insertions.size();
    }
}

/*
 * Sets chosen positions to new values in one commit and returns another ReplaceElementsByIndex
 * holding the old values; committing that restores the list. A later replace at the same index
 * overwrites the earlier one.
 */
package com.aldelix.util.listutils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReplaceElementsByIndex<E> implements ReversableEdit<List<E>> {

    private final TreeMap<Integer, E> _replacements = new TreeMap<Integer, E>(); // sorted by key

    public void replace(int i, E value) {
        _replacements.put(i, value);
    }

    @Override
    public ReplaceElementsByIndex<E> commit(List<E> list) {
        ReplaceElementsByIndex<E> replacer = new ReplaceElementsByIndex<E>();
        for (Map.Entry<Integer, E> i : _replacements.entrySet()) { // traversal order at i ascending
            // The old value is read before set, so the reversal records what the list held.
            replacer.replace(i.getKey(), list.get(i.getKey()));
            list.set(i.getKey(), i.getValue());
        }
        return replacer;
    }

    public int size() {
        return _replacements.size();
    }
}

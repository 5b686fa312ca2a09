/*
 * Tracks which repository item referrers are being saved, as a stack that follows the nesting of
 * the save calls. Callers push a referrer with startObject before writing it and pop it with
 * finishObject afterwards, and finishObject rejects anything that is not on top. getReferrer picks
 * which open object a newly stored item is attributed to. It relies on the stack's bottom-to-top
 * order to find the oldest or the closest ancestor of a given type.
 */
package com.dalvinia.repository.extended;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.storage.ItemStorageType;

import java.util.Stack;

public class RepositorySaveContext {

    public void startObject(RepositoryItemReferrer referrer) {
        _object_stack.push(referrer);
    }

    /**
     * Calls must nest: finishing anything except the most recently started object throws, and on
     * an empty stack peek throws EmptyStackException.
     */
    public void finishObject(Object object) {
        if(object.equals(_object_stack.peek())) {
            _object_stack.pop();
        } else {
            throw new IllegalArgumentException("Trying to finish object "+object+", but have not yet finished "+_object_stack.peek());
        }
    }

    public RepositoryItemReferrer getReferrer(ItemStorageType type) {
        if (_object_stack.size() == 0) {
            Debug.log.out("RepositorySaveContext.getReferrer() - unable to find a referrer!");
            for (int i=0; i<_object_stack.size(); i++) {
                Debug.log.out("  " + _object_stack.get(i).getClass().getSimpleName());
            }
            return null;
        }
        // With exactly one open object, that object is the referrer; past this point the stack
        // holds at least two.
        if (_object_stack.size() == 1) {
            return _object_stack.get(0);
        }
        // A replay owns the item unless a LoadtestResult is also open and the type is not OBJECT.
        // For example, stack [LoadtestResult, HTTPTestCaseReplay] gives the replay for OBJECT, and
        // the LoadtestResult at the bottom for any other type.
        if (contains(HTTPTestCaseReplay.class) && (!contains(LoadtestResult.class) || contains(LoadtestResult.class) && type.equals(ItemStorageType.OBJECT))) {
            return getOldestAncestorOfType(HTTPTestCaseReplay.class);
        } else {
            return getOldestAncestor();
        }
    }

    /**
     * Scans from the top of the stack down, so the innermost match wins; returns null when nothing
     * matches.
     */
    public <T> T getClosestAncestorOfType(Class<T> type) {
        T ancestor = null;
        for(int i = _object_stack.size()-1; i >= 0; i--) {
            Object obj = _object_stack.get(i);
            if(type.isAssignableFrom(obj.getClass())) {
                ancestor = (T)obj;
                break;
            }
        }
        return ancestor;
    }

    public <T> T getOldestAncestorOfType(Class<T> type) {
        for(int i = 0; i < _object_stack.size(); i++) {
            Object obj = _object_stack.get(i);
            if(type.isAssignableFrom(obj.getClass())) {
                return (T)obj;
            }
        }
        return null;
    }

    /**
     * Index 0 is the first object pushed; this throws on an empty stack, which getReferrer rules
     * out before calling it.
     */
    public RepositoryItemReferrer getOldestAncestor() {
        return _object_stack.get(0);
    }

    private boolean contains (Class type){
        for(int i = 0; i < _object_stack.size(); i++) {
            Object obj = _object_stack.get(i);
            if(type.isAssignableFrom(obj.getClass())) {
                return true;
            }
        }
        return false;
    }

    private Stack<RepositoryItemReferrer> _object_stack = new Stack<RepositoryItemReferrer>();

}

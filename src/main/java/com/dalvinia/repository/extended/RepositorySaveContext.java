package com.dalvinia.repository.extended;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.storage.ItemStorageType;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Stack;

/**
 * Encapsulates the context used to save an extended *.wpt repository.  This tracks the stack of objects being saved, so that it is possible to determine the relationship between an independently-stored data item and some object that references it.
 *
 */
public class RepositorySaveContext {
	
	/**
	 * Track the hierarchy of referenced items as their corresponding objects are saved.
	 * @param referrer The object being stored.
	 */
	public void startObject(RepositoryItemReferrer referrer) {
		_object_stack.push(referrer);
	}

	/**
	 * Writes a referrer's fields from its writeObject; on an extended stream the referrer is on the stack meanwhile, so the items they hold are stored as its own.
	 */
	public static void writeObject(RepositoryItemReferrer referrer, ObjectOutputStream stream) throws IOException {
		referrer.getId();
		RepositorySaveContext context = stream instanceof ExtendedWptObjectOutputStream ? ((ExtendedWptObjectOutputStream)stream).getContext() : null;
		if (context != null) context.startObject(referrer);
		stream.defaultWriteObject();
		if (context != null) context.finishObject(referrer);
	}

	public void finishObject(Object object) {
		if (object.equals(_object_stack.peek())) {
			_object_stack.pop();
			return;
		}
		
		throw new IllegalArgumentException("Trying to finish object " + object + ", but have not yet finished " + _object_stack.peek());
	}

	/**
	 * Get the referrer to use when initially storing an object.
	 * @param type The type of storage that will be used to store the item.  This can be used to trigger alternative behavior depending on the storage type.
	 * @return A referring object suitable for the requested storage type.
	 */
	public RepositoryItemReferrer getReferrer(ItemStorageType type) {
		if (_object_stack.size() == 0) {
			Debug.log.out("RepositorySaveContext.getReferrer() - unable to find a referrer!");
			for (int i=0; i < _object_stack.size(); i++) {
				Debug.log.out("  " + _object_stack.get(i).getClass().getSimpleName());
			}
			return null;
		}
		
		if (_object_stack.size() == 1) {
			// Just one referrer, so there is no decision to make.
			return _object_stack.get(0);
		}
		
		if (this.contains(HTTPTestCaseReplay.class) && (!this.contains(LoadtestResult.class) || (this.contains(LoadtestResult.class) && type.equals(ItemStorageType.OBJECT)))) {
			/* 
			 * We should use the oldest replay as the owner in two situations:
			 *  1) A replay is used without a load test
			 *  2) The stream is currently a replay's file stream. 
			 * 
			 */ 
			
			// TODO: This needs to be more intelligent - we should find some way to look at all of the referrers and use some type of tie-breaker to determine the true parent.
			
			return this.getOldestAncestorOfType(HTTPTestCaseReplay.class);
		}
		
		return this.getOldestAncestor();
	}

	/**
	 * Get the closest ancestor of the specified type.
	 * @param type The type of ancestor to search for.
	 * @return The closes ancestor matching the specified type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getClosestAncestorOfType(Class<T> type) {
		T ancestor = null;
		
		for (int i=_object_stack.size() - 1; i >= 0; i--) {
			Object obj = _object_stack.get(i);
			if (type.isAssignableFrom(obj.getClass())) {
				ancestor = (T)obj;
				break;
			}
		}
		
		return ancestor;
	}

	/**
	 * Get the most-distant ancestor of the specified type.
	 * @param type The type of ancestor to search for.
	 * @return The most-distant ancestor matching the specified type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOldestAncestorOfType(Class<T> type) {
		for (int i=0; i < _object_stack.size(); i++) {
			Object obj = _object_stack.get(i);
			if (type.isAssignableFrom(obj.getClass())) {
				return (T)obj;
			}
		}
		
		return null;
	}

	/**
	 * Get the oldest, most-distant ancestor.
	 * @return The oldest ancestor.
	 */
	public RepositoryItemReferrer getOldestAncestor() {
		return _object_stack.get(0);
	}

	/**
	 * See if the specified type is anywhere in the ancestry.
	 * @param type The type to search for.
	 * @return Whether an instance of the specified class is in the ancestry.
	 */
	@SuppressWarnings("unchecked")
	private boolean contains(Class type) {
		for (int i=0; i < _object_stack.size(); i++) {
			Object obj = _object_stack.get(i);
			if (type.isAssignableFrom(obj.getClass())) {
				return true;
			}
		}
		
		return false;
	}


	private Stack<RepositoryItemReferrer> _object_stack = new Stack<RepositoryItemReferrer>();

}

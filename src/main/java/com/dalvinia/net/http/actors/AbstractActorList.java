/*
 * Gives actor lists an iterator that reads through size() and get(index) and deletes through
 * removeActor(index), so it walks the list's current contents.
 */
package com.dalvinia.net.http.actors;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Abstract implementation of ActorList.
 */
public abstract class AbstractActorList<A extends Actor> implements ActorList<A>, Iterable<A>
{
	
	public Iterator<A> iterator() {
		return new Iterator<A>() {
			
			public boolean hasNext() {
				if (_cursor < size()) return true;
				else return false;
			}

			
			public A next() {
				if (_cursor >= size()) throw new NoSuchElementException();
				A result = get(_cursor);
				// Records the index just returned for remove(); -1 means nothing is removable
				// until next() is called again.
				_removal_cursor = _cursor;
				_cursor++;
				return result;
			}
			
			public void remove() {
				if (_removal_cursor < 0) throw new IllegalStateException();
				removeActor(_removal_cursor);
				_removal_cursor = -1;
				_cursor--;		//the following actors have moved down by one
			}
			
			private int _cursor = 0;
			private int _removal_cursor = -1;
		};
	}

}

/*
 * Builds every combination that takes one element from each list in order, so [[a,b],[1,2]] yields
 * [a,1], [a,2], [b,1] and [b,2]. The recursive helper handles one list per level, sharing a single
 * iterator and stack, and hands each finished combination to a receiver.
 */
package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

public abstract  class Permutator {
	public static interface Reciever<T> {
		void processPermutation(List<T> permutation);
	}

	public static <T> void permute(List<? extends List<? extends T>> options, Reciever<T> reciever) {
		permute(options.listIterator(), new Stack<T>(), reciever);
	}
	
	public static <T> List<List<T>> permute(List<? extends List<? extends T>> options) {
		int size = 1;
		for (List<? extends T> subops: options)
			size *= subops.size();
		
		final List<List<T>> results = new ArrayList<List<T>>(size);
		permute(options, new Reciever<T>() {@Override
			public void processPermutation(List<T> options) {
			results.add(new ArrayList<T>(options));
		}});
		return results;
	}
	
	private static <T> void permute(ListIterator<? extends List<? extends T>> iterator, Stack<T> elements, Reciever<T> reciever) {
		if (!iterator.hasNext()) {
			// This view tracks the shared stack, which is why the list-returning overload copies
			// it.
			reciever.processPermutation(Collections.unmodifiableList(elements));
		} else {
			for (T option: iterator.next()) {
				elements.push(option);
				permute(iterator, elements, reciever);
				elements.pop();
			}
			// Steps back so the caller's next loop sees this same list again.
			iterator.previous();
		}
	}
}

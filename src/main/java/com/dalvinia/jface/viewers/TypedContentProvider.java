package com.dalvinia.jface.viewers;

import com.dalvinia.util.ClassSet;

import org.eclipse.jface.viewers.IContentProvider;

/**
 * A content provider that tells which types its elements are of.
 */
public interface TypedContentProvider extends IContentProvider
{
	/**
	 * @return the classes every element the provider gives is an instance of one of
	 */
	public ClassSet<?> getElementTypes ();
}

/*
 * Holds a set of classes and tests objects, classes and exception cause chains against them by
 * assignability, so any subclass of a member matches. Sets built by just wrap
 * Collections.singleton, so add and remove on them throw UnsupportedOperationException.
 */
package com.dalvinia.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ClassSet<E>
{
	public ClassSet()
	{
		this(new HashSet<Class<? extends E>>());
	}

	private ClassSet(Set<Class<? extends E>> classes)
	{
		_classes = classes;
	}

	public boolean add(Class<? extends E> cls)
	{
		if(cls == null)
			throw new NullPointerException("cls");

		return _classes.add(cls);
	}

	public boolean remove(Class<? extends E> cls)
	{
		return _classes.remove(cls);
	}

	public boolean isInstanceOfAny(Object obj)
	{
		if(obj == null)
			return false;
		return isSubclassOfAny(obj.getClass());
	}

	public boolean isSubclassOfAny(Class<?> cls)
	{
		for(Class<? extends E> c : _classes)
		{
			if(c.isAssignableFrom(cls))
				return true;
		}

		return false;
	}

	/**
	 * An interface argument always passes. Otherwise the argument passes only when it and some
	 * non-interface member are related in either direction, so some object could be an instance of
	 * both.
	 */
	public boolean canContainType(Class<?> cls)
	{
		if(cls.isInterface())
			return true;

		for(Class<? extends E> c : _classes)
		{
			if(c.isInterface())
				continue;

			if(c.isAssignableFrom(cls) || cls.isAssignableFrom(c))
				return true;
		}

		return false;
	}

	/**
	 * Checks t and then each getCause in turn; t itself must not be null.
	 */
	public boolean isAnyCauseOf(Throwable t)
	{
		do
		{
			if(isSubclassOfAny(t.getClass()))
				return true;
			t = t.getCause();
		}
		while(t != null);

		return false;
	}

	public static <T> ClassSet<T> just(Class<T> cls)
	{
		return new ClassSet<>(Collections.singleton(cls));
	}

	private final Set<Class<? extends E>> _classes;
}

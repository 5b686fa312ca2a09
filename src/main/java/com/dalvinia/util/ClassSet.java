package com.dalvinia.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of {@link Class} objects that objects, classes and exception causes can be tested against. It is
 * thread-safe only as far as the backing {@link Set} is; the default backing set is a {@link HashSet}.
 */
public class ClassSet<E>
{
	public ClassSet()
	{
		this(new HashSet<Class<? extends E>>());
	}

	private ClassSet(final Set<Class<? extends E>> classes)
	{
		_classes = classes;
	}
	
	public boolean add(final Class<? extends E> cls)
	{
		if (cls == null)
		{
			// Nulls are rejected so the membership loops never call isAssignableFrom on a null
			// member.
			throw new NullPointerException("cls");
		}
		return _classes.add(cls);
	}
	
	public boolean remove(final Class<? extends E> cls)
	{
		return _classes.remove(cls);
	}
	
	public boolean isInstanceOfAny(final Object obj)
	{
		return obj != null && isSubclassOfAny(obj.getClass());
	}
	
	/**
	 * Matches when cls is, extends or implements any member of the set.
	 */
	public boolean isSubclassOfAny(final Class<?> cls)
	{
		for (final Class<? extends E> c : _classes)
		{
			if (c.isAssignableFrom(cls))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @return true if cls is an interface, or if any non-interface class in this set is a super type or a
	 *         sub type of cls
	 */
	public boolean canContainType(final Class<?> cls)
	{
		if (cls.isInterface())
		{
			return true;
		}
		for (final Class<? extends E> c : _classes)
		{
			// Interfaces in the set are skipped. Unrelated classes can share no instance, but a
			// class and its super or sub type can.
			if (!c.isInterface() && (c.isAssignableFrom(cls) || cls.isAssignableFrom(c)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @return true iff the specified Throwable or any of its causes is an instance of any type in this set
	 */
	public boolean isAnyCauseOf(Throwable t)
	{
		// t must not be null, because the first pass dereferences it.
		do
		{
			if (isSubclassOfAny(t.getClass()))
			{
				return true;
			}
			t = t.getCause();
		} while (t != null);
		return false;
	}
	
	public static <T> ClassSet<T> just(final Class<T> cls)
	{
		// Backed by an immutable singleton, so add and remove on the result throw
		// UnsupportedOperationException.
		return new ClassSet<T>(Collections.<Class<? extends T>>singleton(cls));
	}
	
	private final Set<Class<? extends E>> _classes;
}

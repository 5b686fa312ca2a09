package com.dalvinia.util;

import java.util.concurrent.Callable;

/**
 * A task that computes a result and throws no checked exception.
 */
public interface SimpleCallable<V> extends Callable<V>
{
	@Override
	V call();
}

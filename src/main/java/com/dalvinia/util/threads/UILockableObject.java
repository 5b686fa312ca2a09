package com.dalvinia.util.threads;

/**
 * An object that the user interface and background threads both change: whoever changes or walks
 * it holds its modification lock meanwhile.
 */
public interface UILockableObject
{
	/** The object to synchronize on while changing or walking this one. */
	Object getModificationLock();
}

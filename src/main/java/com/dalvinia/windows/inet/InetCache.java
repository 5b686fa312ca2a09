package com.dalvinia.windows.inet;

import com.aldelix.trainer.server.CodedSystemException;

/**
 * The WinInet URL cache that Internet Explorer reads pages from.
 */
public final class InetCache
{
	private InetCache() {}

	/**
	 * Deletes the cache entries of the given types (CACHE_ENTRY flags, such as 65537 for normal and
	 * cookie entries) whose URL matches the pattern, or all of them for a null pattern.
	 */
	public static native void clearCache(String url_pattern, int entry_types) throws CodedSystemException;

	/**
	 * Creates a cache file for the URL (CreateUrlCacheEntry). The content is written to the
	 * entry's file, and the entry is added to the cache by {@link CacheEntry#commit()}.
	 * @param extension the file extension of the cached content, or null
	 */
	public static native CacheEntry createCacheEntry(String url, int entry_type, String extension) throws CodedSystemException;
}

/*
 * Presents several MimeDatabase instances as one. A MIME lookup takes the first non-null answer in
 * array order, extension collection gathers results from every database, and close closes each
 * one.
 */
package com.dalvinia.net.mime;

import com.aldelix.util.ArrayUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

/**
 * Combines the results of other MimeDatabase instances.
 * 
 * <p> Databases are consulted in the order they were given.
 *
 */
class JoinedDatabase extends MimeDatabase implements Closeable {
	
	/**
	 * Rejects a null element up front so the loops need no null checks. For example, arguments (a,
	 * null) fail with "null database at index 1".
	 */
	public JoinedDatabase(MimeDatabase... dbs) {
		int nidx = ArrayUtils.indexOf(dbs, null);
		if (nidx >= 0) {
			throw new IllegalArgumentException("null database at index " + nidx);
		}
		
		_databases = dbs;
	}
	
	@Override
	public String getMimeTypeForExtension(String extension) {
		
		String mime = null;
		
		for (int idx = 0; idx < _databases.length && mime == null; idx++) {
			mime = _databases[idx].getMimeTypeForExtension(extension);
		}
		
		return mime;
	}

	@Override
	public boolean collectExtensions(Collection<? super String> extensions, String mime) {
		boolean result = false;
		
		// Every database is asked, even after one succeeds, so extensions from all sources are
		// added. The result is true if any database found one.
		for (MimeDatabase db : _databases) {
			result |= db.collectExtensions(extensions, mime);
		}
		
		return result;
	}

	private final MimeDatabase[] _databases;

	@Override
	public void close() throws IOException {
		
		IOException rethrow = null;
		
		// Every database gets closed even when an earlier one fails. Only the last IOException
		// caught is rethrown.
		for (MimeDatabase db : _databases) {
			try {
				db.close();
			} catch (IOException ex) {
				rethrow = ex;
			}
		}
		
		if (rethrow != null) {
			throw rethrow;
		}
	}

}

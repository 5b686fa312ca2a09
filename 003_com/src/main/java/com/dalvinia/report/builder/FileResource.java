/*
 * Serves a report resource's bytes from a file, either a name resolved through the ReportManager's
 * config file location on each access or a file given directly. The named form also derives the
 * resource id from that name. Mime type, stream and file copies, and equality all work from
 * whichever of the two is set.
 */
package com.dalvinia.report.builder;

import com.aldelix.io.FileUtilities;
import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * A report resource backed by a file, either a configuration file looked up by name
 * or an explicitly given file.
 */
public class FileResource extends ReportResource {
	private File _file;
	private String _filename;
	
	public FileResource(Report2 report, String filename) {
		// The id is the bare name up to its first dot, so "img/logo.v2.png" becomes "logo".
		super(report, getBaseFilename(filename));
		_filename = filename;
	}
	public FileResource(Report2 report, String resource_id, File file) {
		super(report, resource_id);
		_filename = null;
		_file = file;
	}
	
	static private String getBaseFilename(String filename) {
		filename = new File(filename).getName();
		int pos = filename.indexOf('.');
		if (pos == -1) {
			return filename;
		}
		return filename.substring(0, pos);
	}
	
	
	@Override
	public String getMimeType() {
		String filename = _filename;
		// A directly given file takes precedence over the name when choosing the mime type.
		if (_file != null) {
			filename = _file.getAbsolutePath();
		}
		return MimeTypeMap.getMimeType(filename);
	}
	private static File getFile(String filename) {
		return new File(ReportManager.getInstance().getConfigFileLocation(filename));
	}
	/**
	 * The named form is looked up again on every call, so config location changes take effect.
	 */
	public File getFile() {
		if (_file != null) {
			return _file;
		}  
		return getFile(_filename);
	}
	
	@Override
	public void writeContent(OutputStream out) throws Exception {
		FileUtilities.copy(getFile(), out);
	}
	@Override
	public void writeContent(File file) throws IOException {
		FileUtilities.copyFile(getFile(), file);
	}
	@Override
	public InputStream getInputStream(ExecutorService background_thread_pool) throws IOException {
		return new FileInputStream(getFile());
	}

	static public boolean fileExists(String filename) {
		return getFile(filename).exists();
	}
	@Override
	public boolean equals(Object other) {
		if (other instanceof FileResource) {
			FileResource fr = (FileResource)other;
			// Either an equal file or an equal name is enough to be equal.
			if ((_file != null) && (_file.equals(fr._file))) {
				return true;
			}
			if (fr._filename != null && fr._filename.equals(_filename)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public int hashCode() {
		// This mirrors equals, hashing the file when set and the name otherwise.
		if (_file != null) {
			return _file.hashCode() ^ getClass().hashCode();
		}
		return _filename.hashCode() ^ getClass().hashCode();
	}
}

/*
 * Records a file's format version and whether its body is compressed, stored as entries of one
 * serializable property table rather than as separate fields; an instance is written at the head
 * of a file and read back to choose how to decode what follows.
 */
package com.aldelix.trainer.model;

import java.io.Serializable;
import java.util.Hashtable;

class TrainerFileID implements Serializable {
	private Hashtable<String, Object> _properties = new Hashtable<String, Object>();

	public TrainerFileID(
			int version) {
		setVersion(version);
	}

	public TrainerFileID(
			int version,
			boolean file_compression) {
		// The version must be stored first, since setCompression reads it.
		this(version);
		setCompression(file_compression);
	}

	public int getVersion() {
		return ((Integer) _properties.get(VERSION_PROP)).intValue();
	}

	public void setVersion(
			int version) {
		_properties.put(VERSION_PROP, version);
	}

	public boolean isCompressed() {
		// A missing or non-Boolean entry counts as uncompressed.
		return Boolean.TRUE.equals(_properties.get(FILE_COMPRESSION_PROP));
	}

	public void setCompression(
			boolean compressed) {
		// Compression is only supported from version 29 on
		boolean versionSupportsCompression = (getVersion() >= VERSION_29);
		// For example, version 23 with compression requested stores true & false, so isCompressed
		// later reports false.
		_properties.put(FILE_COMPRESSION_PROP, compressed & versionSupportsCompression);
	}

	protected static final String VERSION_PROP = "version";
	protected static final String FILE_COMPRESSION_PROP = "file-compression";
	protected static final int VERSION_23 = 23;
	protected static final int VERSION_24 = 24;
	protected static final int VERSION_27 = 27;
	protected static final int VERSION_29 = 29;
	protected static final int VERSION_31 = 31;
	protected static final int VERSION_34 = 34;
	protected static final int VERSION_35 = 35;
	protected static final int VERSION_40 = 40;
	protected static final int VERSION_42 = 42;
	protected static final int VERSION_43 = 43;
	protected static final int VERSION_50 = 50;
	protected static final int CURRENT_VERSION = VERSION_50;

	private static final long serialVersionUID = 935098461878140721L;
}

package com.dalvinia.util;

import java.io.Serializable;

/**
 * Supports administrative metadata, not concurrent with
 * the payload data, at least outside of a single VM instance
 */
public class ResourceMetadata implements Serializable {
	/**
	 * Defaults to construction time; restoring older data must set it explicitly.
	 */
	private long _creation_timestamp = System.currentTimeMillis();
	private boolean _new = true;
	public long getCreationTimestamp() {
		return _creation_timestamp;
	}
	public void setCreationTimestamp(long timestamp) {
		this._creation_timestamp = timestamp;
	}
	public boolean isNew() {
		return _new;
	}
	public void setNew(boolean is_new) {
		this._new = is_new;
	}
	/**
	 * The copy keeps this object's creation time and flag rather than taking its own.
	 */
	public ResourceMetadata duplicate() {
		ResourceMetadata result = new ResourceMetadata();
		result._creation_timestamp = _creation_timestamp;
		result._new = _new;
		return result;
	}
	private static final long serialVersionUID = 138286829044527180L;
	
}

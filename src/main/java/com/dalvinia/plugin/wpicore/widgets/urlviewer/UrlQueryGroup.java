/*
 * Leaf group for one query string under a path group: its children map is empty and creating a
 * child always throws.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import java.util.Collection;
import java.util.Collections;

public class UrlQueryGroup extends UrlMatchGroup {

	public UrlQueryGroup(UrlPathGroup parent, String host) {
		super(parent, host, Collections.<String,UrlGroup>emptyMap());
	}

	@Override
	protected UrlGroup createChild(String childname) {
		throw new UnsupportedOperationException();
	}
	
	public Collection<UrlGroup> getChildren() {
		return Collections.emptySet();
	}
}

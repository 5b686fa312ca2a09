/*
 * Host level of the URL tree, shown with a server icon; its segment index of -1 makes its children
 * start at the first path segment.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

public class UrlHostGroup extends UrlPathGroup {
	public UrlHostGroup(UrlGroup parent, String host) {
		super(parent, host, -1);
	}

	@Override
	public Image getImage() {
		if (!_image_set) {
			setImage(WPImageCache.getInstance().getImage("ServersView.gif"));
			
		}
		return super.getImage();
	}
}

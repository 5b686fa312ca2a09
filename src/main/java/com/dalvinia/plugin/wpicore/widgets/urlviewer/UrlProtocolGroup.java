/*
 * Protocol level of the URL tree: splits transactions into host groups, using a lock icon when the
 * group name is exactly "https" and an unlock icon otherwise.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

public class UrlProtocolGroup extends UrlGroupContainer {
	public UrlProtocolGroup(UrlRootGroup parent, String name) {
		super(parent, name);
	}

	@Override
	protected String getChildName(HttpTransaction txn) {
		HttpRequest request = txn.getRequest();
		
		String host = request.getRequestLine().getUrl().getHost();
		// A request line whose URL has no host falls back to the Host header; if that is absent
		// too, the name stays null.
		if (host == null) {
			host = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		}
		return host;
	}

	@Override
	protected UrlGroup createChild(String host) {
		return new UrlHostGroup(this, host);
	}

	@Override
	public Image getImage() {
		if (!_image_set) {
			String protocol_image = "unlock.gif";
			if ("https".equals(getName())) {
				protocol_image = "lock.gif";
			}
			setImage(WPImageCache.getInstance().getImage(protocol_image));
		}
		return super.getImage();
	}
}

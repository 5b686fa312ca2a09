/*
 * A URL group that also holds the transactions whose URL ends exactly at it, and picks its icon
 * from them. Each add clears the image flag so the icon is worked out again on the next request.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.view.TransactionImageClassifier;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public abstract class UrlMatchGroup extends UrlGroup {
	/**
	 * The linked list keeps insertion order and can hold the same transaction twice; contains
	 * compares by equals and walks the whole list.
	 */
	private final Collection<HttpTransaction> _matches = new LinkedList<HttpTransaction>();

	protected UrlMatchGroup(UrlGroup parent, String name,
			Map<String, UrlGroup> children) {
		super(parent, name, children);
	}

	public UrlMatchGroup(UrlGroup parent, String name) {
		super(parent, name);
	}
	
	@Override
	protected void addTransaction(HttpTransaction txn) {
		_matches.add(txn);
		_image_set = false;
		// The root is told of every add, naming the group that actually stored the transaction.
		getRoot().fireTransactionAdded(this, txn);
	}

	@Override
	public UrlMatchGroup findTransaction(HttpTransaction txn) {
		if (_matches.contains(txn)) {
			return this;
		} else {
			return null;
		}
	}

	@Override
	public Image getImage() {
		if (!_image_set) {
			String image_name = null;
			if (_matches.isEmpty()) {
				if (_children.isEmpty()) {
					//leave un-set
				} else {
					image_name = "folder_open.gif";
				}
			} else {
				//use an image only if all matches share it
				Iterator<HttpTransaction> iter = _matches.iterator();
				// Example: names "a.gif" and "a.gif" keep "a.gif"; "a.gif" then "b.gif" gives null
				// and no icon, and a null name ends the loop at once.
				image_name = TransactionImageClassifier.getImageName(iter.next());
				while (iter.hasNext() && image_name != null) {
					if (!image_name.equals(TransactionImageClassifier.getImageName(iter.next()))) {
						//not all the same
						image_name = null;
					}
				}
			}
			Image image = null;
			if (image_name != null) {
				image = WPImageCache.getInstance().getImage(image_name);
			}
			setImage(image);
		}
		return super.getImage();
	}

	public Collection<HttpTransaction> getExactMatches() {
		return Collections.unmodifiableCollection(_matches);
	}

}

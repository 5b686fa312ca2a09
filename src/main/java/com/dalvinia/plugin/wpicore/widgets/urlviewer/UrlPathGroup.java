package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;

public class UrlPathGroup extends UrlMatchGroup {
	/**
	 * Index of the URL path segment this group names. Children get _path_segment+1.
	 */
	private final int _path_segment; 
	public UrlPathGroup(UrlGroup parent, String path, int path_segment) {
		super(parent, path);
		_path_segment = path_segment;
	}
	
	@Override
	protected void addTransaction(HttpTransaction txn) {
		//Determine if we are the last path
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		// For a URL with 2 path segments, the group at index 1 keeps the transaction, and the
		// group at index 0 passes it to its child named by segment 1.
		if (url.getNumberPathSegments() - _path_segment == 1) {
			//the path was exactly this segment, so its added to us
			super.addTransaction(txn);
			String query = url.getQuery();
			if (query != null) {
				//add it again to a transaction matching just this query.
				UrlGroup query_group = getChild('?' + query);
				// The transaction is now held by both this group and its query child.
				query_group.addTransaction(txn);
			}
		} else {
			UrlGroup child = this.getChild(url.getPathSegment(_path_segment+1));
			child.addTransaction(txn);
		}
	}
	@Override
	public UrlMatchGroup findTransaction(HttpTransaction txn) {
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		if (url.getNumberPathSegments() - _path_segment == 1) {
			//the path was exactly this segment, so its added to us
			//first ask the query
			String query = url.getQuery();
			if (query != null) {
				UrlGroup query_group = _children.get('?' + query);
				if (query_group != null) {
					// The query group is preferred, so a lookup lands on the most specific node.
					UrlMatchGroup found = query_group.findTransaction(txn);
					if (found != null) {
						//TODO should this auto-select the parent to show all?
						return found;
					}
				}
			}
			return super.findTransaction(txn);
		} else {
			UrlGroup child = _children.get(url.getPathSegment(_path_segment+1));
			// No child for the next segment means the transaction was never added below here.
			if (child == null) {
				return null;
			} else {
				return child.findTransaction(txn);
			}
		}
	}
	
	@Override
	protected UrlGroup createChild(String childname) {
		// Names starting with '?' come from the '?' + query prefix above and become query groups.
		// All other names are the next path segment.
		if (childname.startsWith("?")) {
			return new UrlQueryGroup(this, childname);
		} else {
			return new UrlPathGroup(this, childname, _path_segment+1);
		}
	}
}

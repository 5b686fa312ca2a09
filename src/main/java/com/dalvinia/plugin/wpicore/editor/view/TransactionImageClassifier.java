/*
 * Picks an icon name for an HTTP transaction and loads that image from the shared image cache. The
 * checks run in priority order: redirect, non-positive status, the two authentication statuses,
 * error status or a transaction error, and finally the kind of content.
 */
package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.net.WebPageGrouper;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

public class TransactionImageClassifier {

	public static String getImageName(HttpTransaction transaction) {
		// Redirects are tested first, so a redirect response never gets the error icon.
		if(WebPageGrouper.isRedirection(transaction.getResponse())) return "forward.gif";

		int code = transaction.getResponse().getStatusLine().getStatusCode();
		// A status of zero or below is treated as a network failure, meaning no real response was
		// received.
		if(code <= 0) {
			return "networkError.gif";
		} else if(code == HttpConstants.CLIENT_UNAUTH || code == HttpConstants.CLIENT_PROXY_AUTH_REQ) {
			// authentication required
			return "lock.gif";
		} else if(code >= 400 || transaction.getError() != null) {
			return "error.gif";
		} else {
			String mime = null;
			if(WebPageGrouper.isImage(transaction.getRequest(), transaction.getResponse())) {
				return "picture.gif";
			} else if(WebPageGrouper.isWebPage(transaction)) {
				return "html.gif";
			} else if(WebPageGrouper.isXML(transaction)) {
				return "text.gif";
			} else {
				// The Content-Type header is preferred; without it, the last URL path segment is
				// mapped to a type, and that type's category is used instead.
				mime = transaction.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
				if(mime == null) {
					// no content type header: guess from the last path segment of the URL
					String fileName = transaction.getRequest().getRequestLine().getUrl().getLastPathSegment();
					if(fileName != null) {
						String extension = MimeTypeMap.getMimeType(fileName);
						if(extension != null) { 
							mime = MimeTypeMap.getMimeCategory(extension);
						}
					}
				}

				if(mime != null) {
					// "contains text" matches any type with text in it, such as text/css. Script
					// and form types are tested before the generic application prefix so that they
					// get the text icon.
					if(mime.contains("text") ||
					   mime.startsWith("application/x-javascript") ||
					   mime.startsWith("application/x-www-form-urlencoded") ||
					   mime.startsWith("multipart/form-data"))  {
						return "text.gif";
					} else if(mime.startsWith("application")) {
						return "binary.gif";
					} else if(mime.startsWith("image")) {
						return "picture.gif";
					}
				}
			}
		}
		// Reached when nothing matched, and getImage then returns null instead of an image.
		return null;
	}

	public static Image getImage(HttpTransaction transaction) {
		String imageName = getImageName(transaction);
		if(imageName == null) return null;
		return WPImageCache.getInstance().getImage(imageName);
	}
}

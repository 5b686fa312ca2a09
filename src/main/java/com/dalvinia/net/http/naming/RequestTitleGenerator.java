package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MimeTypeMap;

public class RequestTitleGenerator implements HttpTitleExtractor {

    @Override
    public String extractTitle(HttpTransaction txn, boolean is_webpage) {
        if(txn == null || txn.getRequest() == null)
            return null;

        HttpUrl url = new HttpUrl(txn.getRequest().getFullURL(txn.isSecure()));
        return getTitle(url, txn.getResponse(), is_webpage);
    }


    public static String getTitle(HttpUrl url, HttpResponse response, boolean is_webpage) {
        String title = url.getLastPathSegment();

        // If we have no filename in the request, try to come up with something
        if(title == null)
            return "(" + url.getHost() + ")";

        // If a semicolon exists followed by a path fragment (such as a servlet session id) then
        // remove it for title purposes:
        int sep = title.lastIndexOf(';');
        if(sep > 0) {
            title = title.substring(0, sep);
        }

        // If an extension exists, then return it
        if(title.indexOf('.') >= 0)
            return title;

        // Since no extension exists in the request path, we need to do a bit more work:
        if(is_webpage) {
            title = HttpTransaction.PAGE_TITLE;
        } else if(response != null) {
            String mime_type_hdr = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
            String parsed_mime_type = MimeTypeMap.getMimeTypeFromContentTypeHeader(mime_type_hdr);
            String category = MimeTypeMap.getMimeCategory(parsed_mime_type);
            if(category == null) {
                title = "(" + url.getHost() + ")";
            } else {
                title = "<" + category + ">";
            }
        }

        return title;
    }

}

package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MimeTypeMap;

/**
 * Generates a title for an HttpRequest.
 * <p>
 * Note: the HttpTransaction.PAGE_TITLE constant may be returned when the page
 * title is preferred and the last path segment of the URL has no extension.
 */
class RequestTitleGenerator implements HttpTitleExtractor
{
    // ==========================================================================
    // PUBLIC METHODS:
    // ==========================================================================
    /**
     * Generates a title based upon the request itself and possibly the response
     * depending on the preference and the request's file name.
     *
     * @param preferPageTitle set to true if the likely page title should be used
     *        when the file name has no extension.
     * @return the title string or the generic page title constant.
     */
    public String extractTitle( HttpTransaction transaction,
                                boolean preferPageTitle )
    {
        String title;

        // The secure flag picks the scheme, so the full URL matches how the request was sent.
        HttpUrl url = new HttpUrl( transaction.getRequest()
                                              .getFullURL( transaction
                                                               .isSecure() ) );

        String fileName = url.getLastPathSegment();

        // A URL with no last path segment is titled by its host, as "(host)".
        if( fileName == null )
        {
            return "(" + url.getHost() + ")";
        }

        // Strip anything after the last semi-colon
        int start = fileName.lastIndexOf( ';' );
        // Only a semicolon after the first character cuts the name. "page.jsp;jsessionid=1"
        // becomes "page.jsp", and the name is never emptied.
        if( start > 0 )
        {
            fileName = fileName.substring( 0, start );
        }

        // If the file name appears to have an extension, use it as the title;
        // otherwise defer to the page title when that is preferred
        if( fileName.indexOf( '.' ) >= 0 )
        {
            return fileName;
        }
        else if( preferPageTitle )
        {
            return HttpTransaction.PAGE_TITLE;
        }

        // A name with no extension, when the page title is not preferred, is kept as is only when
        // there is no response.
        title = fileName;

        if( transaction.getResponse() != null )
        {
            String mime = transaction.getResponse().getHeaders()
                                     .getHeaderValueByID( HeaderID.CONTENT_TYPE );

            mime = MimeTypeMap.getMimeCategory( MimeTypeMap
                                                    .getMimeTypeFromContentTypeHeader( mime ) );

            // A response with no known MIME category falls back to the host; otherwise a category
            // c gives "<c>".
            if( mime == null )
            {
                title = "(" + url.getHost() + ")";
            }
            else
            {
                title = "<" + mime + ">";
            }

        }

        return title;
    }
}

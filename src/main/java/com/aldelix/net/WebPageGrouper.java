/*
 * Groups recorded HTTP transactions into WebPage objects and classifies transactions as web pages,
 * images or XML. analyze is the entry point: it drops blocked URLs, records an error for failing
 * responses, then either starts a page through createWebPage or attaches the transaction through
 * storeInPage. The pages share state: a map from URL (trailing slash removed) to page, the last
 * page, a RedirectManager that is told about each added transaction, and a force-new-page flag.
 * Page start and stop times only ever widen to cover their transactions, and each new page sets
 * the previous page's delay. The static classifiers decide from status code, Content-Type, body
 * markers, path endings and request method.
 */
package com.aldelix.net;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Timeable;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class analyzes HTTP transactions to decide if they
 * belong to an existing web page.  
 *
 * Note: this class and its dependencies (such as WebPage and 
 * RedirectManager) contain the web page detection and redirect
 * handling used when grouping recorded transactions.
 */
public class WebPageGrouper 
{
	/**
	 * Constructs a new web page grouper.
	 */
	public WebPageGrouper()
	{
        // Both recording flags are read once from the shared SystemProperties at construction; the
        // setters below can change them later for this instance only.
        SystemProperties props = SystemProperties.getInstance();
        _record_images = props.getRecordImages();
        _record_web_pages = props.getRecordPages();
	}

	/**
     * Places the transaction into a web page, either a newly created one or
     * an existing one (by referrer, or the last page).  Returns the new page,
     * or null if no new page was created or the URL is blocked.
	 */
	public WebPage analyze( TransactionTimingInfo timing )
	{
		// The request's full URL is built with the transaction's own secure flag so that the block
		// list sees the scheme actually used.
		HttpTransaction curTransaction = timing.getTransaction();
		
        if (GlobalBlockList.getInstance().dropURLs().recognize( curTransaction.getRequest().getFullURL(curTransaction.isSecure()) ) )
        {
        	// A blocked URL is neither grouped nor error-checked, and the caller gets null, the
        	// same as when no new page is created.
        	return null;
        }
        
		// The error is attached before classification so that it is already set when the
		// transaction is placed into any page.
		checkError( curTransaction );
		
		WebPage pageCurrent;
		
        // A new page is started when a caller has forced one, or when page analysis mode is on and
        // the transaction classifies as a web page; with analysis mode off, only the force flag
        // can start a page.
        if ( _force_new_page || ( _page_analysis_mode && isWebPage( curTransaction ) ) )
        {
            pageCurrent = createWebPage( timing );            
        }
        else
        {
        	// Don't create a web page when starting with non-web page.  Instead put into last
        	// page
            pageCurrent = storeInPage( timing );                
        }
        
        // Don't keep images or web pages? Then don't bother keeping their content.
        if ((isWebPage( curTransaction ) && !_record_web_pages)
         || (isImage( curTransaction ) && !_record_images))
        {
        	// The stripping runs after grouping, so classification above still sees the full body;
        	// isWebPage is called again here on the same transaction.
        	HttpResponse res = curTransaction.getResponse();
        	MessageBody body = res.getBody();
        	if (body != null)
        	{
        		// The body keeps its length while its bytes are set to null, so sizes stay
        		// available after the content is dropped.
        		body.setBytes( null, body.getLength() );
        	}
        }
		
        // This is whatever the chosen branch returned: createWebPage gives null when the
        // transaction was merged into the last page, and storeInPage gives null unless it had to
        // start a page.
        return pageCurrent;
	}

	/**
	 * Informs the grouper that a new page should be created regardless
	 * of whether not the transaction is a web page.
	 */
	public void forceNewPage()
	{
		// Only the log line depends on the debug flag; the flag and the redirect reset happen
		// every time.
		if (_debug_recording_actions)
        {
			Debug.log.out("WebPageGrouper.forceNewPage()");
        }
		// The flag is cleared in createWebPage once a page has been built, so it affects only the
		// next page created.
		_force_new_page = true;
		_redirect_manager.reset();
	}

	/**
	 * Returns true if the current page lacks a web page composite.
	 */
    private boolean isCurrentPageLackingWP()
    {
        // With no last page this answers false, which makes createWebPage take its branch that
        // builds a new page.
        if (_pageLast == null)
        	return false;

		// Scans the last page's members from the end; any single web page transaction is enough to
		// return false.
		for ( int index = _pageLast.getCompositeSize() - 1 ; index >= 0 ; index-- )
		{
			HttpTransaction tran = _pageLast.getTransaction( index );
			if ( WebPageGrouper.isWebPage( tran ) )
            {
                return false;
            }
		}
        return true;
    }
    

	/**
	 * Only transactions with a response can be marked; one without a response is left unchanged.
	 */
	private void checkError( HttpTransaction txn )
	{
		HttpResponse response = txn.getResponse();

		if (response == null)
			return;
		
		if (HttpTypeClassifier.isHttpError(txn))
		{
			// An error already set on the transaction is kept; otherwise one is built from the
			// status line, for example "404 Not Found".
			if (txn.getError() == null)
			{
	            StatusLine status_line = response.getStatusLine();
	            txn.setError( new com.aldelix.util.Error( status_line.getStatusCode() + " " +
	            		status_line.getReasonPhrase() ) );
			}
		}
	}
    
    //
    // REDIRECT SUPPORT
    //
    
    public static boolean isRedirection( HttpResponse resp )
    {
    	// A 3xx response counts as a redirect except 304 Not Modified, which is excluded because
    	// it does not send the client elsewhere.
    	return HttpTypeClassifier.getResponseType( resp ) == HttpConstants.STATUS_GROUP_REDIRECTION && resp.getStatusLine().getStatusCode() != HttpConstants.STATUS_NOT_MODIFIED;
    }  
    
    
    //
    // AUTHORIZATION SUPPORT
    //
    
    public static boolean isAuthorization( HttpResponse resp )
    {
    	// Only status 401 counts; 407 and other codes do not.
    	return resp.getStatusLine().getStatusCode() == HttpConstants.STATUS_UNAUTHORIZED;
    }
    
    private WebPage createPageWithAuthorization( TransactionTimingInfo tti )
    {
    	// With nothing held, the caller falls back to building a plain page.
    	if ( _held_authorizations.isEmpty() )
    	{
    		return null;
    	}

    	// The new transaction's full URL is compared with each held transaction's full URL built
    	// with that transaction's own secure flag, so the scheme has to match too.
    	HttpTransaction new_txn = tti.getTransaction();
		String url = new_txn.getRequest().getFullURL(new_txn.isSecure());
		WebPage page = null;

		for ( Iterator<TransactionTimingInfo> it = _held_authorizations.iterator(); it.hasNext(); )
    	{
    		TransactionTimingInfo held = it.next();
    		
    		HttpTransaction heldtxn = held.getTransaction();
    		if ( !heldtxn.getRequest().getFullURL(heldtxn.isSecure()).equals( url ) )
    		{
    			continue;
    		}
    		
    		// The first matching held transaction becomes the root of a new page, and each later
    		// match is added to it with the page's times widened.
    		page = addTransactionTo( held, page );
    		
    	    // Matched entries are removed through the iterator, so each held transaction joins a
    	    // page at most once.
    	    it.remove();
    	}
    	
    	if ( page != null )
    	{
    		// The new transaction is added after the held ones, and only the stop time is widened
    		// here; createWebPage widens the start time afterwards.
    		page.add( new CompositeWrapper( new_txn ) );

    		suggestStopTime( page, tti );
    	}
    	
    	return page;
    }
    
    
    /**
     * Only ever extends: the stop time moves to the response-completed time when that is later,
     * and is never made earlier.
     */
    static void suggestStopTime( Timeable t, TransactionTimingInfo info )
    {    	
    	long suggestion = info.getResponseCompletedTime();
    	if ( t.getStopTime() < suggestion )
    	{
    		t.setStopTime( suggestion );
    	}              
    }

    /**
     * Only ever extends the other way: the start time moves back to the request-initiated time
     * when that is earlier.
     */
    static void suggestStartTime( Timeable t, TransactionTimingInfo info )
    {    	
    	long suggestion = info.getRequestInitiatedTime();
    	if ( suggestion < t.getStartTime() )
    	{
    		t.setStartTime( suggestion );
    	}              
    }
    
    /**
     * A null target means no page exists yet, so the transaction roots a new page whose times are
     * exactly its own request and response times.
     */
    private static WebPage addTransactionTo( TransactionTimingInfo info, WebPage target )
    {
		if ( target == null )
		{
			target = new WebPage( info.getTransaction() );
			target.setStartTime( info.getRequestInitiatedTime() );
			target.setStopTime( info.getResponseCompletedTime() );
		}
		else
		{
			target.add( new CompositeWrapper( info.getTransaction() ) );
    		suggestStartTime( target, info );
    		suggestStopTime( target, info );    		
		}
		return target;
    }
    
    /**
     * The result is the page only when this call had to create one; an attach to an existing page
     * returns null.
     */
    private WebPage storeInPage( TransactionTimingInfo timing )	    
    {
    	WebPage pageNew = null;
    	
        HttpTransaction txn = timing.getTransaction();
        String strReferrer = getReferrer( txn );
        WebPage pageCurrent;

        if ( strReferrer == null )
        {
        	pageCurrent = _pageLast;
            if ( _debug_recording_actions && pageCurrent != null )
            {
            	Debug.log.out( "WebPageGrouper.storeInPage() - no referrer...using last page." );
            }
        }
        else
        {
            // An unknown referrer falls back to the last page rather than starting a new one.
            pageCurrent = _pages.get( strReferrer );
            if ( pageCurrent == null )
            {
            	pageCurrent = _pageLast;
            }
            else if ( _debug_recording_actions )
            {
            	Debug.log.out( "WebPageGrouper.storeInPage() - placing into referrer page: " + pageCurrent.getURL() );
            }
        }

        // Only when there is no last page at all does a non-page transaction start a page of its
        // own.
        if ( pageCurrent == null )
        {
            pageCurrent = createWebPage( timing );
            pageNew = pageCurrent;
        }
        else
        {
        	pageCurrent.add( new CompositeWrapper( txn ) );
            
            if ( _debug_recording_actions )
            {
            	Debug.log.out( "WebPageGrouper.storeInPage() - transaction " + 
            			txn.getRequest().getFullURL(txn.isSecure()) + " to " + 
            			pageCurrent.getURL() );
            }
            
            // The redirect manager is told about every transaction attached here, just as in
            // createWebPage.
            _redirect_manager.transactionAdded( timing, pageCurrent );
            suggestStopTime( pageCurrent, timing );
        }

        return pageNew;
    }

    
    /**
     * When the last page has no web page transaction yet and nothing forces a new page, the
     * transaction joins that page instead. The result is null in that case, because the page is
     * not new.
     */
    public WebPage createWebPage( TransactionTimingInfo timing )
    {
    	HttpTransaction txn = timing.getTransaction();
    	
        WebPage page;

        if ( ! isCurrentPageLackingWP() || _force_new_page )
		{
	        // A page may first be built from held 401 transactions that share this URL; otherwise
	        // the transaction starts a page of its own.
	        page= createPageWithAuthorization( timing );
	        
            if ( page == null )
            {
        		page = new WebPage(txn);
            	page.setStartTime( timing.getRequestInitiatedTime() );
            	page.setStopTime( timing.getResponseCompletedTime() );
            }
            else
            {
            	suggestStopTime( page, timing );
            }
            
            // The force flag is cleared only on this branch, so a forced page is always a new one.
            _force_new_page = false;
			_redirect_manager.transactionAdded( timing, page );
           
		}
		else
    	{	
    		// Appending here lets the first real web page after non-page traffic complete the page
    		// that traffic opened, instead of leaving that page without a web page.
    		_pageLast.add( new CompositeWrapper( txn ) );    		
    		_redirect_manager.transactionAdded( timing, _pageLast );
    		page = _pageLast;
    		suggestStopTime( page, timing );
    	}
    	
        if (_debug_recording_actions)
        {
    		Debug.log.out( "WebPageGrouper.createWebPage() - creating new page for " + timing.getFullURL() );
    	}
        
        // The page is keyed under its URL minus one trailing slash; re-entering an existing page
        // puts it again under the same key.
        String url = page.getURL();
        if ( url.endsWith("/") )
        	url = url.substring(0, url.length()-1);
        _pages.put( url, page );
        
        // The start time is widened after either branch, so an appended transaction that began
        // earlier moves the page start back.
        suggestStartTime( page, timing );
        
        if ( _pageLast != page )
        {	
	        if ( _pageLast != null )
	        {
	            // Delay is the gap between the new page's start and the previous page's stop, for
	            // example 5000 minus 4200 gives 800, and it is stored on the previous page.
	            long lDelayTime = page.getStartTime() - _pageLast.getStopTime(); 
	            
	            // A negative gap is logged with an exception for its stack trace, but the negative
	            // value is still stored.
	            if ( lDelayTime < 0l )
	            {
	            	Debug.log.out( "WebPageGrouper.createWebPage() - negative think time detected",
	            			new IllegalArgumentException( "Think time cannot be negative." ) );
	            }
	            
	            _pageLast.setTimeDelay( lDelayTime );
	        }
	        
            _pageLast = page;
        }
        else
        {
        	// Returning null tells the caller that no new page was created, since the transaction
        	// went into the existing last page.
        	page = null;
        }
        return page;
    }

    private String getReferrer( HttpTransaction txn )
    {
        // In activity monitor mode the header is ignored, so storeInPage always falls back to the
        // last page.
        if ( _activity_monitor_mode )
        {
            return null;
        }

        HttpRequest req = txn.getRequest();
        HeaderSet header = req.getHeaders();
        String url = header.getHeaderValueByID( HeaderID.REFERER );
        // Removes one trailing slash so the value matches the keys in the page map.
        if ( url != null && url.endsWith( "/" ) )
        {
        	url = url.substring( 0, url.length() - 1 );
        }
        return url;
    }

    /**
     * Returns the most recently created web page.
     */
	public WebPage getLastPage()
	{
		return _pageLast;
	}
	
	public void init()
	{
        // Clears the page map, the redirect state and the last page; the held authorizations and
        // the force flag are left as they are.
        _pages.clear();
        _redirect_manager.reset();
        _pageLast = null;
	}

	//
	// STATIC CLASSIFICATION METHODS
	//
	
	/**
	 * Returns true if the HTTP transaction is an image
	 */
	public static boolean isImage( HttpTransaction txn )
	{
		// A transaction without a response is never an image, because the two-argument form
		// returns false on a null response.
		return isImage( txn.getRequest(), txn.getResponse() );
	}

    public static boolean isImage( HttpRequest req, HttpResponse resp )
    { 
    	// The Content-Type prefix check comes first; the path extension is used only when that
    	// check fails or the header is absent.
    	if ( resp == null ) return false;     	
    	
		String content_type = resp.getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
		if ( content_type != null && content_type.startsWith( "image" ) )
		{
			return true;
		}
		else if ( isImageByName( new HttpUrl( req.getFullURL(false) ).getPath() ) )
		{			
			return true;
		}
    	
		return false;
    }
	
	/**
	 * Returns true if an HTTP transaction is XML
	 */
    public static boolean isXML( HttpTransaction txn )
    {
    	return isXML( txn.getRequest(), txn.getResponse() );
    }
    
    /**
     * Realize that just because this returns true, doesn't mean its 
     * not a web page (example: web service), just that its likely one.
     */
    public static boolean isXML( HttpRequest request, HttpResponse response )
    { 
    	// A match counts only when "xml" is found after the first character of the Content-Type,
    	// or ".xml" after the first character of the URL.
    	if ( response == null ) return false;
    	
        String strContentType=response.getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
        if (strContentType != null )
        {
	        if (strContentType.indexOf("xml") > 0)
	        {
	            return true;
	        }
        }
        
        String strURL=request.getFullURL(false);
        if ( strURL.indexOf(".xml") > 0)
        {
        	return true;
        }
        
        return false;
    }
	
    /**
     * Returns true if the HTTP transaction has a response that is a web page.
     */
	public static boolean isWebPage( HttpTransaction txn )
	{
		HttpResponse response = txn.getResponse();
		// A null response is handled here because the two-argument isWebPage reads the response
		// without checking it.
		if ( response == null )
		{
			return false;
		}
		else
		{
			return isWebPage( txn.getRequest(), response );
		}
	}
    
    public static boolean isErrorWebPage( HttpRequest request, HttpResponse response )
    {
    	// Images are never error pages. A known page ending makes the result true, a css or js
    	// ending makes it false, and any other path, such as one without an extension, is treated
    	// as a page.
    	if ( isImage( request, response ) )
    	{
    		return false;
    	}
    	
        String strPath = request.getFullURL( false );

        // checkKnownWebPagePathEndings is tested first, so a path ending in both lists is decided
        // as a page.
        if ( checkKnownWebPagePathEndings( strPath ) )
        {
    		return true;
    	}
        else if ( ! checkKnownNonWebPagePathEndings( strPath ) )
        {
        	return false;
        }

        return true;
    }
    
    public static boolean isWebPage( HttpRequest req, HttpResponse resp )
    {
		// HTTP error pages are classified separately so that they appear as
		// web pages (ie. 404: object not found)
		if ( HttpTypeClassifier.isHttpError( resp ) )
		{
			// Error statuses skip every content check below, so an error response is judged by its
			// URL and image type alone.
			return isErrorWebPage( req, resp );
		}
		else if ( isRedirection( resp ) || isAuthorization( resp ) )
		{
			return false;
		}    
    	
        // The URL is built with the secure flag off; only its ending is compared, so the scheme
        // makes no difference.
        String url = req.getFullURL( false );

        MessageBody mb = resp.getBody();
        int status = resp.getStatusLine().getStatusCode();
        // A 200 with no body or an empty body is not a page, while an empty body with another
        // status is still examined below.
        if (
        		( mb == null || mb.getLength() == 0 )	            		
        		&&
        		status == HttpConstants.STATUS_SUCCESS
           )
    	{
        	return false;
    	}
             
        // For statuses other than 200, an image is not a page, a known page ending is a page, and
        // a css or js ending is not. Anything else falls through to the Content-Type checks.
        if ( status != HttpConstants.STATUS_SUCCESS )
        {
        	if ( isImage( req, resp ) )
        	{
        		return false;
        	}
        	
            if ( checkKnownWebPagePathEndings( url ) )
            {
                return true;                	
            }
            else if ( ! checkKnownNonWebPagePathEndings ( url ) )
            {
            	return false;            	 
            }
        }

        String strContentType=resp.getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
        
        if (strContentType != null)
        {
            if (_debug_content_interpretation)
            {
            	Debug.log.out ( "WebPageGrouper:isWebPage(): " + req.getFullURL(false) + " has content type: " + strContentType );
            }
            
            // HTML content types need a literal "<html" or "<HTML" in the body; mixed-case tags
            // such as "<Html" do not match.
            if ( strContentType.indexOf( "html" ) > -1 )
            {            
                ByteArrayBuffer abb = resp.getContent();
                if ( abb != null && 
                	   ( ByteArrayUtils.findSubarray( abb.peekByteArray(), 0, abb.getDataLength(), "<html".getBytes() ) >= 0
                       || ByteArrayUtils.findSubarray( abb.peekByteArray(), 0, abb.getDataLength(), "<HTML".getBytes() ) >= 0 ) )
                {
                    if ( _debug_content_interpretation )
                    {
                    	Debug.log.out ( "WebPageGrouper:isWebPage(): " + req.getFullURL(false) + " is a web page because it contains <html or <HTML" );
                    }
                    return true;
                }
                // An html Content-Type without the marker is decided here as not a page, without
                // reaching the path or method checks.
                return false;
            }
            else if ( strContentType.indexOf( "xml" ) > -1 )
            {
                ByteArrayBuffer abb = resp.getContent();
                // XML counts as a page only when the body holds both an XML declaration and a
                // stylesheet instruction, so plain XML data is excluded.
                if ( abb != null && 
                	  ByteArrayUtils.findSubarray( abb.peekByteArray(), 0, abb.getDataLength(), "<?xml ".getBytes() ) >= 0 &&
                	  ByteArrayUtils.findSubarray( abb.peekByteArray(), 0, abb.getDataLength(), "<?xml-stylesheet".getBytes() ) >= 0 )
                {                                
                	if ( _debug_content_interpretation )
                	{
                		Debug.log.out ( "WebPageGrouper:isWebPage(): " + req.getFullURL(false) + " is a web page because it contains <?xml and <?xml-stylesheet" );
                	}
                	return true;
                }
                return false;
            }
            else if ( strContentType.indexOf( "text/css" ) > -1 )
            {
            	return false;
            }
            else if ( strContentType.indexOf( "text/javascript" ) > -1 )
            {
            	return false;
            }            	
        }
        	
        // Reached when the Content-Type is missing or unrecognised; the same image, path and
        // method tests then decide.
        if ( isImage( req, resp ) )
    	{
    		return false;
    	}
    	
        if ( checkKnownWebPagePathEndings( url ) )
        {
            return true;                	
        }
        else if ( ! checkKnownNonWebPagePathEndings ( url ) )
        {
        	return false;            	 
        }
               
        RequestLine reqLine = req.getRequestLine();
    	HttpRequestMethod method = reqLine.getMethod();
    	
    	// With no other evidence, POST and PUT requests are treated as pages; every other method
    	// is not.
    	if ( method.equals ( HttpRequestMethod.POST ) || method.equals ( HttpRequestMethod.PUT ) )
        {       		
    		if ( _debug_content_interpretation )
            {
        		Debug.log.out ( "WebPageGrouper:isWebPage(): " + url + " is a POST or PUT, therefore a web page" );
            }
       		return true;
        }
        
        return false;    	
    }

    public static boolean checkKnownWebPagePathEndings (String strPath)
    {
        // Matching is case-sensitive and applies to the whole URL string, so a URL with a query
        // string does not match. A trailing slash counts as a directory page.
        if ( strPath.endsWith("html") ||
                strPath.endsWith("htm") ||
                strPath.endsWith("asp") ||
                strPath.endsWith("jsp") ||
                strPath.endsWith("cfm") ||
                strPath.endsWith("php") ||
                strPath.endsWith("/")  )
        {
            if (_debug_content_interpretation)
            {
                Debug.log.out ( "WebPageGrouper:checkKnownWebPagePathEndings(): " + strPath + " is a web page" );
            }

            return true;
        }
        return false;
    }

    public static boolean checkKnownNonWebPagePathEndings (String strPath)
    {            
        // The true and false values are the reverse of the name: this returns false for a css or
        // js ending and true for every other path.
        if ( strPath.endsWith("css") || strPath.endsWith("js") )
        {
            if (_debug_content_interpretation)
            {
                Debug.log.out ( "WebPageGrouper:checkKnownNonWebPagePathEndings(): " + strPath + " is not a web page"  );
            }

            return false;
        }
        return true;
    }

    
    /**
     * Returns true if the path ends with a known image file extension.
     */
    public static boolean isImageByName( String strPath )
    {
    	if (strPath == null)
    		return false;
    	
    	// Only all-lowercase or all-uppercase extensions match, so "photo.Jpg" is not recognised;
    	// a path ending in "jpeg" matches.
    	if ( strPath.endsWith("gif") ||
    		 strPath.endsWith("GIF") ||
             strPath.endsWith("jpg") || 
              strPath.endsWith("JPG") ||
              strPath.endsWith("png") ||
              strPath.endsWith("PNG") ||
              strPath.endsWith("bmp") ||
              strPath.endsWith("BMP") ||     
              strPath.endsWith("ico") ||
              strPath.endsWith("ICO") ||
              strPath.endsWith("jpeg") ||
              strPath.endsWith("JPEG") )    
        {
            if (_debug_content_interpretation)
            {
                Debug.log.out ( "WebPageGrouper:checkKnownImagePathEndings(): " + strPath + " is an image" );
            }

            return true;
        }
        return false;
    }
    
    /**
     * When enabled, referer headers are ignored when placing transactions into pages.
     */
    public void setActivityMonitorMode( boolean activityMonitorMode )
    {
        // Takes effect through getReferrer on the next stored transaction.
        _activity_monitor_mode = activityMonitorMode;
    }

    /**
     * See private member description.
     * @param pageAnalysisMode
     */
    public void setPageAnalysisMode( boolean pageAnalysisMode )
    {
        // Pages that are already built are not regrouped; only later calls to analyze are
        // affected.
        _page_analysis_mode = pageAnalysisMode;
    }
    
    /**
     * Returns whether the content of images is kept.
     */
    public boolean isRecordImages()
    {
		// Checked by analyze after grouping to decide whether to drop an image body.
		return _record_images;
	}

    /**
     * Sets whether the content of images is kept.
     */
	public void setRecordImages( boolean recordImages )
	{
		// Applies to later calls of analyze; bodies already dropped are not restored.
		_record_images = recordImages;
	}

    /**
     * Returns whether the content of web pages is kept.
     */
	public boolean isRecordWebPpages()
	{
		// Checked by analyze after grouping to decide whether to drop a web page body.
		return _record_web_pages;
	}
	
    /**
     * Sets whether the content of web pages is kept.
     */
	public void setRecordWebPages( boolean recordWebPages )
	{
		// Applies to later calls of analyze; bodies already dropped are not restored.
		_record_web_pages = recordWebPages;
	}

	//
	// MEMBERS
	//
    public static boolean _debug_content_interpretation = DebugProperties.getDebugState( "WebPageGrouper.content_interpretation" );
    /**
     * Both debug flags are static and read once when the class loads, and they are shared by all
     * instances.
     */
    public static boolean _debug_recording_actions = DebugProperties.getDebugState( "Recorder.actions" );
    
    private boolean _record_images;
    private boolean _record_web_pages;
    
    /**
     * Maps a page URL without its trailing slash to its page; storeInPage looks up referrers here,
     * and createWebPage replaces the entry for a URL seen again.
     */
    private HashMap<String, WebPage> _pages = new HashMap<String, WebPage>();
    private final RedirectManager _redirect_manager = new RedirectManager();
    /**
     * The page that receives transactions without a matching referrer; createWebPage also uses it
     * to compute the delay before the next page.
     */
    private WebPage _pageLast = null;
    
    /**
     * Transactions waiting to be combined with a later request to the same full URL;
     * createPageWithAuthorization removes each one that it matches.
     */
    private Collection<TransactionTimingInfo> _held_authorizations = new ArrayList<TransactionTimingInfo>();
    
	/**
	 * Set by forceNewPage and cleared in createWebPage only after a new page has been built.
	 */
	private boolean _force_new_page = false;    
    /**
     * While true, getReferrer returns null, so referrers never select a page.
     */
    private boolean _activity_monitor_mode = false;
    
    /**
     * When false, transactions are not split into separate pages by web page detection.
     * When true, each detected web page starts a new page.
     */
    private boolean _page_analysis_mode = true;    
}

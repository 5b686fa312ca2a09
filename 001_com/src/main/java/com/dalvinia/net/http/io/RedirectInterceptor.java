/*
 * Builds a follow-up request for a 302, 303 or 307 response by rewriting the data sources of the
 * pending request. reissueRequest decides whether the body is dropped. sendRedirect reads the
 * sanitised Location header, runs the transaction's cookie extractors on the response and works
 * out the target URL. It then swaps the URL, body, cookie header and request method through a
 * DataSourceReplacementContext. A null result means no redirect request was built.
 */
package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.CookieHeaderDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Handle redirects  dynamically without modifying the current transaction 
 * For 302 and 303 redirects the body is dropped and a non-GET/HEAD request
 * method is replaced with GET; for 307 the method and body are kept.
 */

public class RedirectInterceptor extends TransactionInterceptor
{
	private final boolean _browser_retains_method_on_10_redirect = false; 

	public RedirectInterceptor (final HttpAssemblerAdapter assembler)
	{
		super(assembler);
	}
	
	/**
	 * Check to see if the initial response contains one of the HTTP status codes
	 * that will cause a browser or RIA client to process a redirect automatically.  If so,
	 * build a new request for the replacement location and return the new request.
	 */
	@Override
	protected RequestDataSource reissueRequest (final RequestDataSource baserequest, final HttpResponse response) throws OutOfDataError, TransactionInterceptException
	{
	    // A 302 or 303 has sendRedirect drop the body and maybe switch to GET, while a 307 keeps
	    // both; any other status, such as 301, yields null.
	    final int status = response.getStatusLine().getStatusCode();
	    switch (status)
	    {
	    	case 302: 
	    	  return sendRedirect(baserequest,true,  response);
	    	case 303: 
	    		return sendRedirect(baserequest,true,  response);
	    	case 307: 
	    		return sendRedirect(baserequest,false, response);
	    	default: 
	    		return null;
	    }
	}

	public static boolean canHandleAsDynamicRedirect (final HttpResponse response)
	{
		// Unlike reissueRequest, this also requires a Location header, so a 302 without one gives
		// false here, while reissueRequest would return null through sendRedirect.
		final int status = response.getStatusLine().getStatusCode();
	    switch (status)
	    {
	    	case 302:
	    	case 303:
	    	case 307:
	    		return (response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0);
	    	default: return false;
	    }
	}

	/**
	 * Use the un-completed request in the assembler instead of the completed source.
	 */
	protected RequestDataSource getRequestToModify()
	{
		return _assembler.getNextRequest();
	}
	
	public static ByteBuffer getSanitizedLocation (final HeaderSet headers)
	{
		// Returns null when there is no Location header; otherwise a read-only view over just the
		// value bytes of the shared header array is passed through the whole-URL encoder.
		final int location = headers.findHeaderByID(HeaderID.LOCATION);
		if(location < 0) return null;
		final ByteBuffer buffer = ByteBuffer.wrap(
				headers.peekBytes(), headers.getHeaderValueStart(location), headers.getHeaderValueLength(location)
			).asReadOnlyBuffer();
		return HttpUrl.WHOLE_URL_ENCODER.transform(buffer);
	}

	private RequestDataSource sendRedirect (final RequestDataSource base, final boolean removebody, final HttpResponse response) throws OutOfDataError, TransactionInterceptException
	{
		HeaderSet headers = response.getHeaders();
        ByteBuffer relativelocation_bytes = getSanitizedLocation(headers);
        if(relativelocation_bytes == null) return null;
        // Decoding reads a read-only duplicate, so relativelocation_bytes keeps its position for
        // the byte copy in the absolute-URL branch.
        String relativelocation = HttpConstants.getDefaultHeaderCharset().decode(relativelocation_bytes.asReadOnlyBuffer()).toString();
        
		// Runs before the request is rebuilt, so cookies set by the redirect response are recorded
		// in the user state before the new cookie header source is created.
		runExtractors(response);

		DataSource headersource = base.getHeaderSource();
		DataSource startlinesource = base.getStartLineSource();
		
		// Every source created for this redirect shares one initializer context, tagged as
		// authored by the redirector.
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Redirector);
		ConstantDataSource newurlsource;
        if (StringUtils.startsWithIgnoreCase(relativelocation,"http://") || 
         	StringUtils.startsWithIgnoreCase(relativelocation,"https://"))
        {
           byte[] url = ByteBufferUtils.toByteArray(relativelocation_bytes);
           newurlsource = new ByteArrayDataSource<Http>(dsinit,url);
        }
        else
        {
           try
           {
        	   // resolve the relative location against the original request URL
        	   final String sourceurl = DataSourceAssembler.getValueAsString(getDataSourceAssembler(), base.getUrlSource());
        	   final URL contexturl = new URL(sourceurl);
        	   final URL targeturl = new URL(contexturl,relativelocation);
        	   newurlsource = new FixedValueSource<Http>(dsinit,targeturl.toExternalForm());
           }
           catch(MalformedURLException mue) { throw new TransactionInterceptException(mue); }
        }     
        HttpRequestMethod method = _assembler.getAssembler().getTransaction().getRequest().getRequestLine().getMethod();
        // The method comes from the transaction's recorded request, not from base. A 303 after a
        // POST gives true; a 302 after a HEAD gives false, though the body is still dropped.
        final boolean makeget = (removebody && (method != HttpRequestMethod.GET && method != HttpRequestMethod.HEAD)); 
                
        final DataSourceReplacementContext<Http> replacer = new DataSourceReplacementContext<Http>(new DataSourceReplacementContext.PostChildReplacementFilter<Http>()
		{
            // The flag is per replacement run and is cleared once any visited source turns out to
            // be a cookie header.
            private boolean _needs_cookie_header = true;
            
            public DataSource map (DataSource orig,DataSourceReplacementContext context)
            {
            	if(orig instanceof CookieHeaderDataSource) _needs_cookie_header = false;
                return orig;
            }

            public DataSource finishReplacement (CompoundDataSource orig,DataSource childrenreplaced,DataSourceReplacementContext context)
            {
            	// When the header source is finished and no cookie header was seen, a
            	// CookieHeaderDataSource keyed to the new URL is put in front of the rewritten
            	// headers. This depends on map having seen the header's children before this call.
            	if(orig == headersource && _needs_cookie_header)
                {
            	   CookieHeaderDataSource cookie_source = new CookieHeaderDataSource(dsinit,-1,newurlsource);
            	   return new ConcatenatingDataSource<Http>(dsinit,cookie_source, childrenreplaced);
                }
            	// The method is rewritten only when the start line was rebuilt as a
            	// RegionReplacerDataSource; any other form falls through unchanged.
            	if(orig == startlinesource && makeget && childrenreplaced instanceof RegionReplacerDataSource)
            	{
                    RegionReplacerDataSource<Http> childregions = (RegionReplacerDataSource<Http>)childrenreplaced;
                    for(RegionReplacerDataSource.Replacement replacement : childregions.getReplacements())
                    {
                    	DataSource child = replacement.getDataSource();
                    	if(child instanceof RequestLineUrlPathSource)
                    	{
                    		// replace the request method that precedes the URL path with GET
                    		int replacestart = 0;
                    		// The region runs from offset 0 to one before the path's offset. For
                    		// "POST /a" the path sits at offset 5, so 0 to 4 is replaced by the
                    		// GET bytes.
                    		int replaceend = replacement.getOffset()-1;
                    		return childregions.replaceRegion(replacestart,replaceend,GET_METHOD,context);
                    	}
              	    }
            	}
            	return childrenreplaced;
            }
		},DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED,null);
		
		// The URL is always replaced. The body is swapped for the empty constant only for 302 and
		// 303. replaceReferences then builds the new request from these substitutions and the
		// filter above.
		replacer.substitueReplacement(base.getUrlSource(),newurlsource);
		if(removebody) replacer.substitueReplacement(base.getBodySource(),NO_BODY);
	    return (RequestDataSource)base.replaceReferences(replacer);
	}
	
   static final ConstantDataSource NO_BODY;
   static final ConstantDataSource GET_METHOD;
   static final ConstantDataSource NO_BODY_LENGTH;
   	
   /**
    * These are built once for the class and shared by every instance and every redirect.
    */
   static
   {
    	DataSourceInitializer dynamicsources = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
    	NO_BODY = new ByteArrayDataSource<Http>(dynamicsources,ByteArrayUtils.EMPTY_DATA);
    	NO_BODY_LENGTH = new ByteArrayDataSource<Http>(dynamicsources,new byte[] { '0' });
        GET_METHOD = new ByteArrayDataSource<Http>(dynamicsources,HttpRequestMethod.GET.getBytes());
   }
 	 
	private void runExtractors (final HttpResponse response) throws OutOfDataError
	{
		DataSourceAssembler dsassembler = _assembler.getAssembler();
		HttpTransaction txn = dsassembler.getTransaction();
		TransactionProcessorList processors = txn.getPostProcessors();
		// Only CookieExtractor post-processors run here; every other processor in the list is
		// skipped.
		for(int i= 0, size = processors.size(); i < size; i++)
		{
		   TransactionProcessor processor = processors.getProcessor(i);
		   if(processor instanceof CookieExtractor)
		   {
		      CookieExtractor cookie = (CookieExtractor)processor;
		      cookie.extractData(txn.getRequest(),response,dsassembler.getContextualUserState().dubiousGetBackingUserState(),dsassembler);
	       }	
		}	
	}

	@Override
	public void reset ()
	{
	}
}

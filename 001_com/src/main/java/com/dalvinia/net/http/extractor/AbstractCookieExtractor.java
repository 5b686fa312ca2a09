/*
 * Finds the host name a request was sent to, for cookie extractors, and marks them optional,
 * content-free and without a user variable. Both static helpers follow the same steps. With an
 * assembler and a current transaction, they read the host/port field of the transaction's URL
 * source and pass it through HostHeaderParser.getHost. If that field runs out of data, the failure
 * is logged and the request's Host header is used, as it also is when there is no assembler or
 * transaction.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

public abstract class AbstractCookieExtractor extends BaseExtractor
{
   private static final long serialVersionUID = 4234715771892087439L;
   
	/**
	 * Returns the host as a String. getDomain repeats the same lookup for bytes, so any change to
	 * the lookup order belongs in both methods.
	 */
	protected static String getDomainString(HttpRequest request, DataSourceAssembler assembler)
	{
      if(assembler != null)
      {
         HttpTransaction txn = assembler.getTransaction();
         if(txn != null)
         {
            try
            {
               // Uses the hostname as supplied on the request
               //   NOT the headers->host value
               return HostHeaderParser.getHost(HttpUrlFieldParser.getValueAsString(
                     txn.getRequestDataSource().getUrlSource(), 
                     HttpUrlFieldParser.UrlField.HostPort, assembler));
            }
            catch(OutOfDataError oode)
            {
               // The log line shows the full URL, built with the transaction's secure flag, and
               // control then falls through to the Host header.
               Debug.log.out("CookieExtractor - unable to resolve hostname used when sending request: "+request.getFullURL(txn.isSecure()), oode);
            }
         }
      }
      return request.getHeaders().getHost();
	}
	
	protected static byte[] getDomain(HttpRequest request, DataSourceAssembler assembler)
	{
	   if(assembler != null)
	   {
	      HttpTransaction txn = assembler.getTransaction();
	      if(txn != null)
	      {
	         try
	         {
	            // Uses the hostname as supplied on the request
               //   NOT the headers->host value
               return HostHeaderParser.getHost(HttpUrlFieldParser.getValueAsString(
                     txn.getRequestDataSource().getUrlSource(), 
                     HttpUrlFieldParser.UrlField.HostPort, assembler)).getBytes();
	         }
	         catch(OutOfDataError oode)
	         {
	            Debug.log.out("CookieExtractor - unable to resolve hostname used when sending request: "+request.getFullURL(txn.isSecure()), oode);
	         }
	      }
	   }
	   // The fallback takes the header's byte form directly instead of encoding a String.
	   return request.getHeaders().getHostBytes();
	}
	
	/**
	 * Overrides the BaseExtractor default of required.
	 */
	@Override
	public boolean isRequired()
	{
		return false;
	}
	@Override
	public boolean requiresContent()
	{
		return false;
	}
	
	/**
	 * With a null name, BaseExtractor.getUserVariableNames yields an empty set.
	 */
	@Override
	public String getVariableName()
	{
		return null;
	}
	
}//end class

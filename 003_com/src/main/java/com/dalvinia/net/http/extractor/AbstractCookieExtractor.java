/*
 * Helpers for cookie extractors that find the host a request was actually sent to. The host is
 * taken first from the transaction's URL host-address data source through the assembler and
 * reduced by HostHeaderParser.getHost. When there is no assembler or transaction, or that value
 * cannot be resolved, the request's Host header is used instead. By default these extractors
 * extract no variable, are optional and do not need response content.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

public abstract class AbstractCookieExtractor
extends BaseExtractor
{
	/**
	 * An OutOfDataError is logged and the method falls through to the Host header. A successful
	 * resolution is returned as it is, without a further check.
	 */
	protected static String getDomainString(
			final HttpRequest request,
			final DataSourceAssembler assembler
	) {
		if (assembler != null) {
			final HttpTransaction transaction = assembler.getTransaction();
			if (transaction != null) {
				try {
					final String host_header =
						assembler.getValueAsString(
								transaction
								.getRequestDataSource()
								.getUrlSource()
								.getHostAddressSource());
					
					return HostHeaderParser.getHost(host_header);
				}
				catch (OutOfDataError x) {
					Debug.log.out("CookieExtractor - unable to resolve hostname used when sending request: "
							+request.getFullURL(transaction.isSecure()),x);
				}
			}
		}
		
		return request.getHeaders().getHost();
	}
	
	protected static byte [] getDomain(
			final HttpRequest request,
			final DataSourceAssembler assembler
	) {
		// The host stays null unless resolution succeeds, so the single check below catches every
		// failure path.
		byte [] host = null;
		
		if (assembler != null) {
			final HttpTransaction transaction = assembler.getTransaction();
			if (transaction != null) {
				try {
					final String host_header =
						assembler.getValueAsString(
								transaction
								.getRequestDataSource()
								.getUrlSource()
								.getHostAddressSource());
					
					host = HostHeaderParser.getHost(host_header).getBytes();
				}
				catch (OutOfDataError x) {
					Debug.log.out("CookieExtractor - unable to resolve hostname used when sending request: "
							+request.getFullURL(transaction.isSecure()),x);
				}
			}
		}
		
		if (host == null) {
			host = request.getHeaders().getHostBytes();
		}
		
		return host;
	}
	
	@Override
	public String getVariableName()
	{
		// Null means no user variable is extracted, so BaseExtractor.getUserVariableNames reports
		// an empty set.
		return null;
	}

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

	private static final long serialVersionUID = 4234715771892087439L;

}

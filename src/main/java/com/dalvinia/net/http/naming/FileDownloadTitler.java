/*
 * Takes the title from the response's Content-Disposition "filename" detail, returning null when
 * there is no response, header set or such header.
 */
package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

public class FileDownloadTitler implements HttpTitleExtractor
{
	public String extractTitle(HttpTransaction t, boolean is_webpage)
	{
		HttpResponse r = t.getResponse();
		if (r == null) return null;
		HeaderSet headers = r.getHeaders();
		if (headers == null) return null;

		HeaderValueAttributesMap map = headers.getHeaderValueMap(HeaderID.CONTENT_DISPOSITION);
		if (map == null) return null;

		// A null or empty result makes the chain in HttpTitleExtractors try its next extractor.
		return map.getDetailValue("filename");
	}
}

/*
 * Copies the value of a response's first Location header into the user state under the fixed name
 * "#redirect", throwing if the response has no such header. Only headers are read, so
 * requiresContent is false. The class holds no per-instance settings.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extracts redirect information from responses.  Variable definitions:
 *		#redirect		full redirect URL, e.g. http://www.server.example:1234/re/di/rect.html?query=string
 */
public class RedirectExtractor extends BaseExtractor
implements Serializable
{
	static final long serialVersionUID = 1123823503321303910L;

	public RedirectExtractor()
	{
	}
	@Override
	public boolean requiresContent()
	{
		return false;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		return this; // no internal references to replace
	}

	public static final String REDIRECT_VARIABLE_NAME = "#redirect";

	@Override
	public void extractData(HttpRequest req, HttpResponse res, UserState us,
			DataSourceAssembler sda) throws ExtractorSourceNotFoundException
	{
		HeaderSet headers = res.getHeaders();
		int index = headers.getNumberHeaders();
		// Headers are scanned in order and the return below stops at the first Location header, so
		// any later ones are ignored.
		for (int i=0; i<index; ++i){
			if (headers.getHeaderType(i)==HeaderID.LOCATION)
			{
				byte[] barr = headers.peekBytes();
				int pos = headers.getHeaderValueStart(i);
				int len = headers.getHeaderValueLength(i);
				// Only the len bytes starting at pos are copied, so the stored value is the bare
				// header value and not the rest of the header block.
				barr = ByteArrayUtils.copy(barr, pos, len);
				us.setUrlSegment(REDIRECT_VARIABLE_NAME, barr);
				return;
			}
		}
		// Reached only when no header in the response is of type LOCATION.
		throw new ExtractorSourceNotFoundException( "Response did not contain redirect location header" );
	}

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("RedirectExtractor.description", HeaderID.LOCATION, REDIRECT_VARIABLE_NAME );
	}

	@Override
	public String getVariableName()
	{
		return REDIRECT_VARIABLE_NAME;
	}

}

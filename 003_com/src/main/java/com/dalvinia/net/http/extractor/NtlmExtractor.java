package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Saves the NTLM data from the WWW-Authenticate header of an HTTP response
 * into a user variable.
 */

public class NtlmExtractor extends BaseExtractor
	implements NtlmActor, Serializable
{
	static final long serialVersionUID = 7679601299303278615L;

	/**
	 * The variable name is NTLM_USER_PREFIX followed by i, so i=2 gives "#NTLM2". That name is the
	 * one getVariableName and getNtlmIdentifier report.
	 */
	public NtlmExtractor(int i)
	{
		this._strNtlm = NTLM_USER_PREFIX + i;
	}
	@Override
	public boolean requiresContent()
	{
		// Only response headers are read, so the body never has to be buffered for this extractor.
		return false;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		return this; // no internal references to replace
	}

	@Override
	public void extractData(HttpRequest req, HttpResponse res,
			UserState us, DataSourceAssembler sda) throws ExtractorSourceNotFoundException
	{
		HeaderSet headers = res.getHeaders();
		int index = headers.getNumberHeaders();
		// Only the first NTLM WWW-Authenticate header carrying data is saved. Any later ones are ignored.
		for (int i=0; i<index; ++i){
			if (headers.getHeaderType(i)==HeaderID.WWW_AUTHENTICATE)
			{
				byte[] barr = headers.peekBytes();
				int pos = headers.getHeaderValueStart(i);
				int len = headers.getHeaderValueLength(i);
				if (!isNtlmValue(barr, pos, len))
					continue;
				// skip the "NTLM " prefix of the header value
				barr = ByteArrayUtils.copy(barr, pos+NTLM.length()+1, len-(NTLM.length()+1));
				us.setVariable(this._strNtlm, barr);
				return;
			}
		}
		// This is thrown only when the response has no NTLM WWW-Authenticate header carrying data.
		throw new ExtractorSourceNotFoundException( "NTLM: Unable to find the " + HeaderID.WWW_AUTHENTICATE.toString() + " header.  (Running in parallel mode?)" );
		
	}

	private static boolean isNtlmValue(byte[] barr, int pos, int len)
	{
		int n = NTLM.length();
		if (len <= n+1 || barr[pos+n] != ' ')
			return false;
		for (int k=0; k<n; ++k)
			if (Character.toUpperCase((char)barr[pos+k]) != NTLM.charAt(k))
				return false;
		return true;
	}

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("NtlmExtractor.description", _strNtlm);
		
	}

	@Override
	public String getVariableName()
	{
		return _strNtlm;
	}
	
	// the default user variable name
	public String _strNtlm = null;

	public String getNtlmIdentifier()
	{
		return _strNtlm;
	}
	
	public static final String NTLM = "NTLM";
	public static final String NTLM_USER_PREFIX = "#NTLM";
}

/*
 * Implements the NTLM scheme for HTTP authentication. It recognises NTLM tokens by base64-decoding
 * only the leading characters and reading the little-endian message type that follows the NTLMSSP
 * signature. It reads user, domain and workstation from a type 3 token, and it checks whether a
 * request token fits the handshake after a given response token. An identity must pass validation
 * before a state factory is built for it.
 */
package com.dalvinia.net.http.auth.ntlm;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

import jcifs.ntlmssp.Type3Message;

public class NtlmAuthenticationScheme extends HttpAuthenticationScheme
{
	public NtlmAuthenticationScheme(String name)
	{
		super(name);
	}
	
	@Override
	public AuthenticationStateFactory createStateFactory(Identity id) throws OutOfDataError
	{
		if(!validateIdentity(id))
			throw new OutOfDataError("identity");
		return new NtlmConnectionStateFactory(this, id);
	}
	
	@Override
	public FixedIdentity extractIdentity(ByteBuffer token)
	{
		try
		{
			ByteBuffer decoded = ConversionOfBaseEncoder.BASE64.decode(token);
			// readMessageType consumes the signature and type, and Type3Message needs the whole
			// message, so the start is marked and restored.
			decoded.mark();
			// Type 1 and type 2 tokens, and data without the signature (-1), give no identity.
			if(readMessageType(decoded) != 3)
				return null;
			decoded.reset();
			Type3Message msg = new Type3Message(ByteBufferUtils.toByteArray(decoded));
			// Password is always null here, because none is read from the token.
			return new FixedIdentity(msg.getUser(), null, msg.getDomain(), msg.getWorkstation());
		}
		catch(TransformationException te)
		{
			// Invalid base64. So definitely not NTLM:
			return null;
		}
		catch(IOException ntlmex)
		{
			// Invalid NTLMSSP token.
			return null;
		}
	}
	
	/**
	 * Returns -1 without reading further when the signature is absent. Otherwise the buffer is
	 * left little-endian, positioned after the type.
	 */
	private static int readMessageType(ByteBuffer decodeddata)
	{
		if(!ByteBufferUtils.checkBufferStartsWith(decodeddata, NTLMSSP_SIGNATURE))
			return -1;
		decodeddata.order(ByteOrder.LITTLE_ENDIAN);
		return decodeddata.getInt();
	}
	
	/**
	 * Decodes only the base64 prefix that covers 12 bytes (the 8-byte signature plus the 4-byte
	 * type), so long tokens are not fully decoded. Null or shorter input gives -1.
	 */
	private static int inspectMessageType(ByteBuffer token)
	{
		if(token == null || token.remaining() < MESSAGE_TYPE_INSPECTION_SIZE)
			return -1;
		// The slice keeps the caller's position and limit untouched.
		token = token.slice();
		token.limit(MESSAGE_TYPE_INSPECTION_SIZE);
		try
		{
			token = ConversionOfBaseEncoder.BASE64.decode(token);
		}
		catch(TransformationException te)
		{
			// Invalid base64, so can't possibly be NTLM.
			return -1;
		}
		return readMessageType(token);
	}
	
	public static boolean isNtlmToken(ByteBuffer token)
	{
		// Any failure yields -1, which lies outside 1 to 3.
		return Utils.checkBoundries(1, inspectMessageType(token), 3);
	}
	
	@Override
	public boolean isRequestValidFollowupTo(ByteBuffer requesttoken, ByteBuffer responsetoken)
	{
		// A type 3 request is valid only after a type 2 challenge. Requests of type 1 or of any
		// other type are valid only when the response carries no NTLM message (for example, a
		// null, non-base64 or unsigned token gives -1).
		final int response_message_type = inspectMessageType(responsetoken);
		switch(inspectMessageType(requesttoken))
		{
		case 1:
			return response_message_type < 0;
		case 3:
			return response_message_type == 2;
		default:
			return response_message_type < 0;
		}
	}
	
	@Override
	public EnumSet<IdentityField> getRequiredFields()
	{
		return EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD, IdentityField.DOMAIN);
	}
    
    /**
     * The 8-byte array the NTLM Message Signature starts with:
     * <pre>"NTLMSSP"</pre>
     * 
     * followed by a 0x00, to represent the end of the string.
     */
    public static final byte[] NTLMSSP_SIGNATURE = new byte[] {'N', 'T', 'L', 'M',
        'S', 'S', 'P', 0
    };

    /**
     * Offset of the 4 byte little-endian message type that follows the signature.
     */	
    private static final int MESSAGE_TYPE_OFFSET = NTLMSSP_SIGNATURE.length;
    /**
     * It must stay below the signature and offset, because static fields initialise in textual
     * order and the array length is not a compile-time constant.
     */
    private static final int MESSAGE_TYPE_INSPECTION_SIZE = ConversionOfBaseEncoder.measureBase64EncodedSize(MESSAGE_TYPE_OFFSET + 4);
}

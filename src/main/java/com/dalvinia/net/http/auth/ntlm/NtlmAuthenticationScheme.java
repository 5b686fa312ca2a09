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

/**
 * {@link HttpAuthenticationScheme} implementation for NTLM authentication.  This class is responsible for
 * creating the {@link NtlmConnectionStateFactory} implementations that manage a connection state.
 * 
 */
public class NtlmAuthenticationScheme extends HttpAuthenticationScheme
{
	/**
	 * Constructs this instance.
	 * @param realm		The name associated with this scheme.
	 */
	public NtlmAuthenticationScheme(String realm)
	{
		// The realm is passed unchanged to the base scheme.
		super(realm);
	}

	
	/**
	 * Overridden to return an instance of {@link NtlmConnectionStateFactory}.
	 * {@inheritDoc}
	 */
	@Override
	public AuthenticationStateFactory createStateFactory(Identity identity) throws OutOfDataError
	{
		// The identity must pass validateIdentity() first; a rejected identity is reported as
		// OutOfDataError rather than producing a factory.
		if (! validateIdentity(identity))
			throw new OutOfDataError("identity");
		
		return new NtlmConnectionStateFactory(this, identity);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public FixedIdentity extractIdentity(ByteBuffer token)
	{
		Type3Message msg;
		try 
		{
			ByteBuffer decoded_auth_header = ConversionOfBaseEncoder.BASE64.decode(token);
			// readMessageType() moves past the signature and the message type, so the mark lets the
			// full message be rewound afterwards.
			decoded_auth_header.mark();
				
			// Only a type 3 message carries the user, domain and workstation; other types and
			// buffers without the signature give null.
			if (readMessageType(decoded_auth_header) != 3)
				return null;
			
			// Type3Message parses the whole message, signature included, so the buffer must be
			// back at the marked start.
			decoded_auth_header.reset();
			msg = new Type3Message(ByteBufferUtils.toByteArray(decoded_auth_header));
			// The token holds no password, so the password field is left null.
			return new FixedIdentity(msg.getUser(), null, msg.getDomain(), msg.getWorkstation());
		}
		catch (TransformationException te)
		{
			// The token is not valid Base64 data.
			return null;
		}
		catch (IOException ntlmex)
		{
			return null;
		}		
	}

	
	/**
	 * Reads the NTLM message type that follows the NTLMSSP signature, or returns -1 if the
	 * buffer does not start with the signature.
	 */
	private static int readMessageType(ByteBuffer decodeddata)
	{
		if (! ByteBufferUtils.checkBufferStartsWith(decodeddata, NTLMSSP_SIGNATURE))
			return -1;
		
		// The message type is a little-endian 32-bit value. The byte order set here stays on the
		// buffer.
		decodeddata.order(ByteOrder.LITTLE_ENDIAN);
		return decodeddata.getInt();
	}
	
	
	/**
	 * Returns the NTLM message type found at the start of the Base64 token, or -1 when the token
	 * is null, too short, not Base64, or lacks the signature.
	 */
	private static int inspectMessageType(ByteBuffer token)
	{
			// Ensure that there is enough space to hold the inspection Base64-encoded data.
		if ((token != null) && (token.remaining() >= MESSAGE_TYPE_INSPECTION_SIZE))
		{
				// Only the Base64 prefix covering the signature and the message type is decoded,
				// so that large content which is not an NTLM message is not decoded in full.
			token = token.slice();
			// The slice keeps the caller's position and limit unchanged.
			token.limit(MESSAGE_TYPE_INSPECTION_SIZE);
			try
			{
				token = ConversionOfBaseEncoder.BASE64.decode(token);
			}
			catch (TransformationException te)
			{
				// If the sub-section of 'token' is not Base64-encoded, then this is not an NTLM message.
				return -1;
			}
			
			return readMessageType(token);
		}
		
		return -1;
	}
	
	
	/**
	 * Tests whether a {@link ByteBuffer} implementation holds an NTLM authentication message, i.e. an
	 * NTLM type 1, type 2 or type 3 message.
	 * 
	 * @param token		
	 * 		The buffer that contains the Base64-encoded authentication message.
	 * 
	 * @return
	 * 		<b>True</b> if the data is a valid NTLM authentication message; <b>false</b> otherwise.
	 */
	public static boolean isNtlmToken(ByteBuffer token)
	{
		int message_type = inspectMessageType(token);
		// Only message types 1 to 3 count as NTLM; -1 and any other value do not.
		return Utils.checkBoundries(1, message_type, 3);
	}

	
	/**
	 * Checks that the NTLM message type in the request fits the one the response carried before
	 * it.
	 */
	@Override
	public boolean isRequestValidFollowupTo(ByteBuffer requesttoken, ByteBuffer responsetoken)
	{
		int response_message_type = inspectMessageType(responsetoken);
		switch (inspectMessageType(requesttoken))
		{
		case 1:
				// A type 1 request is only valid when the response carries no NTLM message.
			return (response_message_type < 0);
			
		case 3:
				// A type 3 request is only valid when the response carries a type 2 message.
			return (response_message_type == 2);
			
		default:
				// Without an NTLM message in the request, the response must not carry one either.
			return (response_message_type < 0);
		}
	}
	

	@Override
	public EnumSet<IdentityField> getRequiredFields()
	{
		// A username, password and domain are all required. The workstation read from a type 3
		// message is not one of them.
		return EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD, IdentityField.DOMAIN);
	}
	

	public static final byte[] NTLMSSP_SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	
		/**
		 * The number of Base64-encoded bytes needed to detect if a {@link ByteBuffer} contains an NTLM
		 * authentication message. See {@link #isNtlmToken(ByteBuffer)}.
		 */
	private static final int MESSAGE_TYPE_INSPECTION_SIZE = ConversionOfBaseEncoder.measureBase64EncodedSize(NTLMSSP_SIGNATURE.length + 4);

}

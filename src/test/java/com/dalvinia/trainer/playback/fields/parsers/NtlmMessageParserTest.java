package com.dalvinia.trainer.playback.fields.parsers;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.dalvinia.trainer.playback.fields.BaseBinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/**
 * A negotiate message keeps its domain descriptor at offset 16 even when only the workstation is
 * supplied; the workstation descriptor follows at 24.
 */
public class NtlmMessageParserTest {

	@Test
	public void negotiateWithOnlyWorkstationSupplied() throws Exception {
		ByteBuffer message = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
		message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII));
		message.putInt(1);              // NEGOTIATE_MESSAGE
		message.putInt(0x00002201);     // UNICODE | NTLM | OEM_WORKSTATION_SUPPLIED
		message.putShort((short)0).putShort((short)0).putInt(0);   // domain: not supplied
		message.putShort((short)4).putShort((short)4).putInt(32);  // workstation at 32
		message.put("WKST".getBytes(StandardCharsets.US_ASCII));

		ParsedBinaryFieldData parsed = new NtlmMessageParser().parse(new BaseBinaryValueFieldData(message.array(), 36));
		ParsedBinaryFieldData workstation =
			((BaseParsedComponentFieldData<?>)parsed).getComponents().get("Workstation name");
		ByteBuffer value = workstation.getSliceOfValue();
		byte[] bytes = new byte[value.remaining()];
		value.get(bytes);
		assertEquals("WKST", new String(bytes, StandardCharsets.US_ASCII));
	}
}

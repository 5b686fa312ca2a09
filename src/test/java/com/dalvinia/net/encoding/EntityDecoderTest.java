package com.dalvinia.net.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.nio.CharBuffer;

import org.junit.Test;

/**
 * HTML entity references in extracted values are decoded with the shipped entity table;
 * unknown or unterminated references are left as they are.
 */
public class EntityDecoderTest {

	@Test
	public void namedAndNumericEntitiesAreDecoded() throws Exception {
		EntityDecoder decoder = EntityDecoder.getHTMLEntityDecoder();
		assertNotNull("the HTML entity table (config/html-entities.properties) was not found", decoder);
		String encoded = "a&amp;b&#65;&#x42;&unknown;& &lt;";
		byte[] bytes = encoded.getBytes();
		assertEquals("a&bAB&unknown;& <", new String(decoder.capture(bytes, 0, bytes.length)));
		assertEquals("a&bAB&unknown;& <", decoder.toDecodedForm(CharBuffer.wrap(encoded)).toString());
		// an empty attribute value (value="") decodes to no bytes, which callers wrap and compare
		assertEquals(0, decoder.capture(bytes, 3, 0).length);
	}

	@Test
	public void decodersChainOnToTheirSubDecoder() throws Exception {
		IVariableDecoder chained = EntityDecoder.getHtmlEntityDecoder(IVariableDecoder.NULL_DECODER);
		assertSame(IVariableDecoder.NULL_DECODER, ((IChainedDecoder) chained).getSubDecoder());
		IVariableDecoder js_then_entities = VariableDecoders.combineDecoders(
				new JavascriptDecoder(IVariableDecoder.NULL_DECODER), chained);
		byte[] bytes = "\\x26amp;".getBytes();
		// the javascript escape yields "&amp;", which the entity decoder turns into "&"
		assertEquals("&", new String(js_then_entities.capture(bytes, 0, bytes.length)));
	}

	@Test
	public void escapedSurrogatePairIsDecodedToOneCharacter() throws Exception {
		byte[] bytes = "\\uD83D\\uDE00".getBytes();
		byte[] decoded = new JavascriptDecoder(IVariableDecoder.NULL_DECODER).capture(bytes, 0, bytes.length);
		assertEquals("\uD83D\uDE00", new String(decoded, "UTF-8"));
	}
}

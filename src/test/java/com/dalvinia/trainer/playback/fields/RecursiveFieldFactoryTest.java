package com.dalvinia.trainer.playback.fields;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * match() compares from the current byte; a string that ends on the last byte of the buffer
 * matches.
 */
public class RecursiveFieldFactoryTest {

	@Test
	public void matchReachesTheLastByte() {
		RecursiveFieldFactory factory = new RecursiveFieldFactory(ByteBuffer.wrap("x]]>".getBytes()), null);
		factory.advance();
		assertTrue(factory.match("]]>"));
		assertFalse(factory.match("]]>>"));
	}
}

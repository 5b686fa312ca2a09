package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvinia.net.encoding.IVariableDecoder;

import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Matches are cached with their groups, also when an optional group takes no part in a match.
 */
public class StickyCachedMatchResultTest
{
	@Test
	public void optionalGroupWithoutValueIsCachedWithDecoders()
	{
		StickyCachedMatchResult result = new StickyCachedMatchResult(Pattern.compile("a(b)?c"),
			new boolean[] { false, false }, "abc ac",
			Collections.<IVariableDecoder>singleton(IVariableDecoder.NULL_DECODER));
		StickyCachedMatchResult.CachedMatcher matcher = result.new CachedMatcher();
		assertTrue(matcher.find());
		assertEquals("b", matcher.group(1));
		assertTrue(matcher.find());
		assertEquals("ac", matcher.group(0));
		assertNull(matcher.group(1));
		assertFalse(matcher.find());
	}
}

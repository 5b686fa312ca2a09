package com.dalvinia.net.http.naming;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.encoding.CharacterInterceptDecoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Transaction Titler for tags.
 */
class InnerHtmlTitleExtractor implements HttpTitleExtractor
{
	/**
	 * Control code filter class.
	 * Drops ISO control characters from the decoded content.
	 */
	static class ControlCodeFilter extends CharacterInterceptDecoder
	{
		// Only used within this class: we can directly pass a NULL.
		ControlCodeFilter()
		{
			super(IVariableDecoder.NULL_DECODER);
		}

		/**
		 * Every ISO control character is intercepted, and the empty capture methods below discard
		 * it, so those characters are dropped from the title.
		 */
		@Override protected boolean shouldInterceptCharacter(int codepoint)
		{
			return Character.isISOControl(codepoint);
		}

		/** {@inheritDoc} */
		@Override protected void captureInterceptedByte(byte b, ByteArrayBuffer buffer) { }

		/** {@inheritDoc} */
		@Override protected void captureInterceptedCharacter(int codepoint, StringBuilder buffer) { }
	}

	/**
	 * Initializes a new instance of the InnerHtmlTitleExtractor class.
	 */
	InnerHtmlTitleExtractor()
	{
		//ignore case on the title search
		//and let . match line terminators (DOTALL option) 
		_title_pattern = Pattern.compile("<title>\\s*(.*?)\\s*</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * The lazy group between \s* trims surrounding whitespace and stops at the first closing tag,
	 * e.g. "<TITLE>\n Home \n</TITLE>" yields "Home".
	 */
	private final Pattern _title_pattern;

	/**
	 * Limits the scan of HTML size; the title, if present, almost invariably
	 * resides in the HEAD section.
	 */
	private final int _head_size_limit =
		SystemProperties.getInstance().getHtmlHeadScanSizeHint();

	/**
	 * Content filtering decoder chain.
	 */
	private final IVariableDecoder _filter = EntityDecoder.suggestDecoder(
		new ControlCodeFilter());

	/** {@inheritDoc} */
	public String extractTitle(HttpTransaction t, boolean is_webpage)
	{
		HttpResponse r = t.getResponse();
		// Returns "" rather than null; the aggregating extractor treats both as no title.
		if (r == null) return "";

		try
		{
			// The scan is bounded by the head size hint, so a title beyond that limit is not
			// found.
			String s = r.getTextContent(_head_size_limit);
			if (s == null) return ""; //not sure if this could ever happen, but the code should check anyway.
			Matcher match = _title_pattern.matcher(s);
			if (match.find())
			{
				// Entity decoding and control-code removal are applied to the captured text only.
				CharSequence decoded_title = _filter.toDecodedForm(CharBuffer.wrap(match.group(1)));
				String result = decoded_title.toString().trim();
				if (! (decoded_title instanceof StringBuilder))
				{
					result = new String(result);
				}
				return result;
			}
			return "";
		}
		catch (OutOfMemoryError out_of_memory)
		{
			// Catch this, and return early.  There's really little point in trying to
			// extract title information if we're out of memory.
			return "";
		}
	}
}

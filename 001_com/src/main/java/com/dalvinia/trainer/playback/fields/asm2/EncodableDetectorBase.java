/*
 * Builds an ordered list of candidate decoders from a detector's properties and uses it to find
 * which decodings of a captured value reproduce a field's value. The constructor pairs each escape
 * decoder from getDecoderSequence with each base decoder chosen from "encoding.required". Both
 * getMatchOptions overloads run every decoder over the capture and compare its output with the
 * field. A decoder is reported when its output, sanitized or raw, equals the field's value, or
 * when it equals the field's encoded form (the override case).
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseEncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedCompositeFieldData;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;
import com.dalvinia.util.StringUtils;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class EncodableDetectorBase extends CustomDetectorBase {
	/**
	 * The list is read-only and fixed at construction, and its order is the order in which matches
	 * are reported. Example: with no encoding properties it holds six entries: NONE, HTML and
	 * JAVASCRIPT, each paired first with URLDecoder.INSTANCE and then with NULL_DECODER.
	 */
	protected final List<? extends IVariableDecoder> _decoders;
	
	public EncodableDetectorBase(Properties props) {
		super(props);
		
		String encoding = props.getProperty("encoding.required");
		Boolean may_decode = null;
		URLEncoder override_field_url_encoding = null;
		// A missing value or "false" allows URL decoding as well as the raw form, and "true"
		// allows only the raw form. FORM, URL or a "!"-prefixed sequence replaces both with that
		// single encoder, the text after "!" going to URLEncoder unchanged. Any other value fails
		// construction.
		if(encoding==null || "false".equalsIgnoreCase(encoding)) {
			may_decode = Boolean.TRUE;
		} else if("true".equalsIgnoreCase(encoding)) {
			may_decode = Boolean.FALSE;
		} else if("FORM".equalsIgnoreCase(encoding)) {
			override_field_url_encoding = URLEncoder.FORM_URL_ENCODER;
		} else if("URL".equalsIgnoreCase(encoding)) {
			override_field_url_encoding = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
		} else if(encoding.startsWith("!")) {//custom escape sequence
			override_field_url_encoding = new URLEncoder(encoding.substring(1));
		} else throw new IllegalArgumentException("Invalid encoding requirement: "+encoding);
		
		EscapeDecoder[] decoders = getDecoderSequence(props);
		Collection<IVariableDecoder> base_decoders = new ArrayList<IVariableDecoder>(4);
		if(override_field_url_encoding == null) {
			if(Boolean.TRUE.equals(may_decode)) {
				base_decoders.add(URLDecoder.INSTANCE);
			}
			base_decoders.add(IVariableDecoder.NULL_DECODER); //unencoded is always a possible match
		} else {
			base_decoders.add(override_field_url_encoding);
		}
		// The capacity is the full cross product, but a pairing whose createDecoder throws
		// IOException is logged and dropped, so the list can be shorter.
		List<IVariableDecoder> results = new ArrayList<IVariableDecoder>(decoders.length * base_decoders.size());
		for(EscapeDecoder decoder : decoders) {
			for(IVariableDecoder base_decoder : base_decoders) {
				try {
					results.add(decoder.createDecoder(base_decoder));
				} catch(IOException ex) { //non-fatal error
					Debug.log.out("DelimitedDetectorBase - unable to initialize escape decoder strategy "+decoder, ex);
				}
			}
		}
		_decoders = Collections.unmodifiableList(results);
	}

	/**
	 * Checks in order the encoding of an EncodedBinaryFieldData, the whole-field encoding of a
	 * ParsedCompositeFieldData, then the whole-URL encoder for URL fields. Returns null when none
	 * applies, and callers then compare unsanitized values.
	 */
	private static SanitizingTransform lookupSanitizer(FieldFacade field) {
		FieldData fd = field.getField();
		if(fd instanceof EncodedBinaryFieldData) {
			InvertableTransform transform = ((EncodedBinaryFieldData)fd).getEncoding();
			if(transform instanceof SanitizingTransform) { 
				return (SanitizingTransform)transform;
			}
		}
		if(fd instanceof ParsedCompositeFieldData) {
			SanitizingTransform st = ((ParsedCompositeFieldData)fd).getWholeFieldEncoding();
			if(st != null) return st;
		}
		if(field instanceof UrlFieldFacade) {
			return HttpUrl.WHOLE_URL_ENCODER;
		}
		return null;
	}
	
	/**
	 * Each decoder adds at most one match. It is a plain match when its sanitized output equals
	 * the field value. Otherwise it is an override match when its unsanitized output equals a
	 * BaseEncodedBinaryFieldData's encoded value. No fit gives an empty list, and any checked
	 * exception propagates undeclared.
	 */
	@SneakyThrows
	protected Collection<EncodingMatch> getMatchOptions(byte[] captured, BaseBinaryFieldFacade field) {
		List<EncodingMatch> matches = new LinkedList<EncodingMatch>();
		SanitizingTransform field_sanitizer = lookupSanitizer(field);
		BinaryValueFieldData fielddata = field.getField();
		for(IVariableDecoder decoder : _decoders) {
			ByteBuffer unescaped = ByteBuffer.wrap(decoder.capture(captured, 0, captured.length));
			ByteBuffer tomatch = unescaped;
			if(field_sanitizer!=null)
				tomatch = field_sanitizer.transform(tomatch);
				
			if(fielddata.getValue().equals(tomatch)) {
				matches.add(new EncodingMatch(decoder, false));
			} else {
				if(fielddata instanceof BaseEncodedBinaryFieldData) {
					BaseEncodedBinaryFieldData encodedfield = (BaseEncodedBinaryFieldData)fielddata;
					if(encodedfield.getEncodedValue().equals(unescaped)) {
						matches.add(new EncodingMatch(decoder, true));
					}
				}
			}
		}		
		return matches;
	}
	

	/**
	 * Per decoder, stops at the first success among these tests: the decoded text against the
	 * string value; the text encoded in the response charset and sanitized, against a binary
	 * field's value; the unsanitized bytes against an encoded field's encoded value (override
	 * match); and, when a sanitizer exists, the sanitized bytes decoded back to text against the
	 * string value.
	 */
	@SneakyThrows
	protected Collection<EncodingMatch> getMatchOptions(CharSequence captured, FieldFacade field, AssignmentSource assignmentsrc) {
		List<EncodingMatch> matches = new LinkedList<EncodingMatch>();
		SanitizingTransform field_sanitizer = lookupSanitizer(field);
		FieldData fielddata = field.getField();
		String match_string = field.getStringValue();
		for(IVariableDecoder decoder : _decoders) {
			CharSequence unescaped = decoder.toDecodedForm(CharBuffer.wrap(captured));
			if(StringUtils.sequenceEquals(match_string, unescaped)) {
				matches.add(new EncodingMatch(decoder, false));
				continue;
			}
			Charset charset = assignmentsrc.getResponse().getContentTextCharset();
			ByteBuffer decoded_bytes = charset.encode(CharBuffer.wrap(unescaped));
			ByteBuffer tomatch = decoded_bytes;
			if(field_sanitizer!=null)
				tomatch = field_sanitizer.transform(tomatch);
			if(fielddata instanceof BinaryValueFieldData) {
				BinaryValueFieldData binaryfield = (BinaryValueFieldData)fielddata;
				
				if(tomatch.equals(binaryfield.getValue())) {
					matches.add(new EncodingMatch(decoder, false));
					continue;
				} else if(fielddata instanceof BaseEncodedBinaryFieldData) {
					BaseEncodedBinaryFieldData encodedfield = (BaseEncodedBinaryFieldData)fielddata;
					if(encodedfield.getEncodedValue().equals(decoded_bytes)) {
						matches.add(new EncodingMatch(decoder, true));
						continue;
					}
				}
			}
			if(field_sanitizer != null) {
				CharBuffer sanitized_chars = charset.decode(tomatch);
				if(StringUtils.sequenceEquals(match_string, sanitized_chars)) {
					matches.add(new EncodingMatch(decoder, false));
					continue;
				}
			}
		}		
		return matches;
	}
	
	/**
	 * Records which decoder reproduced a field and whether it matched the field's encoded form.
	 * Equality uses both fields, so one decoder with different flags gives two distinct matches.
	 */
	public static class EncodingMatch {
		public final IVariableDecoder _decoder;
		public final boolean _override_field_encoding;
		
		protected EncodingMatch(IVariableDecoder decoder, boolean override_field_encoding) {
			if(decoder==null) throw new NullPointerException("decoder");
			_decoder = decoder;
			_override_field_encoding = override_field_encoding;
		}
		
		@Override
		public int hashCode() {
			return EncodingMatch.class.getName().hashCode() ^ (_decoder.hashCode() + Boolean.valueOf(_override_field_encoding).hashCode());
		}
		@Override
		public boolean equals(Object obj) {
			if(obj==this) return true;
			if(!(obj instanceof EncodingMatch)) return false;
			EncodingMatch other = (EncodingMatch)obj;
			return this._override_field_encoding == other._override_field_encoding && this._decoder.equals(other._decoder);
		}
	}
	
	/**
	 * Escape layers tried on top of a URL-level base decoder. NONE returns the base unchanged.
	 * HTML and JAVASCRIPT use the shared createDecoder, which wraps a multi-pass base directly.
	 * Otherwise it chains its own decoder over NULL_DECODER with the base in a
	 * MultiStageBufferedVariableDecoder.
	 */
	public static enum EscapeDecoder {
		NONE {
			@Override
			public IVariableDecoder createDecoder(IVariableDecoder base) {
				//no further decoding is needed
				return base;
			}
			@Override
			public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder base) {
				//just needed for parameters consistency
				return base;
			}
		},HTML {
			@Override
			public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder base) throws IOException {
				return EntityDecoder.getHtmlEntityDecoder(base);
			}
		},JAVASCRIPT {
			@Override
			public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder base) {
				return new JavascriptDecoder(base);
			}
		};
		
		/**
		 * Array order is trial order, so IF_NECESSARY tries the raw form before HTML, and
		 * UNLESS_INCOMPATIBLE tries them the other way round.
		 */
		public static final Map<String, EscapeDecoder[]> HTML_ENTITY_CONVERSION_TABLE;
		static {
			HTML_ENTITY_CONVERSION_TABLE = new HashMap<String, EscapeDecoder[]>(5);
			HTML_ENTITY_CONVERSION_TABLE.put("IF_NECESSARY", new EscapeDecoder[] { NONE, HTML });
			HTML_ENTITY_CONVERSION_TABLE.put("UNLESS_INCOMPATIBLE", new EscapeDecoder[] { HTML, NONE });
			HTML_ENTITY_CONVERSION_TABLE.put("ALWAYS", new EscapeDecoder[] { HTML });
			HTML_ENTITY_CONVERSION_TABLE.put("NEVER", new EscapeDecoder[] { NONE });
		}
		
		public IVariableDecoder createDecoder(IVariableDecoder base) throws IOException {
			if(base instanceof IMultiPassVariableDecoder) {
				return wrapDecoder((IMultiPassVariableDecoder)base);
			} else return new MultiStageBufferedVariableDecoder(wrapDecoder(IVariableDecoder.NULL_DECODER), base);
		}
		public abstract IVariableDecoder wrapDecoder(IMultiPassVariableDecoder base) throws IOException;
	}
	
	/**
	 * getDecoderSequence sorts by declaration order, so ONLY and PROBABLY come before the implicit
	 * Unspecified default, and MAYBE comes after it.
	 */
	enum Qualifier {
		ONLY, PROBABLY, Unspecified, MAYBE, NEVER 
	}
	
	/**
	 * Without "unescape.source" it uses the "decode.html.entities" table, matched after
	 * upper-casing. When that property is absent too, it returns all three decoders in declaration
	 * order.
	 */
	private static EscapeDecoder[] getDecoderSequence(Properties props) {
		//parse out field encoding rules
		final Map<EscapeDecoder, Qualifier> decoder_prefs = new EnumMap<EscapeDecoder, Qualifier>(EscapeDecoder.class);
		String preference = props.getProperty("unescape.source");
		if(preference==null) {
			String htmlencoding = props.getProperty("decode.html.entities");
			if(htmlencoding != null) {
				EscapeDecoder[] decoders = EscapeDecoder.HTML_ENTITY_CONVERSION_TABLE.get(htmlencoding.toUpperCase());
				if(decoders == null) {
					throw new IllegalArgumentException("Invalid HTML entity decoding: "+htmlencoding);
				}
				return decoders;
			} else {
				return EscapeDecoder.values();//no additional filters
			}
		}
		// Each comma-separated rule is a decoder name, optionally preceded by a qualifier and a
		// space, such as "maybe javascript". A bare name means ONLY, and unknown words make
		// Enum.valueOf throw IllegalArgumentException.
		StringTokenizer rules = new StringTokenizer(preference, ",");
		while(rules.hasMoreTokens()) {
			String rule = rules.nextToken().trim();
			Qualifier qualifier = Qualifier.ONLY;
			int sep = rule.indexOf(' ');
			if(sep>=0) {
				qualifier = Enum.valueOf(Qualifier.class, rule.substring(0, sep).toUpperCase());
				rule = rule.substring(sep+1).trim();
			}
			EscapeDecoder ed = Enum.valueOf(EscapeDecoder.class, rule.toUpperCase());
			Qualifier replaced = decoder_prefs.put(ed, qualifier);
			if(replaced != null && replaced!=qualifier)
				throw new IllegalArgumentException("Duplicate entry for "+ed);
		}
		// NONE is added as Unspecified unless it was named or some rule is ONLY. Example:
		// "probably html, maybe javascript" gives HTML PROBABLY, JAVASCRIPT MAYBE and NONE
		// Unspecified, sorted to HTML, NONE, JAVASCRIPT.
		if(!decoder_prefs.containsKey(EscapeDecoder.NONE) && !decoder_prefs.containsValue(Qualifier.ONLY) ) { //NONE is the default prefernece
			decoder_prefs.put(EscapeDecoder.NONE, Qualifier.Unspecified);
		}
		// NEVER entries are removed before the ONLY check, so "html, never none" leaves just HTML
		// and passes.
		decoder_prefs.values().removeAll(Collections.singleton(Qualifier.NEVER));
		if(decoder_prefs.containsValue(Qualifier.ONLY) && decoder_prefs.size()!=1)
			throw new IllegalArgumentException("Multiple decoders specified with only one allowed");
		EscapeDecoder[] decoders = decoder_prefs.keySet().toArray(new EscapeDecoder[decoder_prefs.size()]);
		// Arrays.sort is stable for objects, so decoders with equal qualifiers keep the EnumMap's
		// declaration order.
		Arrays.sort(decoders, new Comparator<EscapeDecoder>() {
			public int compare(EscapeDecoder o1, EscapeDecoder o2) {
				return decoder_prefs.get(o1).compareTo(decoder_prefs.get(o2));
			}
		});
		return decoders;
	}
}

/*
 * Finds which decoding chain turns a value captured from a server response into the value of a
 * recorded field, for detectors that generate transformer configurations. The constructor reads
 * the encoding requirement and the escape-decoder preference from the properties. It combines each
 * chosen escape decoder with each base URL decoder and stores the resulting list in _decoders in
 * priority order. The two getMatchOptions overloads, one for raw bytes and one for text, run the
 * capture through every decoder in that order. They return an EncodingMatch for each decoder whose
 * output equals the field value, either directly, after the field's sanitizing transform, or
 * against the field's encoded form.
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

/**
 * Base class with common functionality for generating transformer configurations
 * based on knowledge of the encoding offered by a field.
 * 
 */
public abstract class EncodableDetectorBase extends CustomDetectorBase {

    /**
     * Configures the decoders to try from the "encoding.required", "unescape.source"
     * and "decode.html.entities" properties.
     */
    public EncodableDetectorBase(Properties props) {
        super(props);

        final String encoding = props.getProperty("encoding.required");
        final Boolean may_decode;
        final URLEncoder override_field_url_encoding;
        // A missing value or "false" tries both URL-decoded and undecoded captures, "true" tries
        // only undecoded ones, "FORM" and "URL" use a fixed encoder, and a value starting with "!"
        // builds an encoder from the remaining text; any other value throws.
        if ((encoding == null) || "false".equalsIgnoreCase(encoding)) {
            may_decode = true;
            override_field_url_encoding = null;
        } else if ("true".equalsIgnoreCase(encoding)) {
            may_decode = false;
            override_field_url_encoding = null;
        } else if ("FORM".equalsIgnoreCase(encoding)) {
            may_decode = null;
            override_field_url_encoding = URLEncoder.FORM_URL_ENCODER;
        } else if ("URL".equalsIgnoreCase(encoding)) {
            may_decode = null;
            override_field_url_encoding = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
        } else if (encoding.startsWith("!")) {
            may_decode = null;
            override_field_url_encoding = new URLEncoder(encoding.substring(1));
        } else {
            throw new IllegalArgumentException("Invalid encoding requirement: " + encoding);
        }

        final EscapeDecoder[] decoders = getDecoderSequence(props);

        final Collection<IVariableDecoder> base_decoders = new ArrayList<>(4);
        // With may_decode true the URL decoder goes first, then the null decoder; with false only
        // the null decoder is used; an override encoder replaces both.
        if (override_field_url_encoding == null) {
            if (Boolean.TRUE.equals(may_decode)) {
                base_decoders.add(URLDecoder.INSTANCE);
            }
            base_decoders.add(IVariableDecoder.NULL_DECODER);
        } else {
            base_decoders.add(override_field_url_encoding);
        }
        // Escape decoders form the outer loop, so priority follows the escape order first: [NONE,
        // HTML] with the two default base decoders gives NONE over URL, NONE alone, HTML over URL,
        // then HTML alone.
        final List<IVariableDecoder> results = new ArrayList<>(decoders.length * base_decoders.size());

        for (EscapeDecoder decoder : decoders) {
            for (IVariableDecoder base_decoder : base_decoders) {
                try {
                    results.add(decoder.createDecoder(base_decoder));
                } catch (IOException ex) {
                    // A decoder that cannot be set up is logged and left out, so the list can be
                    // shorter than the product of the two counts, or even empty.
                    Debug.log.out("DelimitedDetectorBase - unable to initialize escape decoder strategy " + decoder, ex);
                }
            }
        }

        _decoders = Collections.unmodifiableList(results);
    }

    /**
     * Looks in a fixed order: a sanitizing encoding on an encoded binary field, then a parsed
     * composite field's whole-field encoding, then the whole-URL encoder for URL fields; null
     * means values are compared as decoded.
     */
    private static SanitizingTransform lookupSanitizer(FieldFacade field) {
        final FieldData fd = field.getField();
        if (fd instanceof EncodedBinaryFieldData) {
            final InvertableTransform transform = ((EncodedBinaryFieldData) fd).getEncoding();
            if (transform instanceof SanitizingTransform) {
                return (SanitizingTransform) transform;
            }
        }
        if (fd instanceof ParsedCompositeFieldData) {
            final SanitizingTransform st = ((ParsedCompositeFieldData) fd).getWholeFieldEncoding();
            if (st != null) {
                return st;
            }
        }
        if (field instanceof UrlFieldFacade) {
            return HttpUrl.WHOLE_URL_ENCODER;
        }
        return null;
    }

    /**
     * Checks all configured decoders and possible http encoding required, then
     * returns every decoder whose result matches the field.
     * 
     * @param captured The raw value captured from the response
     * @param field The field being used to generate a dynamic parameter
     * @return the matching decoders
     */
    @SneakyThrows
    protected Collection<EncodingMatch> getMatchOptions(final byte[] captured, final BaseBinaryFieldFacade field) {
        // Each decoder contributes at most one match. A match of the sanitized decoded bytes
        // against the field value records no override, while a match of the unsanitized decoded
        // bytes against the field's encoded form records an override.
        final List<EncodingMatch> matches = new LinkedList<>();

        final SanitizingTransform field_sanitizer = lookupSanitizer(field);
        final BinaryValueFieldData fielddata = field.getField();

        for (IVariableDecoder decoder : _decoders) {
            final ByteBuffer unescaped = ByteBuffer.wrap(decoder.capture(captured, 0, captured.length));
            ByteBuffer tomatch;
            if (field_sanitizer != null) {
                tomatch = field_sanitizer.transform(unescaped);
            } else {
                tomatch = unescaped;
            }
            if (fielddata.getValue().equals(tomatch)) {
                matches.add(new EncodingMatch(decoder, false));
                continue;
            }
            if (fielddata instanceof BaseEncodedBinaryFieldData) {
                final BaseEncodedBinaryFieldData encodedfield = (BaseEncodedBinaryFieldData) fielddata;
                // The encoded form is compared with the unsanitized bytes, because it already
                // carries the field's own encoding.
                if (encodedfield.getEncodedValue().equals(unescaped)) {
                    matches.add(new EncodingMatch(decoder, true));
                }
            }
        }
        return matches;
    }

    /**
     * Checks all configured decoders and possible http encoding required, then
     * returns every decoder whose result matches the field.
     * 
     * @param captured The raw value captured from the response
     * @param field The field being used to generate a dynamic parameter
     * @return the matching decoders
     */
    @SneakyThrows
    protected Collection<EncodingMatch> getMatchOptions(final CharSequence captured, final FieldFacade field, AssignmentSource assignmentsrc) {
        // Tries up to four comparisons per decoder and stops at the first that succeeds: decoded
        // text against the field's string, sanitized bytes against a binary value, unsanitized
        // bytes against an encoded form (an override), and sanitized bytes decoded back to text
        // against the field's string.
        final List<EncodingMatch> matches = new LinkedList<>();

        final SanitizingTransform field_sanitizer = lookupSanitizer(field);
        final FieldData fielddata = field.getField();
        final String match_string = field.getStringValue();

        for (IVariableDecoder decoder : _decoders) {
            final CharSequence unescaped = decoder.toDecodedForm(CharBuffer.wrap(captured));
            if (StringUtils.sequenceEquals(match_string, unescaped)) {
                matches.add(new EncodingMatch(decoder, false));
                continue;
            }
            // Text becomes bytes through the response's content charset, so the byte comparisons
            // depend on that charset as well as on the decoder.
            final Charset charset = assignmentsrc.getResponse().getContentTextCharset();
            final ByteBuffer decoded_bytes = charset.encode(CharBuffer.wrap(unescaped));
            ByteBuffer tomatch;
            if (field_sanitizer != null) {
                tomatch = field_sanitizer.transform(decoded_bytes);
            } else {
                tomatch = decoded_bytes;
            }
            if (fielddata instanceof BinaryValueFieldData) {
                final BinaryValueFieldData binaryfield = (BinaryValueFieldData) fielddata;
                if (tomatch.equals(binaryfield.getValue())) {
                    matches.add(new EncodingMatch(decoder, false));
                    continue;
                }
                if (fielddata instanceof BaseEncodedBinaryFieldData) {
                    final BaseEncodedBinaryFieldData encodedfield = (BaseEncodedBinaryFieldData) fielddata;
                    if (encodedfield.getEncodedValue().equals(decoded_bytes)) {
                        matches.add(new EncodingMatch(decoder, true));
                        continue;
                    }
                }
            }
            if (field_sanitizer != null) {
                // Decoding back to characters covers fields whose string value is the sanitized
                // form rather than the raw bytes.
                final CharBuffer sanitized_chars = charset.decode(tomatch);
                if (StringUtils.sequenceEquals(match_string, sanitized_chars)) {
                    matches.add(new EncodingMatch(decoder, false));
                }
            }
        }
        return matches;
    }

    /**
     * Filled once by the constructor and unmodifiable; both getMatchOptions overloads iterate it
     * in priority order.
     */
    protected final List<? extends IVariableDecoder> _decoders;

    public static class EncodingMatch {
        public final IVariableDecoder _decoder;
        /**
         * True when the decoded capture equalled the field's encoded form rather than its value.
         */
        public final boolean _override_field_encoding;

        protected EncodingMatch(IVariableDecoder decoder, boolean override_field_encoding) {
            if (decoder == null) {
                throw new NullPointerException("decoder");
            }
            _decoder = decoder;
            _override_field_encoding = override_field_encoding;
        }

        @Override
        public int hashCode() {
            // By operator precedence the decoder and flag hashes are added before the sum is XORed
            // with the class-name hash; the same two fields decide equals.
            return EncodingMatch.class.getName().hashCode() ^ _decoder.hashCode() + ((Boolean) _override_field_encoding).hashCode();
        }

        @Override
        public boolean equals(Object _obj) {
            if (_obj == this) {
                return true;
            }
            if (!(_obj instanceof EncodingMatch)) {
                return false;
            }
            final EncodingMatch other = (EncodingMatch) _obj;
            if (_override_field_encoding != other._override_field_encoding) {
                return false;
            }
            if (!_decoder.equals(other._decoder)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Reads comma-separated rules from "unescape.source", each a decoder name optionally preceded
     * by a qualifier word and a space, such as "probably html, never javascript". Without that
     * property the legacy "decode.html.entities" value is looked up instead, and when neither is
     * set every escape decoder is returned in declaration order.
     */
    private static EscapeDecoder[] getDecoderSequence(Properties props) {
        final Map<EscapeDecoder, Qualifier> decoder_prefs = new EnumMap<>(EscapeDecoder.class);
        {
            final String preference = props.getProperty("unescape.source");
            if (preference == null) {
                final String htmlencoding = props.getProperty("decode.html.entities");
                if (htmlencoding != null) {
                    // return legacy value
                    final EscapeDecoder[] decoders = EscapeDecoder.HTML_ENTITY_CONVERSION_TABLE.get(htmlencoding.toUpperCase());
                    if (decoders != null) {
                        return decoders;
                    }
                    throw new IllegalArgumentException("Invalid HTML entity decoding: " + htmlencoding);
                }
                // default if no value specified by user
                return EscapeDecoder.values();
            }

            Qualifier qualifier, replaced;
            EscapeDecoder ed;
            String rule;
            int sep;
            for (final StringTokenizer rules = new StringTokenizer(preference, ","); rules.hasMoreTokens();) {
                rule = rules.nextToken().trim();
                qualifier = Qualifier.ONLY;
                if ((sep = rule.indexOf(' ')) >= 0) {
                    // Words are upper-cased before lookup, so an unknown qualifier or decoder
                    // throws IllegalArgumentException from Enum.valueOf, and the mixed-case
                    // Unspecified can come only from the default added below.
                    qualifier = Enum.valueOf(Qualifier.class, rule.substring(0, sep).toUpperCase());
                    rule = rule.substring(sep + 1).trim();
                }
                // Repeating a decoder with the same qualifier is tolerated, but "maybe html,
                // probably html" throws.
                replaced = decoder_prefs.put(ed = Enum.valueOf(EscapeDecoder.class, rule.toUpperCase()), qualifier);
                if ((replaced != null) && (replaced != qualifier)) {
                    throw new IllegalArgumentException("Duplicate entry for " + ed);
                }
            }
            // NONE is added at a middle priority unless the rules mention it or use ONLY, so
            // "probably html" yields HTML as PROBABLY and NONE as Unspecified. A "never none" rule
            // counts as mentioning NONE, so it suppresses this default.
            if (!decoder_prefs.containsKey(EscapeDecoder.NONE) && !decoder_prefs.containsValue(Qualifier.ONLY)) {
                decoder_prefs.put(EscapeDecoder.NONE, Qualifier.Unspecified);
            }
            // NEVER entries are dropped only after the default has been decided.
            decoder_prefs.values().removeAll(Collections.singleton(Qualifier.NEVER));
            // An ONLY rule must be the single remaining entry, so "only html, maybe javascript"
            // throws.
            if (decoder_prefs.containsValue(Qualifier.ONLY) && (decoder_prefs.size() != 1)) {
                throw new IllegalArgumentException("Multiple decoders specified with only one allowed");
            }
        }

        // Key order follows enum declaration, and the stable object sort keeps that order among
        // equal qualifiers.
        final EscapeDecoder[] decoders = decoder_prefs.keySet().toArray(new EscapeDecoder[decoder_prefs.size()]);
        Arrays.sort(decoders, new Comparator<EscapeDecoder>() {

            public int compare(EscapeDecoder o1, EscapeDecoder o2) {
                // Ranks by qualifier declaration order, so "probably html" returns [HTML, NONE]
                // and "maybe html" returns [NONE, HTML].
                return decoder_prefs.get(o1).compareTo(decoder_prefs.get(o2));
            }
        });
        return decoders;
    }

    /**
     * Declaration order is the priority order used by the sort, highest first.
     */
    enum Qualifier {
        ONLY, PROBABLY, Unspecified, MAYBE, NEVER
    }

    /**
     * Preference for which decoders to prioritize, and examine
     */
    public enum EscapeDecoder {
        /**
         * Overrides createDecoder to hand back the base unchanged, so no extra decoding stage is
         * added.
         */
        NONE {
            @Override
            public IVariableDecoder createDecoder(IVariableDecoder base) {
                return base;
            }

            public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder base) {
                return base;
            }
        },
        HTML {
            public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder base) throws IOException {
                return EntityDecoder.getHtmlEntityDecoder(base);
            }
        },
        JAVASCRIPT {
            public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder base) {
                return new JavascriptDecoder(base);
            }
        };

        /**
         * A multi-pass base is wrapped directly; any other base is combined in a
         * MultiStageBufferedVariableDecoder with this escape decoder applied over the null
         * decoder.
         */
        public IVariableDecoder createDecoder(IVariableDecoder base) throws IOException {
            if (base instanceof IMultiPassVariableDecoder) {
                return wrapDecoder((IMultiPassVariableDecoder) base);
            }
            return new MultiStageBufferedVariableDecoder(wrapDecoder(IVariableDecoder.NULL_DECODER), base);
        }

        public abstract IVariableDecoder wrapDecoder(IMultiPassVariableDecoder Base) throws IOException;

        /**
         * Keys are upper-case because the legacy property value is upper-cased before lookup, so
         * "if_necessary" gives [NONE, HTML].
         */
        public static final Map<String, EscapeDecoder[]> HTML_ENTITY_CONVERSION_TABLE = new HashMap<>(5);
        static {
            HTML_ENTITY_CONVERSION_TABLE.put("IF_NECESSARY", new EscapeDecoder[] { NONE, HTML });
            HTML_ENTITY_CONVERSION_TABLE.put("UNLESS_INCOMPATIBLE", new EscapeDecoder[] { HTML, NONE });
            HTML_ENTITY_CONVERSION_TABLE.put("ALWAYS", new EscapeDecoder[] { HTML });
            HTML_ENTITY_CONVERSION_TABLE.put("NEVER", new EscapeDecoder[] { NONE });
        }
    }
}

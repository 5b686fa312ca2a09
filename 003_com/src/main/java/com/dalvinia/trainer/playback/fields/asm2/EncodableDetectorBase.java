/*
 * Builds the ordered list of decoders that delimited detectors use to capture values which may be
 * escaped. Properties choose which escape decoders are used and in what order, and whether URL
 * encoding is required. Each escape decoder is paired with each URL-level sub decoder.
 * toExtractorDecoder then turns whichever decoder matched into the one used for extraction,
 * applying any required encoding.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Base assignment detection for detectors that try to find field values that are
 * possibly encoded with escape schemes.
 */
public abstract class EncodableDetectorBase extends CustomDetectorBase
{
    protected final URLEncoder _encoding_required;
    protected final List<? extends IVariableDecoder> _decoders;

    public EncodableDetectorBase(final Properties properties) {
        super(properties);
        // Absent or "false" means no required encoding. "FORM" or "true" means form encoding, and
        // "URL" means URL encoding. A value starting with "!" builds an encoder from the text
        // after it, and anything else is rejected.
        final String encoding_required = properties.getProperty("encoding.required");
        if(encoding_required == null || "false".equalsIgnoreCase(encoding_required)) {
            _encoding_required = null;
        } else if("FORM".equalsIgnoreCase(encoding_required) || "true".equalsIgnoreCase(encoding_required)) {
            _encoding_required = URLEncoder.FORM_URL_ENCODER;
        } else if("URL".equalsIgnoreCase(encoding_required)) {
            _encoding_required = URLEncoder.URL_ENCODER;
        } else if(encoding_required.startsWith("!")) {
            _encoding_required = new URLEncoder(encoding_required.substring(1));
        } else {
            throw new IllegalArgumentException("Invalid encoding requirement: " + encoding_required);
        }

        final EscapeDecoder escape_decode_order[] = getDecoderSequence(properties);

        // The null decoder always comes first. Without a required encoding, form and (when it
        // differs) URL decoding follow; otherwise only the required encoder follows. With all
        // three escape decoders and no requirement this gives nine decoders, with NONE paired with
        // null, form and URL first.
        final List<IMultiPassVariableDecoder> subcharset_decoders = new ArrayList<IMultiPassVariableDecoder>(3);
        subcharset_decoders.add(IVariableDecoder.NULL_DECODER);
        if(_encoding_required == null) {
            subcharset_decoders.add(URLEncoder.FORM_URL_ENCODER);
            if(!URLEncoder.FORM_URL_ENCODER.equals(URLEncoder.URL_ENCODER)) {
                subcharset_decoders.add(URLEncoder.URL_ENCODER);
            }
        } else {
            subcharset_decoders.add(_encoding_required);
        }

        final List<IVariableDecoder> decoders = new ArrayList<IVariableDecoder>(escape_decode_order.length * subcharset_decoders.size());
        for(final EscapeDecoder escape_decoder : escape_decode_order) {
            for(final IMultiPassVariableDecoder subcharset_decoder : subcharset_decoders) {
                // A decoder whose creation throws IOException is logged and left out, so the list
                // can be shorter than the product of the two sizes.
                try {
                    decoders.add(escape_decoder.createDecoder(subcharset_decoder));
                } catch (IOException e) {
                    Debug.log.out(DelimitedDetectorBase.class.getSimpleName() + " - unable to initialize escape decoder strategy " + escape_decoder,e);
                }
            }
        }

        _decoders = Collections.unmodifiableList(decoders);
    }

    protected IVariableDecoder toExtractorDecoder(final IVariableDecoder decoder) {
        // Only decoders from this detector's own list are accepted. With no required encoding the
        // matching decoder is returned unchanged.
        if(!_decoders.contains(decoder)) {
            throw new IllegalArgumentException("Unrecognized decoder");
        } else if(_encoding_required == null) {
            return decoder;
        } else if(decoder instanceof IChainedDecoder) {
            // A chained decoder keeps its escape layer but has its inner decoder replaced by the
            // required encoding. Any other decoder is replaced by the required encoder itself.
            return ((IChainedDecoder)decoder).replaceSubDecoder(_encoding_required);
        } else {
            assert _encoding_required.equals(decoder) || decoder == IVariableDecoder.NULL_DECODER;
            return _encoding_required;
        }
    }

    private static EscapeDecoder[] getDecoderSequence(final Properties properties) {
        final EnumMap<EscapeDecoder,Qualifier> decoder_prefs = new EnumMap<EscapeDecoder, Qualifier>(EscapeDecoder.class);

        final String unescape_sources = properties.getProperty("unescape.source");
        // "unescape.source" takes precedence over "decode.html.entities"; with neither set, every
        // EscapeDecoder is used in declaration order.
        if(unescape_sources == null) {
            final String decode_html_entity = properties.getProperty("decode.html.entities");
            if(decode_html_entity != null) {
                // The value is upper-cased and looked up in the conversion table; an unknown name
                // is rejected.
                final EscapeDecoder decoder_order[] = EscapeDecoder.HTML_ENTITY_CONVERSION_TABLE.get(decode_html_entity.toUpperCase());
                if(decoder_order == null) {
                    throw new IllegalArgumentException("Invalid HTML entity decoding: " + decode_html_entity);
                }
                return decoder_order;
            } else {
                return EscapeDecoder.values();
            }
        } else {
            // Entries are comma-separated, each either "DECODER" or "QUALIFIER DECODER", such as
            // "probably html, never javascript". An entry with no qualifier is ONLY, and unknown
            // names make Enum.valueOf throw.
            final StringTokenizer source_name_strings = new StringTokenizer(unescape_sources, ",");
            while(source_name_strings.hasMoreTokens()) {
                final String combined_decoder_qualifier = source_name_strings.nextToken().trim();
                String decoder_name = combined_decoder_qualifier;
                Qualifier qualifier = Qualifier.ONLY;

                final int divider_index = combined_decoder_qualifier.indexOf(' ');
                if(divider_index >= 0) {
                    qualifier = Enum.valueOf(Qualifier.class,combined_decoder_qualifier.substring(0,divider_index).toUpperCase());
                    decoder_name = combined_decoder_qualifier.substring(divider_index + 1).trim();
                }

                final EscapeDecoder decoder = Enum.valueOf(EscapeDecoder.class, decoder_name.toUpperCase());
                final Qualifier prev = decoder_prefs.put(decoder,qualifier);
                // Repeating a decoder with the same qualifier is tolerated; giving it a different
                // qualifier is rejected.
                if(prev != null && prev != qualifier) {
                    throw new IllegalArgumentException("Duplicate entry for " + decoder);
                }
            }

            if(!decoder_prefs.containsKey(EscapeDecoder.NONE) && !decoder_prefs.containsValue(Qualifier.ONLY)) {
                // if an exclusive decoder is specified, don't save a spot for the raw source
                // (because it won't be used); the only exception is explicit instructions
                decoder_prefs.put(EscapeDecoder.NONE, Qualifier.Unspecified);
            }

            // NEVER entries are removed only after the NONE check, so "never none, html" keeps
            // NONE out and returns just HTML.
            decoder_prefs.values().removeAll(Collections.singleton(Qualifier.NEVER));
            // A single ONLY entry must stand alone, so "html, javascript" (both ONLY) fails here.
            if(decoder_prefs.containsValue(Qualifier.ONLY) && decoder_prefs.size() != 1) {
                throw new IllegalArgumentException("Multiple decoders specified with only one allowed");
            }

            final EscapeDecoder decoders[] = decoder_prefs.keySet().toArray(new EscapeDecoder[decoder_prefs.size()]);
            // Sorts by qualifier in declaration order. The object sort is stable, so ties keep
            // enum order: "probably html" gives HTML (PROBABLY) before the added NONE
            // (Unspecified).
            Arrays.sort(decoders,new Comparator<EscapeDecoder>() {
                @Override
                public int compare(final EscapeDecoder o1, final EscapeDecoder o2) {
                    return decoder_prefs.get(o1).compareTo(decoder_prefs.get(o2));
                }
            });
            return decoders;
        }
    }

    // listed in order of recommended priority
    public enum EscapeDecoder {
        /**
         * Returns the sub decoder as is, so there is no escape layer.
         */
        NONE {
            @Override
            public IVariableDecoder createDecoder(final IMultiPassVariableDecoder default_decoder) {
                return default_decoder;
            }
        },
        HTML {
            @Override
            public IVariableDecoder createDecoder(final IMultiPassVariableDecoder default_decoder) throws IOException {
                // Wraps the sub decoder with HTML entity decoding; creating it may throw
                // IOException, which the constructor logs.
                return EntityDecoder.getHtmlEntityDecoder(default_decoder);
            }
        },
        JAVASCRIPT {
            @Override
            public IVariableDecoder createDecoder(final IMultiPassVariableDecoder default_decoder) {
                return new JavascriptDecoder(default_decoder);
            }
        };

        /**
         * Maps each "decode.html.entities" setting to a decoder order; IF_NECESSARY tries the raw
         * text first, UNLESS_INCOMPATIBLE tries entity decoding first.
         */
        public static final Map<String,EscapeDecoder[]> HTML_ENTITY_CONVERSION_TABLE = new HashMap<String,EscapeDecoder[]>(5);

        static {
            HTML_ENTITY_CONVERSION_TABLE.put("IF_NECESSARY",new EscapeDecoder[] { NONE, HTML });
            HTML_ENTITY_CONVERSION_TABLE.put("UNLESS_INCOMPATIBLE", new EscapeDecoder[]{ HTML, NONE });
            HTML_ENTITY_CONVERSION_TABLE.put("ALWAYS", new EscapeDecoder[]{ HTML });
            HTML_ENTITY_CONVERSION_TABLE.put("NEVER", new EscapeDecoder[]{ NONE });
        }

        public abstract IVariableDecoder createDecoder(final IMultiPassVariableDecoder default_decoder) throws IOException;
    }

    /**
     * Declaration order is the priority used when sorting; NEVER entries are dropped before
     * sorting.
     */
    enum Qualifier {
        ONLY,
        PROBABLY,
        Unspecified,
        MAYBE,
        NEVER
    }
}

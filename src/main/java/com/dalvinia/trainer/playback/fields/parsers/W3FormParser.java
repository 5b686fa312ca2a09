/*
 * Accepts bodies whose Content-Type base value equals application/x-www-form-urlencoded in any
 * letter case. It splits them in a single pass into a list of FormField entries separated by '&',
 * with form URL encoding for leaves. While scanning it tracks where the current segment starts and
 * where its first '=' is. addField then records each segment as a name/value pair when it holds
 * '=', or as a plain field otherwise.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;

/**
 * The W3 form parser parses application/x-www-form-urlencoded entities.  These entities can be decomposed easily.
 * <p>This parser relies on the HTTP header parser to mark fields that are <code>application/x-www-form-urlencoded</code>
 */
public class W3FormParser implements BinaryParser {

    @Override
    public boolean shouldParse(BaseBinaryFieldFacade field) {
        if (!(field instanceof HeaderTaggedFieldFacade)) {
            return false;
        }
        HeaderSet headers = ((HeaderTaggedFieldFacade)field).getHeaders();
        if (headers == null) {
            return false;
        }
        HeaderValueAttributesMap attributes  = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
        if (attributes == null) {
            return false;
        }
        
        String content_type = attributes.getBaseValue();
        // equalsIgnoreCase returns false for a null base value, so a header without a base value
        // is rejected.
        return "application/x-www-form-urlencoded".equalsIgnoreCase(content_type);
    }

    @Override
    public ParsedBinaryFieldData parse(BinaryValueFieldData host) throws ParsingException {
        
        ListFieldFactory factory = new ListFieldFactory(host, new String(new byte[] {'&'}));
        factory.addType(FieldType.FormField);
        factory.setLeafEncoding(URLEncoder.FORM_URL_ENCODER);
        
        // start, nvp and end below are positions within this buffer, with the first segment
        // starting at 0.
        ByteBuffer value = host.getSliceOfValue();
        
        // An empty body adds no entries, and createField still returns the empty list.
        if (value.hasRemaining()) {
            int start = 0;
            int nvp = -1;
            do {
                byte the_byte = value.get();
                switch (the_byte) {
                case '&':
                    // The position is already past the '&', so the segment ends at next - 1. For
                    // "a=1&b", '&' sits at 3, giving segment [0,3), and the next one starts at 4.
                    int next = value.position();
                    addField(factory, start, nvp, next - 1);
                    start = next;
                    nvp = -1;
                    break;
                case '=':
                    // Only the first '=' splits a segment, so "a=b=c" gives name "a" and value
                    // "b=c".
                    if (nvp < 0) {
                        nvp = value.position() - 1;
                    }
                    break;
                default:
                    break;
                }
            } while (value.hasRemaining());
            // The last segment ends at the limit. A trailing '&' as in "a=1&" adds an empty plain
            // field at 4.
            addField(factory, start, nvp, value.limit());
        }
        
        return factory.createField();
    }

    /**
     * Adds the field between start and end, as a name/value pair if an '=' was found at nvp.
     */
    private static void addField(ListFieldFactory factory, int start, int nvp, int end) {
        // Name and value offsets are relative to the pair's start. For "bc=22" at start 4, nvp 6
        // and end 9, the name is (0,2) and the value is (3,2).
        if (nvp >= 0) {
            NameValueFieldFactory nvf = factory.startNameValuePair(start, end - start);
            nvf.setName(0, nvp - start);
            int val_start = nvp + 1;
            nvf.setValue(val_start - start, end - val_start);
            nvf.createField();
        } else {
            // A segment with no '=', such as "flag", becomes one plain field.
            factory.addField(start, end - start);
        }
    }
    
    @Override
    public String getName() {
        return TextFactory.getText("Parser.W3Form.name");
    }

    @Override
    public FieldFacadeRelativeUID getIdentity() {
        return new FieldFacadeRelativeUID("W3Form");
    }

    @Override
    public ParserConfiguration getConfiguration() {
        // This parser has no settings, so it returns no configuration.
        return null;
    }

    /**
     * The parser holds no state, so one shared instance can serve all parses.
     */
    public static final W3FormParser INSTANCE = new W3FormParser();

}

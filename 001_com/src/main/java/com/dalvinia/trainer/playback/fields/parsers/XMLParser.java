/*
 * Decides whether a binary field holds XML, either from its Content-Type header or, if configured,
 * by sniffing the leading bytes of form-field values. It then walks the bytes with a
 * RecursiveFieldFactory cursor and builds nested fields. Each element becomes a pair with a Name
 * leaf, an optional Attributes list and a Value list of its children. Text and attribute values
 * are HTML entity encoded, and CDATA bodies become plain leaves. Close tags and tags starting with
 * '?' or '!' are scanned past and dropped. Every begin on the factory is paired with an end or
 * disregard in a finally block, so nesting stays balanced when a ParsingException propagates.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityEncodingTransform;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.RecursiveFieldFactory;

import java.nio.ByteBuffer;

/**
 * The XML parser parses XML fields into constituent parts. It parses LEAF text, tag names, and attribute names and values.
 * 
 */
public class XMLParser implements BinaryParser {

    private final char BEGIN_TAG = '<';
    private final char END_TAG = '>';
    private final char CLOSE_TAG = '/';
    private final String IRRELEVANT_TAGS = "?!";
    private final char NAME_VALUE_DELIMITER = '=';
    private final String WHITESPACE = " \t\r\n\f";
    private final String QUOTES = "\"'";
    /**
     * Any of these bytes ends a tag or attribute name read by parseThingie.
     */
    private final String SPECIAL = "<>=\"' \t\r\n\f\"'/";
    private final String CDATA = "<![CDATA[";
    private final String END_CDATA = "]]>";
    /**
     * Holds only constant fields, so one shared instance serves all parses.
     */
    public static XMLParser INSTANCE = new XMLParser();

    private XMLParser() {
        super();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvinia.trainer.playback.fields.parsers.Parser#getName()
     */
    @Override
    public String getName() {
        return TextFactory.getText("Parser.XML.name"); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvinia.trainer.playback.fields.parsers.Parser#getIdentity()
     */
    @Override
    public FieldFacadeRelativeUID getIdentity() {
        return new FieldFacadeRelativeUID("XML"); //$NON-NLS-1$
    }

    /**
     * Verifies that the field is an XML field.  This method only looks at the headers of 
     * the field.
     */
    public boolean isHeaderTaggedXML(BaseBinaryFieldFacade field) {
    	
    	// Header-based XML detection can be switched off as a whole through system properties.
    	if (!SystemProperties.getInstance().getShouldParseXML()) {
    		return false;
    	}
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
        
        // A null base value counts as not XML, and the whole value must match the XML content-type
        // pattern.
        return attributes.getBaseValue() != null
                && HttpConstants.CONTENT_TYPES_XML.matcher(attributes.getBaseValue()).matches();
    }
    
   /**
     * This method tries to determine whether a field might contain XML without looking at any of the headers
     * attached to the field. As such, there is a  chance that we could guess wrong and create a garbage parse
     * because of wrong assumptions so it is only triggered by configuration.
     */
    public boolean looksLikeItMightBeXML(BaseBinaryFieldFacade field) {
    	
    	if (!SystemProperties.getInstance().getShouldParseXMLInFormFields()) {
    		return false;
    	}
        // Only a form field, or a field whose direct parent is a form field, is sniffed.
        if (!(field.isType(FieldType.FormField))) {
        	if (field.getParent() == null || !(field.getParent().isType(FieldType.FormField))) {
        		return false;
        	}
        }
    	
    	ByteBuffer value_buffer = field.getField().getValue();
    	// The 200-byte limit below is counted from here, so leading whitespace and the '<' count
    	// toward it.
    	int starting_position = value_buffer.position();
    	// Look for open angle bracket. If we encounter anything that isn't whitespace before that, return false.
    	while (value_buffer.hasRemaining()) {
    		byte the_byte = value_buffer.get();
    		if (the_byte == 0x3C) { // 0x3C is '<' in unicode.
    			break;
    		}
    		// The byte is widened to int, so bytes of 0x80 and above are negative, never found,
    		// and return false. For example "  <a>" passes this loop, while "x<a>" returns false
    		// at once.
    		if (" \t\r\n\f".indexOf(the_byte) < 0) { // Whitespace
    			return false;
    		}
    	}
    	// Now look for close angle bracket. If we encounter another open angle bracket before that, return false.
    	// If there are 200 bytes without a close angle bracket, return false.
    	while (value_buffer.hasRemaining()) {
    		byte the_byte = value_buffer.get();
    		if (the_byte == 0x3E) { // 0x3E is '>' in unicode.
    			return true;
    		}
    		if (the_byte == 0x3C) { // another '<', we have no closing '>'. We're not XML.
    			return false;
    		}
    		// For example "<a" followed by 300 letters returns false once the position passes 200
    		// bytes from the start.
    		if ((value_buffer.position() - starting_position) > 200) { // more than 200 bytes and no closing tag, bail.
    			return false;
    		}
    	}
    	// The value ended before a '>' was found; an empty or all-whitespace value also ends here.
    	return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldParse(BaseBinaryFieldFacade field) {
    	// The header check runs first; sniffing happens only when it fails.
    	return isHeaderTaggedXML(field) || looksLikeItMightBeXML(field);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParsedBinaryFieldData parse(BinaryValueFieldData host) throws ParsingException {
        RecursiveFieldFactory factory = new RecursiveFieldFactory(host.getValue(), FieldType.XML);

        // An empty value is rejected before any list is opened, so no unbalanced begin is left
        // behind.
        if (!factory.hasRemaining()) {
            throw new ParsingException("Nothing to parse."); //$NON-NLS-1$
        }

        try {
            // The outer list holds every top-level node; the finally block closes it even on
            // error.
            factory.beginList(true, null);
            eatCharacters(WHITESPACE, factory);
            // After leading whitespace the first byte must be '<', so values that are only text
            // are rejected.
            if (factory.value() != BEGIN_TAG) {
                throw new ParsingException("XMLParser: Not XML"); //$NON-NLS-1$
            }

            // Top-level text, elements and declarations are parsed one after another until input
            // ends.
            while (factory.hasRemaining()) {
                eatCharacters(WHITESPACE, factory);
                parseRoot(factory);
            }
        } finally {
            factory.endVerifyingProgress(true);
        }

        return factory.result();
    }

    /**
     * CLOSED lets parseInterior stop at a close tag. IRRELEVANT marks text, declarations and end
     * of input. COMPLETE marks a finished element or CDATA section.
     */
    private static enum TagResult {
        CLOSED,
        IRRELEVANT,
        COMPLETE
    }

    private TagResult parseRoot(RecursiveFieldFactory factory) throws ParsingException {
        if (!factory.hasRemaining()) {
            return TagResult.IRRELEVANT;
        }

        // CDATA is tested before '<' because "<![CDATA[" also begins with '<' and would otherwise
        // reach parseTag.
        if (factory.match(CDATA)) {
            return parseCDATA(factory);
        } else if (factory.value() == BEGIN_TAG) {
            return parseTag(factory);
        } else {
            parseText(factory);
            return TagResult.IRRELEVANT;
        }
    }

    private TagResult parseTag(RecursiveFieldFactory factory) throws ParsingException {

        // Set for close tags and '?'/'!' tags so the finally block discards their node instead of
        // keeping it.
        boolean should_disregard_tag_node = false;
        try {
            factory.beginNameValueAttributePair(true);
            byte first = factory.advance();
            if (first == CLOSE_TAG) {
                should_disregard_tag_node = true;
                parseCloseTag(factory);
                return TagResult.CLOSED;
            } else if (IRRELEVANT_TAGS.indexOf(first) >= 0) {
                should_disregard_tag_node = true;
                // Declarations and comments are not parsed inside; everything up to and including
                // the first '>' is skipped.
                factory.advance(); // don't recurse, just scan to the end of the tag
                while (factory.hasRemaining() && factory.value() != END_TAG) {
                    factory.advance();
                }
                if (factory.hasRemaining() && factory.value() == END_TAG) {
                    factory.advance();
                }
                return TagResult.IRRELEVANT;
            }
            eatCharacters(WHITESPACE, factory);
            parseThingie(factory, FieldType.Name);
            eatCharacters(WHITESPACE, factory);
            parseAttributeList(factory);
            // Self-closing tag such as "<br/>": skip to past '>' and add no Value child list.
            if (factory.value() == CLOSE_TAG) {
                while (factory.hasRemaining() && factory.value() != END_TAG) {
                    factory.advance();
                }
                if (factory.hasRemaining() && factory.value() == END_TAG) {
                    factory.advance();
                }
                return TagResult.COMPLETE;
            }
            if (factory.hasRemaining() && factory.value() == END_TAG) {
                factory.advance();
            }
            // The children run until a close tag returns CLOSED. For "<a x='1'>hi</a>", "hi" is a
            // text leaf and "</a>" ends the loop.
            parseInterior(factory, FieldType.Value);
            return TagResult.COMPLETE;
        } finally {
            if (should_disregard_tag_node) {
                factory.disregard();
            } else {
                factory.endVerifyingProgress(false);
            }
        }
    }

    /**
     * The close tag's name is never compared with the open tag, so any close tag ends the
     * innermost open element.
     */
    private void parseCloseTag(RecursiveFieldFactory factory) throws ParsingException {
        while (factory.hasRemaining() && factory.value() != END_TAG) {
            factory.advance();
        }
        if (factory.hasRemaining() && factory.value() == END_TAG) {
            factory.advance();
        }
    }

    private void parseAttributeList(RecursiveFieldFactory factory) throws ParsingException {
        eatCharacters(WHITESPACE, factory);
        // Returning before beginList means a tag with no attributes gets no empty Attributes list.
        if (factory.value() == END_TAG || factory.value() == CLOSE_TAG) {
            return;
        }

        try {
            // Attributes form a list joined by a space.
            factory.beginList(true, " "); //$NON-NLS-1$
            factory.annotate(FieldType.Attributes);
            while (factory.hasRemaining() && factory.value() != END_TAG && factory.value() != CLOSE_TAG) {
                parseAttribute(factory);
            }
        } finally {
            factory.endVerifyingProgress(false);
        }
    }

    private void parseAttribute(RecursiveFieldFactory factory) throws ParsingException {
        eatCharacters(WHITESPACE, factory);
        factory.beginNameValuePair(true);
        parseThingie(factory, FieldType.Name);
        eatCharacters(WHITESPACE, factory);
        // The '=' is optional, but a quoted value must follow, so "<a x=1>" throws from
        // parseQuotedString.
        if (factory.value() == NAME_VALUE_DELIMITER) {
            factory.advance();
        }
        eatCharacters(WHITESPACE, factory);
        parseQuotedString(factory);
        factory.endVerifyingProgress(false);
        eatCharacters(WHITESPACE, factory);
    }

    /**
     * Each child is parsed through parseRoot, so text, CDATA and nested elements can appear at any
     * depth.
     */
    private void parseInterior(RecursiveFieldFactory factory, FieldType type) throws ParsingException {
        try {
            factory.beginList(true, null);
            factory.annotate(FieldType.Value);
            while (factory.hasRemaining()) {
                if (parseRoot(factory) == TagResult.CLOSED) {
                    break;
                }
            }
        } finally {
            // endAndCompact closes the children list even when a child throws.
            factory.endAndCompact();
        }
    }

    private void parseText(RecursiveFieldFactory factory) throws ParsingException {
        try {
            // Text runs up to the next '<' or the end of input, and is entity-encoded.
            factory.begin(true, EntityEncodingTransform.HTML_ENCODE);
            while (factory.hasRemaining() && factory.value() != BEGIN_TAG) {
                factory.advance();
            }
        } finally {
            factory.end(false);
        }
    }

    private void parseThingie(RecursiveFieldFactory factory, FieldType type) throws ParsingException {
        try {
            factory.begin(true);
            factory.annotate(type);
            // Reads a name token up to the first SPECIAL byte or the end of input.
            while (SPECIAL.indexOf(factory.value()) < 0 && factory.hasRemaining()) {
                factory.advance();
            }
        } finally {
            factory.endVerifyingProgress(false);
        }
    }

    private void parseQuotedString(RecursiveFieldFactory factory) throws ParsingException {
        // The opening quote is kept so only the same kind of quote ends the value; in "a'b"
        // wrapped in double quotes the apostrophe stays part of the value.
        byte begin_quote = factory.value();
        if (QUOTES.indexOf(begin_quote) < 0) {
            throw new ParsingException("XMLParser: began parsing a quoted string, but not on a quotation mark"); //$NON-NLS-1$
        }
        try {
            factory.begin(false, EntityEncodingTransform.HTML_ENCODE);
            factory.advance();
            while (factory.hasRemaining() && factory.value() != begin_quote) {
                factory.advance();
            }
        } finally {
            factory.end(false);
            // The closing quote is consumed after the leaf ends. An unterminated value runs to the
            // end of input.
            if (factory.hasRemaining()) {
                factory.advance();
            }
        }
    }

    private TagResult parseCDATA(RecursiveFieldFactory factory) throws ParsingException {
        // Skips the nine bytes of "<![CDATA[" so the leaf starts at the body.
        for (int i = 0; i < CDATA.length() && factory.hasRemaining(); i++) {
            factory.advance(); // eat sequence
        }
        try {
            factory.begin(true);
            // An unterminated CDATA body runs to the end of input.
            while (factory.hasRemaining() && !factory.match(END_CDATA)) {
                factory.advance();
            }
            return TagResult.COMPLETE;
        } finally {
            factory.end(false);
            // Consumes the three-byte "]]>" after the leaf is closed, even if the body loop threw.
            for (int i = 0; i < END_CDATA.length() && factory.hasRemaining(); i++) {
                factory.advance(); // eat sequence
            }
        }
    }

    private void eatCharacters(String s, RecursiveFieldFactory factory) {
        // Advances while the current byte appears in s; the caller passes WHITESPACE.
        while (s.indexOf(factory.value()) >= 0 && factory.hasRemaining()) {
            factory.advance();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvinia.trainer.playback.fields.parsers.Parser#getConfiguration()
     */
    @Override
    public ParserConfiguration getConfiguration() {
        // This parser has no settings, so it has no configuration object.
        return null;
    }

}

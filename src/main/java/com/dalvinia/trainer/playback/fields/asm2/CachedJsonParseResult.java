package com.dalvinia.trainer.playback.fields.asm2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses JSON content with Jackson and indexes its leaf values by their text,
 * so that it can be quickly found whether a value appears and where
 * in the JSON body.
 */
class CachedJsonParseResult {

    /// Strictly parses a complete JSON document; its keys are quoted.
    CachedJsonParseResult(String json_content) {

        // Null or empty content leaves the result invalid, with an empty index.
        if (json_content==null || json_content.isEmpty()) {
            return;
        }
        try {
            // The strict mapper rejects single quotes, unquoted names, comments and trailing
            // commas. _valid is only set once the whole document has been walked.
            JsonNode root = OBJECT_MAPPER.readTree(json_content);
            Map<String, Integer> key_occurrence_counts = new HashMap<>();  // Track match_occurrence per key
            // Strict JSON keys are always quoted, hence true.
            walkNode(root, key_occurrence_counts, true);
            _valid = true;
        } catch (Exception e) {
            // parse failure: result stays invalid and empty
        }
    }
    /// Leniently parses a list of JSON fragments; only done when permissive is set.
    CachedJsonParseResult(List<String> json_fragments, boolean permissive) {

        // Without permissive the list is ignored and the result stays invalid.
        if (json_fragments==null || json_fragments.isEmpty() || !permissive) {
            return;
        }
        // One counter map spans all fragments, so matchOccurrence numbers a key's values across
        // the whole list in order, not per fragment.
        Map<String, Integer> key_occurrence_counts = new HashMap<>();  // Track match_occurrence per key
        for (String fragment : json_fragments) {
            if (fragment == null || fragment.isEmpty()) continue; // there is no point in attempting jackson parsing on empty or null fragments
            try {
                // Trailing commas are stripped first because this mapper does not enable them.
                JsonNode root = PERMISSIVE_MAPPER.readTree(stripTrailingCommas(fragment));
                if (root == null) continue;
                // false is passed for every fragment, whatever quoting the key actually had.
                walkNode(root, key_occurrence_counts, false);
                // The result becomes valid as soon as any one fragment parses; failed fragments
                // add nothing.
                _valid = true;
            } catch (Exception e) {
                // Fragments which are not valid JSON are skipped.
            }
        }
    }


    /**
     * Lookup is by leaf value text, not by JSON key. A miss returns an immutable empty list.
     */
    List<JsonValueLocation> getLocations(String key_json_quoted_string) {
        List<JsonValueLocation> result = _value_index.get(key_json_quoted_string);
        return (result!=null) ? result : Collections.emptyList();
    }
    boolean isValid() {
        return _valid;
    }

/**
 * Only object members with scalar values get indexed. Scalars directly inside arrays, a scalar
 * root and JSON null members never are. Keys are counted document-wide, so "id" at different
 * depths shares one counter.
 */
private void walkNode(JsonNode node, Map<String, Integer> keyOccurrenceCounts, boolean keyWasQuoted) {


                if (node.isObject()) {
                    Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        String key = entry.getKey();
                        JsonNode child = entry.getValue();
                        if (child.isValueNode() && !child.isNull()) {
                            indexValue(key, child, keyOccurrenceCounts, keyWasQuoted);
                        } else {
                            // Nested object/array — continue walking but don't index the key itself
                            // since we only care about leaf values
                            walkNode(child, keyOccurrenceCounts, keyWasQuoted);
                        }
                    }
                } else if (node.isArray()) {
                    for (int i = 0; i < node.size(); i++) {
                        walkNode(node.get(i), keyOccurrenceCounts, keyWasQuoted);
                    }
                }

}

    private void indexValue(String key, JsonNode valueNode, Map<String, Integer> keyOccurrenceCounts, boolean keyWasQuoted) {

        // Determine value representation
        String valueStr;
        boolean isStringValue;
        if (valueNode.isTextual()) {
            valueStr = valueNode.textValue();
            isStringValue = true;
        } else if (valueNode.isNumber()) {
            // Numbers are indexed by Jackson's text rendering, which need not match the original
            // digits.
            valueStr = valueNode.asText();
            isStringValue = false;
        } else if (valueNode.isBoolean()) {
            valueStr = valueNode.asText();
            isStringValue = false;
        } else {
            return;  // skip null, binary, etc.
        }

        // Bounds are inclusive: "abc" (3 chars) is skipped, while "abcd" and a 1024-char value are
        // kept.
        if (valueStr.length() < MIN_VALUE_LENGTH || valueStr.length() > MAX_VALUE_LENGTH) {
            return;
        }

        // Skip noise values
        if (SKIP_VALUES.contains(valueStr)) {
            // The check is on text, so booleans are never indexed, and neither is a JSON string
            // such as "true" or "null".
            return;
        }

        // Compute match_occurrence: increment count for this key
        Integer count = keyOccurrenceCounts.get(key);
        // Only values that passed the filters above advance the count. For example,
        // [{"id":"ab"},{"id":"abcd"}] gives the second value occurrence 1.
        int occurrence = (count == null) ? 1 : (count + 1);
        keyOccurrenceCounts.put(key, occurrence);

        JsonValueLocation location = new JsonValueLocation(key, valueStr, occurrence, isStringValue, keyWasQuoted);

        // Always index by value for leaf matching (HashMap: O(1) lookup and insertion)
        List<JsonValueLocation> locations = _value_index.get(valueStr);
        if (locations == null) {
            locations = new ArrayList<>();
            _value_index.put(valueStr, locations);
        }
        locations.add(location);
    }

    /**
     * Strips commas that are directly followed (past whitespace) by a closing brace or bracket.
     * Respects single- and double-quoted string boundaries.
     */
    private static String stripTrailingCommas(String fragment) {
        StringBuilder out = new StringBuilder( fragment.length());  // output matches the fragment length because we can only lose characters stripping not add
        boolean inString = false;
        char stringDelim = '\0';
        int len = fragment.length();

        for (int i = 0; i < len; i++) {
            char c = fragment.charAt(i);

            if (inString) {
                out.append(c);
                // An escaped character is copied along with its backslash, so an escaped quote
                // does not end the string.
                if (c == '\\' && i + 1 < len) {
                    out.append(fragment.charAt(i + 1));
                    i++;
                } else if (c == stringDelim) {
                    inString = false;
                }
            } else {
                if (c == '"' || c == '\'') {
                    inString = true;
                    stringDelim = c;
                    out.append(c);
                } else if (c == ',') {
                    // Look ahead past whitespace for ] or }
                    int j = i + 1;
                    while (j < len && Character.isWhitespace(fragment.charAt(j))) {
                        j++;
                    }
                    // For example, "{a:1, }" becomes "{a:1 }". A comma inside quotes is always
                    // kept.
                    if (j < len && (fragment.charAt(j) == '}' || fragment.charAt(j) == ']')) {
                        // Drop this comma — next loop iteration copies the whitespace
                    } else {
                        out.append(c);
                    }
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    static class JsonValueLocation {
        final String key;
        final String value;
        final int matchOccurrence;  // 1-based occurrence of this key
        final boolean isStringValue;  // true if originally a JSON string (quoted); false if number/bool
        final boolean keyWasQuoted;

        JsonValueLocation(String key, String value, int matchOccurrence, boolean isStringValue, boolean keyWasQuoted) {
            this.key = key;
            this.value = value;
            this.matchOccurrence = matchOccurrence;
            this.isStringValue = isStringValue;
            this.keyWasQuoted = keyWasQuoted;
        }
    }

    // Strict parser for complete JSON documents.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final int MIN_VALUE_LENGTH = 4;
    private static final int MAX_VALUE_LENGTH = 1024;

    private static final Set<String> SKIP_VALUES;

    static {

        SKIP_VALUES = new HashSet<>(Arrays.asList(
                "true", "false", "null", "0", "1"
        ));
    }
    // Lenient parser for json fragments that may have unquoted field names, single quotes or comments.
    private static final ObjectMapper PERMISSIVE_MAPPER = new ObjectMapper()
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS, true);

    // HashMap is safe here: _value_index is fully written once in the constructor,
    // then only read (concurrent reads are safe without synchronization).
    private boolean _valid =false;
    private final Map<String, List<JsonValueLocation>> _value_index = new HashMap<>();

}

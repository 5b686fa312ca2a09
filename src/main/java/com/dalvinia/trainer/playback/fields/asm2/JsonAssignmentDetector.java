package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assignment detector for native JSON values in response bodies.
 *
 * Searches for field values in JSON, JavaScript and HTML (inline script)
 * response bodies where the field value appears as a literal for a key:
 * - String values as "value"
 * - Numeric values as bare 123 or -45.6
 * - Boolean values as bare true or false
 */
public class JsonAssignmentDetector extends CustomFieldConfigurationRule
        implements FieldAssignmentDetector {
    /**
     * Alias accepted by isDetectorType and compared ignoring case; the simple class name is also
     * accepted, but only with exact case.
     */
    public final static String DETECTOR_TYPE = "json-native";

    /**
     * Test if the specified alias matches this detector.
     */
    public static boolean isDetectorType(String detector) {
        return "JsonAssignmentDetector".equals(detector) || DETECTOR_TYPE.equalsIgnoreCase(detector);
    }

    public JsonAssignmentDetector(Properties props) {
        super(props);
    }

    public JsonAssignmentDetector() {
        super("JSON Native Value Detection");
    }

    @Override
    public AssignmentConfidence getMaximumConfidence() {
        // Every assignment from this detector is added as PARTIAL, so PARTIAL is also the ceiling
        // reported here.
        return AssignmentConfidence.PARTIAL;
    }

    @Override
    public Set<String> getFieldEquivalencyFamilies() {
        return Collections.emptySet(); // No equivalency families exposed by this detector
    }

    @Override
    public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
        // Checked before any parsing, so a collector that takes no more assignments costs no body
        // scan.
        if (!collector.willAcceptAssignments(AssignmentConfidence.PARTIAL)) {
            return;
        }

        HttpResponse response = source.getResponse();
        if (response == null || response.getContent() == null) {
            return;
        }

        // Check content type
        String contentType = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        if (!isSupportedContentType(contentType)) {
            return;
        }

        FieldFacade field = fieldsource.getField();
        // Only fields whose display name equals NAME_OF_VALUE are searched; every other field is
        // skipped.
        if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName())) {
            return; // nothing to detect
        }

        String fieldValue = field.getStringValue();
        // Values under four characters, such as "1" or "yes", are skipped because they would
        // likely match unrelated literals.
        if (fieldValue == null || fieldValue.length() < 4) {
            return; // Skip very short values
        }

        // Parse and cache the response body
        HttpTransaction txn = source.getTransaction();
        // The body is parsed once per transaction, and later fields of the same transaction reuse
        // the cached result.
        CachedJsonParseResult parseResult = getOrCreateCache(txn, response, contentType);
        if (parseResult == null || !parseResult.isValid()) {
            return;
        }

        // Look for the field value in the response body
        List<CachedJsonParseResult.JsonValueLocation> locations = parseResult.getLocations(fieldValue);
        if (locations.isEmpty()) {
            return;
        }

        // Create an assignment for each location
        for (CachedJsonParseResult.JsonValueLocation location : locations) {
            // One assignment per location. The pattern comes from the key and the value kind, and
            // the occurrence selects which match of that pattern to use.
            Pattern pattern = generateExtractorPattern(location.key, location.isStringValue,
                    location.keyWasQuoted);
            JsonExtractionAssignment assignment =
                new JsonExtractionAssignment(source, pattern, location.matchOccurrence, location.key);
            collector.addAssignment(assignment, AssignmentConfidence.PARTIAL);

            // Stop once the collector no longer accepts assignments
            if (!collector.willAcceptAssignments(AssignmentConfidence.PARTIAL)) {
                return;
            }
        }
    }

    /**
     * Check if content type is JSON, JavaScript or HTML.
     */
    private static boolean isSupportedContentType(String contentType) {
        // A missing Content-Type rejects the response, so getOrCreateCache can rely on a non-null
        // type.
        if (contentType == null) return false;
        String ct = contentType.toLowerCase();
        // These are substring tests, so types with parameters or variants pass:
        // "application/ld+json; charset=utf-8" and "text/javascript" both match.
        return ct.contains("json")
                || ct.contains("text/html")
                || ct.contains("application/xhtml")
                || ct.contains("javascript")
                || ct.contains("ecmascript");
    }

    /**
     * Generate an extractor pattern for the given key, assuming the key was quoted.
     */
    public static Pattern generateExtractorPattern(String key, boolean isStringValue) {
        return generateExtractorPattern(key, isStringValue, true);
    }

    /**
     * Generate an extractor pattern for the given key and value type.
     */
    public static Pattern generateExtractorPattern(String key, boolean isStringValue, boolean keyWasQuoted) {
        // Pattern.quote makes the key literal, so a key like "a.b" matches only a real dot.
        String quotedKey = Pattern.quote(key);

        // The lookarounds stop a bare key from matching inside a longer identifier: the key id
        // does not match in userid: or id2:.
        String unquotedKey = "(?<![A-Za-z0-9_$])" + quotedKey + "(?![A-Za-z0-9_$])";
        // A key seen quoted must appear double-quoted in the body. Otherwise double-quoted,
        // single-quoted and bare forms are all accepted.
        String keyMatch = keyWasQuoted
            ? ("\"" + quotedKey + "\"")
            : ("(?:\"" + quotedKey + "\"|'" + quotedKey + "'|" + unquotedKey + ")");

        // Group 1 holds the value in both forms. A string is captured without its quotes and with
        // escapes kept raw, so "k": "a\"b" captures a\"b. Numbers such as -45.6, 3e8 and 1.5E-3
        // match, but +5 and .5 do not. null is never matched.
        if (isStringValue) {
            // "key" : "value"
            return Pattern.compile(keyMatch + "\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        } else {
            // "key" : number/boolean
            return Pattern.compile(keyMatch + "\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?|true|false)");
        }
    }


    // =========================================================================
    // Cache management
    // =========================================================================

    private CachedJsonParseResult getOrCreateCache(
            HttpTransaction txn, HttpResponse response, String contentType) {
        // Soft references let the garbage collector drop parse results; a cleared entry is simply
        // parsed again.
        SoftReference<CachedJsonParseResult> ref = _cache.get(txn);
        CachedJsonParseResult result = ref != null ? ref.get() : null;
        if (result != null) {
            return result;
        }

        // Determine content to parse
        String content = response.getTextContent();
        // A null or empty body returns null without caching, so it is checked again for each
        // field.
        if (content == null || content.isEmpty()) {
            return null;
        }

        // contentType is non-null here because isSupportedContentType rejected null. JSON is
        // tested first, so a type naming both json and javascript is parsed as plain JSON.
        String ct = contentType.toLowerCase();
        if (ct.contains("json")) {
            // Pure JSON - parse entire content
            result = new CachedJsonParseResult(content);
        } else if (ct.contains("javascript") || ct.contains("ecmascript")) {
            // Pure JS - scan the whole body unless it is too large
            List<String> objectLiterals;
            // The limit is compared with the character count of the text, 262144. A larger body
            // caches an empty result, so it yields no locations and is not scanned again.
            if (content.length() > MAX_JS_BODY_SCAN_BYTES) {
                objectLiterals = Collections.emptyList();
            } else {
                objectLiterals = extractObjectLiterals(content);
            }
            result = new CachedJsonParseResult(objectLiterals, true);
        } else {
            // Embedded JS in HTML (and XHTML) - parse inline <script> blocks
            List<String> objectLiterals = extractScriptBlockObjectLiterals(content);
            result = new CachedJsonParseResult(objectLiterals, true);
        }

        // Drop entries whose parse results were reclaimed, so their transactions are released.
        for (Iterator<SoftReference<CachedJsonParseResult>> it = _cache.values().iterator(); it.hasNext();) {
            if (it.next().get() == null) {
                it.remove();
            }
        }

        // Two threads may parse the same transaction at once; the last put wins.
        _cache.put(txn, new SoftReference<>(result));
        return result;
    }

    /**
     * Max size for JavaScript bodies we deep-scan for native object literals.
     */
    private static final int MAX_JS_BODY_SCAN_BYTES = 256 * 1024;

    /**
     * Extract JS object literals embedded in inline {@code <script>} blocks.
     */
    static List<String> extractScriptBlockObjectLiterals(String htmlBody) {
        List<String> result = new ArrayList<>();
        if (htmlBody == null || htmlBody.isEmpty()) {
            return result;
        }

        // The reluctant .*? ends each block at the first following </script>. DOTALL lets a block
        // span lines, and \b rejects tags such as <scripts>.
        Matcher m = SCRIPT_BLOCK_PATTERN.matcher(htmlBody);
        while (m.find()) {
            // Group 1 is empty for a script element with no body, such as one with only a src
            // attribute, and such blocks are skipped.
            String scriptText = m.group(1);
            if (scriptText == null || scriptText.isEmpty()) {
                continue;
            }
            List<String> literals = extractObjectLiterals(scriptText);
            result.addAll(literals);
        }
        return result;
    }

    /**
     * Extract JavaScript object literals from content without regex.
     */
    static List<String> extractObjectLiterals(String text) {
        // Returns every top-level balanced {...} span in order. Text under two characters cannot
        // hold even {}.
        List<String> result = new ArrayList<>();
        if (text == null || text.length() < 2) {
            return result;
        }

        int i = 0;
        int len = text.length();

        while (i < len) {
            char c = text.charAt(i);

            // Look for '{' that starts an object literal
            if (c == '{') {
                int end = scanBalancedObject(text, i);
                // After a complete literal, scanning resumes past its closing brace, so nested
                // objects are not reported again: x={a:{b:1}} yields only {a:{b:1}}.
                if (end > i) {
                    // Found a complete object literal
                    result.add(text.substring(i, end + 1));
                    i = end + 1;
                    continue;
                }
            }
            // An unbalanced '{' advances by one, so balanced objects inside it are still found: "{
            // {a:1}" yields {a:1}.
            i++;
        }

        return result;
    }

    /**
     * Scan for a balanced JavaScript object starting at the given position.
     */
    private static int scanBalancedObject(String text, int start) {
        // Returns the index of the brace that closes the one at start, or -1 if the text ends
        // first. Only single and double quotes start strings. Braces inside strings are ignored,
        // and a backslash inside a string skips the next character.
        int depth = 0;
        boolean inString = false;
        char stringDelimiter = 0;

        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);

            if (inString) {
                if (c == '\\') {
                    i++; // Skip escaped character
                } else if (c == stringDelimiter) {
                    inString = false;
                }
            } else {
                if (c == '"' || c == '\'') {
                    inString = true;
                    stringDelimiter = c;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                    if (depth == 0) {
                        return i;
                    }
                    if (depth < 0) {
                        return -1; // Unbalanced
                    }
                }
            }
        }

        return -1; // Unbalanced
    }

    /**
     * Shared by concurrent findAssignments calls, hence the concurrent map.
     */
    private final ConcurrentHashMap<HttpTransaction,
            SoftReference<CachedJsonParseResult>> _cache = new ConcurrentHashMap<>();

    /**
     * Matches inline script element opening tags (with attributes) through
     * their matching close tag, capturing the text content (group 1).
     */
    private static final Pattern SCRIPT_BLOCK_PATTERN = Pattern.compile(
            "<script\\b[^>]*>(.*?)</script>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

}

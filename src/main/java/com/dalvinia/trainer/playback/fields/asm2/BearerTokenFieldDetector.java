package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This detector identifies when Authorization header fields
 * (with Bearer or Basic tokens) match extracted correlation variables.
 *
 * The detector:
 * 1. Only recognizes Authorization headers with Bearer or JWT Basic tokens
 * 2. Only considers OAuth-like extractor variable names (bearer, access_token, token)
 * 3. Correlates with server response extractors
 * 4. Reports DEFINITE confidence when an OAuth-like extractor yields the current token
 * 5. Reports LOOKSLIKE confidence when an OAuth-like extractor exists but yields a different value
 */
public class BearerTokenFieldDetector implements FieldAssignmentDetector {

    /**
     * DEFINITE is the highest confidence this detector reports; examineTransaction never returns
     * anything stronger.
     */
    @Override
    public AssignmentConfidence getMaximumConfidence() {
        return AssignmentConfidence.DEFINITE;
    }

    @Override
    public Set<String> getFieldEquivalencyFamilies() {
        return Collections.emptySet();
    }

    /**
     * Checks run cheapest first: display name, then header tree shape, then token parsing. Any
     * failed check ends the call with no assignment.
     */
    @Override
    public void findAssignments(
            FieldSource fieldsource,
            AssignmentSource source,
            AssignmentCollector collector) {

        // Examine all NameValueFieldFacades with name "value" within authorization headers
        FieldFacade field = fieldsource.getField();

        // We only handle fields with 'name' value == "value" at this time
        if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
            return;

        // For each of these NameValueFieldFacades, the Parent should be a NameValueFieldFacade
        // and the Parent of this should be a HeaderSetFacade.
        // Get the value of the 'name' value of the parent (which should itself be of type NameValueFieldFacade),
        // And then check that the value of the FieldFacade matches HeaderID.AUTHORIZATION
        if (!isAuthorizationHeaderField(field))
            return;

        // At this point we have a value for an authorization header.

        // Process the request value
        processAuthorizationValue(field, source, collector);
    }

    private void processAuthorizationValue(FieldFacade valuefield, AssignmentSource source,
                                             AssignmentCollector collector) {
        if (!(valuefield instanceof BaseBinaryFieldFacade)) {
            return; // The requestValue field is not a parsed value within a request
        }

        String currentValue = valuefield.getStringValue();

        // Extract the bearer token from the Authorization header
        AuthTokenResult authResult = extractAuthToken(currentValue);
        if (authResult == null) {
            return; // Value is not an Authorization header with a Bearer or JWT Basic token
        }

        // authResult.token is never null or empty here, so examineTransaction can call equals on
        // it directly.
        CorrelationResult correlation = examineTransaction(source, authResult.token);

        // Null means the transaction has no OAuth-like extractor at all, so nothing is reported,
        // not even LOOKSLIKE. The prefix is always exactly "Bearer " or "Basic ", whatever case
        // the request used.
        if (correlation != null) {
            collector.addAssignment(
                    new BearerTokenAssignment(
                            valuefield,
                            correlation.getVariableName(),
                            correlation.getExtractor(),
                            authResult.prefix),
                    correlation.getConfidence());
        }
    }

    /**
     * Expected shape: a HeaderSetFacade holds a NameValueFieldFacade for one header, which holds
     * this value field. A missing name field counts as not Authorization.
     */
    private boolean isAuthorizationHeaderField(FieldFacade field) {   // The parent of the field should be a NameValueFieldFacade
        FieldFacade parent = field.getParent();
        if (!(parent instanceof NameValueFieldFacade))
            return false;

        // And the Parent of this should be a HeaderSetFacade.
        FieldFacade grandparent = parent.getParent();
        if (!(grandparent instanceof HeaderSetFacade))
            return false;

        // Get the value of the 'name' value of the parent (which should itself be of type NameValueFieldFacade),
        FieldFacade nameField = ((NameValueFieldFacade) parent).getName();
        if (nameField == null)
            return false;

        String headerName = nameField.getStringValue();

        // And then check that the value of the FieldFacade matches HeaderID.AUTHORIZATION
        if (!HeaderID.AUTHORIZATION.isMatch(headerName))
            return false;

        return true;
    }

    // Cached pattern for OAuth-like variable names (high priority)
    private static final List<Pattern> OAUTH_VAR_NAME_PATTERNS = Arrays.asList(
            Pattern.compile(".*bearer.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*access_token.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*token.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile("#\\s*bearer.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile("#\\s*access.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile("#\\s*token.*", Pattern.CASE_INSENSITIVE)
    );

    // Supported extractor types for examining transactions
    private static final Set<Class<? extends HttpExtractor>> SUPPORTED_EXTRACTOR_TYPES = new HashSet<>(Arrays.asList(
            RegExExtractor.class,
            HeaderValueExtractor.class,
            StringDelimitedExtractor.class
    ));

    /**
     * Inner class to hold the result of authorization token extraction.
     */
    private static class AuthTokenResult {
        final String token;
        final String prefix; // "Bearer " or "Basic " with trailing space

        AuthTokenResult(String token, String prefix) {
            this.token = token;
            this.prefix = prefix;
        }
    }

    /**
     * Check if a string contains a JWT token.
     * JWTs in the header section Base64url-encode to start with "eyJ" (which is '{"' + pattern of JSON)
     */
    public static boolean isJwtToken(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // The -1 limit keeps trailing empty parts. "eyJa.b." splits into three parts and passes;
        // without the limit it would give two and fail.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 3) {
            return false;
        }
        // Only the first segment is checked. For example, "eyJx.y.z" is true, "abc.y.z" is false,
        // and "eyJx.y" fails on the part count.
        return parts[0].startsWith("eyJ");
    }

    /**
     * Extracts an authorization token from various Authorization header formats.
     * Supports:
     * - "Bearer <token>" - OAuth/JWT bearer tokens
     * - "Authorization: Bearer <token>" - With header name prefix
     * - "Basic <jwt>" - Basic auth with JWT in payload position
     *
     * Note: Does NOT support plain JWT tokens without a prefix, as that would
     * cause false positives with regular Basic authentication (username:password).
     *
     * @param authHeaderValue The value to parse (may be null)
     * @return AuthTokenResult with extracted token and prefix, or null if no token found
     */
    private AuthTokenResult extractAuthToken(String authHeaderValue) {
        if (authHeaderValue == null) {
            return null;
        }

        // Prefixes are compared case-insensitively through toLowerCase. For example, "
        // authorization: BEARER abc " yields token "abc" with prefix "Bearer ".
        String trimmedValue = authHeaderValue.trim();

        // Handle "Authorization: ..." header format
        if (trimmedValue.toLowerCase().startsWith("authorization:")) {
            trimmedValue = trimmedValue.substring("authorization:".length()).trim();
        }

        // Check for "Bearer <token>" format
        if (trimmedValue.toLowerCase().startsWith("bearer ")) {
            String token = trimmedValue.substring("bearer ".length()).trim();
            if (token.isEmpty()) {
                return null;
            }
            return new AuthTokenResult(token, "Bearer ");
        }

        // Check for "Basic <jwt>" format
        if (trimmedValue.toLowerCase().startsWith("basic ")) {
            String afterBasic = trimmedValue.substring("basic ".length()).trim();
            // Only treat as JWT token if it looks like a JWT (3 parts separated by dots)
            if (isJwtToken(afterBasic)) {
                return new AuthTokenResult(afterBasic, "Basic ");
            }
        }

        // Reached for Basic credentials that are not JWT-shaped and for any other scheme, so those
        // headers are never reported.
        return null;
    }

    /**
     * Examines the source's own HTTP transaction for extractors that match
     * the current authorization value.
     *
     * Returns DEFINITE for an OAuth-like extractor whose value equals the token,
     * otherwise LOOKSLIKE for the first OAuth-like extractor found.
     */
    private CorrelationResult examineTransaction(AssignmentSource source,
                                                    String currentToken) {
        // Without a transaction there is nothing to correlate against, so no result is produced.
        HttpTransaction transaction = source.getTransaction();
        if (transaction == null) {
            return null;
        }

        HttpExtractorList extractors = transaction.getExtractors();
        HttpExtractor lookslikeCandidate = null;

        // Extractors are scanned in list order. The first one whose value equals the token returns
        // DEFINITE at once, even if an earlier OAuth-like extractor was remembered. LOOKSLIKE goes
        // to the first OAuth-like one.
        for (int i = 0; i < extractors.size(); i++) {
            HttpExtractor extractor = extractors.getExtractor(i);
            String varName = extractor.getVariableName();

            // At this point we only deal with extractors of the supported types with actual variable names.
            if (isPotentialOAuthExtractor(extractor)) {
                // This is an OAuth-like extractor - check if it matches
                String extractedValue = getExtractorValue(extractor, transaction);
                // extractedValue may be null when there is no body, no match or a reflection
                // failure. Then equals is false and the extractor still counts as a candidate.
                if (currentToken.equals(extractedValue)) {
                    return new CorrelationResult(extractor, AssignmentConfidence.DEFINITE);
                }
                // Remember the first OAuth-like extractor as a candidate
                if (lookslikeCandidate == null) {
                    lookslikeCandidate = extractor;
                }
            }
        }

        // If we found an extractor that looks like OAuth but didn't match, report as LOOKSLIKE
        if (lookslikeCandidate != null) {
            return new CorrelationResult(lookslikeCandidate, AssignmentConfidence.LOOKSLIKE);
        }

        return null;
    }

    /**
     * Checks if the extractor is a potentially OAuth-like extractor.
     * Requirements:
     * 1. Nonnull
     * 2. Has an actual variable name that is not null or empty
     * 3. Uses a supported extractor type
     * 4. Matches OAuth-like variable name pattern
     */
    private boolean isPotentialOAuthExtractor(HttpExtractor extractor) {
        // An extractor with no variable name cannot take part in an assignment, so it is rejected
        // before any other check.
        if (extractor == null || extractor.getVariableName() == null ||
                extractor.getVariableName().isEmpty()) {
            return false;
        }

        // Must be a supported extractor type
        if (!SUPPORTED_EXTRACTOR_TYPES.contains(extractor.getClass())) {
            // The set lookup uses the exact runtime class, so a subclass of a supported extractor
            // type is rejected here.
            return false;
        }

        // Check if the variable name looks like an OAuth extractor
        String varName = extractor.getVariableName();

        // matches() must cover the whole name, hence the leading and trailing .*. For example,
        // "myAccessTokenVar" passes .*token.* case-insensitively, while "auth" fails every
        // pattern.
        return OAUTH_VAR_NAME_PATTERNS.stream()
                .anyMatch(p -> p.matcher(varName).matches());
    }

    /**
     * Extracts the value that an extractor would pull from the transaction's response.
     * Supports RegExExtractor, HeaderValueExtractor, and StringDelimitedExtractor.
     *
     * For RegExExtractor, extracts the first group match from the pattern.
     * For HeaderValueExtractor, extracts the value of the specified header.
     * For StringDelimitedExtractor, extracts the text between the prefix and suffix delimiters.
     *
     * Returns null if the value cannot be extracted.
     */
    private String getExtractorValue(HttpExtractor extractor, HttpTransaction transaction) {
        try {
            HttpResponse response = transaction.getResponse();
            // Only the body-reading branches need the response text, so a missing or empty body
            // yields null for every extractor type except header extractors.
            if (response == null || (response.getContent() == null && !(extractor instanceof HeaderValueExtractor))) {
                return null;
            }

            // Get the response content as a string
            String content = response.getContent() == null ? null : response.getTextContent();
            if ((content == null || content.isEmpty()) && !(extractor instanceof HeaderValueExtractor)) {
                return null;
            }

            // Handle RegExExtractor
            if (extractor instanceof RegExExtractor) {
                RegExExtractor regexExtractor = (RegExExtractor) extractor;

                // Access the pattern field via reflection
                try {
                    // Reads the private field _pattern by reflection. If RegExExtractor renames or
                    // drops that field, this throws, is logged below and yields null.
                    java.lang.reflect.Field patternField = RegExExtractor.class.getDeclaredField("_pattern");
                    patternField.setAccessible(true);
                    Pattern pattern = (Pattern) patternField.get(regexExtractor);

                    // Try to match the pattern against the content
                    Matcher matcher = pattern.matcher(content);
                    // Only the first match in the content is used. Group 1 is returned even when
                    // the pattern has further groups.
                    if (matcher.find()) {
                        // Return the first group if there are groups, otherwise the whole match
                        if (matcher.groupCount() > 0) {
                            // This is null when group 1 did not take part in the match.
                            return matcher.group(1);
                        } else {
                            return matcher.group(0);
                        }
                    }
                } catch (Exception e) {
                    // Failed to extract via reflection or pattern matching
                    Debug.log.out("BearerTokenFieldDetector.getExtractorValue - " +
                        "Unable to access RegExExtractor pattern", e);
                }

                return null;
            }

            // Handle HeaderValueExtractor
            if (extractor instanceof HeaderValueExtractor) {
                HeaderValueExtractor headerExtractor = (HeaderValueExtractor) extractor;
                // For an Authorization header the scheme prefix is stripped the same way as in
                // extractAuthToken, so the bare token can be compared. Other headers are returned
                // as they are, and a missing header gives null.
                String headerValue = response.getHeaders().getHeaderValueByID(
                    headerExtractor.getHeader());

                // Apply same Authorization header parsing logic as extractAuthToken
                if (headerValue != null && headerExtractor.getHeader().equals(HeaderID.AUTHORIZATION)) {
                    // Extract value from "Authorization: ..." prefix if present
                    if (headerValue.toLowerCase().startsWith("authorization:")) {
                        headerValue = headerValue.substring("authorization:".length()).trim();
                    }
                    // Extract value from "Bearer ..." prefix if present
                    if (headerValue.toLowerCase().startsWith("bearer ")) {
                        headerValue = headerValue.substring("bearer ".length()).trim();
                    }
                    // Extract value from "Basic ..." prefix if present, but only if it's a valid JWT token
                    else if (headerValue.toLowerCase().startsWith("basic ")) {
                        String afterBasic = headerValue.substring("basic ".length()).trim();
                        if (isJwtToken(afterBasic)) {
                            headerValue = afterBasic;
                        }
                    }
                }

                return headerValue;
            }

            // Handle StringDelimitedExtractor
            if (extractor instanceof StringDelimitedExtractor) {
                StringDelimitedExtractor delimExtractor = (StringDelimitedExtractor) extractor;

                // Access the private _prefix and _suffix fields via reflection
                try {
                    // Delimiters are read by reflection from the private fields _prefix and
                    // _suffix. Renaming either makes this path log and return null.
                    java.lang.reflect.Field prefixField = StringDelimitedExtractor.class.getDeclaredField("_prefix");
                    java.lang.reflect.Field suffixField = StringDelimitedExtractor.class.getDeclaredField("_suffix");
                    prefixField.setAccessible(true);
                    suffixField.setAccessible(true);

                    byte[] prefixBytes = (byte[]) prefixField.get(delimExtractor);
                    byte[] suffixBytes = (byte[]) suffixField.get(delimExtractor);

                    // new String(byte[]) decodes with the platform default charset.
                    String prefix = prefixBytes != null ? new String(prefixBytes) : null;
                    String suffix = suffixBytes != null ? new String(suffixBytes) : null;

                    // Find the indices
                    int startIndex = (prefix != null) ? content.indexOf(prefix) : 0;
                    if (startIndex < 0) {
                        return null; // prefix not found
                    }

                    // Calculate start position after prefix
                    if (prefix != null) {
                        startIndex += prefix.length();
                    }

                    // The suffix is searched only after the prefix, so a suffix that occurs
                    // earlier in the content is ignored. Only the first occurrence of the prefix
                    // is used.
                    int endIndex = (suffix != null) ? content.indexOf(suffix, startIndex) : content.length();
                    if (endIndex < 0) {
                        return null; // suffix not found after prefix
                    }

                    // A null prefix means start of content and a null suffix means end. For
                    // example, content "a=XYZ;b" with prefix "a=" and suffix ";" gives start 2,
                    // end 5 and value "XYZ".
                    return content.substring(startIndex, endIndex);
                } catch (Exception e) {
                    // Failed to extract via reflection
                    Debug.log.out("BearerTokenFieldDetector.getExtractorValue - " +
                        "Unable to access StringDelimitedExtractor delimiters", e);
                    return null;
                }
            }

            // Unknown extractor type - return null to indicate we can't extract
            return null;
        } catch (Exception e) {
            // If we can't extract the value, return null
            Debug.log.out("BearerTokenFieldDetector.getExtractorValue - " +
                "Error extracting value from transaction", e);
            // Any unexpected failure counts as no value, so the extractor can still become the
            // LOOKSLIKE candidate.
            return null;
        }
    }

    /**
     * Inner class to hold the result of correlation search.
     */
    private static class CorrelationResult {
        private final HttpExtractor extractor;
        private final AssignmentConfidence confidence;

        public CorrelationResult(HttpExtractor extractor, AssignmentConfidence confidence) {
            this.extractor = extractor;
            this.confidence = confidence;
        }

        public String getVariableName() {
            return extractor.getVariableName();
        }

        public HttpExtractor getExtractor() {
            return extractor;
        }

        public AssignmentConfidence getConfidence() {
            return confidence;
        }
    }
}

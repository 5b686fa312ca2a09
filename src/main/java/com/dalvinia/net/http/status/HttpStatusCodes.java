/*
 * Turns an integer HTTP status code into an HttpStatusCodeInfo record and into short strings for
 * tables, detail views and tooltips. getInfo is the single source. It is a switch with
 * hand-written entries for 22 codes, plus a default branch that builds a generic record whose name
 * is HttpStatusCodeInfo.UNKNOWN_STATUS_NAME and whose category comes from getCategory.
 * getShortLabel, getExplanation and getTooltipExplanation each call getInfo, then use isKnown to
 * choose between the entry's name and description and an empty or category-based fallback. No
 * state is kept between calls and every call builds a new record, so the methods can be called in
 * any order.
 */
package com.dalvinia.net.http.status;

/**
 * HTTP Status Code utilities for load testing analysis.
 * <p>
 * Provides short labels for table display and full explanations for detail views.
 * </p>
 */
public final class HttpStatusCodes
{
    /**
     * Private constructor - all methods are static.
     */
    private HttpStatusCodes()
    {
    }
    
    /**
     * Returns detailed information about an HTTP status code.
     * 
     * @param code the HTTP status code number
     * @return detailed status code information
     */
    public static HttpStatusCodeInfo getInfo(final int code)
    {
        // Each case returns at once, so entries never fall through into one another, and adding a
        // code means adding a case that returns its own record. Entries carry their category as a
        // literal string rather than calling getCategory, so a new entry must spell it out to
        // match the range-based names.
        switch (code)
        {
            // 2xx Success
            case 200:
                // The two trailing booleans are shouldAcceptStatusCode then requiresCorrelation.
                // 200 is accepted and not flagged for correlation. Its fix text covers replay that
                // expected a redirect but now receives the content directly.
                return new HttpStatusCodeInfo(
                    code,
                    "OK",
                    "2xx Success",
                    "Request succeeded. The server returned the requested content.",
                    "This is the normal success response. If you expected a redirect "
                        + "(301/302) but got 200, the server may have changed behavior since recording.",
                    new String[]{
                        "Normal successful request",
                        "Server changed from redirect to direct content delivery"
                    },
                    "If replay expects 301/302 but gets 200, use set_expected_status_codes to accept both.",
                    true,
                    false);
            case 201:
                // Like 200 and 204, 201 is marked acceptable with no correlation flag, so all
                // three hand-written 2xx entries share the same pair of flags.
                return new HttpStatusCodeInfo(
                    code,
                    "Created",
                    "2xx Success",
                    "Request succeeded and a new resource was created (typically from POST).",
                    "Normal for APIs that create resources. Should match recorded behavior.",
                    new String[]{"Successful resource creation via POST/PUT"},
                    "Usually no fix needed. If status changed, verify the request body is correct.",
                    true,
                    false);
            case 204:
                // No Content carries the same acceptable, non-correlated flags as the other 2xx
                // entries; only the texts differ.
                return new HttpStatusCodeInfo(
                    code,
                    "No Content",
                    "2xx Success",
                    "Request succeeded but there is no content to return.",
                    "Common for DELETE requests or updates that don't return data.",
                    new String[]{"Successful DELETE request", "Successful update with no response body"},
                    "Usually no fix needed.",
                    true,
                    false);
                    
            // 3xx Redirection
            case 301:
                // 301 is accepted but not flagged for correlation, while 302, 303 and 307 are
                // flagged. Callers reading requiresCorrelation therefore treat this permanent
                // redirect differently, even though its fix text still mentions dynamic values in
                // Location.
                return new HttpStatusCodeInfo(
                    code,
                    "Moved Permanently",
                    "3xx Redirection",
                    "Resource has permanently moved to a new URL.",
                    "The redirect URL may contain dynamic values that need correlation.",
                    new String[]{
                        "URL structure changed since recording",
                        "HTTP to HTTPS redirect",
                        "www to non-www redirect"
                    },
                    "Check if the redirect Location header contains dynamic values. May need URL substitution.",
                    true,
                    false);
            case 302:
                // 302 is one of three redirect entries with both flags true. The status itself is
                // acceptable, yet the redirect target may carry session IDs or tokens, as the
                // implications text states.
                return new HttpStatusCodeInfo(
                    code,
                    "Found (Temporary Redirect)",
                    "3xx Redirection",
                    "Resource temporarily moved. Follow the Location header.",
                    "Very common in web apps. The redirect URL often contains session IDs "
                        + "or tokens that need correlation.",
                    new String[]{
                        "Login redirect after authentication",
                        "Post-form-submission redirect",
                        "Session-based routing"
                    },
                    "Check if redirect URL contains dynamic values (session IDs, tokens). "
                        + "If server changed to return 200 instead, use set_expected_status_codes.",
                    true,
                    true);
            case 303:
                // 303 copies the flag pair of 302, accepted and flagged for correlation, and its
                // fix text refers back to the 302 advice.
                return new HttpStatusCodeInfo(
                    code,
                    "See Other",
                    "3xx Redirection",
                    "Response to POST. Client should GET the URL in Location header.",
                    "Common after form submissions in REST APIs.",
                    new String[]{"POST/Redirect/GET pattern"},
                    "Similar to 302 - check Location header for dynamic values.",
                    true,
                    true);
            case 304:
                // 304 is marked acceptable with no correlation flag. Its texts name an extractor
                // that needs response content as the only reason to look further.
                return new HttpStatusCodeInfo(
                    code,
                    "Not Modified",
                    "3xx Redirection",
                    "Resource hasn't changed since last request. Use cached version.",
                    "IMPORTANT: 304 is NORMAL caching behavior. The server is saying "
                        + "'you already have the current version'. This typically happens when "
                        + "If-Modified-Since or If-None-Match headers are sent. "
                        + "UNLESS there's an extractor configured on this transaction that needs "
                        + "response content, 304 should simply be accepted as a valid status code.",
                    new String[]{
                        "Browser caching working correctly",
                        "ETag/If-None-Match validation",
                        "If-Modified-Since validation"
                    },
                    "Add 304 to expected status codes using set_expected_status_codes. "
                        + "This is normal caching behavior, NOT an error. "
                        + "Only investigate further if an extractor needs the response content and fails.",
                    true,
                    false);
            case 307:
                // 307 has the same accepted-and-correlated flags as 302 and 303.
                return new HttpStatusCodeInfo(
                    code,
                    "Temporary Redirect",
                    "3xx Redirection",
                    "Similar to 302, but method and body must not change.",
                    "Used when preserving POST data through redirect.",
                    new String[]{"Redirect that preserves POST method"},
                    "Check Location header for dynamic values.",
                    true,
                    true);
            case 308:
                // 308 mirrors 301: accepted, with requiresCorrelation false, despite the fix
                // text's mention of URL substitution.
                return new HttpStatusCodeInfo(
                    code,
                    "Permanent Redirect",
                    "3xx Redirection",
                    "Similar to 301, but method and body must not change.",
                    "Permanent redirect that preserves request method.",
                    new String[]{"Permanent redirect preserving POST method"},
                    "Check Location header for dynamic values. May need URL substitution.",
                    true,
                    false);
                    
            // 4xx Client Errors
            case 400:
                // From here through 429, every entry is marked not acceptable. requiresCorrelation
                // is true for each of them except 405 and 429.
                return new HttpStatusCodeInfo(
                    code,
                    "Bad Request",
                    "4xx Client Error",
                    "Server cannot process the request due to client error "
                        + "(malformed syntax, invalid parameters).",
                    "Usually indicates a correlation problem - the request contains stale or invalid data.",
                    new String[]{
                        "Missing required parameter",
                        "Invalid parameter format",
                        "Stale data from recording",
                        "JSON/XML parsing error"
                    },
                    "Check request body/parameters for dynamic values that need correlation. "
                        + "Use find_value_origin to trace where values should come from.",
                    false,
                    true);
            case 401:
                // The fix strategies in this and several later entries are numbered steps joined
                // with newline characters, so one String holds several lines of text for whoever
                // displays it.
                return new HttpStatusCodeInfo(
                    code,
                    "Unauthorized",
                    "4xx Client Error",
                    "Authentication required. Missing or invalid credentials.",
                    "CRITICAL: This almost always means a session cookie or auth token "
                        + "is not being captured/replayed correctly.",
                    new String[]{
                        "Session cookie not being correlated",
                        "Auth token (JWT, Bearer) not being captured",
                        "Session expired between requests",
                        "Missing Authorization header"
                    },
                    "1. Check for session cookies (JSESSIONID, ASP.NET_SessionId) "
                        + "- ensure they're correlated from Set-Cookie\n"
                        + "2. Check for auth tokens in headers - may need header extraction\n"
                        + "3. Use find_value_origin to trace auth tokens\n"
                        + "DO NOT simply accept 401 - this indicates a real authentication failure.",
                    false,
                    true);
            case 403:
                // 403 is flagged for correlation like 401, and its steps point back to checking
                // for earlier 401 responses in the same flow.
                return new HttpStatusCodeInfo(
                    code,
                    "Forbidden",
                    "4xx Client Error",
                    "Server understood the request but refuses to authorize it.",
                    "Often caused by missing or invalid CSRF token. Can also be "
                        + "IP-based blocking or permission issues.",
                    new String[]{
                        "Missing CSRF token",
                        "Invalid CSRF token (not correlated)",
                        "IP-based rate limiting or blocking",
                        "User doesn't have permission for this resource",
                        "Referrer validation failing"
                    },
                    "1. Look for CSRF tokens in forms or JavaScript - correlate them\n"
                        + "2. Check if there's a csrf/xsrf cookie that needs to be processed\n"
                        + "3. Verify the session is valid (check for 401s earlier in the flow)\n"
                        + "DO NOT simply accept 403 - this indicates a real authorization failure.",
                    false,
                    true);
            case 404:
                // 404 is flagged for correlation even though one of its listed causes, a renamed
                // static resource, is described as unfixable that way. The single boolean cannot
                // tell these cases apart, so the fix text carries the steps for classifying the
                // URL.
                return new HttpStatusCodeInfo(
                    code,
                    "Not Found",
                    "4xx Client Error",
                    "The requested resource does not exist.",
                    "Three possible causes:\n"
                        + "1. DYNAMIC URL: ID/token in URL path that needs correlation\n"
                        + "2. STATIC RESOURCE: CSS/JS/image file was renamed (UNFIXABLE - requires re-record)\n"
                        + "3. INTENTIONAL: API checking if resource exists before creating it",
                    new String[]{
                        "Dynamic ID in URL path not correlated (e.g., /api/users/12345)",
                        "Static resource renamed since recording (e.g., main.abc123.js)",
                        "API existence check (intentional 404)",
                        "Resource was deleted from server"
                    },
                    "CLASSIFY THE URL FIRST:\n"
                        + "- If URL contains IDs/GUIDs: Use find_value_origin to trace the ID, then correlate\n"
                        + "- If URL is a static resource with hash (main.xyz.js): STOP - tell user to re-record\n"
                        + "- If it's an existence check API: Accept 404 with set_expected_status_codes\n"
                        + "NEVER blindly accept 404 without understanding the cause.",
                    false,
                    true);
            case 405:
                // 405 is one of only two 4xx entries with requiresCorrelation false; the other is
                // 429.
                return new HttpStatusCodeInfo(
                    code,
                    "Method Not Allowed",
                    "4xx Client Error",
                    "HTTP method (GET, POST, etc.) is not allowed for this resource.",
                    "Rare in load testing. Usually indicates the URL or method changed.",
                    new String[]{
                        "URL structure changed",
                        "API endpoint changed methods",
                        "Redirect caused method change"
                    },
                    "Verify the URL is correct. Check if there's a redirect that should preserve the method.",
                    false,
                    false);
            case 409:
                // 409 is flagged for correlation, and its fix text points at recorded data that
                // each virtual user may need to vary.
                return new HttpStatusCodeInfo(
                    code,
                    "Conflict",
                    "4xx Client Error",
                    "Request conflicts with current state of the resource.",
                    "Often seen when creating duplicate resources or concurrent modification issues.",
                    new String[]{
                        "Trying to create a resource that already exists",
                        "Optimistic locking failure",
                        "Version conflict"
                    },
                    "May need unique data for each virtual user. "
                        + "Check if the request uses recorded data that should be parameterized.",
                    false,
                    true);
            case 419:
                // This non-standard code has its own entry, and its category literal adds
                // "(Non-standard)". So getCategory(419) returns the plain "4xx Client Error" while
                // getInfo(419).getCategory() does not. Because the entry has a real name, isKnown
                // is true and the tooltip uses the name and description rather than the
                // non-standard fallback.
                return new HttpStatusCodeInfo(
                    code,
                    "Page Expired (Laravel)",
                    "4xx Client Error (Non-standard)",
                    "Laravel/PHP framework-specific: CSRF token validation failed.",
                    "This is Laravel's custom status code for CSRF validation failure. "
                        + "Treat it like 403.",
                    new String[]{
                        "CSRF token not correlated",
                        "CSRF token expired",
                        "_token field missing from form submission"
                    },
                    "Find and correlate the _token field from form responses. "
                        + "Laravel embeds CSRF tokens in forms and expects them in POST requests.",
                    false,
                    true);
            case 422:
                // 422 is not accepted and is flagged for correlation, the same flags as 400.
                return new HttpStatusCodeInfo(
                    code,
                    "Unprocessable Entity",
                    "4xx Client Error",
                    "Server understands the content but cannot process it (validation errors).",
                    "Common in APIs with strict validation. Usually means data format is wrong.",
                    new String[]{
                        "Validation error on input data",
                        "Business rule violation",
                        "Data format incorrect"
                    },
                    "Check the response body for validation error details. "
                        + "May need to adjust request data.",
                    false,
                    true);
            case 429:
                // 429 is neither accepted nor flagged for correlation. Its fix text points at load
                // level and think time rather than request data.
                return new HttpStatusCodeInfo(
                    code,
                    "Too Many Requests",
                    "4xx Client Error",
                    "Rate limiting: Too many requests in a given time period.",
                    "LOAD TEST SPECIFIC: This is the server protecting itself from overload. "
                        + "May need to reduce load, add delays, or discuss rate limits with server team.",
                    new String[]{
                        "API rate limiting triggered",
                        "DDoS protection activated",
                        "Per-user request limits exceeded"
                    },
                    "This is NOT a test case configuration issue. Options:\n"
                        + "1. Reduce virtual users or add think time\n"
                        + "2. Ask server team to whitelist load test IPs\n"
                        + "3. Adjust rate limits for testing\n"
                        + "DO NOT try to 'fix' this with correlation.",
                    false,
                    false);
                    
            // 5xx Server Errors
            case 500:
                // 500 is the only 5xx entry with requiresCorrelation true, matching its listed
                // causes that include missing or invalid data. 502, 503 and 504 are all unaccepted
                // and unflagged.
                return new HttpStatusCodeInfo(
                    code,
                    "Internal Server Error",
                    "5xx Server Error",
                    "Generic server error. Something went wrong on the server.",
                    "Can be caused by bad request data OR actual server bugs. "
                        + "Check the request first.",
                    new String[]{
                        "Server bug triggered by specific input",
                        "Null pointer from missing/invalid data",
                        "Database error",
                        "Configuration error on server"
                    },
                    "1. First check if request data is valid (correlations working?)\n"
                        + "2. If request looks good, this may be a server bug - report to dev team\n"
                        + "3. Check server logs if available\n"
                        + "DO NOT accept 500 - always investigate.",
                    false,
                    true);
            case 502:
                // 502 carries false for both flags, so correlation-driven handling will not pick
                // it up.
                return new HttpStatusCodeInfo(
                    code,
                    "Bad Gateway",
                    "5xx Server Error",
                    "Server acting as gateway received invalid response from upstream server.",
                    "LOAD TEST SPECIFIC: May indicate upstream server is overwhelmed or crashed.",
                    new String[]{
                        "Upstream server crashed under load",
                        "Network issues between servers",
                        "Timeout waiting for upstream response"
                    },
                    "This is typically NOT a test case configuration issue. "
                        + "The backend server may be failing under load. Report to server team.",
                    false,
                    false);
            case 503:
                // 503 has the same false/false flags as 502 and 504, with a multi-line fix text
                // listing load-related options.
                return new HttpStatusCodeInfo(
                    code,
                    "Service Unavailable",
                    "5xx Server Error",
                    "Server is temporarily unable to handle the request.",
                    "LOAD TEST SPECIFIC: Server is at capacity or in maintenance mode.",
                    new String[]{
                        "Server at capacity",
                        "Server in maintenance mode",
                        "Auto-scaling not keeping up with load",
                        "Circuit breaker triggered"
                    },
                    "This is typically NOT a test case configuration issue. "
                        + "The server cannot handle the current load. Consider:\n"
                        + "1. Reducing load\n"
                        + "2. Waiting for auto-scaling\n"
                        + "3. Reporting capacity issues to server team",
                    false,
                    false);
            case 504:
                // 504 closes the 5xx group with the same false/false flags as 502 and 503.
                return new HttpStatusCodeInfo(
                    code,
                    "Gateway Timeout",
                    "5xx Server Error",
                    "Server acting as gateway didn't receive timely response from upstream.",
                    "LOAD TEST SPECIFIC: Upstream server too slow under load.",
                    new String[]{
                        "Upstream server too slow",
                        "Network timeout",
                        "Database queries taking too long"
                    },
                    "This is typically NOT a test case configuration issue. "
                        + "Backend processing is too slow. Report to server team as a performance bottleneck.",
                    false,
                    false);
                    
            default:
                // Any code without a case lands here, including valid ones such as 206 or 418 and
                // out-of-range values such as 0 or -1. The name is UNKNOWN_STATUS_NAME, which
                // makes isKnown false for the result. The category comes from getCategory: 418
                // gives "4xx Client Error" and 999 gives "Unknown". Acceptance comes from the
                // range check, so 206 and 399 give true while 102, 418 and 501 give false.
                // requiresCorrelation is always false here.
                return new HttpStatusCodeInfo(
                    code,
                    HttpStatusCodeInfo.UNKNOWN_STATUS_NAME,
                    getCategory(code),
                    "HTTP status code " + code,
                    "Consult HTTP specification for details on this status code.",
                    new String[]{"Unknown cause"},
                    "Analyze the specific context to determine appropriate action.",
                    code >= 200 && code < 400,  // Assume 2xx/3xx are acceptable
                    false);
        }
    }
    
    /**
     * Returns a short label suitable for table display.
     * 
     * @param statusCode the HTTP status code
     * @return short label, or empty string if unknown
     */
    public static String getShortLabel(final int statusCode)
    {
        // getInfo always returns a record and never null, so info is used directly. For 404 the
        // label becomes "Not Found".
        HttpStatusCodeInfo info = getInfo(statusCode);
        // Codes handled by the default branch, such as 206, map to an empty string rather than to
        // UNKNOWN_STATUS_NAME, so table cells for unlisted codes stay blank.
        return info.isKnown() ? info.getName() : "";
    }
    
    /**
     * Returns a longer explanation suitable for detail views.
     * 
     * @param statusCode the HTTP status code
     * @return explanation combining name and description, or empty string
     */
    public static String getExplanation(final int statusCode)
    {
        // The same lookup as getShortLabel, so known and unknown codes split the same way here.
        HttpStatusCodeInfo info = getInfo(statusCode);
        // Every hand-written entry supplies a description, so for the shown entries the
        // known/unknown split decides which branch runs.
        if (info.isKnown() && info.getDescription() != null)
        {
            // For example, 404 gives "Not Found: The requested resource does not exist."
            return info.getName() + ": " + info.getDescription();
        }
        // Unknown codes get an empty string here with no category fallback, unlike
        // getTooltipExplanation.
        return "";
    }
    
    /**
     * Returns a short explanation for a status code, suitable for tooltips.
     * 
     * @param statusCode the HTTP status code
     * @return explanation for tooltip, or empty string
     */
    public static String getTooltipExplanation(final int statusCode)
    {
        // One lookup serves both branches below. Known entries contribute their name and
        // description; other codes contribute only their range category.
        HttpStatusCodeInfo info = getInfo(statusCode);
        if (info.isKnown() && info.getDescription() != null)
        {
            // The code number is prefixed and an em dash separates name and description. For
            // example, 401 gives "401 Unauthorized — Authentication required. Missing or invalid
            // credentials."
            return statusCode + " " + info.getName() + " \u2014 " + info.getDescription();
        }
        // Reached only for codes without a case, whose category came from getCategory in the
        // default branch.
        String category = info.getCategory();
        // "Unknown" is what getCategory returns outside 100 to 599, so only codes inside those
        // ranges get the fallback text.
        if (category != null && !"Unknown".equals(category))
        {
            // For example, 418 gives "418 — 4xx Client Error (non-standard status code)." and 206
            // gives "206 — 2xx Success (non-standard status code)."
            return statusCode + " \u2014 " + category + " (non-standard status code).";
        }
        // Codes below 100 or from 600 up, such as 0 or 999, end here with an empty string.
        return "";
    }
    
    /**
     * Returns the category name for a status code.
     * 
     * @param statusCode the HTTP status code
     * @return category name like "2xx Success" or "4xx Client Error"
     */
    public static String getCategory(final int statusCode)
    {
        // Each range includes its lower bound and excludes its upper bound, so 199 is
        // informational and 200 is success. The checks run in ascending order and the first match
        // returns.
        if (statusCode >= 100 && statusCode < 200)
        {
            return "1xx Informational";
        }
        if (statusCode >= 200 && statusCode < 300)
        {
            return "2xx Success";
        }
        if (statusCode >= 300 && statusCode < 400)
        {
            return "3xx Redirection";
        }
        // This band covers 400 to 499, so unlisted codes such as 418 still get a client-error
        // category from the default branch.
        if (statusCode >= 400 && statusCode < 500)
        {
            return "4xx Client Error";
        }
        if (statusCode >= 500 && statusCode < 600)
        {
            return "5xx Server Error";
        }
        // Values below 100, including 0 and negatives, and values of 600 or more fall through to
        // "Unknown". getTooltipExplanation treats that string as having no category and returns an
        // empty string.
        return "Unknown";
    }
}

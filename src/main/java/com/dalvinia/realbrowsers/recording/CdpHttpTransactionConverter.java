package com.dalvinia.realbrowsers.recording;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Turns one recorded CDP JSON object into an HttpTransaction. The "request" and "response" objects
 * are required; "timing" and "secure" are optional.
 */
public final class CdpHttpTransactionConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CdpHttpTransactionConverter() {}

    /**
     * Throws when the text is not valid JSON or when the request or response object is absent.
     */
    public static HttpTransaction convert(String json) throws Exception {
    JsonNode rootNode = MAPPER.readTree(json);

    HttpRequest request = buildHttpRequest(rootNode);
    HttpResponse response = buildHttpResponse(rootNode);
    HttpTransactionMetrics metrics = buildMetrics(rootNode);

    // Fill sizes in the metrics object.
    metrics.setRequestSize(request.getLength());
    // Sizes are taken from the rebuilt request and response, not from any size the JSON reports.
    // The response size therefore follows the stripped headers and the decoded body.
    metrics.setResponseSize(response.getLength());
    Debug.log.out("[CDP-CONVERTER] Request size: " + request.getLength() + ", Response size: " + response.getLength());

    HttpTransaction txn = new HttpTransaction();
    txn.setRequest(request);
    txn.setResponse(response);
    txn.setMetrics(metrics);
    // A missing or non-boolean "secure" value counts as false.
    txn.setSecure(rootNode.path("secure").asBoolean(false));

    return txn;
}

    private static HttpRequest buildHttpRequest(JsonNode rootNode) {
        JsonNode requestNode = rootNode.path("request");
        if (requestNode.isMissingNode()) {
            // Only an absent key is rejected. A JSON null request passes and yields an empty
            // method and URL.
            throw new IllegalArgumentException("JSON is missing required 'request' object.");
        }

        // 1. Build RequestLine
        String method = requestNode.path("method").asText();
        String url = requestNode.path("url").asText();

        // NOTE: CDP may report HTTP/2 or HTTP/3 (H2, H3); normalize to HTTP/1.x
        String httpVersion = normalizeHttpVersion(requestNode.path("httpVersion").asText());

        String path = extractPathFromUrl(url);
        String requestLineStr = method + " " + path + " " + httpVersion + "\r\n";
        RequestLine requestLine = new RequestLine(requestLineStr.getBytes(StandardCharsets.UTF_8));

        HeaderSet headers = buildHeaderSet(requestNode.path("headers"));

        MessageBody body = buildMessageBody(requestNode);

        return new HttpRequest(requestLine, headers, body);
    }
    

    private static HttpResponse buildHttpResponse(JsonNode rootNode) {
    JsonNode responseNode = rootNode.path("response");
    if (responseNode.isMissingNode()) {
        throw new IllegalArgumentException("JSON is missing required 'response' object.");
    }

    // 1. Build StatusLine
    // NOTE: CDP may report HTTP/2 or HTTP/3 (H2, H3); normalize to HTTP/1.x
    String httpVersion = normalizeHttpVersion(responseNode.path("httpVersion").asText());
    // A missing or non-numeric statusCode becomes 0.
    int statusCode = responseNode.path("statusCode").asInt();
    String statusText = responseNode.path("statusText").asText();
    
    String statusLineStr = httpVersion + " " + statusCode + " " + statusText + "\r\n";
    StatusLine statusLine = new StatusLine(statusLineStr.getBytes(StandardCharsets.UTF_8));

    // 2. Build MessageBody FIRST (so we know decoded size)
    MessageBody body = buildMessageBody(responseNode);
    
    // 3. Build HeaderSet
    HeaderSet headers = buildHeaderSet(responseNode.path("headers"));
    
    // 4. Strip transfer/encoding headers and fix Content-Length
    Debug.log.out("[CDP-CONVERTER] Response body: " + (body != null ? body.getLength() + " bytes" : "null"));
    // The body from CDP is already dechunked and decompressed, so the original framing headers
    // would describe bytes the body no longer has. They are replaced here.
    if (headers != null && headers.peekBytes() != null) {
        String headersStr = new String(headers.peekBytes(), 0, headers.getLength(), StandardCharsets.UTF_8);
        Debug.log.out("[CDP-CONVERTER] Original headers: " + headersStr.replace("\r\n", " | "));
        
        // Parse and filter headers
        java.util.List<String> headerLines = new java.util.ArrayList<>();
        String[] lines = headersStr.split("\r\n");
        
        for (String line : lines) {
            // Header matching ignores case, but the name must start the line with no leading
            // whitespace.
            String lineLower = line.toLowerCase();
            
            // Skip headers we want to remove or modify
            if (lineLower.startsWith("transfer-encoding:")) {
                Debug.log.out("[CDP-CONVERTER] ✗ Removing Transfer-Encoding (body is already dechunked)");
                continue; // Skip - body is already de-chunked
            }
            if (lineLower.startsWith("content-encoding:")) {
                Debug.log.out("[CDP-CONVERTER] ✗ Removing Content-Encoding (body is already decompressed)");
                continue; // Skip - body is already decompressed
            }
            if (lineLower.startsWith("content-length:")) {
                Debug.log.out("[CDP-CONVERTER] ✗ Removing original Content-Length (was wire size, not decoded size)");
                continue; // Skip - we'll add our own with correct decoded size
            }
            
            // Keep everything else
            if (!line.isEmpty()) {
                headerLines.add(line);
            }
        }
        
        // Add correct Content-Length for the DECODED body
        if (body != null && body.getLength() > 0) {
            headerLines.add("Content-Length: " + body.getLength());
            Debug.log.out("[CDP-CONVERTER] ✓ Injecting Content-Length: " + body.getLength() + " (decoded body size)");
        }
        
        // Rebuild HeaderSet
        String[] headerArray = headerLines.toArray(new String[0]);
        headers = new HeaderSet(headerArray);
        Debug.log.out("[CDP-CONVERTER] Final headers: " + new String(headers.peekBytes(), 0, headers.getLength(), StandardCharsets.UTF_8).replace("\r\n", " | "));
    }

    return new HttpResponse(statusLine, headers, body);
}

    private static HttpTransactionMetrics buildMetrics(JsonNode rootNode) {
        JsonNode timingNode = rootNode.path("timing");
        if (timingNode.isMissingNode()) {
            // Without timing data the metrics carry no duration; convert still fills in the sizes.
            return new HttpTransactionMetrics();
        }

        HttpTransactionMetrics metrics = new HttpTransactionMetrics();
        if (timingNode.has("duration")) {
            // A non-numeric duration becomes 0.
            metrics.setResponseDuration(timingNode.path("duration").asLong(0));
        }
        // Transfer sizes are set after headers/body are built.
        return metrics;
    }

    /**
     * Converts the array-of-arrays format [["name", "value"], ...]
     * into the array-of-strings format ["name: value", ...]
     */
    private static HeaderSet buildHeaderSet(JsonNode headersNode) {
        if (!headersNode.isArray()) {
            return new HeaderSet(); // Empty HeaderSet
        }

        List<String> headerStrings = new ArrayList<>();
        for (JsonNode headerPair : headersNode) {
            // Entries that are not two-element arrays are dropped silently. Repeated header names
            // are all kept, in order.
            if (headerPair.isArray() && headerPair.size() == 2) {
                String name = headerPair.get(0).asText();
                String value = headerPair.get(1).asText();
                headerStrings.add(name + ": " + value);
            }
        }

        String[] headerArray = headerStrings.toArray(new String[0]);
        return new HeaderSet(headerArray);
    }

    private static MessageBody buildMessageBody(JsonNode parentNode) {
        JsonNode bodyNode = parentNode.path("body");
        if (bodyNode.isMissingNode() || bodyNode.isNull()) {
            // An absent or JSON null body gives null. This differs from an empty string body,
            // which gives a zero-length body.
            return null;
        }

        String bodyContent = bodyNode.asText();
        boolean isBase64 = parentNode.path("bodyBase64").asBoolean(false);

        byte[] bodyBytes;
        if (isBase64) {
            // Uses the basic Base64 alphabet. Invalid input throws IllegalArgumentException, which
            // propagates out of convert.
            bodyBytes = Base64.getDecoder().decode(bodyContent);
        } else {
            bodyBytes = bodyContent.getBytes(StandardCharsets.UTF_8);
        }

        return new MessageBody(bodyBytes);
    }

    /**
     * Extracts just the path and query params from a full URL.
     */
    private static String extractPathFromUrl(String fullUrl) {
        try {
            // Find index of http:// or https://
            int protocolEnd = fullUrl.indexOf("://");
            if (protocolEnd == -1) {
                // Example: "a/b" becomes "/a/b", and an empty URL becomes "/".
                return fullUrl.startsWith("/") ? fullUrl : "/" + fullUrl; // Already just a path
            }

            // Find index of the first '/' after the protocol
            int pathStart = fullUrl.indexOf('/', protocolEnd + 3);
            if (pathStart == -1) {
                return "/"; // Just a host
            }
            // Everything from the first slash after the host is kept, including the query.
            return fullUrl.substring(pathStart);
        } catch (Exception e) {
            return fullUrl; // Fallback
        }
    }
    
    /**
     * Normalizes HTTP version from CDP format to standard format.
     * CDP uses H2 (HTTP/2) and H3 (HTTP/3); these are mapped to HTTP/1.1.
     */
    private static String normalizeHttpVersion(String cdpVersion) {
        if (cdpVersion == null || cdpVersion.isEmpty()) {
            return "HTTP/1.1"; // Default
        }
        
        // The match is case-insensitive, so "h2" and "http/1.0" are both recognised.
        String normalized = cdpVersion.toUpperCase();
        
        // Convert HTTP/2 and HTTP/3 to HTTP/1.1
        if (normalized.equals("H2") || normalized.equals("H3")) {
            return "HTTP/1.1";
        }
        
        // If already in HTTP/x.y format, use as-is
        if (normalized.equals("HTTP/1.1") || normalized.equals("HTTP/1.0")) {
            return normalized;
        }
        
        // If it starts with HTTP/, validate and normalize
        if (normalized.startsWith("HTTP/")) {
            // Only 1.0 and 1.1 survive; every result of this method is HTTP/1.0 or HTTP/1.1. For
            // example, "HTTP/2.0" falls through to HTTP/1.1.
            String version = normalized.substring(5); // Remove "HTTP/"
            if (version.equals("1.1") || version.equals("1.0")) {
                return "HTTP/" + version;
            }
        }
        
        // Default fallback for unknown versions
        return "HTTP/1.1";
    }
}

/*
 * Marker type that adds nothing to HttpExtractor.
 */
package com.dalvinia.net.http.extractor;

public interface EditableHttpExtractor extends HttpExtractor
{
}

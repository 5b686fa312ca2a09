package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** <p>
 * Extracts elements from a JSON array in the HTTP response and stores them
 * as 0-indexed user variables plus a {@code _count} variable.
 * Example: jsonArrayPath={@code "hits.hits"}, jsonFieldPath={@code "_source.content"}
 * produces:
 * </p>
 * <ul>
 * <li>users_0 = "person_name_31" (first element's field value)</li>
 * <li>users_1 = "person_name_85" (second element's field value)</li>
 * <li>users_2 = "person_name_15" (third element's field value)</li>
 * <li>users_count = "3"</li>
 * </ul>
 *
 * <p>Stale variables from previous iterations are cleared.</p>
 *
 * @see EditableHttpExtractor
 */
public class JsonArrayCollectorExtractor
    extends BaseExtractor
    implements EditableHttpExtractor {

  /**
   * At most this many elements become variables. Further elements are ignored and are not counted
   * in _count.
   */
  static final private int MAX_ELEMENTS = 10000;

  /**
   * @param variableBaseName base name for numbered variables (e.g., "users")
   * @param jsonArrayPath dot-separated path to the array, or null for root
   * @param jsonFieldPath dot-separated path within each array element, or null for whole element
   */
  public JsonArrayCollectorExtractor(String variableBaseName,
                                     String jsonArrayPath,
                                     String jsonFieldPath,
                                     HttpMessageFilter extractionSource) {
    // The name is trimmed, and a whitespace-only name is rejected. Blank paths become null, which
    // means the root or the whole element.
    if (variableBaseName == null || variableBaseName.trim().isEmpty()) {
      throw new IllegalArgumentException("variableBaseName must not be null or empty");
    }
    _variableBaseName = variableBaseName.trim();
    _jsonArrayPath = jsonArrayPath != null && !jsonArrayPath.trim().isEmpty()
                     ? jsonArrayPath.trim() : null;
    _jsonFieldPath = jsonFieldPath != null && !jsonFieldPath.trim().isEmpty()
                     ? jsonFieldPath.trim() : null;
    // A null source falls back to the response content.
    _extractionSource = extractionSource != null
                        ? extractionSource : HttpMessageFilters.CONTENT;
  }

  @Override
  public boolean requiresContent() {
    // Always true, whichever source filter is configured.
    return true;
  }

  @Override
  public HttpMessageFilter getHttpMessageFilter() {
    return _extractionSource;
  }

  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState state, DataSourceAssembler assembler)
      throws ExtractorSourceNotFoundException {

    // Read previous count for stale variable cleanup
    int previousCount = readPreviousCount(state);
    int newCount = 0;

    try {
      String content = getHttpMessageFilter().captureText(response);
      if (content == null || content.trim().isEmpty()) {
        throw new ExtractorSourceNotFoundException("Response contains no content for JSON array extraction");
      }

      content = content.trim();

      // Parse JSON
      Object root;
      try {
        // Only text starting with '[' or '{' after trimming is accepted. Bare JSON scalars are
        // rejected.
        if (content.startsWith("[")) {
          root = new JSONArray(content);
        } else if (content.startsWith("{")) {
          root = new JSONObject(content);
        } else {
          throw new ExtractorSourceNotFoundException("Response is not JSON (does not start with [ or {)");
        }
      } catch (JSONException e) {
        throw new ExtractorSourceNotFoundException("Failed to parse JSON response: " + e.getMessage());
      }

      // Navigate to target array
      JSONArray targetArray;
      try {
        targetArray = resolveArray(root);
      } catch (JSONException e) {
        throw new ExtractorSourceNotFoundException(
            "Failed to navigate jsonArrayPath '" + _jsonArrayPath + "': " + e.getMessage());
      }

      // Extract elements into numbered variables
      int limit = Math.min(targetArray.length(), MAX_ELEMENTS);
      for (int i = 0; i < limit; i++) {
        // A failure on any element aborts the whole extraction and goes to the catch below.
        final String value = extractValueFromElement(targetArray, i);
        state.setVariable(_variableBaseName + "_" + i, value.getBytes(StandardCharsets.UTF_8));
        newCount++;
      }

      // Set count variable
      state.setVariable(_variableBaseName + "_count",
                        String.valueOf(newCount).getBytes(StandardCharsets.UTF_8));

      // Clear stale variables from previous iteration
      cleanupStaleVariables(state, newCount, previousCount);

    } catch (ExtractorSourceNotFoundException e) {
      // On failure: count = 0, clear previous variables, then rethrow
      state.setVariable(_variableBaseName + "_count",
                        "0".getBytes(StandardCharsets.UTF_8));
      // Clears indices 0 to the larger of previousCount and newCount, minus 1. Only
      // ExtractorSourceNotFoundException reaches this handler. JSON errors are converted into it beforehand.
      cleanupStaleVariables(state, 0, Math.max(previousCount, newCount));
      throw e;
    }
  }

  /**
   * Navigate the root element to find the target JSONArray.
   */
  private JSONArray resolveArray(Object root)
      throws JSONException, ExtractorSourceNotFoundException {
    Object target = root;

    if (_jsonArrayPath != null) {
      // A path needs an object root, so an array root combined with a path fails.
      if (!(target instanceof JSONObject)) {
        throw new ExtractorSourceNotFoundException(
            "Cannot navigate jsonArrayPath '" + _jsonArrayPath + "' — root is not a JSON object");
      }
      // Splits on a literal dot, so keys that contain dots cannot be reached. A missing key makes
      // get throw a JSONException.
      String[] segments = _jsonArrayPath.split("\\.");
      for (String segment : segments) {
        if (!(target instanceof JSONObject)) {
          throw new ExtractorSourceNotFoundException(
              "Cannot navigate path segment '" + segment + "' — current node is not a JSON object");
        }
        target = ((JSONObject) target).get(segment);
      }
    }

    if (target instanceof JSONArray) {
      return (JSONArray) target;
    }

    // One object found at the target yields a single variable, _0, and a count of 1.
    if (target instanceof JSONObject) {
      // Single object — wrap in a one-element array
      JSONArray wrapper = new JSONArray();
      wrapper.put(target);
      return wrapper;
    }

    throw new ExtractorSourceNotFoundException(
        "Target at path '" + (_jsonArrayPath != null ? _jsonArrayPath : "(root)")
        + "' is not a JSON array or object");
  }

  /**
   * Extract a value from a single element in the array.
   *
   * @param array the JSON array
   * @param index element index
   * @return the extracted value as a string
   */
  private String extractValueFromElement(JSONArray array, int index)
      throws ExtractorSourceNotFoundException {
    try {
      Object element = array.get(index);

      if (_jsonFieldPath == null) {
        // Use whole element value
        return convertToString(element);
      }

      // Navigate dot-path within the element
      String[] segments = _jsonFieldPath.split("\\.");
      Object current = element;
      for (String segment : segments) {
        if (!(current instanceof JSONObject)) {
          throw new ExtractorSourceNotFoundException(
              "Cannot navigate field path segment '" + segment + "' at array index " + index
              + " — node is not a JSON object");
        }
        current = ((JSONObject) current).get(segment);
      }
      return convertToString(current);

    } catch (JSONException e) {
      throw new ExtractorSourceNotFoundException(
          "Failed to extract field '" + _jsonFieldPath + "' from array element "
          + index + ": " + e.getMessage());
    }
  }

  /**
   * Convert a JSON value to its string representation.
   */
  private static String convertToString(Object value) {
    // JSON null and Java null both become "". Numbers, booleans and nested values use their
    // toString form.
    if (value == null || value == JSONObject.NULL) {
      return "";
    }
    if (value instanceof String) {
      return (String) value;
    }
    return value.toString();
  }

  /**
   * Read the previous iteration's count from UserState.
   * Returns 0 if not set or unparseable.
   */
  private int readPreviousCount(UserState state) {
    try {
      byte[] countBytes = state.getVariable(_variableBaseName + "_count");
      if (countBytes == null) return 0;
      return Integer.parseInt(new String(countBytes, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Clear stale numbered variables from a previous iteration that had more elements.
   */
  private void cleanupStaleVariables(UserState state, int newCount, int previousCount) {
    // Does nothing when newCount >= previousCount.
    for (int i = newCount; i < previousCount; i++) {
      state.clearVariable(_variableBaseName + "_" + i);
    }
  }

  @Override
  public Set<String> getUserVariableNames() {
    // Return only the count variable; numbered variables are dynamic
    return Collections.singleton(_variableBaseName + "_count");
  }

  @Override
  public String getVariableName() {
    return _variableBaseName + "_count";
  }

  @Override
  public CharSequence getDescription() {
    StringBuilder desc = new StringBuilder("Collect JSON array");
    if (_jsonArrayPath != null) {
      desc.append(" at '").append(_jsonArrayPath).append("'");
    }
    if (_jsonFieldPath != null) {
      desc.append(", field '").append(_jsonFieldPath).append("'");
    }
    desc.append(" into ").append(_variableBaseName).append("_0, _1, ..., _N");
    return desc.toString();
  }

  @Override
  public Actor replaceReferences(DataSourceReplacementContext references) {
    // Nothing in this extractor refers to data sources, so it returns itself unchanged.
    return this;
  }

  // Accessors

  public String getVariableBaseName() {
    return _variableBaseName;
  }

  public String getJsonArrayPath() {
    return _jsonArrayPath;
  }

  public String getJsonFieldPath() {
    return _jsonFieldPath;
  }

  private static final long serialVersionUID = 1L;

  private final String _variableBaseName;
  private final String _jsonArrayPath;
  private final String _jsonFieldPath;
  private final HttpMessageFilter _extractionSource;
}

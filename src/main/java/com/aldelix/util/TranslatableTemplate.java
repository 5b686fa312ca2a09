package com.aldelix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A two-pass templating system which inserts parameters into the placeholders in the string and also
 * provides a title string for the entire source string.
 * 
 * It is designed to be flexible enough to support substituting localized text.
 * 
 */
public class TranslatableTemplate<T> {

  /**
   * Format the provided template string and parameters for display.
   * 
   * @param string Source string
   * @param parameters One or more parameters to substitute into the placeholders.
   * @return The string representation of the template string with all place holders substituted with their corresponding values.
   */
  public static String format(String string, Object... parameters){
    // These are fresh objects compared by identity, so no parameter can be mistaken for a plain or
    // title marker.
    final Object default_token = new Object();
    final Object title_token = new Object();
    final TranslatableTemplate<Object> template = new TranslatableTemplate<Object>(string,default_token,title_token,parameters);
    final StringBuilder buffer = new StringBuilder();
    for (int i = 0; i < template.getStringSegments().size(); i++) {
      final Object token = template.getTokenSegments().get(i);
      // Title text is emitted without its brackets, inline like plain text.
      if (token == default_token)
        buffer.append(template.getStringSegments().get(i));
      else
        if (token == title_token)
          buffer.append(template.getStringSegments().get(i));
        else
          if (token == null)
            // No parameter for this placeholder, so it is kept as written, e.g. '{0}'.
            buffer.append('{').append(template.getStringSegments().get(i)).append('}');
        else {
          // For a placeholder the token is the resolved parameter, so its toString is the output.
          buffer.append(template.getTokenSegments().get(i).toString());
        }
    }
    return buffer.toString();

  }

  public TranslatableTemplate(String source, T default_token, T title_token, T... parameters) {
    this(source, default_token, title_token, Arrays.asList(parameters));
  }

  public TranslatableTemplate(String source, T default_token, T title_token, List<T> parameters) {
    this._source = source;
    // The list is copied, so later changes to the caller's list are not seen.
    this._parameters = new ArrayList<T>(parameters);
    this._plain_token = default_token;
    this._title_token = title_token;
    parse();
  }

  /**
   * Parsing already ran in the constructor, so a parameter added now does not change the existing
   * segments.
   */
  public void addParameter(T parameter) {
    _parameters.add(parameter);
  }

  private void parse() {
    Matcher matcher = PATTERN.matcher(_source);
    while (matcher.find()) {
      if (matcher.group(1) != null) {
        //The paremeter values.
        _segmented_string.add(matcher.group(1));
        try {
          // The index wraps by the parameter count, so '{3}' with two parameters takes parameter
          // 1. The result is never negative, so get stays in range. With no parameters (division
          // by zero), or digits too large for an int, null is stored instead.
          _segmented_tokens.add(_parameters.get(Integer.parseInt(matcher.group(1)) % _parameters.size()));
        }
        catch (Exception e) {
          _segmented_tokens.add(null);
        }
      }
      else
        if (matcher.group(2) != null) {
          //The title string.
          _segmented_string.add(matcher.group(2));
          _segmented_tokens.add(_title_token);
        }
        else
          if (matcher.group(3) != null) {
            //The verbatim string elements
            _segmented_string.add(matcher.group(3));
            _segmented_tokens.add(_plain_token);
          }
    }
  }

  public String getStringSegmentByToken(T token) {
    // Returns the first match only, found with equals.
    final int index = _segmented_tokens.indexOf(token);
    return (index >= 0) ? _segmented_string.get(index) : null;
  }

  public String getTitleString() {
    return getStringSegmentByToken(_title_token);
  }

  public List<String> getStringSegments() {
    return Collections.unmodifiableList(_segmented_string);
  }

  public List<T> getTokenSegments() {
    return Collections.unmodifiableList(_segmented_tokens);
  }

  public static String getTitleString(String template){
    // With one parameter every placeholder resolves, since any index modulo 1 is 0.
    // getStringSegmentByToken compares with equals, so these three strings must differ from each
    // other.
    return new TranslatableTemplate<String>(template,"text","title", Collections.singletonList("parameter")).getTitleString();


  }

  private final String _source;

  private final List<T> _parameters;

  private final T _title_token;

  private final T _plain_token;

  /**
   * This list runs parallel to _segmented_tokens: every parse branch adds to both, so index i of
   * each describes the same segment.
   */
  private final List<String> _segmented_string = new ArrayList<String>();

  private final List<T> _segmented_tokens = new ArrayList<T>();

  /**
   * Three alternatives: '{digits}' is a placeholder, '[text]' is the title, and any run without
   * '{' or '[' is verbatim. A '{' or '[' that starts neither of the first two forms is skipped by
   * find() and dropped, e.g. 'a{b}' yields the segments 'a' and 'b}'.
   */
  private static final Pattern PATTERN = Pattern.compile("\\{(\\d+)\\}" + "|\\[([^\\]]++)\\]" + "|([^\\{\\[]++)");
}

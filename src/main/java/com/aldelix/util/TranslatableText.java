package com.aldelix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * A text which is meant to be passed to TextFactory for translation when it needs to be displayed.
 * 
 */
public class TranslatableText implements Serializable {

  public TranslatableText(String string) {
    _string = string;
    this._params = new Object[0];
    sanityCheck();
  }

  /**
   * Create a translatable text from the string and its constant parameters.
   * @param string The string to be translated
   * @param params One or more initial parameters.
   */
  public TranslatableText(String string, Serializable... params) {
    this._string = string;
    // The array is copied so that later writes to the caller's array do not change this text.
    this._params = params.clone();
    sanityCheck();
  }

  public TranslatableText(String string, List<Serializable> params) {
    this(string, params.toArray(new Serializable[params.size()]));
  }

  /**
   * Returns a new instance with the current parameters plus a new list of parameters
   * 
   * @param params The additional parameters to be inserted
   * @return Returns a new instance with the current parameters plus a new list of parameters
   */
  public TranslatableText params(Serializable[] params) {
    // getParameters returns a fresh list, so appending to it leaves this instance unchanged and a
    // new instance is returned.
    final List<Serializable> parameters = getParameters();
    parameters.addAll(Arrays.asList(params));
    return new TranslatableText(_string, parameters);
  }

  /**
   * Returns a new instance with the current parameters plus a new list of parameters
   * 
   * @param params The additional parameters to be inserted
   * @return Returns a new instance with the current parameters plus a new list of parameters
   */
  public TranslatableText params(List<Serializable> params) {
    return params(params.toArray(new Serializable[params.size()]));
  }

  /**
   * Warn if something is being serialized which cannot be persisted.
   */
  private void sanityCheck() {
    for (Object param: _params) {
      // Other types are only logged, with a stack trace from the new Exception, and construction
      // still succeeds. Null is accepted silently.
      if ((param != null) && !(param instanceof String) && !(param instanceof Integer) && !(param instanceof Long))
        Debug.log.out("param instanceof " + param.getClass() + ".  If this is intentional, consider adding it to the list of approved types for persistant TranslatableTexts.", new Exception());
    }
  }

  public static TranslatableText parse(String string) {
    // Splits on '|' with any surrounding whitespace. The first piece is the text and the rest
    // become String parameters, e.g. 'key | a |b' gives 'key' with 'a' and 'b'. Trailing empty
    // pieces are dropped by split.
    final String[] segments = string.split("\\s*+\\|\\s*+");
    final String source = segments[0];
    List<String> parameters = new ArrayList<String>();
    parameters.addAll(Arrays.asList(segments).subList(1, segments.length));
    return new TranslatableText(source, parameters.toArray(new Serializable[parameters.size()]));

  }

  @Override
  public String toString() {
    return TextFactory.getText(_string, getParameters().toArray());
  }

  public List<Serializable> getParameters() {
    List<Serializable> result = new ArrayList<Serializable>();
    for (Object param: _params) {
      // The cast holds because the constructors only store elements received as Serializable.
      result.add((Serializable) param);
    }
    return result;
  }

  private String _string;

  private Object[] _params = new Object[0];

  /**
   * This must stay fixed so that persisted instances still deserialize.
   */
  private static final long serialVersionUID = -9210129827370431440L;

}

package com.dalvinia.net.http.validator;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This validator verifies that a response contents passes some (configurable) level of matches with the
 * original content byte array.  ALl the logic is in here - none in subclasses!
 *
 */
public class ContentValidator extends TaggableValidator implements HttpValidator, Serializable {

  public boolean requiresContent() {
    return true;
  }

  /**
   * Returns null when the response passes; otherwise a message describing the failure.
   */
  public String validate(HttpTransaction txn, UserState user, HttpResponse response) {
    String result = null;
    String regex_str = null;
    try {
      DataSourceAssembler assembler = new DataSourceAssembler(user, txn);
      // Regex mode searches the captured text. Literal mode searches the captured bytes.
      if (_regular_expression) {
        String content = getHttpMessageFilter().captureText(response);
        regex_str  = 
            DataSourceAssembler.getValueAsString(assembler, _content_source);
        // The source is resolved again on every call, so the pattern is compiled each time. A bad
        // pattern is reported below using regex_str, which is already set when compile throws.
        Pattern regex = Pattern.compile(regex_str);
        Matcher m = regex.matcher(content);
        if (_match_is_error) {
          // find() accepts a match anywhere in the content; the whole content does not need to
          // match.
          if (m.find()) {
            result = MESSAGE_START + new String(regex_str) + MESSAGE_FOUND;
          }
        } else {
          if (!m.find()) {
            result = MESSAGE_START + new String(regex_str) + MESSAGE_NOT_FOUND;
          }
        }
      } else {
        ByteArrayBuffer content = getHttpMessageFilter().capture(response);
        // In literal mode, missing or empty content always fails, even when a match counts as an
        // error. Regex mode has no such check and searches the empty text.
        if ((content == null) || (content.getDataLength() == 0)) {
          return MESSAGE_NO_CONTENT;
        }
        byte[] content_to_match = 
            DataSourceAssembler.getValueAsByteArray(assembler, _content_source);
        // findSubarray gives -1 when the bytes are not present and an index of 0 or more when they
        // are.
        int found = ByteArrayUtils.findSubarray(content.peekByteArray(), 0, content.getDataLength(),
                                                content_to_match);
        if (_match_is_error) {
          if (found >= 0) {
            result = MESSAGE_START + new String(content_to_match) + MESSAGE_FOUND;
          }
        } else {
          if (found == -1) {
            result = MESSAGE_START + new String(content_to_match) + MESSAGE_NOT_FOUND;
          }
        }
      }
    } catch (NullPointerException npe) {
      // A NullPointerException is turned into a message only when no content source was set.
      // Otherwise it is rethrown.
      if (_content_source != null) { // if there was not source, it is an error
        throw npe;
      }
      // just here for migration purposes??
      result = TextFactory.getText("ContentValidator.message.source_unspecified");
    } catch (OutOfDataError ood) { // Probably a bad reference in a source.
      result = TextFactory.getText("ContentValidator.message.no_source",
                                   new Object[] { ood.getLocalizedMessage() });
    } catch (PatternSyntaxException pse) {
      result = TextFactory.getText("ContentValidator.bad_pattern_syntax",
                                   new Object[] { regex_str });
    }
    if (_debug_result && (result != null)) {
      Debug.log.out("ContentValidator.validate(): " + result);
    }
    return result;
  }

  /**
   * What is the content that will be matched against the actual content?
   * @return the content source, or null if none has been set.
   */
  public DataSource getContentSource() {
    return _content_source;
  }

  /**
   * The content source is the only dependency. Without one, the superclass's set is used.
   */
  public Set<DataSource<Http>> getDependencies() {
    DataSource<Http> source = getContentSource();
    if (source != null) {
      return Collections.singleton(source);
    } else {
      return super.getDependencies();
    }
  }

  /**
   * Generates a string that is placed into the UI of the monitor so that people 
   * can see what you are validating.
   * 
   * @return the description of the action
   * 
   * @see com.dalvinia.net.http.validator.Validator#getDescription()
   */
  @Override
  public CharSequence getDescription() {
    String mode;
    if (_match_is_error) {
      mode = "must_not_match_description";
    } else { 
      mode = "must_match_description";
    }
    return TextFactory.getText("ContentValidator." + mode, new Object[] { _content_source });
  }

  public void setContentSource(DataSource source) {
    _content_source = source;
  }

  /**
   * Is a match byte array equal to the content an error?
   */
  public boolean isMatchIsError() {
    return _match_is_error;
  }

  /**
   * Should a match byte array equal to the content be flagged as an error?
   */
  public void setMatchIsError(boolean match_is_error) {
    _match_is_error = match_is_error;
  }

  /**
   * Is the match contents a searchable regular expression? 
   */
  public boolean getTreatAsRegularExpression() {
    return _regular_expression;
  }

  /**
   * Should the match contents be searchable as a regular expressoin?
   */
  public void setTreatAsRegularExpression(boolean regex) {
    _regular_expression = regex;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder(300);
    builder.append("Validate Content ");
    if (_match_is_error) {
      builder.append("does not contain ");
    } else {
      builder.append("contains ");
    }
    builder.append(_content_source);
    return builder.toString();
  }

  /**
   * Generates a replacement actor by propagating the DataSourceReplacementContext to the content
   * source.
   * 
   * @param references a reference replacement cntext
   * 
   * @see com.dalvinia.net.http.actors.Actor#replaceReferences(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
   */
  @Override
  public Actor replaceReferences(DataSourceReplacementContext references) {
    // Returning this means nothing changed. Returning null means the replacement removed the
    // source. Otherwise a clone gets the new source and the original is left untouched.
    if (_content_source == null) {
      return this;
    }
      DataSource new_source = _content_source.replaceReferences(references);
      if (new_source == _content_source) {
        return this; // Efficiency
      }
      if (new_source == null) {
        return null;
      }
      ContentValidator new_this = (ContentValidator)this.clone();
      new_this._content_source = new_source;
      return new_this;
  }

  /**
   * Handles support for persisted validators stored in the legacy format.
   * 
   * @param in the object input stream
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    // A stream without _content_source uses the legacy layout, in which the match bytes are
    // wrapped in a fixed-value source.
    ObjectInputStream.GetField fields = in.readFields();
    _match_is_error = fields.get(MATCH_ERROR_FIELD, false);
    if ( fields.defaulted(CONTENT_SOURCE_FIELD)) {
      _content_source = new FixedValueSource<byte[]>((byte[]) fields.get(LEGACY_CONTENT_MATCH_FIELD, null));
    } else {
      _content_source = (DataSource) fields.get(CONTENT_SOURCE_FIELD, null);
    }
    _regular_expression = fields.get(REGULAR_EXPRESSION, false);
    // A stream may hold no filter; getHttpMessageFilter then falls back to the CONTENT default.
    _filter = (HttpMessageFilter) fields.get(HTTP_MESSAGE_FILTER, null);
  }

  /**
   * Write the object, resolving the content source in the case of a fixed byte array source.
   * 
   * @param out the object output stream
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void writeObject( ObjectOutputStream out ) throws IOException, ClassNotFoundException {
    ObjectOutputStream.PutField fields = out.putFields();
    fields.put(MATCH_ERROR_FIELD, _match_is_error);
    fields.put(CONTENT_SOURCE_FIELD, _content_source);
    fields.put(REGULAR_EXPRESSION, _regular_expression);
    fields.put(HTTP_MESSAGE_FILTER, _filter);
    // The legacy byte-array field is also written, but only for fixed sources and only when the
    // system property asks for it, so readers expecting _content_to_match still get the bytes.
    if ((_content_source instanceof FixedValueSource) &&
        SystemProperties.getInstance().willPreserveLegacyFileAttributes()) {
      fields.put(LEGACY_CONTENT_MATCH_FIELD, ((FixedValueSource) _content_source).getDecodedValue(null));
    }
    out.writeFields();
  }

  public HttpMessageFilter getHttpMessageFilter() {
    // Lazy default, which also covers objects read from streams that had no filter.
    if (_filter == null) {
      _filter = HttpMessageFilters.CONTENT;
    }
    return _filter;
  }
  
  /**
   * Generally fot test only!
   * @param filter
   * @return the filter that was set
   */
  public HttpMessageFilter setHttpMessageFilter(HttpMessageFilter filter) {
    _filter = filter;
    return filter;
  }
  private HttpMessageFilter _filter = null;
  /**
   * The source for the byte array to match in the contents ... might not BE
   * contents!
   */
  private DataSource _content_source = null;

    /**
   * Should a match byte array equal to the content be flagged as an error?
   */
  private boolean _match_is_error = false;

  /**
   * Is the match contents a searchable regular expression? 
   */
  private boolean _regular_expression = false;

  /** localized message fragments for validation results. */
  private static final String MESSAGE_START = TextFactory.getText("ContentValidator.message.start");
  private static final String MESSAGE_FOUND = TextFactory.getText("ContentValidator.message.found");
  private static final String MESSAGE_NOT_FOUND = TextFactory.getText("ContentValidator.message.not_found");
  private static final String MESSAGE_NO_CONTENT = TextFactory.getText("ContentValidator.message.no_content");
  public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");

  /**
   * These names form the serialized stream layout and must match serialPersistentFields. Renaming
   * the Java fields does not change the stream.
   */
  private static final String LEGACY_CONTENT_MATCH_FIELD = "_content_to_match";
  private static final String MATCH_ERROR_FIELD = "_match_is_error";
  private static final String CONTENT_SOURCE_FIELD = "_content_source";
  private static final String REGULAR_EXPRESSION = "_regular_expression";
  private static final String HTTP_MESSAGE_FILTER = "_filter";

  /** serial version for persistence. */
  private static final long serialVersionUID = -2457823855461010528L;

  /**
   * These are serialized stream fields, supporting legacy files. <b>No field named
   * _content_source represents a legacy file that is being read, and the validators
   * content match byte array name must be converted.</b>
   */
  private static final ObjectStreamField[] serialPersistentFields = { 
    new ObjectStreamField(LEGACY_CONTENT_MATCH_FIELD, byte[].class),
    new ObjectStreamField(CONTENT_SOURCE_FIELD, DataSource.class),
    new ObjectStreamField(MATCH_ERROR_FIELD, boolean.class),
    new ObjectStreamField(REGULAR_EXPRESSION, boolean.class),
    new ObjectStreamField(HTTP_MESSAGE_FILTER, HttpMessageFilter.class),
  };
}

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
 * This validator will check the content of the resulting HTTP message against
 * a {@link DataSource} object to determine if the message matches the content.
 * <p>
 * If the <code>{@link #isMatchIsError}</code> is true, then if the string is found in
 * the captured page, it is returned as an "error", if it is not found, then it
 * is treated as success (and a <code>null</code> is returned).
 * <p>
 * If the <code>{@link #isMatchIsError}</code> flag is false, then if the string
 * is not found then it is returned as an "error", and if it is found then it is
 * treated as success (and a <code>null</code> is returned).
 * 
 */

public class ContentValidator extends TaggableValidator implements HttpValidator, Serializable {

	//
	// HttpValidator methods.
	//

	/**
	 * Indicates the message content is needed for this {@link HttpValidator} to
	 * do its work.
	 * 
	 * @return {@code true}, always.
	 * @see com.dalvinia.net.http.validator.HttpValidator#requiresContent()
	 */
	@Override
	public boolean requiresContent() {
		return true;
	}

	/**
	 * Apply this validator to the supplied response, in the context of the
	 * specified {@link HttpTransaction} and {@link UserState}.
	 * <p>
	 * If a {@link DataSource} object is available, it is used to determine the
	 * expected value to look for in the content area of the HTTP response. If
	 * the response does not contain the matching content, this method will
	 * return a message. Otherwise, {@code null} is returned when the value is
	 * found.
	 * 
	 * @see com.dalvinia.net.http.validator.HttpValidator#validate(com.dalvinia.net.http.HttpTransaction,
	 *      com.dalvinia.net.http.UserState,
	 *      com.dalvinia.net.http.HttpResponse)
	 */
	@Override
	public String validate(HttpTransaction txn, UserState user, HttpResponse response) {
		// A null result means the check passed; any non-null string is the failure message.
		String result = null;
		String regex_str = null;
		try {
			// The assembler resolves _content_source against this user and transaction, so the
			// expected value can differ on every call.
			DataSourceAssembler assembler = new DataSourceAssembler(user, txn);
			// In regex mode the captured text is searched with a pattern. Otherwise the raw
			// captured bytes are searched for an exact byte sequence.
			if (_regular_expression) {
				String content = null;
				// Unlike byte mode, empty captured text is not reported as no content. A pattern
				// that can match empty input, such as "a*", still finds a match.
				content = getHttpMessageFilter().captureText(response);
				// regex_str is set before compiling so the PatternSyntaxException handler can
				// include the bad pattern in its message.
				regex_str = DataSourceAssembler.getValueAsString(assembler, _content_source);
					Pattern regex = Pattern.compile(regex_str);
					Matcher m = regex.matcher(content);
					if (_match_is_error) {
						// find() looks for the pattern anywhere in the text, so the whole body
						// does not have to match.
						if (m.find()) {
							result = MESSAGE_START + new String(regex_str) + MESSAGE_FOUND;
						}
					} else {
						if (m.find() == false)
							result = MESSAGE_START + new String(regex_str) + MESSAGE_NOT_FOUND;
				}
			} else {
				ByteArrayBuffer content = getHttpMessageFilter().capture(response);
				// Missing or empty content fails with MESSAGE_NO_CONTENT in both modes, even when
				// a match would have counted as an error.
				if (content == null || content.getDataLength() == 0)
					return MESSAGE_NO_CONTENT;
				byte[] content_to_match = DataSourceAssembler.getValueAsByteArray(assembler, _content_source);
				// Only the first getDataLength() bytes of the backing array are searched. A result
				// of -1 means not found, and 0 or more is the match offset.
				int found = ByteArrayUtils.findSubarray(content.peekByteArray(), 0, content.getDataLength(), content_to_match);
				if (_match_is_error) {
					if (found >= 0) {
						// new String(byte[]) decodes with the platform default charset, so
						// non-ASCII content may print differently from how it was configured.
						result = MESSAGE_START + new String(content_to_match) + MESSAGE_FOUND;
					}
				} else {
					if (found == -1)
						result = MESSAGE_START + new String(content_to_match) + MESSAGE_NOT_FOUND;
				}
			}
		} catch (NullPointerException npe) {
			// The NullPointerException is turned into a message only when no source is set.
			// Otherwise it is rethrown so that unrelated null errors still surface.
			if (_content_source != null) throw npe;
			// Thrown when a configuration error results in a null content
			// source.
			result = TextFactory.getText("ContentValidator.message.source_unspecified");
		} catch (OutOfDataError ood) {
			// Failing to resolve the source is reported as a validation failure rather than
			// thrown.
			result = TextFactory.getText("ContentValidator.message.no_source", new Object[] { ood.getLocalizedMessage() });
		} catch (PatternSyntaxException pse) {
			result = TextFactory.getText("ContentValidator.bad_pattern_syntax", new Object[] { regex_str });
		}
		// Only failures are logged, and only when the shared debug flag is on.
		if (_debug_result && (result != null))
			Debug.log.out("ContentValidator.validate(): " + result);
		return result;
	}

	//
	// TaggableValidator methods.
	//

	/**
	 * Return the {@link DataSource} that specifies the content to be matched.
	 * 
	 * @return the content source, or <code>null</code> if none was set.
	 */
	public DataSource getContentSource() {
		return _content_source;
	}

	/**
	 * If the dependent content source field is not-null, return it as a single
	 * element, otherwise return whatever the parent implementation would
	 * provide.
	 * 
	 * @see com.dalvinia.net.http.validator.TaggableValidator#getDependencies()
	 */
	@Override
	public Set<DataSource<Http>> getDependencies() {
		DataSource<Http> contentsource = getContentSource();
		if (contentsource != null)
			return Collections.singleton(contentsource);
		return super.getDependencies();
	}

	/**
	 * @see com.dalvinia.net.http.validator.TaggableValidator#getDescription()
	 */
	@Override
	public CharSequence getDescription() {
		String mode;
		if (_match_is_error)
			mode = "must_not_match_description";
		else
			mode = "must_match_description";
		return TextFactory.getText("ContentValidator." + mode, new Object[] { _content_source });
	}

	/**
	 * Set the {@link DataSource} that specifies the content to be matched.
	 * 
	 * @param source
	 *            the source of the content to be matched.
	 */
	public void setContentSource(DataSource source) {
		_content_source = source;
	}

	/**
	 * @return the matching strategy used by this validator.
	 */
	public boolean isMatchIsError() {
		return _match_is_error;
	}

	/**
	 * @param match_is_error
	 *            the matching strategy used by this validator.
	 */
	public void setMatchIsError(boolean match_is_error) {
		_match_is_error = match_is_error;
	}

	/**
	 * @return a value indicating if the "match to" pattern should be treated as
	 *         a regular expression or exact match.
	 */
	public boolean getTreatAsRegularExpression() {
		return _regular_expression;
	}

	/**
	 * @param regex
	 *            True if the "match to" pattern should be treated as a regular
	 *            expression; false, if it should be treated as an exact match
	 *            to a string.
	 */
	public void setTreatAsRegularExpression(boolean regex) {
		_regular_expression = regex;
	}

	/**
	 * @return a short description of this validator.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(300);
		builder.append("Validate Content ");
		if (_match_is_error) builder.append("does not contain ");
		else builder.append("contains ");
		builder.append(_content_source);
		return builder.toString();
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		// The field is read once into a local, so every later step in this method uses the same
		// source.
		final DataSource contentsource = _content_source;
		if (contentsource == null) {
			return this;
		}
		// Replace references to the content source.
		final DataSource new_source = contentsource.replaceReferences(references);
		// This is an identity comparison, so an unchanged source returns this validator without
		// cloning.
		if (new_source == contentsource) {
			// No need to replace anything.
			return this;
		}
		// When the source's replacement gives null, the caller gets null instead of a validator
		// that has no source.
		if (new_source == null) {
			return null;
		}
		// The clone gets the new source, so this instance keeps its original source.
		final ContentValidator new_this = (ContentValidator) clone();
		new_this._content_source = new_source;
		return new_this;
	}

	/** A currently used {@link HttpMessageFilter}. */
	private HttpMessageFilter _filter = null;

	/** The source of the bytes (or regular expression) to find in the content. */
	private DataSource<Http> _content_source = null;

	/** Is a match an error (the content must not contain the value)? */
	private boolean _match_is_error = false;

	/** Is the value a regular expression? */
	private boolean _regular_expression = false;

	public HttpMessageFilter setHttpMessageFilter(HttpMessageFilter filter) {
		// Passing null here makes the next getHttpMessageFilter() fall back to CONTENT.
		return _filter = filter;
	}

	public HttpMessageFilter getHttpMessageFilter() {
		// The filter is defaulted lazily, which also covers streams that were written without a
		// filter field.
		if (_filter == null)
			_filter = HttpMessageFilters.CONTENT;
		return _filter;
	}

	/** Set of statically defined consequence messages. */
	private static final String MESSAGE_START = TextFactory.getText("ContentValidator.message.start");
	private static final String MESSAGE_FOUND = TextFactory.getText("ContentValidator.message.found");
	private static final String MESSAGE_NOT_FOUND = TextFactory.getText("ContentValidator.message.not_found");
	private static final String MESSAGE_NO_CONTENT = TextFactory.getText("ContentValidator.message.no_content");

	/**
	 * This flag is public, static and mutable; it is shared by every instance and its first value
	 * is read at class initialisation.
	 */
	public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");

	//
	// java.io.Serializable support follows.
	//

	/** Deprecated field name for the unmangled content source value. */
	private static final String LEGACY_CONTENT_MATCH_FIELD = "_content_to_match";
	/** The field name for the error mode. */
	private static final String MATCH_ERROR_FIELD = "_match_is_error";
	/** The field name for the content source field. */
	private static final String CONTENT_SOURCE_FIELD = "_content_source";
	/** The field name for the regular expression flag. */
	private static final String REGULAR_EXPRESSION = "_regular_expression";
	/** The field name for the HttpMessageFilter. */
	private static final String HTTP_MESSAGE_FILTER = "_filter";
	/** The serialization version. */
	private static final long serialVersionUID = -2457823855461010528L;

	/** The fields of the serialized form. */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] { 
			// The deprecated content value. Written for a FixedValueSource
			// when legacy attributes are preserved.
			new ObjectStreamField(LEGACY_CONTENT_MATCH_FIELD, byte[].class),
			
			new ObjectStreamField(CONTENT_SOURCE_FIELD, DataSource.class),
			new ObjectStreamField(MATCH_ERROR_FIELD, boolean.class),
			new ObjectStreamField(REGULAR_EXPRESSION, boolean.class),
			new ObjectStreamField(HTTP_MESSAGE_FILTER, HttpMessageFilter.class), };

	/**
	 * The fields are read by name, so older streams that lack newer fields still load with default
	 * values.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields = in.readFields();
		// A missing flag defaults to false, which means "content must match".
		_match_is_error = fields.get(MATCH_ERROR_FIELD, false);
		/*
		 * If the content source field is absent from the stream, create a fixed content source from
		 * the legacy content field; otherwise read the content source directly.
		 */
		if (fields.defaulted(CONTENT_SOURCE_FIELD)) {
			// Older streams that carry only raw bytes become a FixedValueSource. If the legacy
			// field is also absent, that source is built from null.
			_content_source = new FixedValueSource<Http>((byte[]) fields.get(LEGACY_CONTENT_MATCH_FIELD, null));
		} else {
			_content_source = (DataSource<Http>) fields.get(CONTENT_SOURCE_FIELD, null);
		}
		_regular_expression = fields.get(REGULAR_EXPRESSION, false);
		// Streams without this field leave _filter null, and getHttpMessageFilter() then supplies
		// CONTENT.
		_filter = (HttpMessageFilter) fields.get(HTTP_MESSAGE_FILTER, null);
	}

	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put(MATCH_ERROR_FIELD, _match_is_error);
		fields.put(CONTENT_SOURCE_FIELD, _content_source);
		fields.put(REGULAR_EXPRESSION, _regular_expression);
		fields.put(HTTP_MESSAGE_FILTER, _filter);
		/* For cleanliness, we should not emit a legacy content field when one isn't needed, unless downlevel compatibility is required. */
		if ((_content_source instanceof FixedValueSource) && (SystemProperties.getInstance().willPreserveLegacyFileAttributes())) {
			// The legacy byte field is written only for fixed sources, and only when legacy
			// attributes are preserved; otherwise the stream carries its default of null.
			fields.put(LEGACY_CONTENT_MATCH_FIELD, ((FixedValueSource) _content_source).getDecodedValue(null));
		}
		out.writeFields();
	}
}

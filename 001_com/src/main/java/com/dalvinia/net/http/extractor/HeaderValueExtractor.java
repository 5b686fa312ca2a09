/*
 * Stores the value of one response header in a user variable, with an optional alternate
 * DataSource for when the header is absent. Without an alternate, a missing header fails the
 * extraction. A UserStateSource alternate copies the user variable it names instead, and any other
 * alternate is evaluated through the assembler. The alternate also decides isRequired, the
 * reported dependencies and the description, and replaceReferences rebuilds the extractor when the
 * alternate changes.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

public class HeaderValueExtractor extends BaseExtractor {

	/**
	 * HeaderValueExtractor.
	 * @param header_id           HeaderID to look in
	 * @param user_variable_name  user-state target
	 */
	public HeaderValueExtractor (final HeaderID header_id, final String user_variable_name, final DataSource alt_source) {
		_header_id = header_id;
		_user_variable_name = user_variable_name;
		_alternate_source = alt_source;
		// isRequired is simply whether the alternate is null, so for instances built here the flag
		// always matches the alternate. readResolve acts only on deserialized state where it does
		// not match.
		_must_extract = isRequired ();
	}

	@Override
	public boolean requiresContent() {
		return false;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
			final DataSourceAssembler assembler)
					throws ExtractorSourceNotFoundException, OutOfDataError {
		HeaderSet headers = response.getHeaders ();
		int found = headers.findHeaderByID (_header_id);
		final byte [] value;
		if (found < 0) {
			if (_alternate_source == null)
				throw new ExtractorSourceNotFoundException (TextFactory.getText ("HeaderValueExtractor.missing_header", new Object[] { _header_id }));
			else if (_alternate_source instanceof UserStateSource<?>) {
				// The named variable is copied straight across and the method returns, so the
				// assembler is not used.
				user.copyVariable(((UserStateSource<?>) _alternate_source).getVariableName (), _user_variable_name);
				return;
			}
			else
				value = DataSourceAssembler.getValueAsByteArray (assembler, _alternate_source);
		}
		else
			value = ByteArrayUtils.copy (headers.peekBytes (), headers.getHeaderValueStart (found), headers.getHeaderValueLength (found));
		user.setVariable (_user_variable_name, value);
	}

	@Override
	public boolean isRequired () {
		return _alternate_source == null;
	}

	public DataSource getAlternateSource () {
		return _alternate_source;
	}

	@Override
	public Set<DataSource<Http>> getDependencies () {
		if (_alternate_source != null)
			return Collections.<DataSource<Http>>singleton (_alternate_source);
		return super.getDependencies ();
	}

	@Override
	public CharSequence getDescription() {
		final String required_key;
		if (isRequired ())
			required_key = "required";
		else
			required_key = "optional";
		CharSequence required = TextFactory.getText ("HeaderValueExtractor." + required_key);
		return TextFactory.getText ("HeaderValueExtractor.description", new Object[] { _header_id, required, _user_variable_name });
	}

	@Override
	public String getVariableName() {
		return _user_variable_name;
	}

	public HeaderID getHeader () {
		return _header_id;
	}

	private Object readResolve () throws ObjectStreamException {
		HeaderValueExtractor result = this;
		// A deserialized instance flagged as optional but holding no alternate is replaced. The
		// new instance's alternate is a UserStateSource reading the target variable itself, so it
		// becomes optional under the alternate rule.
		if (! _must_extract && (_alternate_source == null)) { // handle backwards compatible
			result = new HeaderValueExtractor (_header_id, _user_variable_name,
					new UserStateSource<Http> (DataSourceInitializer.upgradeTag (this), _user_variable_name));
		}
		return result;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		// Returns this when there is no alternate or its replacement is the same object. Otherwise
		// the new source is set on the clone, leaving this instance's source untouched.
		if (_alternate_source == null)
			return this;
		final DataSource new_alternate = _alternate_source.replaceReferences(references);
		if (new_alternate == _alternate_source)
			return this;
		HeaderValueExtractor result = (HeaderValueExtractor) clone();
		result._alternate_source = new_alternate;
		return result;
	}

	private final HeaderID _header_id;
	private final String _user_variable_name;
	/**
	 * Not final, because replaceReferences assigns it on the clone.
	 */
	private DataSource _alternate_source;
	// previous implementation had constant that indicated whether extraction should be optional or required. 
	// This involves converting existing instances to the new way of doing things.
	@Deprecated
	private final boolean _must_extract;

	private static final long serialVersionUID = -7478419579695436301L;
}

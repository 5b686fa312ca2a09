/*
 * Copies a response header's raw value into a user variable, with an optional fallback when the
 * header is absent. With no alternate source a missing header fails the extraction, and a
 * user-state source is copied variable to variable. Any other source is resolved through the
 * assembler. readResolve and replaceReferences keep the alternate source consistent across
 * deserialization and data-source rewriting, copying the extractor instead of changing it in
 * place.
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

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

public class HeaderValueExtractor extends BaseExtractor
{

	public HeaderValueExtractor( HeaderID header_id, String user_variable, DataSource alt_source )
	{
		_header_id     = header_id;
		_user_variable_name      = user_variable;
		_alternate_source        = alt_source;
		// Derived from the alternate source here, so the flag can only disagree with it in
		// deserialized state, which readResolve checks.
		_must_extract  = isRequired();
	}

	public boolean requiresContent()
	{
		return false;
	}

	public void extractData( HttpRequest req, HttpResponse resp, UserState state, DataSourceAssembler source_assembler )
		throws ExtractorSourceNotFoundException, OutOfDataError
	{
		HeaderSet headers = resp.getHeaders();
		int header_index = headers.findHeaderByID(_header_id);
		byte[] value = null;
		if ( header_index < 0 )
		{
			if ( _alternate_source == null )
				throw new ExtractorSourceNotFoundException( TextFactory.getText("HeaderValueExtractor.missing_header",_header_id) );

			// A user-state source is copied from its variable directly, and the early return skips
			// the setVariable below.
			if ( _alternate_source instanceof UserStateSource )
			{
				state.copyVariable( ((UserStateSource)_alternate_source).getVariableName(), _user_variable_name );
				return; // don't set the value, use the existing one
			}
			value = source_assembler.getValueAsByteArray( _alternate_source );
		}
		else
		{
			byte[] bytes = headers.peekBytes();
			value = ByteArrayUtils.copy( bytes, headers.getHeaderValueStart(header_index), headers.getHeaderValueLength(header_index) );
		}

		state.setVariable( _user_variable_name, value );
	}

	/**
	 * @return true if no alternate source was given for this variable.
	 */
	public boolean isRequired()
	{
		return _alternate_source == null;
	}

	/**
	 * Returns the alternate data source that will be extracted if the specified
	 * header is not found.
	 * @return Extractor's alternate data source, or null
	 */
	public DataSource getAlternateSource()
	{
		return _alternate_source;
	}

	/**
	 * The alternate source is the only dependency reported when present; otherwise the base class
	 * decides.
	 */
	public Set<DataSource> getDependencies()
	{
		if ( _alternate_source != null )
			return Collections.singleton( _alternate_source );

		return super.getDependencies();
	}

	public CharSequence getDescription()
	{
		String string_literal = (isRequired()? "required" : "optional");
		return TextFactory.getText( "HeaderValueExtractor.description", _header_id, TextFactory.getText("HeaderValueExtractor."+string_literal), _user_variable_name );
	}

	public String getVariableName() { return _user_variable_name; }

	public HeaderID getHeader() { return _header_id; }

	private final HeaderID   _header_id;
	private final String              _user_variable_name;
	private DataSource _alternate_source;
	@Deprecated
	private final boolean             _must_extract;
	private static final long serialVersionUID = -7478419579695436301L;

	/**
	 * Only the combination the constructor never builds, an optional flag with no alternate
	 * source, is rewritten; every other deserialized instance is returned unchanged.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// A deserialized optional extractor without an alternate source falls back to the
		// user variable of the same name.
		if ( !_must_extract && _alternate_source == null )
		{
			// The replacement's source names the extractor's own variable, so a missing header
			// makes extractData copy that variable onto itself.
			HeaderValueExtractor replacement =
				new HeaderValueExtractor(_header_id,_user_variable_name,new UserStateSource(
					DataSourceInitializer.upgradeTag(this),_user_variable_name));
			return replacement;
		}
		return this;
	}

	/**
	 * Returns this when there is no source or it is unchanged; otherwise the new source goes into
	 * a clone, leaving this instance untouched.
	 */
	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		if ( _alternate_source == null ) return this;

		DataSource ds = _alternate_source.replaceReferences(context);
		if ( ds == _alternate_source ) return this;

		HeaderValueExtractor copy = (HeaderValueExtractor)clone();
		copy._alternate_source = ds;
		return copy;
	}
}

/*
 * Parses raw bytes as an HTTP URL and exposes three of its parts: protocol, host with optional
 * port, and path with query. shouldParse returns false, so the helpers use this parser by passing
 * INSTANCE explicitly. When a helper is given a UrlDataSource, it reads the part's own source from
 * it. For any other data source, the helper assembles the source, parses it into a component field
 * and looks the part up by the enum constant's component key.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.ParsedComponentFieldData;

import java.nio.ByteBuffer;

public class HttpUrlFieldParser implements BinaryParser{
	@Override
	public String getName() {
		return "URL";
	}
	@Override
	public FieldFacadeRelativeUID getIdentity() {
		return new FieldFacadeRelativeUID( "URL" );
	}
	@Override
	public ParserConfiguration getConfiguration() {
		return null;
	}
	@Override
	public boolean shouldParse(final BaseBinaryFieldFacade field) {
		// Always false, so this test never selects the parser; the static helpers below reach
		// parse through INSTANCE instead.
		return false;
	}
	@Override
	public ParsedBinaryFieldData parse(final BinaryValueFieldData host )
			throws ParsingException {
		final byte[] data = ByteBufferUtils.toByteArray( host.getValue() );
		final HttpUrl url = new HttpUrl( data );
		return url.createUrlField();
	}
	public static final HttpUrlFieldParser INSTANCE = new HttpUrlFieldParser();
	/**
	 * Each constant pairs a component key with a localized display name and maps to one
	 * UrlDataSource part. The key is used to find the part in a parsed URL field, and the display
	 * name is used in missing-field errors.
	 */
	public enum UrlField{
		Protocol("PROTOCOL","Protocol"){
			@Override protected DataSource getDataSource( final UrlDataSource url ){ return url.getProtocolSource(); }
		},
		HostPort("HOSTPORT","Host_and_maybe_port"){
			@Override protected DataSource getDataSource( final UrlDataSource url ){ return url.getHostAddressSource(); }
		},
		PathQuery("PATHQUERY","Path_and_Query"){
			@Override protected DataSource getDataSource( final UrlDataSource url ){ return url.getPathSource(); }
		};

		protected final String _field_component;
		protected final String _display_name;
		UrlField( final String component, final String name ){
			_field_component = component;
			// The display name is resolved once, when the enum constants are initialized, not each
			// time an error is built.
			_display_name = TextFactory.getText(name);
		}
		protected abstract DataSource getDataSource( final UrlDataSource url );
	}

	/**
	 * A component missing from the parsed field, e.g. no PATHQUERY entry, raises
	 * UnresolvableFieldError.forMissingField. A ParsingException raises
	 * UnresolvableFieldError.forError. Both errors carry the assembled URL text.
	 */
	public static String getValueAsString( final DataSource url, final UrlField field, final IDataSourceAssembler assembler ) throws OutOfDataError{
		if( url instanceof UrlDataSource ){
			return DataSourceAssembler.getValueAsString(assembler,field.getDataSource( (UrlDataSource)url) );
		}
		try{
			// Raw cast: the parsed result is treated as a component field keyed by component name,
			// such as "HOSTPORT".
			final ParsedComponentFieldData<ParsedBinaryFieldData> urlfield = (ParsedComponentFieldData)DataSourceAssembler.getParsedValue(assembler,url,INSTANCE);
			final ParsedBinaryFieldData host = urlfield.getComponents().get( field._field_component );
			if( host == null )throw UnresolvableFieldError.forMissingField(field._display_name, DataSourceAssembler.getValueAsString(assembler,url) );
			// The part's buffer is turned into text here, whereas getValue returns the buffer
			// itself.
			return ByteBufferUtils.toString(host.getValue()).toString();
		}catch( final ParsingException pe ){
			throw UnresolvableFieldError.forError( DataSourceAssembler.getValueAsString(assembler,url ), pe );
		}
	}

	/**
	 * Performs the same lookup as getValueAsString but returns buffers. On the parsed path the
	 * result is always a one-element array holding the part's buffer.
	 */
	public static ByteBuffer[] getValue( final DataSource url, final UrlField field, final DataSourceAssembler assembler ) throws OutOfDataError{
		if( url instanceof UrlDataSource ){
			return DataSourceAssembler.getValue(assembler, field.getDataSource( (UrlDataSource)url) );
		}
		try{
			final ParsedComponentFieldData<ParsedBinaryFieldData> urlfield = (ParsedComponentFieldData)DataSourceAssembler.getParsedValue(assembler, url,INSTANCE);
			final ParsedBinaryFieldData host = urlfield.getComponents().get( field._field_component );
			if( host == null )throw UnresolvableFieldError.forMissingField(field._display_name, DataSourceAssembler.getValueAsString(assembler,url) );
			return new ByteBuffer[]{ host.getValue() };
		}catch( final ParsingException pe ){
			throw UnresolvableFieldError.forError( DataSourceAssembler.getValueAsString(assembler,url), pe );
		}
	}
}

/*
 * Splits an HTTP URL value into protocol, host-and-port and path-and-query components, and offers
 * static lookups that read one of those components from a data source. parse copies the field's
 * bytes into an HttpUrl and returns the field that HttpUrl builds. shouldParse always returns
 * false, so this parser runs only when it is called directly, as the static helpers do through
 * INSTANCE. Each helper reads a UrlDataSource's own sub-source for the component when it can.
 * Otherwise it asks the assembler for the source's value parsed by INSTANCE and picks the
 * component keyed by the UrlField's component name.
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

public class HttpUrlFieldParser implements BinaryParser
{
	public String getName()
	{
		return "URL";
	}

	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("URL");
	}

	public ParserConfiguration getConfiguration()
	{
		return null;
	}

	public boolean shouldParse(BaseBinaryFieldFacade field)
	{
		return false;  // can only be called explicitly
	}

	public ParsedBinaryFieldData parse(BinaryValueFieldData src) throws ParsingException
	{
		// The value's bytes are copied into an array because HttpUrl is built from bytes; the
		// component field it creates is the parse result.
		byte[] data = ByteBufferUtils.toByteArray(src.getValue());
		HttpUrl url = new HttpUrl(data);
		return url.createUrlField();
	}

	/**
	 * Shared instance that the static helpers hand to getParsedValue as the parser for sources
	 * that are not a UrlDataSource.
	 */
	public static final HttpUrlFieldParser INSTANCE = new HttpUrlFieldParser();


	/**
	 * Each constant pairs the key of its component in a parsed URL field with a localized display
	 * name used in missing-field errors, and picks the matching sub-source of a UrlDataSource.
	 */
	public enum UrlField
	{
		Protocol("PROTOCOL", "Protocol")
		{
			@Override
			protected DataSource getDataSource(UrlDataSource url)
			{
				return url.getProtocolSource();
			}
		},
		HostPort("HOSTPORT", "Host_and_maybe_port")
		{
			@Override
			protected DataSource getDataSource(UrlDataSource url)
			{
				return url.getHostAddressSource();
			}
		},
		PathQuery("PATHQUERY", "Path_and_Query")
		{
			@Override
			protected DataSource getDataSource(UrlDataSource url)
			{
				return url.getPathSource();
			}
		};

		private UrlField(String field_component, String name)
		{
			_field_component = field_component;
			// The display name is looked up through TextFactory once, when the constant is
			// created.
			_display_name = TextFactory.getText(name);
		}
		protected abstract DataSource getDataSource(UrlDataSource url);



		protected final String _field_component;
		protected final String _display_name;
	}


	/**
	 * For a UrlDataSource the matching sub-source is assembled directly; any other source is
	 * parsed as a whole URL and the component is taken from the result.
	 */
	public static String getValueAsString(DataSource url, UrlField field, IDataSourceAssembler assembler) throws OutOfDataError
	{
		if(url instanceof UrlDataSource)
		{
			return DataSourceAssembler.getValueAsString(assembler, field.getDataSource((UrlDataSource)url));
		}
		else
		{
			try
			{
				// The cast relies on INSTANCE's parse result being a component field; any other
				// type raises ClassCastException here.
				ParsedComponentFieldData<ParsedBinaryFieldData> urlfield =
								(ParsedComponentFieldData<ParsedBinaryFieldData>)DataSourceAssembler.getParsedValue(assembler, url, INSTANCE);
				final ParsedBinaryFieldData host = urlfield.getComponents().get(field._field_component);
				// A URL lacking this component becomes an UnresolvableFieldError carrying the
				// display name and the full URL text.
				if(host == null)
				{
					throw UnresolvableFieldError.forMissingField(field._display_name, DataSourceAssembler.getValueAsString(assembler,url));
				}
				else
				{
					return ByteBufferUtils.toString(host.getValue()).toString();
				}
			}
			catch (ParsingException pe)
			{
				// Parse failures are rethrown as UnresolvableFieldError holding the full URL text
				// and the cause.
				throw UnresolvableFieldError.forError(DataSourceAssembler.getValueAsString(assembler, url), pe);
			}
		}
	}

	/**
	 * Same lookup as getValueAsString but returns bytes: the assembled buffers of the sub-source,
	 * or one buffer holding the parsed component's value.
	 */
	public static ByteBuffer[] getValue(DataSource url, UrlField field, DataSourceAssembler assembler) throws OutOfDataError
	{
		if(url instanceof UrlDataSource)
		{
			return DataSourceAssembler.getValue(assembler, field.getDataSource((UrlDataSource)url));
		}
		else
		{
			try
			{
				ParsedComponentFieldData<ParsedBinaryFieldData> urlfield =
								(ParsedComponentFieldData<ParsedBinaryFieldData>)DataSourceAssembler.getParsedValue(assembler, url, INSTANCE);
				final ParsedBinaryFieldData host = urlfield.getComponents().get(field._field_component);
				if(host == null)
				{
					throw UnresolvableFieldError.forMissingField(field._display_name, DataSourceAssembler.getValueAsString(assembler,url));
				}
				else
				{
					return new ByteBuffer[]{host.getValue()};
				}
			}
			catch (ParsingException pe)
			{
				throw UnresolvableFieldError.forError(DataSourceAssembler.getValueAsString(assembler, url), pe);
			}
		}
	}

}

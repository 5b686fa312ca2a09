/*
 * Base for data sources that turn user state into a byte value. Subclasses supply getDecodedValue
 * and getFormatArgument, and this class derives from them the URL-encoded value, a localized
 * description and the bytes written to an assembler. The static suggest methods pick a data source
 * that matches an HTTP filter.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.filter.BaseFilter;
import com.dalvinia.net.http.filter.FormFieldFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.RequestLineUrlFilter;
import com.dalvinia.net.http.filter.UrlPathSegmentFilter;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

public abstract class BaseVUDataSource<Implementation extends IDataSourceAssembler> extends AbstractDataSource<Implementation> implements VUStateDataSource<Implementation>
{
	private static final long	serialVersionUID = 8991847903607312020L;
	
	public BaseVUDataSource(DataSourceInitializer init)
	{
		super(init);
	}
	
	@Override
  public String toString()
	{
		// The text key is the runtime class's simple name plus ".description", for example
		// "UserStateSource.description", filled in with the subclass's format argument.
		return TextFactory.getText(getClass().getSimpleName() + ".description", new Object[]{getFormatArgument()});
	}

	protected abstract Object getFormatArgument();

	public byte[]	getUrlEncodedValue(ContextualUserStateFacade state) throws OutOfDataError
	{
		return URLEncoder.encode(getDecodedValue(state));
	}

	/**
	 * Checks in order of precedence: a form field's own source, then a variable name, a ParamID, a
	 * cookie name, and a URL path segment constant. It returns null when none applies.
	 */
	public static VUStateDataSource	suggestDataFieldFor(HttpFilter filter)
	{
		if (filter instanceof FormFieldFilter)
		{
			VUStateDataSource df = ((FormFieldFilter)filter).getSource();
			if (df != null)
			{
				return df;
			}
		}

		// The initializer is built from the filter's tag before any check, but only
		// UserStateSource and CookieValueSource use it.
		DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(filter.getTag());

		String variable_name = filter.getVariableName();
		if (variable_name != null)
		{
			return new UserStateSource(dsinit, variable_name);
		}

		ParamID param = null;
		try
		{
			// A filter that is not a BaseFilter throws ClassCastException, which is swallowed;
			// param stays null and the checks go on to cookie names.
			param = ((BaseFilter)filter).getParamID();
		}
		catch (java.lang.ClassCastException cce)
		{}
		if (param != null)
		{
			return new DatasetParameterSource(param);
		}

		byte[] cookie = null;

		if (filter instanceof RequestLineUrlFilter)
		{
			cookie = ((RequestLineUrlFilter)filter).getCookieName();
		}
		else if (filter instanceof UrlPathSegmentFilter)
		{
			cookie = ((UrlPathSegmentFilter)filter).getCookieName();
		}

		if (cookie != null)
		{
			return new CookieValueSource(dsinit, cookie);
		}
		else if ((filter instanceof UrlPathSegmentFilter) && (((UrlPathSegmentFilter)filter).getConstant() != null))
		{
			return new FixedValueSource(((UrlPathSegmentFilter)filter).getConstant());
		}

		return null;
	}

	/**
	 * Returns null when no source is suggested. For URL-encoded targets the source's description
	 * is wrapped in the url_encoded text.
	 */
	public static CharSequence suggestDataFieldDescriptionFor(HttpFilter filter, boolean target_url_encoded)
	{
		VUStateDataSource df = suggestDataFieldFor(filter);
		if (df == null)
		{
			return null;
		}
		if (target_url_encoded)
		{
			return TextFactory.getText("BaseVUDataSource.url_encoded", new Object[]{df});
		}
		else
		{
			return df.toString();
		}
	}
	
	public void	write(Implementation assembler) throws OutOfDataError
	{
		// Writes the decoded value, not the URL-encoded one, through the assembler's own
		// contextual user state.
		assembler.getAssembler().write(getDecodedValue(assembler.getAssembler().getContextualUserState()));
	}
}

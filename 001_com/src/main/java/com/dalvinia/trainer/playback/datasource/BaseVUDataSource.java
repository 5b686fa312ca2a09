/*
 * Abstract base for data sources whose value comes from a virtual user's state. Subclasses supply
 * getDecodedValue and a format argument. This class derives the URL-encoded value, the bytes
 * written into an assembler, and a localized description. The static helpers choose a suitable
 * source for an HTTP filter and describe it.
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

public abstract class BaseVUDataSource<Implementation extends IDataSourceAssembler>
extends AbstractDataSource<Implementation>
implements VUStateDataSource<Implementation>
{
	public BaseVUDataSource(DataSourceInitializer init)
	{
		super(init);
	}

	@Override
	public String toString()
	{
		 // The text key is built from the runtime class name, for example
		 // "CookieValueSource.description", with the format argument filled in; several subclasses
		 // override this.
		 return TextFactory.getText(this.getClass().getSimpleName() + ".description", new Object[]{this.getFormatArgument()});
	}
	
	protected abstract Object getFormatArgument();

	@Override
	public byte[] getUrlEncodedValue(ContextualUserStateFacade state)
	throws OutOfDataError
	{
		// Encodes the decoded bytes on each call; subclasses may override to take an
		// already-encoded form.
		return URLEncoder.encode(this.getDecodedValue(state));
	}
	
	/**
	 * Order of precedence: the form field's explicit source, then the variable name, then the
	 * dataset parameter, then the cookie name, then the path segment constant; null when none
	 * applies. A filter with both a variable name and a ParamID yields a UserStateSource.
	 */
	public static VUStateDataSource suggestDataFieldFor(HttpFilter filter)
	{
		if (filter instanceof FormFieldFilter) {
			VUStateDataSource source = ((FormFieldFilter)filter).getSource();
			if (source != null)
				return source;
		}
		// This initializer, upgraded from the filter's tag, is passed only to the user-variable
		// and cookie sources.
		DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(filter.getTag());
		String variable_name = filter.getVariableName();
		if (variable_name != null)
			return new UserStateSource(dsinit, variable_name);
		
		ParamID param = null;
		// Only BaseFilter offers getParamID; for other filters the cast fails, param stays null
		// and the search moves on to cookies.
		try {
			param = ((BaseFilter)filter).getParamID();
		} catch (ClassCastException e) {
		}
		if (param != null)
			return new DatasetParameterSource(param);
		
		byte[] cookie = null;
		if (filter instanceof RequestLineUrlFilter)
			cookie = ((RequestLineUrlFilter)filter).getCookieName();
		else if (filter instanceof UrlPathSegmentFilter)
			cookie = ((UrlPathSegmentFilter)filter).getCookieName();
		if (cookie != null)
			return new CookieValueSource(dsinit, cookie);

		if (filter instanceof UrlPathSegmentFilter && ((UrlPathSegmentFilter)filter).getConstant() != null)
			return new FixedValueSource(((UrlPathSegmentFilter)filter).getConstant());
		
		return null;
	}

	public static CharSequence suggestDataFieldDescriptionFor(HttpFilter filter, boolean target_url_encoded)
	{
		VUStateDataSource df = suggestDataFieldFor(filter);
		if (df == null)
			return null;
	
		// Wraps the source's description in the URL-encoded text instead of returning it as is.
		if (target_url_encoded)
			return TextFactory.getText("BaseVUDataSource.url_encoded", new Object[]{df});
		
		return df.toString();
	}
	
	@Override
	public void write(Implementation assembler)
	throws OutOfDataError
	{
		// Writes the decoded bytes, not the URL-encoded ones, read from the assembler's own
		// contextual user state.
		assembler.getAssembler().write(this.getDecodedValue(assembler.getAssembler().getContextualUserState()));
	}

	private static final long serialVersionUID = 8991847903607312020L;
}

package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.BaseFilter;
import com.dalvinia.net.http.filter.FormFieldFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.RequestLineUrlFilter;
import com.dalvinia.net.http.filter.UrlPathSegmentFilter;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * Common methods for all classes that are sources of data used by the virtual
 * user.
 * 
 */
abstract public class BaseVUDataSource
	extends AbstractDataSource
	implements VUStateDataSource
{
	public BaseVUDataSource(DataSourceInitializer initializer)
	{
		super(initializer);
	}
	public String toString()
	{
		// The text key is the simple class name plus ".description", for example
		// "CookieValueSource.description". Subclasses that override toString bypass it.
		return TextFactory.getText(getClass().getSimpleName()+".description",
																getFormatArgument());
	}
	/**
	 * Value substituted into the description text.
	 */
	protected abstract Object getFormatArgument();
	public byte [] getUrlEncodedValue(UserState user)
		throws OutOfDataError
	{
		// Default encoding of the decoded bytes. Sources that can supply an encoded form directly
		// override this.
		return URLEncoder.encode(getDecodedValue(user));
	}
	/**
	 * <P>Description: makes a best guess at determining which VU data field
	 * should be used with a given filter. The user interface will use this
	 * method of suggesting what value to insert in the instance text box in the
	 * Filter Properties dialog box.
	 *</P>
	 * 
	 * @param filter A definition of a transaction element to be captured and
	 * assigned to either a dataset column (parameter), or a user variable.
	 * @return A data field that can be used to retrieve the value, possibly
	 * from some other source, when the virtual user uses this filter
	 * definition. */
	public static VUStateDataSource suggestDataFieldFor(HttpFilter filter)
	{
		// Order of preference: the source already on a form field filter, then a user variable,
		// then a dataset parameter, then a cookie named by a URL filter. The first match wins.
		if (filter instanceof FormFieldFilter)
		{
				VUStateDataSource field =
					((FormFieldFilter)filter).getSource();

				if (field != null)
					return field;
		}

		// Only the user variable and cookie branches use this initializer.
		DataSourceInitializer dsf = DataSourceInitializer.upgradeTag(filter.getTag());

		String var = filter.getVariableName();
		if (var != null)
		{
			return new UserStateSource(dsf,var);
		}

		ParamID param_id = null;

		try
		{
			// A filter that is not a BaseFilter throws here, and is treated as having no
			// parameter.
			param_id = ((BaseFilter)filter).getParamID();
		}
		catch (ClassCastException ex) { }
		if (param_id != null)
		{
			return new DatasetParameterSource(param_id);
		}

		byte[] cookie_name = null;

		if (filter instanceof RequestLineUrlFilter)
			cookie_name = ((RequestLineUrlFilter)filter).getCookieName();
		else if (filter instanceof UrlPathSegmentFilter)
		{
			cookie_name = ((UrlPathSegmentFilter)filter).getCookieName();
		}

		if (cookie_name != null)
		{
			return new CookieValueSource(dsf,cookie_name);
		}
	
		// No default data source.
		return null;
	}
	public static CharSequence suggestDataFieldDescriptionFor(
		HttpFilter filter,
		boolean url_encoded)
	{
		VUStateDataSource field = suggestDataFieldFor(filter);
		if (field == null)
			return null;
		// Returns null when nothing is suggested. Otherwise the field's description is wrapped in
		// the "BaseVUDataSource.url_encoded" text.
		if (url_encoded)
			return TextFactory.getText("BaseVUDataSource.url_encoded",field);
		return field.toString();
	}

	/**
	 * @see {@link DataSource#write(DataSourceAssembler)}
	 */
	public void write(DataSourceAssembler dsa)
		throws OutOfDataError
	{
		// Writes the decoded form, and may pass on OutOfDataError from the source.
		dsa.write(getDecodedValue(dsa.getUserState()));
	}

	private static final long serialVersionUID = 8991847903607312020L;
}

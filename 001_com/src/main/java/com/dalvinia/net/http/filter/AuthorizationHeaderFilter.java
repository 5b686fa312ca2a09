package com.dalvinia.net.http.filter;

import com.aldelix.crypto.Base64;
import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.util.NameUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * AuthorizationHeaderFilter -- swap in the value of the
 * Authorization: header parameter.
 */



@Deprecated
public class AuthorizationHeaderFilter
	extends BaseFilter
	implements Serializable
{
    protected ParamID _param_id;
	private int _priority;
	
	public static final String BASIC_AUTH_HEADER_VALUE_PREFIX="Basic ";
	
	public AuthorizationHeaderFilter (ParamID param_id, int priority)
	{
		_param_id = param_id;
		_priority = priority;
	}
	
	
	/**
	 * get source offset/length into passed bytes.
	 * If there's no Authorization header, there is nothing to map.
	 */
	@Override 
	public FilterTarget mapFilter (HttpMessage message)
	{
		// Only the header value is targeted, so the header name and separator are left as
		// recorded.
		HeaderSetMap map = message.getHeaders().getMap();
		int i = map.findHeaderIndex(HeaderID.AUTHORIZATION);
		if (i == -1)
			{
				// A null target means this filter does not apply to the message.
				return null; // no such header
			}
		FilterTarget target = new FilterTarget();
		target._offset = map.getHeaderValueIndex(i);
		target._length = map.getHeaderValueLength(i);
		target._filter = this;
		return target;
	}

	/**
	 * get replacement bytes
	 */
	@Override 
	public byte[] resolveFilter (HttpMessage message,
								 UserState user,
								 NetworkContext network,
								 FilterMap map,
								 FilterDataBuffer buffer,
								 FilterTarget target)
    	throws OutOfDataError
	{
        // The value comes from the user's parameter provider, so each user may send different
        // credentials.
        return user.getParameterProvider().getAuthorizationValue(_param_id);
 	}

    /**
     * get description
     */
    public CharSequence getDescription()
    {
       return TextFactory.getText("AuthorizationHeaderFilter.description",
    		 new Object[]{new DatasetParameterSource(_param_id)});
    }


	/**
	 * @return _priority 
	 */
	@Override 
	public int getPriority()
	{
		return _priority;
	}

	/**
	 * @return 1
	 */
	@Override 
	public int getMessageSegment()
	{
		return (1);
	}


	@Override
	public ParamID getParamID()
	{
		return _param_id;
	}

	public void setParamId(ParamID param_id)
	{
		_param_id = param_id;
	}
	
	/**
	 * Base64-encodes the given string and adds the "Basic " prefix.
	 */
	public static String encode(String s)
	{
		// getBytes() uses the platform default charset before Base64 encoding.
		return(BASIC_AUTH_HEADER_VALUE_PREFIX + Base64.encode(s.getBytes()));
	}
	
	/**
	 * Decodes a "Basic "-prefixed value; returns the input unchanged if it has no such prefix.
	 */
	public static String decode(String s)
	{
		int i = s.indexOf(BASIC_AUTH_HEADER_VALUE_PREFIX);
		if (i == -1)
		{
			return(s);
		}
		// Everything after BASIC_AUTH_HEADER_VALUE_PREFIX is treated as the
		// Base64 token.
		String s2 = s.substring(i + BASIC_AUTH_HEADER_VALUE_PREFIX.length(), s.length());
		return(new String(Base64.decode(s2)));
	}


	@Override
	public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length) 
	{
		DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
		return createBasicAuthorizationSource(dsinit, _param_id);
	}

	/**
	 * Returns the source for a basic authorization header, in the
	 * standard "Basic <encoded user/pass>" format.
	 */
	public static DataSource createBasicAuthorizationSource(DataSourceInitializer dsinit, ParamID paramid)
	{
		// The prefix is fixed text in UTF-8. Only the dataset value is Base64-encoded, and that
		// happens at playback.
		FixedValueSource preamble = new FixedValueSource(dsinit, BASIC_AUTH_HEADER_VALUE_PREFIX, "UTF-8");
		TransformedDataSource token_source = new TransformedDataSource(dsinit, new DatasetParameterSource(dsinit, paramid), ConversionOfBaseEncoder.BASE64.getEncodingTransform());
		return new ConcatenatingDataSource(dsinit, preamble, token_source);
	}


	/**
	 * Returns an Identity object that can be used in to replace this
	 * filter.
	 * 
	 * @param datasets
	 * @param basic_conversion_map the map of the ParamIDs that have
	 * already been converted from Base64-string representations to a
	 * pair of username/password fields.
	 */
	public Identity createIdentity(SetParameters datasets, Map<ParamID,Identity> basic_conversion_map)
	{
		// Returns null when there is no parameter, no such dataset, or no such field. Callers must
		// handle all three.
		if (_param_id == null)
		{
			return null;
		}
		// The map caches one identity per ParamID. Splitting the same field again would add a
		// second pair of username/password fields to the dataset.
		Identity id = basic_conversion_map.get(_param_id);
		if (id != null)
		{	//---------------------------------------------------------------------
			// An identity was already created for this ParamID, so reuse it
			// instead of splitting the dataset field again.
			return id;
		}
		

		DataSet dataset = datasets.getDataSet(_param_id.getDataset());
		if (dataset == null)
		{
			return null;
		}
		String[] oldfields = dataset.getFieldNames();
		String userpassfield = _param_id.getField();

		int user_pass_index = ArrayUtils.findInStringArray(oldfields, userpassfield);
		if (user_pass_index < 0)
		{
			return null;
		}
		
		// NameUtils picks a name not already among the dataset's original field names.
		String usernamefield = NameUtils.getItemName(userpassfield + " ("+TextFactory.getText("Username")+')', Arrays.asList(oldfields));
		dataset.addField(usernamefield);
		
		String passwordfield = NameUtils.getItemName(
				userpassfield + " ("+TextFactory.getText("Password")+')', Arrays.asList(oldfields));
		dataset.addField(passwordfield);
		
		// The new fields are assumed to be appended after the existing ones. With 3 fields,
		// username goes to index 3 and password to index 4.
		int usernameindex = oldfields.length;
		int passwordindex = usernameindex + 1;
		
		// Rows with a null value or no colon are skipped, which leaves their new fields unset.
		for (int row= dataset.getNumberRows()-1; row >= 0; row--)
		{
			byte[] value = dataset.getByteValue(user_pass_index, row);
			if (value == null)
			{
				continue;
			}
			// The split is at the first colon, so the password may itself contain colons. For
			// example, "a:b:c" gives user "a" and password "b:c".
			int colon = ByteArrayUtils.findChar((byte)'\u003a', value);
			if (colon < 0)
			{
				continue;
			}
			
			dataset.setValue(row, usernameindex, ByteArrayUtils.copy(value, 0, colon));
			// Step past the colon so it belongs to neither part.
			colon++;
			dataset.setValue(row, passwordindex, ByteArrayUtils.copy(value, colon, value.length - colon));
		}
		
		
		DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
		id = new SimpleIdentity(
				new DatasetParameterSource(dsinit, new ParamID(dataset.getName(), usernamefield)),
				new DatasetParameterSource(dsinit, new ParamID(dataset.getName(), passwordfield)), 
				null, null); 
		
		// Record the identity so later filters with the same ParamID reuse it.
		basic_conversion_map.put(_param_id, id);
		return id;
	}
	
	static final long serialVersionUID = -5172931861251054748L;

}

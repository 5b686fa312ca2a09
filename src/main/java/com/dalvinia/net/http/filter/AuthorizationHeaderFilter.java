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
 * This is a deprecated filter.
 */
@Deprecated
public class AuthorizationHeaderFilter extends BaseFilter implements Serializable {

    static final long serialVersionUID = -5172931861251054748L;

    //
    // Constants
    //

    public static final String BASIC_AUTH_HEADER_VALUE_PREFIX = "Basic ";

    //
    // Member area
    //

    protected ParamID _param_id;          // Reference to the parameter instance
    private int _priority;                // Priority used to sort out overlapping filter targets

    //
    // Constructor area
    //

    public AuthorizationHeaderFilter(ParamID param_id, int priority) {
        _param_id = param_id;
        _priority = priority;
    }

    //
    // Interface area - HttpFilter
    //

    /**
     * Maps to locate the Authorization header value
     */
    public FilterTarget mapFilter(HttpMessage message) {
        HeaderSetMap map = message.getHeaders().getMap();
        int header_index = map.findHeaderIndex(HeaderID.AUTHORIZATION);
        // A message without an Authorization header gets no target.
        if (header_index == -1) {
            return null;
        }

        FilterTarget target = new FilterTarget();
        // The target spans only the header value, not the name or the line ending.
        target._offset = map.getHeaderValueIndex(header_index);
        target._length = map.getHeaderValueLength(header_index);
        target._filter = this;

        return target;
    }

    /**
     * Resolve out the parameter identified by the parameter ID and return the
     * authorization value.
     */
    public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map, FilterDataBuffer buffer, FilterTarget target) throws OutOfDataError {
        // The full header value, including any scheme prefix, comes from the parameter provider.
        return user.getParameterProvider().getAuthorizationValue(_param_id);
    }

    /**
     * return human readable description of this filter
     */
    public CharSequence getDescription() {
        return TextFactory.getText("AuthorizationHeaderFilter.description", new Object[]{new DatasetParameterSource(_param_id)});
    }

    public int getPriority() {
        return _priority;
    }

    public int getMessageSegment() {
        return 1;
    }

    public ParamID getParamID() {
        return this._param_id;
    }

    public void setParamId(ParamID paramid) {
        _param_id = paramid;
    }

    //
    // Static routines
    //

    public static String encode( String user_pass ) {
        // The user:pass text is encoded with the platform default charset. For example, "a:b"
        // becomes "Basic YTpi".
        return  BASIC_AUTH_HEADER_VALUE_PREFIX + Base64.encode( user_pass.getBytes() );
    }

    public static String decode( String encoded_value ) {
        int index = encoded_value.indexOf( BASIC_AUTH_HEADER_VALUE_PREFIX );
        // Text without the prefix is returned unchanged, not decoded.
        if( index == -1 )
            return encoded_value;
        // Everything after BASIC_AUTH_HEADER_VALUE_PREFIX is the Base64 token.
        String result = encoded_value.substring( index + BASIC_AUTH_HEADER_VALUE_PREFIX.length(), encoded_value.length() );
        return new String( Base64.decode( result ) );
    }

    @Override
    public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length) {
        final DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
        return createBasicAuthorizationSource(dsinit, _param_id);
    }

    /**
     * constructs a datasource that returns the "Basic " prefix followed by the outcome of
     * using the Base64 encoding transformation on user:pass from the given parameter.
     */
    public static DataSource createBasicAuthorizationSource(DataSourceInitializer dsinit, ParamID paramid) {
        // The prefix is fixed. Only the parameter's user:pass value is Base64-encoded, each time a
        // value is produced.
        FixedValueSource preamble = new FixedValueSource(dsinit, BASIC_AUTH_HEADER_VALUE_PREFIX, "UTF-8");
        TransformedDataSource token_source = new TransformedDataSource(dsinit, new DatasetParameterSource(dsinit, paramid), ConversionOfBaseEncoder.BASE64.getEncodingTransform());
        return new ConcatenatingDataSource(dsinit, preamble, token_source);
    }

    //------------------------------------------------------------------------
    //# This is a bad place for this kind of functionality.  Move it.
    //------------------------------------------------------------------------
    /**
     * Build an Identity from this AuthorizationHeaderFilter, splitting the
     * user:pass field of the dataset into separate username and password fields.
     *
     * @param datasets The session's SetParameters instance to modify
     * @param basic_conversion_map Map containing previous conversions of AuthorizationHeaderFilter to Identity.
     * @return Identity representation of this AuthorizationHeaderFilter field
     */
    public Identity createIdentity(SetParameters datasets, Map<ParamID, Identity> basic_conversion_map) {
        if (this._param_id == null) {
            return null;
        }

        // Results are cached per parameter, so converting several filters that share one parameter
        // adds the username and password columns only once.
        Identity id = basic_conversion_map.get(this._param_id);
        if (id != null) {
            return id;
        }

        //this._param_id is a dataset parameter (as normal)
        DataSet dataset = datasets.getDataSet(this._param_id.getDataset());
        // A missing dataset or field yields null, and the dataset is left unchanged.
        if(dataset == null){
            return null;
        }

        String[] oldfields = dataset.getFieldNames();

        String userpassfield = this._param_id.getField();
        int user_pass_index = ArrayUtils.findInStringArray(oldfields, userpassfield);
        if (user_pass_index < 0) {
            return null;
        }

        // The name is chosen against the field list as it was before any column was added.
        final String usernamefield = NameUtils.getItemName(userpassfield + " ("+TextFactory.getText("Username")+")", Arrays.asList(oldfields));
        // add a new column using the supplied name
        dataset.addField(usernamefield);
        final String passwordfield = NameUtils.getItemName(userpassfield + " ("+TextFactory.getText("Password")+")", Arrays.asList(oldfields));
        // add a new column using the supplied name
        dataset.addField(passwordfield);

        // for each row, reformat the user_pass index
        int usernameindex = oldfields.length;
        int passwordindex = usernameindex + 1;
        for (int r = dataset.getNumberRows() - 1; r >= 0; r--) {
            byte[] value = dataset.getByteValue(user_pass_index, r);
            // Empty cells are skipped, and their new columns stay unset.
            if (value == null) {
                continue;
            }
            // The value is split at the first colon only. For example, "bob:pa:ss" gives "bob" and
            // "pa:ss". A value with no colon leaves both new cells unset.
            int colon = ByteArrayUtils.findChar((byte) ':', value);
            if (colon >= 0) {
                dataset.setValue(r, usernameindex, ByteArrayUtils.copy(value, 0, colon));
                colon++;
                dataset.setValue(r, passwordindex, ByteArrayUtils.copy(value, colon, value.length - colon));
            }
        }

        final DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
        id = new SimpleIdentity(
                    new DatasetParameterSource(dsinit,new ParamID(dataset.getName(), usernamefield)), //Username
                    new DatasetParameterSource(dsinit, new ParamID(dataset.getName(), passwordfield)), //Password
                    null,
                    null);

        // The identity is cached here so later calls return it without touching the dataset again.
        basic_conversion_map.put(this._param_id, id);
        return id;
    }
}

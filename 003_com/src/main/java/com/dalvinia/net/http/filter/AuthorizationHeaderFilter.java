/*
 * Fills the Authorization header value of a message from the dataset parameter named by _param_id.
 * mapFilter targets the existing header's value bytes and skips messages without that header.
 * resolveFilter asks the user state's parameter provider for the replacement. convertToDataSource
 * instead describes the value as "Basic " followed by the Base64 of the dataset value.
 * createIdentity splits stored "user:password" values into two new dataset fields and builds an
 * identity over them. It caches that identity for each parameter ID, so the fields are added only
 * once.
 */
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
import com.dalvinia.util.NameManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * This class knows how to encode an authorization header.
 * 
 *
 */
@Deprecated
public class AuthorizationHeaderFilter extends BaseFilter
    implements Serializable
{
  //
  // PUBLIC STATIC CONSTANTS.
  //

  public static final String BASIC_AUTH_HEADER_VALUE_PREFIX = "Basic ";

  static final long serialVersionUID = -5172931861251054748L;

  //
  // INSTANCE FIELDS.
  //

  protected ParamID _param_id;
  private int _priority;


  //
  // PUBLIC INSTANCE METHODS.
  //

  public
  AuthorizationHeaderFilter(
      ParamID param_id,
      int priority
      )
  {
    _param_id = param_id;
    _priority = priority;
  }

  @Override
  public FilterTarget
  mapFilter(
      HttpMessage message
      )
  {
    HeaderSetMap map = message.getHeaders().getMap();
    // -1 means the message has no Authorization header, and returning null then leaves the message
    // unmatched by this filter.
    int hindex = map.findHeaderIndex( HeaderID.AUTHORIZATION );
    if (hindex == -1)
      return null;
    FilterTarget target = new FilterTarget();
    // The target covers only the header's value bytes, not its name.
    target._offset = map.getHeaderValueIndex( hindex );
    target._length = map.getHeaderValueLength( hindex );
    target._filter = this;
    return target;
  }

  @Override
  public byte[]
  resolveFilter(
      HttpMessage message,
      UserState ustate,
      NetworkContext context,
       FilterMap map,
      FilterDataBuffer mbuffer,
      FilterTarget filter
      )
      throws OutOfDataError
  {
    // Each user state supplies its own value through its parameter provider.
    return ustate.getParameterProvider().getAuthorizationValue( _param_id );
  }

  /**
   * Returns a description of this action.
   */
  @Override
  public CharSequence
  getDescription(
      )
  {
    return TextFactory.getText( "AuthorizationHeaderFilter.description", new DatasetParameterSource( _param_id ) );
  }

  @Override
  public int
  getPriority(
      )
  {
    return _priority;
  }


  @Override
  public int
  getMessageSegment(
      )
  {
    return 1;
  }

  /**
   * Overrides BaseFilter.getParamID, so the inherited isUsing reports whether _param_id uses a
   * given dataset.
   */
  public ParamID
  getParamID(
      )
  {
    return _param_id;
  }

  public void
  setParamId(
      ParamID _param_id
      )
  {
    this._param_id = _param_id;
  }

  public static String
  encode(
      String s
      )
  {
    // s.getBytes() uses the platform default charset; encode("u:p") gives "Basic dTpw", which
    // decode turns back into "u:p".
    return BASIC_AUTH_HEADER_VALUE_PREFIX + Base64.encode( s.getBytes() );
  }

  public static String
  decode(
      String s
      )
  {
    // Input without the prefix comes back unchanged. Otherwise everything after the prefix is
    // Base64-decoded, so "Basic dTpw" gives "u:p".
    int index = s.indexOf(BASIC_AUTH_HEADER_VALUE_PREFIX);
    if(index == -1)
      return s;
    else
    {
      // indexOf finds the prefix anywhere, so any text before it is dropped too: "xBasic dTpw"
      // also decodes to "u:p".
      s = s.substring( index + BASIC_AUTH_HEADER_VALUE_PREFIX.length(), s.length() );
      return new String( Base64.decode( s ) );
    }
  }

  @Override
  public DataSource convertToDataSource(byte[] body, int offset, int length)
  {
    return createBasicAuthorizationSource(DataSourceInitializer.upgradeTag(this), _param_id);
  }

  public static DataSource createBasicAuthorizationSource(DataSourceInitializer initializer, ParamID paramID)
  {
    // The prefix is a fixed UTF-8 string and only the dataset part goes through the Base64
    // transform. The result reads "Basic " plus the encoded parameter value.
    FixedValueSource prefixStringSource = new FixedValueSource(initializer, BASIC_AUTH_HEADER_VALUE_PREFIX, "UTF-8");

    DatasetParameterSource source1 = new DatasetParameterSource(initializer, paramID);
    TransformedDataSource base64Source = new TransformedDataSource(initializer, source1, ConversionOfBaseEncoder.BASE64.getEncodingTransform());
    return new ConcatenatingDataSource(initializer, prefixStringSource, base64Source);
  }

  /**
   * Creates an identity whose username and password come from two new dataset fields.  The new fields are
   * filled by splitting each value of this filter's field at the colon separating username and password.
   * Identities are cached per parameter ID.
   *
   * @param params         the parameters holding the dataset
   * @param identityCache  identities already created, keyed by parameter ID
   * @return the Identity, or null if the dataset or field cannot be found
   */
  public Identity createIdentity(SetParameters params, Map<ParamID, Identity> identityCache)
  {
    // Without a parameter ID there is no field to split, and nothing is cached.
    if(_param_id == null)
      return null;

    // A cached identity is returned before any field is added, so repeated calls for the same ID
    // add no further username and password fields.
    Identity existingSource = identityCache.get(_param_id);
    if(existingSource != null)
    {
      return existingSource;
    }

    DataSet dataSet = params.getDataSet(_param_id.getDataset());
    if(dataSet == null)
    {
      return null;
    }

    String[] itemNames = dataSet.getFieldNames();
    String authHeaderFieldName = _param_id.getField();
    int authHeaderFieldIndex = ArrayUtils.findInStringArray(itemNames, authHeaderFieldName);
    if(authHeaderFieldIndex < 0)
    {
      return null;
    }

    // Both new names are chosen against itemNames, the field names captured before either addField
    // call.
    String userNameName = NameManager.getInstance().getItemName(authHeaderFieldName + " (" + TextFactory.getText("Username") + ')', Arrays.asList(itemNames));
    dataSet.addField(userNameName);
    String passwordName = NameManager.getInstance().getItemName(authHeaderFieldName + " (" + TextFactory.getText("Password") + ')', Arrays.asList(itemNames));
    dataSet.addField(passwordName);

    // These indices rely on addField appending at the end. With three original fields, the
    // username field is index 3 and the password field index 4.
    int userNameFieldIndex = itemNames.length;
    int passwordFieldIndex = userNameFieldIndex + 1;

    // create the username and password values
    for(int rowIndex = dataSet.getNumberRows()-1; rowIndex >= 0; rowIndex--)
    {
      byte[] authValue = dataSet.getByteValue(authHeaderFieldIndex, rowIndex);
      if(authValue == null)
        continue;
      // With "u:p" the colon is at 1, so the username is copy(0, 1) = "u" and the password is
      // copy(2, 1) = "p". Rows with a null value or no colon are not written.
      int colonIndex = ByteArrayUtils.findChar((byte) ':', authValue);
      if(colonIndex >= 0)
      {
        dataSet.setValue(rowIndex, userNameFieldIndex, ByteArrayUtils.copy(authValue, 0, colonIndex));
        colonIndex++;
        dataSet.setValue(rowIndex, passwordFieldIndex, ByteArrayUtils.copy(authValue, colonIndex, authValue.length - colonIndex));
      }
    }

    // create the identity source using the data set
    DataSourceInitializer tag = DataSourceInitializer.upgradeTag(this);
    Identity sharedSource = new SimpleIdentity
        (
        new DatasetParameterSource(tag, new ParamID(dataSet.getName(), userNameName)),
        new DatasetParameterSource(tag, new ParamID(dataSet.getName(), passwordName)),
        null, null
        );

    // Stored under the filter's parameter ID, the key checked at the top of this method.
    identityCache.put(_param_id, sharedSource);

    return sharedSource;
  }
}

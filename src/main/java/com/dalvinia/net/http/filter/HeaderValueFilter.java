/*
 * Replaces the value of one HTTP header, chosen by its position in the message's header map, with
 * bytes from a user variable, a parameter or a fixed constant. mapFilter turns that position into
 * an offset and length in the header segment. resolveFilter supplies the replacement bytes at
 * playback. The setters switch between variable and parameter.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/**
 * A filter that replaces some HTTP header's value with a parameter, a user variable or a constant
 * @see ParamID
 * @see HttpFilterList#addFilter(HttpFilter)
 */
public class HeaderValueFilter extends BaseFilter implements Serializable {
    // index into HeaderSet::getHeader()
    private int _header_index;
    private ParamID _param_id;
    private String _variable_name;
    private byte[] _constant;
    
    private int _priority;

    static final long serialVersionUID = 8273033746095769695L;

  public HeaderValueFilter(int header_index, ParamID param_id, int priority) {
    this._header_index = header_index;
    this._param_id     = param_id;
    this._priority     = priority;
  }

  public HeaderValueFilter(int header_index, String variable_name,
                           int priority) {
    this._header_index = header_index;
    this._variable_name = variable_name;
    this._priority = priority;
  }

  public HeaderValueFilter(int header_index, int priority,
                           String constant) {
    this._header_index = header_index;
    // Stored as bytes in the platform default charset, since String.getBytes() is used.
    this._constant = constant.getBytes();
    this._priority = priority;
  }

    public FilterTarget mapFilter(HttpMessage message) {
        HeaderSetMap map = message.getHeaders().getMap();
        FilterTarget target = new FilterTarget();
        // The target's start and length come from the header map entry at _header_index.
        target._offset = map.getHeaderValueIndex(_header_index);
        target._length = map.getHeaderValueLength(_header_index);
        target._filter = this;
        return target;
    }

    /**
     * Resolves filter's target data
     * @see HttpFilter#resolveFilter(HttpMessage, UserState, NetworkContext, FilterMap, FilterDataBuffer, FilterTarget)
     */
    public byte[] resolveFilter(HttpMessage message, UserState user, 
        NetworkContext network, FilterMap map, FilterDataBuffer buffer, 
        FilterTarget target) throws OutOfDataError 
    {
    // Precedence is variable, then parameter, then constant; a filter with none of the three set
    // returns null.
    if (_variable_name != null)
      return user.getVariable(_variable_name);
    if (_param_id != null)
      return user.getParameterProvider().getByteValue(_param_id);
    else
      return _constant;
    }

    public CharSequence getDescription() {
        // The embedded data source is built with null recorded bytes and zero offset and length.
        return TextFactory.getText("HeaderValueFilter.description",
                new Object[] { Integer.valueOf(_header_index),
                               convertToDataSource(null, 0, 0) });
    }

    public int getPriority() {
        return _priority;
    }
    
    public int getMessageSegment() {
        return 1; // header segment
    }

  public int getHeaderIndex()
  {
    return _header_index;
  }

  public ParamID getParamID()
  {
    return _param_id;
  }

  public void setParamID(ParamID param_id)
  {
        // Each setter clears the other source but leaves _constant in place, so a constant stays
        // the last fallback in resolveFilter.
        this._param_id = param_id;
        this._variable_name = null;
  }

  public String getVariableName()
  {
    return _variable_name;
  }

  public void setVariableName(String variable_name)
  {
    this._variable_name = variable_name;
    this._param_id = null;
  }

  public byte[] getConstant()
  {
    return _constant;
  }

  @Override
  public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length)
  {
    // Only a constant-only filter becomes a fixed source here; once a variable or parameter is
    // set, the base conversion is used even if a constant remains.
    if (_constant != null && _variable_name == null && _param_id == null)
      return FixedValueSource.createFromPreEncodedHttpHeaderValue(_constant);
    return super.convertToDataSource(recorded_bytes, offset, length);
  }
}

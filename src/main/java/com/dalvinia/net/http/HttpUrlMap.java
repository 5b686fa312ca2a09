package com.dalvinia.net.http;

/**
 *  This class maps constant offsets and lengths for all of the elments in
 *  a URL.  The map itself is not tied to any particular URL and so can be
 *  re-used.
 */
public class HttpUrlMap
  {
  /**
   * The scalar fields start at -1 through init(). The segment and parameter arrays stay null until
   * the first add.
   */
  public HttpUrlMap()
    {
    init();
    }

  /**
   *  Clear all values from the map.  This method will re-set all of the start,
   *  length and offset values to undefined (-1).
   */
  public void init()
    {
    _scheme_start = -1;
    _scheme_len   = -1;

    _host_start = -1;
    _host_len   = -1;

    _port_start = -1;
    _port_len   = -1;

    _path_start = -1;
    _path_len   = -1;

    _query_start = -1;
    _query_len   = -1;

    // The arrays are kept, so a reused map keeps its capacity. Only the start arrays decide which
    // slots are in use, so _path_seg_len needs no reset.
    initStartArray(_path_seg_start);
    initStartArray(_query_param_start);
    initStartArray(_query_param_value_start);
    initStartArray(_query_param_name_len);
    initStartArray(_query_param_len);
    }

  public void setScheme( int start, int length )
    {
    _scheme_start = start;
    _scheme_len   = length;
    }

  public void setHost( int start, int length )
    {
    _host_start = start;
    _host_len   = length;
    }

  public void setPort( int start, int length )
    {
    _port_start = start;
    _port_len   = length;
    }

  public void setPath( int start, int length )
    {
    _path_start = start;
    _path_len   = length;
    }

  public void setQuery( int start, int length )
    {
    _query_start = start;
    _query_len   = length;
    }

  public int getNumberPathSegments()
    {
    // Null means no segment has been added since construction.
    if ( _path_seg_start == null )
      return 0;
    // Slots fill from index 0 with no gaps, so the first -1 start gives the count. A full array
    // has no -1 and falls through to its length.
    for ( int i = 0; i < _path_seg_start.length; i++ )
      {
      if ( _path_seg_start[i] == -1 )
        {
        return i;
        }
      }
    return _path_seg_start.length;
    }

  public void addPathSegment( int start, int length )
    {
    // This guarantees the last slot is free, so the scan below always stops inside the array.
    ensurePathSegmentSpace();
    int index = 0;
    // start must be 0 or more. A start of -1 leaves the slot looking unused, so it is left out of
    // the count and overwritten by the next add.
    while ( _path_seg_start[index] > -1 )
      {
      index++;
      }
    _path_seg_start[index] = start;
    _path_seg_len[index]   = length;
    }
  private void ensurePathSegmentSpace()
    {
    if ( _path_seg_start != null && _path_seg_start[_path_seg_start.length - 1] == -1 )
      return; //  Enough space!
    int current_size = 0;
    if ( _path_seg_start != null )
      {
      current_size = _path_seg_start.length;
      }
    // Capacity grows by a fixed step, 0 to 5 to 10 and so on, and only when the last slot is
    // taken.
    int new_size = current_size + SEG_SIZE_INC;
    int[] _new_seg_start = new int[new_size];
    int[] _new_seg_len   = new int[new_size];
    // Only the start array needs -1 in its new slots. The length array is read only for slots
    // whose start is set.
    initStartArray(_new_seg_start);
    int i = 0;
    while ( i < current_size )
      {
      _new_seg_start[i] = _path_seg_start[i];
      _new_seg_len[i]   = _path_seg_len[i];
      i++;
      }
    _path_seg_start = _new_seg_start;
    _path_seg_len   = _new_seg_len;
    }

  public int getNumberQueryParameters()
    {
    if ( _query_param_start == null )
      return 0;
    for ( int i = 0; i < _query_param_start.length; i++ )
      {
      if ( _query_param_start[i] == -1 )
        {
        return i;
        }
      }
    return _query_param_start.length;
    }

  public void addQueryParameter( int start, int length )
    {
    addQueryParameter(start, length, -1);
    }

  public void addQueryParameter( int start, int length, int equals_index )
    {
    // As with path segments, the free last slot ensures the scan stops inside the array.
    ensureQueryParameterSpace();
    int index = 0;
    while ( _query_param_start[index] > -1 )
      {
      index++;
      }
    _query_param_start[index] = start;
    _query_param_len[index]   = length;
    if ( equals_index == -1 )
      {
      // -1 in both arrays marks a bare parameter with no '='.
      _query_param_name_len[index] = -1;
      _query_param_value_start[index] = -1;
      }
    else
      {
      // equals_index is in the same coordinates as start, not relative to it. For start 10 and '='
      // at 14, the name is 4 long and the value begins at 15.
      _query_param_name_len[index] = equals_index - start;
      _query_param_value_start[index] = equals_index + 1;
      }
    }
  private void ensureQueryParameterSpace()
    {
    if ( _query_param_start != null && _query_param_start[_query_param_start.length - 1] == -1 )
      return; //  Enough space!
    int current_size = 0;
    if ( _query_param_start != null )
      {
      current_size = _query_param_start.length;
      }
    int new_size = current_size + QUERY_PARAM_INC;
    int[] _new_param_start = new int[new_size];
    int[] _new_param_value_start = new int[new_size];
    int[] _new_param_len   = new int[new_size];
    int[] _new_param_name_len   = new int[new_size];
    // Only the start array needs -1 in its new slots. The other three are written whenever a slot
    // is filled.
    initStartArray(_new_param_start);
    int i = 0;
    while ( i < current_size )
      {
      _new_param_start[i] = _query_param_start[i];
      _new_param_len[i]   = _query_param_len[i];
      _new_param_value_start[i] = _query_param_value_start[i];
      _new_param_name_len[i]    = _query_param_name_len[i];
      i++;
      }
    _query_param_start = _new_param_start;
    _query_param_len   = _new_param_len;
    _query_param_name_len = _new_param_name_len;
    _query_param_value_start = _new_param_value_start;
    }

  /**
   *  Initialize all the elements in the specified array to -1.
   */
  private void initStartArray( int[] array )
    {
    if ( array == null )
      return;
    for ( int i = 0; i < array.length; i++ )
      {
      array[i] = -1;
      }
    }

  public int getHostStart()
    {
    return _host_start;
    }

  /**
   *  Get the index of the first character passed the end of the host and port.
   */
  public int getHostPortEnd()
    {
    // A negative port start means no port. For a host at 7 with length 11 and no port, the end is
    // 18.
    if ( _port_start < 0 )
      return _host_start + _host_len;
    else
      return _port_start + _port_len;
    }

  /**
   *  Return true if the specified query parameter is in <name>=<value> form,
   *  otherwise return false.
   *  @exception ArrayIndexOutOfBoundsException thrown if no parameter with the
   *  specified index exists.
   */
  public boolean isQueryParameterNameValuePair( int param )
    {
    // A name length of 0, as in "=value", still counts as a pair.
    if ( _query_param_name_len[param] >= 0 )
      return true;
    else
      return false;
    }

  /**
   *  Offset/length of the scheme segment (http, https, etc.).  This value
   *  will be -1 if the scheme is not defined.
   */
  protected int _scheme_start, _scheme_len;
  /**
   *  Offset/length of the host name in the URL.  Note that the symantics are
   *  different than _scheme and _port since we will set the host to -1 if the
   *  host is undefined but never set _host_len to -1 if the host is defined.
   */
  int _host_start, _host_len;
  /**
   *  Offset/length of the port in the URL.  This value will be -1 if the port
   *  is not defined.
   */
  int _port_start, _port_len;
  /**
   *  Offset/length of the path section of the URL.  The path of an HTTP url is
   *  everything after the <host>:<port> up to the '?' that defines the query,
   *  or the end of the string if a query is not defined.
   */
  int _path_start, _path_len;
  /**
   *  In all cases the path segment offset and length array are the same length.
   *  Unused entries will have an offset of -1.
   */
  int[] _path_seg_start, _path_seg_len;
  /**
   *  Offset/length of the query portionof the URL.  This is the portion after
   *  the '?'.  This value will be -1 if the query is not defined.
   */
  int _query_start, _query_len;
  /**
   *  Each query parameter is defined by an offset within the query and a length
   *  of the non-trailing-& parameter.  All four arrays are the same length.
   *  The third array (_query_param_name_len) defines the length of the
   *  parameter name, or -1 if the parameter is not a name=value pair.  The
   *  length of the parameter value is implied by the _query_param_len array.
   *  Any unused entries will have a value of -1 in their offset.
   */
  int[] _query_param_start, _query_param_len, _query_param_name_len, _query_param_value_start;

  /**
   * Fixed growth steps for the parameter and segment arrays.
   */
  private static final int QUERY_PARAM_INC = 5;
  private static final int SEG_SIZE_INC    = 5;
  }

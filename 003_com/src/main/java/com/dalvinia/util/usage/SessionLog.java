/*
 * Holds one usage session as a flat property map. The map stores identity values (application,
 * version, IID, license, start time), named integer counters and named string lists, each under
 * its own key prefix. A new log is built by the running application and written with saveToFile. A
 * stored log is read back from a file or stream and turned into readable text by getReport.
 * Feature and list indexes map to key suffixes through FEATURE_NAME and LIST_NAME, and the same
 * arrays turn stored keys back into localized descriptions.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

public class SessionLog
{
  /**
   * _start_time is set by its field initializer before this body runs, so session.start records
   * the moment of construction.
   */
  public SessionLog( String app_id, String version, String iid)
  {
    _props = new PropertyMap();
    _props.setString( APP_PROP_NAME, app_id);
    _props.setString( VERSION_PROP_NAME, version);
    _props.setString( IID_PROP_NAME, iid);
    _props.setLong( START_PROP_NAME, _start_time);
  }

  public SessionLog( File session_log) throws IOException
  {
    _props = new PropertyMap( session_log);
    _source_name = session_log.getName();
    // Marks the log as loaded, so finish leaves the stored session.length untouched; _start_time
    // here is only the load time and is never written.
    _loaded = true;

    // check the IID as an easy way to see if this log is real
    isValid();
  }

  public SessionLog( InputStream session_log, String log_name) throws IOException
  {
    _props = new PropertyMap( session_log);
    _source_name = log_name;
    _loaded = true;

    // check the IID as an easy way to see if this log is real
    isValid();
  }

  /**
   * Returns false when no IID is stored, when the IID begins with either test prefix, or when it
   * equals one of the listed IIDs; every other IID is accepted.
   */
  public boolean isValid()
  {
    String iid = getIID();
    if( iid==null)
    {
      System.out.println( "IID is null in session log " + _source_name);
      return( false);
    }

    // look for known logs that are just test data that should be ignored
    if( iid.startsWith( "wpi.") ||
        iid.startsWith( "wpa.") ||           
        iid.equals("71a87faa-eca2-4b6b-98be-a3d3d730db6c")
        || iid.equals("76c3909f-f8a6-4dd8-a96d-10b6f024027e")
        || iid.equals("0bd88569-5385-436a-8bfc-a18a9040647f")
        || iid.equals("7becd9ab-b642-4a33-8f9b-a9bffc7c7731")
        || iid.equals("fef35fb2-00d6-49c0-9cf9-edd92a2207ac")
        || iid.equals("fef35fb2-00d6-49c0-9cf9-edd92a2207ac")
        || iid.equals("9e900b3c-cf75-41ea-8489-2807c435d3ae")
        || iid.equals("34f4ff50-09d5-4df2-847c-4261a0470eb2")
		|| iid.equals("124be281-fb61-41a6-9f57-29767a72b878")
		|| iid.equals("7cd1dcc0-d366-4c6d-bf34-777a17bd7802")
    )
    {
        return false;
    }

    return( true);
  }

  public void incrementCount( String item)
  {
    // A missing counter reads as 0, so the first call stores 1 under counter.<item>.
    String key = COUNTER_PROP_NAME + item;
    int count = _props.getInt( key, 0);
    ++count;
    _props.setInt( key, count);
  }

  public void incrementFeatureCount( int feature_id)
  {
    // For example, FEATURE_RECORD gives the key counter.feature.record, which falls under the
    // counter.feature. prefix that getReport enumerates. An index outside FEATURE_NAME throws
    // ArrayIndexOutOfBoundsException.
    String key = COUNTER_PROP_NAME + FEATURE_NAME[ feature_id];
    int count = _props.getInt( key, 0);
    ++count;
    _props.setInt( key, count);
  }

  private int getFeatureID( String property_name)
  {
    // Matches by suffix, so counter.feature.record gives 0. The first matching entry wins, and -1
    // means no feature name matches.
    for( int ii=0; ii<FEATURE_NAME.length; ++ii)
    {
      if( property_name.endsWith( FEATURE_NAME[ ii]))
      {
        return( ii);
      }
    }
    return( -1);
  }

  private String getFeatureDescription( int feature_id)
  {
    // Looks up localized text under SessionLog.<feature name>, the same keys used to fill
    // FEATURE_DESC.
    return( TextFactory.getText( "SessionLog." + FEATURE_NAME[ feature_id]));
  }

  public int getCount( String item)
  {
    String key = COUNTER_PROP_NAME + item;
    return( _props.getInt( key, 0));
  }

  public void addListItem( int list_id, String item)
  {
    // List indexes map to names through LIST_NAME, and the two-argument forms add only unique
    // items.
    addListItem( LIST_NAME[ list_id], item);
  }

  public void addListItem( int list_id, String item, boolean unique)
  {
    addListItem( LIST_NAME[ list_id], item, unique);
  }

  public void addListItem( String list_name, String item)
  {
    addListItem( list_name, item, true);
  }

  public void addListItem( String list_name, String item, boolean unique)
  {
    // Null items are ignored and never create the list.
    if( item==null)
    {
      return;
    }

    String prop_name = LIST_PROP_NAME + list_name;
    String[] list = _props.getStringArray( prop_name);
    if( list==null)
    {
      // The first item creates a one-element list even when unique is false.
      list = new String[ 1];
      list[ 0] = item;
      _props.setStringArray( prop_name, list);
    }
    else
    {
      boolean add_ip = true;
      if( unique)
      {
        // get the index if it's already there
        int index = ArrayUtils.findInStringArray( list, item);
        // A non-negative index means the item is already stored, so with unique set a repeat is
        // dropped. For example, adding the same OS twice leaves one entry, or two entries when
        // unique is false.
        if( index >= 0)
        {
          add_ip = false;
        }
      }
      if( add_ip)
      {
        // The array is replaced by a longer copy and stored again under list.<name>.
        _props.setStringArray( prop_name, ArrayUtils.addToStringArray(  list, item));
      }
    }
  }

  public String[] getList( String list_name)
  {
    String key = LIST_PROP_NAME + list_name;
    // Returns null for a list that was never added to.
    return( _props.getStringArray( key));
  }

  private int getListID( String property_name)
  {
    // Uses the same suffix rule as getFeatureID, so list.os maps to index 4.
    for( int ii=0; ii<LIST_NAME.length; ++ii)
    {
      if( property_name.endsWith( LIST_NAME[ ii]))
      {
        return( ii);
      }
    }
    return( -1);
  }

  private String getListDescription( int list_id)
  {
      return( TextFactory.getText( "SessionLog." + LIST_NAME[ list_id]));
  }

  public String getAppId()
  {
    return( _props.getString( APP_PROP_NAME));
  }

  public String getIID()
  {
    return( _props.getString( IID_PROP_NAME));
  }

  public long getStartTime()
  {
    return( _props.getLong( START_PROP_NAME));
  }

  public void setLicenseType( String license_name)
  {
    _props.setString( LICENSE_PROP_NAME, license_name);
  }

  public String getLicenseType()
  {
    return( _props.getString( LICENSE_PROP_NAME));
  }

  private void finish()
  {
    // Stored in seconds, truncated: 90,500 ms after creation stores 90. saveToFile, toString and
    // getReport all call this, so each rewrites session.length from this object's creation time,
    // except for logs loaded from a file or stream, which keep their stored length.
    if( !_loaded)
    {
      _props.setLong( LENGTH_PROP_NAME, (System.currentTimeMillis() - _start_time) / 1000L);
    }
  }

  public long getDuration()
  {
    // Returns seconds, as written by finish or read from a loaded log.
    return _props.getLong( LENGTH_PROP_NAME);
  }

  public String getVersion()
  {
    return _props.getString( VERSION_PROP_NAME);
  }

  public void saveToFile( File log_file) throws IOException
  {
    // finish runs first, so the saved file contains session.length.
    finish();
    _props.save( log_file, "Session log");
  }

  /**
   * Returns the name of the file that contained this log, if it was loaded from a file.
   * @return the name of the file that contained this log, or null if it wasn't loaded from a file
   */
  public String getSourceName()
  {
    return( _source_name);
  }

  public String toString()
  {
    finish();
    return _props.saveToString();
  }

  public String getReport()
  {
    finish();

    StringBuffer report = new StringBuffer();

    report.append( TextFactory.getText( "SessionLog.report.label.version"));
    report.append( ' ');
    report.append( _props.getString( VERSION_PROP_NAME));
    report.append( '\n');

    report.append( TextFactory.getText( "SessionLog.report.label.iid"));
    report.append( ' ');
    report.append( _props.getString( IID_PROP_NAME));
    report.append( '\n');

    report.append( TextFactory.getText( "SessionLog.report.label.session_start"));
    report.append( ' ');
    report.append( DateUtil.toDateString( new Date( _props.getLong( START_PROP_NAME))));
    report.append( '\n');

    report.append( TextFactory.getText( "SessionLog.report.label.session_length"));
    report.append( ' ');
    // The length is stored in seconds and converted to milliseconds for formatting, so 90 becomes
    // 90000.
    DateUtil.toDurationString( _props.getLong( LENGTH_PROP_NAME) * 1000L, 1, report);
    report.append( "\n");

    report.append( TextFactory.getText( "SessionLog.report.label.license"));
    report.append( ' ');
    report.append( _props.getString( LICENSE_PROP_NAME));
    report.append( "\n\n");

    // Only keys under counter.feature. are reported. Counters from incrementCount with other item
    // names are stored but left out, and so are feature keys whose suffix is not in FEATURE_NAME.
    Enumeration<String> counters = _props.enumerateMatchingKeys(FEATURE_COUNTER_PROP_NAME);
    if(counters.hasMoreElements()) {
        report.append(TextFactory.getText("SessionLog.report.label.features"));
        report.append('\n');
        while(counters.hasMoreElements()) {
            String key = counters.nextElement();
            int id = getFeatureID(key);
            if(id!=-1) {
                report.append('\t');
                report.append(getFeatureDescription(id));
                report.append(" = ");
                report.append(_props.getInt(key));
                report.append('\n');
            }
        }
    }
    // A blank line separates counters from lists whether or not any counters were printed.
    report.append( '\n');

    // Each list prints as its description, a colon, then its items joined by a newline and tab.
    // Keys whose suffix is not a known list name are skipped.
    Enumeration<String> lists = _props.enumerateMatchingKeys(LIST_PROP_NAME);
    if(lists.hasMoreElements()) {
        while(lists.hasMoreElements()) {
            String key = lists.nextElement();
            int id = getListID(key);
            if(id!=-1) {
                report.append(getListDescription(id));
                report.append(": ");
                String[] list = _props.getStringArray(key);
                report.append(StringUtils.printArray(list, "\n\t"));
                report.append('\n');
            }
        }
    }

    return( report.toString());
  }

  private PropertyMap _props;
  /**
   * Initialized before any constructor body, so every constructor has it, and finish measures from
   * it.
   */
  private long _start_time = System.currentTimeMillis();

  private static final String APP_PROP_NAME = "application.id";
  private static final String VERSION_PROP_NAME = "application.version";
  private static final String LICENSE_PROP_NAME = "application.license_type";
  private static final String IID_PROP_NAME = "iid";
  private static final String COUNTER_PROP_NAME = "counter.";
  private static final String FEATURE_COUNTER_PROP_NAME = "counter.feature.";
  private static final String LIST_PROP_NAME = "list.";
  private static final String LENGTH_PROP_NAME = "session.length";
  private static final String START_PROP_NAME = "session.start";

  /**
   * Each constant is an index into FEATURE_NAME, and index 3 has no constant. These fields are
   * public and not final.
   */
  public static int FEATURE_RECORD = 0;
  public static int FEATURE_REPLAY = 1;
  public static int FEATURE_COMPARE = 2;
  public static int FEATURE_EDIT_GOALS = 4;
  public static int FEATURE_DISABLE_LOGGING = 5;
  public static int FEATURE_TOUR = 6;
  public static int FEATURE_LOADTEST = 7;
  public static int FEATURE_LTREPORT = 8;
  public static int FEATURE_SRVAGENT = 9;
  public static int FEATURE_CLOUDENG = 10;
  public static int FEATURE_BANDWIZ = 11;
  public static int FEATURE_REPORTHELP = 12;

  public static String[] FEATURE_NAME = {
          "feature.record",
          "feature.replay",
          "feature.compare",
          "feature.obsolete",
          "feature.goaledit",
          "feature.disablelog",
          "feature.tour",
          "feature.loadtest",
          "feature.ltreport",
          "feature.srvagent",
          "feature.cloudeng",
          "feature.bandwiz",
          "feature.reporthelp"
  };

  /**
   * Filled once at class load with the same localized texts getFeatureDescription returns, one per
   * FEATURE_NAME entry.
   */
  public static String[] FEATURE_DESC = new String[ FEATURE_NAME.length];
  static
  {
    for( int ii=0; ii<FEATURE_NAME.length; ++ii)
    {
      FEATURE_DESC[ ii] = TextFactory.getText( "SessionLog." + FEATURE_NAME[ ii]);
    }
  }

  /**
   * Consecutive indexes into LIST_NAME, so the constants and the array must stay in the same
   * order.
   */
  public static final int LIST_BROWSERS = 0;
  public static final int LIST_SERVERS = LIST_BROWSERS + 1;
  public static final int LIST_TEST_DURATION = LIST_SERVERS + 1;
  public static final int LIST_TEST_SIZE = LIST_TEST_DURATION + 1;
  public static final int LIST_OS = LIST_TEST_SIZE + 1;
  public static final int LIST_SERVER_AUTHENTICATION = LIST_OS + 1;
  public static final int LIST_PROXY_AUTHENTICATION = LIST_SERVER_AUTHENTICATION + 1;

  public static final String[] LIST_NAME = {
          "browsers",
          "servers",
          "test_duration",
          "test_size",
          "os",
          "server_authentication",
          "proxy_authentication"
  };

  public static final String UNKNOWN = TextFactory.getText("unknown");

  private String _source_name;
  /**
   * True for logs read from a file or stream.
   */
  private boolean _loaded = false;
}

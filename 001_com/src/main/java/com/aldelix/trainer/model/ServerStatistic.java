/*
 * Stores one server's cpu and memory percentages as bytes, with NO_DATA (-1) marking a missing
 * reading, plus a timestamp that starts at construction time. getStatistic exposes them under
 * indices 0 to 2, named by the localized NAMES list. getOmittedStatistic answers the same indices
 * for a slice with no server entry. merge fills only readings still missing here.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * ServerStatistic represents a set of statistics from a web server.
 * @deprecated
 */
@Deprecated
public class ServerStatistic implements iStatistic, Serializable
{
  /**
   * No data available for a server statistic to report.
   */
  public static final byte NO_DATA = -1;


  public ServerStatistic(){}


  /**
   * The timestamp keeps the construction time; callers set another through setTime.
   */
  public ServerStatistic(byte cpu, byte mem)
  {
    setPercentCpuUtilization(cpu);
    setPercentMemoryUtilization(mem);
  }


  public String[] getNames()
  {
    return NAMES.toArray(new String[NAMES.size()]);
  }


  public int getNameIndex(String strName)
  {
    return NAMES.indexOf(strName);
  }


  /**
   * Mirrors getStatistic for a missing server: 0 and 1 give NO_DATA, 2 gives the slice's own time,
   * and any other index throws.
   */
  static Number getOmittedStatistic(ProfileTestStatistic ptr, int index)
  {
    if(0 <= index && index <= 2)
    {
      Number number;

      if (index == 2)
        number = ptr.getTime();
      else
        number = NO_DATA;

      return number;
    }
    else
    {
      throw new IndexOutOfBoundsException(Integer.toString(index));
    }
  }


  public Number getStatistic(int index)
  {
    switch(index)
    {
      case STAT_CPU:
        return _cpu_utilization;

      case STAT_MEM:
        return _mem_utilization;

      case STAT_TIME:
        return _timestamp;

      default:
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }
  }


  public float getDefaultScale(int index)
  {
    return 1.0f;
  }


  public void merge(iStatistic other)
  {
    ServerStatistic stat = (ServerStatistic) other;

    // An OR of two bytes is non-negative only when both are, so this logs when both sides hold a
    // reading; this side's reading is then kept.
    if((stat._cpu_utilization | _cpu_utilization) >= 0)
    {
      Debug.log.out("ServerStatistic.merge()- merging two server statistics with cpu samples");
    }

    // Only a missing value is taken over; the timestamp is never merged.
    if(_cpu_utilization == NO_DATA)
      _cpu_utilization = stat._cpu_utilization;


    if((stat._mem_utilization | _mem_utilization) >= 0)
    {
      Debug.log.out("ServerStatistic.merge()- merging two server statistics with memory samples");
    }

    if(_mem_utilization == NO_DATA)
      _mem_utilization = stat._mem_utilization;

  }


  public String getErrors() {return null;}


  /**
   * The AND is negative only when both readings are negative, so one valid reading makes this
   * non-zero.
   */
  public boolean isZero() {return (_cpu_utilization & _mem_utilization) < 0;}


  public long getTime() {return _timestamp;}


  public void setTime(long time) {_timestamp = time;}


  public int getPercentCpuUtilization() {return _cpu_utilization;}


  public void setPercentCpuUtilization(byte cpu) {_cpu_utilization = cpu;}


  public int getPercentMemoryUtilization() {return _mem_utilization;}


  public void setPercentMemoryUtilization(byte mem) {_mem_utilization = mem;}


  public String toString()
  {
    StringBuilder builder = new StringBuilder(100);

    for(ListIterator<String> li=NAMES.listIterator(); li.hasNext();)
    {
      // previousIndex after next is the position just read, which is also the statistic index.
      builder.append(li.next()).append('=').append(getStatistic(li.previousIndex()));
      if(li.hasNext())
        builder.append(", ");
    }

    return builder.toString();
  }


  private static final long serialVersionUID = 1778855766813910604L;

  private long _timestamp = System.currentTimeMillis();
  private byte _cpu_utilization = ServerStatistic.NO_DATA;
  private byte _mem_utilization = ServerStatistic.NO_DATA;

  public static final int STAT_CPU = 0;
  public static final int STAT_MEM = 1;
  public static final int STAT_TIME = 2;

  public static final List<String> NAMES;


  static
  {
    // Each key is looked up as ServerStatistics.<name> and interned, so getNameIndex must be given
    // the localized text.
    String[] names = {"cpu", "memory", "time"};
    for(int i=names.length-1;i >= 0;--i)
      names[i] = TextFactory.getText("ServerStatistics."+names[i]).intern();
    NAMES = Collections.unmodifiableList(Arrays.asList(names));
  }

}

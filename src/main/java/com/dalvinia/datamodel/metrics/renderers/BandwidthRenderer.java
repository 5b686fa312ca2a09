package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders bandwidth with the proper SI units.  Given a Number that is the bandwidth,
 * renders it in the most appropriate SI units, such as Mbps, kBps (which are not
 * actually an SI unit since it's "kB" or kilobytes).
 *
 */

public class BandwidthRenderer extends MetricRenderer
  {
  public BandwidthRenderer ()
    {
    
    }
  
  /**
   * Creates a specific renderer instance that renders bytes or bits, as
   * specified.
   * @param bytes
   */
  public BandwidthRenderer(boolean bytes)
    {
    _bytes = bytes;
    }
  
  /**
   * Creates a specific renderer instance that renders bytes or bits, as
   * specified.
   * @param bytes
   * @param convert_to_bits
   */
  public BandwidthRenderer(boolean bytes, boolean convert_to_bits)
    {
    _bytes = bytes;
    _convert_to_bits = convert_to_bits;
    }
  
  /**
   * Only plain and report contexts are rendered; any other context gets null. Report output uses
   * the HTML entity for the space between number and unit, and plain output uses the Unicode
   * character.
   */
  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    if (context instanceof PlainContext || context instanceof ReportContext)
      {
      String non_breaking_space = "\u00A0";
      if (context instanceof ReportContext)
        {
        non_breaking_space = "&nbsp;";
        }
      if (_bytes)
        {
        if (_convert_to_bits)
          {
          // longValue() drops any fraction before scaling. Example: 1.5 bytes/s becomes 1, then 8
          // bits/s.
          return NumberUtil.formatBitsTransferSpeed(((Number)metric).longValue() * 8L, new StringBuffer(), non_breaking_space).toString();
          }
        else
          {
          return NumberUtil.formatBytesTransferSpeed(((Number)metric).floatValue(), new StringBuffer(), non_breaking_space).toString();
          }
        }
      return NumberUtil.formatBitsTransferSpeed(((Number)metric).floatValue(), new StringBuffer(), non_breaking_space).toString();
      }
    return null;
    }


  public Class getRequiredMetricType()
    {
    return Number.class;
    }
  

  private boolean _bytes = false;
  private boolean _convert_to_bits = false;
  /**
   * INSTANCE_BITS uses the no-arg constructor, so both flags are false.
   */
  public static final BandwidthRenderer INSTANCE_BITS = new BandwidthRenderer();
  /**
   * The system property is read once, when the class is initialised. Later changes to the setting
   * do not affect this instance.
   */
  public static final BandwidthRenderer INSTANCE_BYTES = new BandwidthRenderer(true, SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled());
  }

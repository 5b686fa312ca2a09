/*
 * Turns a Boolean metric into an HTML image tag for report output, picking between the two image
 * file names given at construction. When the chosen name is null, a non-breaking space entity is
 * written in place of a tag, so the table cell is never empty.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders an image tag based on a Boolean metric.
 *
 */
public class BooleanImageTagRenderer extends MetricRenderer
{
   /**
    * CONSTRUCTOR
    * @param true_image
    * @param false_image
    */
   public BooleanImageTagRenderer(String true_image, String false_image)
   {
      super();
      _true_image = true_image;
      _false_image = false_image;
   }

   protected String performTypesafeRender(Object metric, MetricRenderingContext context)
   {
      if (context instanceof ReportContext)
      {
         StringBuffer buffer = new StringBuffer();
         String src_file = null;
         String default_value = null;
         // The cast assumes the metric is a Boolean, matching the type this renderer declares it
         // needs.
         if (((Boolean) metric).booleanValue())
         {
            // either image may be null, in which case a blank is rendered instead
            default_value = "&nbsp;";
            src_file = _true_image;
         }
         else
         {
            default_value = "&nbsp;";
            src_file = _false_image;
         }

         if (src_file == null)
         {
            buffer.append(default_value);
         }
         else
         {
            buffer.append("<IMG SRC=\"");
            buffer.append(src_file);
            buffer.append("\"/>");
         }
         return buffer.toString();
      }
      // Only report contexts get output; plain, CSV or other contexts render null.
      return null;
   }

   protected Class getRequiredMetricType()
   {
      return Boolean.class;
   }

   private String _true_image = null;
   private String _false_image = null;

   /**
    * A true value has no image here, so it renders as a blank and only failures show a picture.
    */
   public static final BooleanImageTagRenderer INSTANCE_BLANK_FAIL = new BooleanImageTagRenderer(null, "goalfail.gif");
   public static final BooleanImageTagRenderer INSTANCE_PASS_FAIL = new BooleanImageTagRenderer("pass.gif", "fail.gif");

   public int getMinimumWidth()
   {
      return 3;
   }

}

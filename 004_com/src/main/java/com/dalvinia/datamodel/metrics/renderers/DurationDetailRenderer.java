/*
 * Renders a DurationDetailMetric as one string listing its durations in index order. In a
 * CsvContext the raw duration numbers are joined with bare commas and wrapped in a double-quoted
 * bracket pair, so the whole list stays one CSV field. Elsewhere each duration is formatted by
 * DateUtil.toDurationString with the inherited format and joined with ", ".
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class DurationDetailRenderer extends DurationRenderer {
    protected Class getRequiredMetricType() {
        return DurationDetailMetric.class;
    }

    public DurationDetailRenderer(int format) {
        super(format);
    }

    @Override
    protected String performTypesafeRender(Object value, MetricRenderingContext context) {
        final boolean csv_format;

        if (context instanceof CsvContext) {
            csv_format = true;
        } else {
            csv_format = false;
        }

        final StringBuffer buffer = new StringBuffer();
        if (csv_format) {
            buffer.append("\"[");
        }

        final DurationDetailMetric details = (DurationDetailMetric) value;
        // The separator goes before every entry after the first, so there is no trailing comma;
        // with no details the result is "[]" in quotes for CSV and an empty string otherwise.
        int count = 0;
        for (int i = 0; i < details.getNumberDetails(); i++) {
            if (count > 0) {
                if (csv_format) {
                    buffer.append(",");
                } else {
                    buffer.append(", ");
                }
            }

            if (csv_format) {
                // For example, durations 1500 and 300 give "[1500,300]", outer double quotes
                // included, in CSV.
                buffer.append(details.getDuration(i));
            } else {
                buffer.append(DateUtil.toDurationString(details.getDuration(i), _format));
            }
            count++;
        }

        if (csv_format) {
            buffer.append("]\"");
        }

        return buffer.toString();
    }

    /**
     * Shared instance that passes format 2 to DurationRenderer.
     */
    public static final DurationDetailRenderer INSTANCE = new DurationDetailRenderer(2);

}

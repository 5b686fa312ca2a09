/*
 * Turns a Boolean metric into an HTML image tag when the rendering context is a ReportContext,
 * picking the true or false image path given at construction; any other context gets null. Two
 * shared instances cover a pass/fail pairing and a pairing whose true case shows no image.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Render Booleans as image tags, if running in a report generating the appropriate HTML, otherwise rendering nothing.
 */
@SuppressWarnings("rawtypes")
public class BooleanImageTagRenderer extends MetricRenderer {
    /**
     * Either path may be null, in which case that outcome renders as the HTML entity &nbsp;
     * instead of an IMG tag.
     */
    private String _true_image;
    private String _false_image;

    protected Class getRequiredMetricType() {
        return Boolean.class;
    }

    public BooleanImageTagRenderer(String true_image, String false_image) {
        _true_image = true_image;
        _false_image = false_image;
    }

    @Override
    protected String performTypesafeRender(Object object, MetricRenderingContext context) {
        // Only report output gets markup; every other context, CSV included, receives null from
        // this method.
        if (context instanceof ReportContext) {
            if ((Boolean) object) {
                if (_true_image == null)
                    return "&nbsp;";

                // For example, with "pass.gif" as the true image this yields <IMG
                // SRC="pass.gif"/>, with the path appended as given.
                return new StringBuilder("<IMG SRC=\"")
                        .append(_true_image)
                        .append("\"/>").toString();
            } else {
                if (_false_image == null)
                    return "&nbsp;";

                return new StringBuilder("<IMG SRC=\"")
                        .append(_false_image)
                        .append("\"/>").toString();
            }
        } else {
            return null;
        }
    }

    public static final BooleanImageTagRenderer INSTANCE_PASS_FAIL = new BooleanImageTagRenderer("pass.gif",
            "fail.gif");
    /**
     * The true image is null here, so true values render as &nbsp; and only failures show an
     * image.
     */
    public static final BooleanImageTagRenderer INSTANCE_BLANK_FAIL = new BooleanImageTagRenderer(null,
            "goalfail.gif");

    public int getMinimumWidth() {
        return 3;
    }
}

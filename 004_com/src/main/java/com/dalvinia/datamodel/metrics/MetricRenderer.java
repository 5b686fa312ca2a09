package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.util.StringUtils;

import java.text.NumberFormat;

/**
 * A utility class that converts an object to a string representation suitable
 * for display in a report or a csv file.
 * 
 */
public class MetricRenderer
{
	/**
	 * Provides a standard shared implementation of a metric renderer that
	 * should be used whenever possible instead of creating a new one.
	 */
	public static final MetricRenderer DEFAULT =
		new MetricRenderer();

	/**
	 * Returns the minimum width for a column of this type.
	 */
	public int getMinimumWidth()
	{
		return 10;
	}

	/**
	 * Returns the default renderer.
	 */
	public static MetricRenderer getDefaultRenderer()
	{
		return DEFAULT;
	}

	/**
	 * Renders a non-null object of this renderer's metric type.
	 * It is guaranteed to be called only if <code>metric</code> is a type
	 * that this renderer understands: i.e. if
	 * <code>getRequiredMetricType.isAssignableFrom(metric.getClass())</code>
	 * returns true.
	 * 
	 * @return <code>null</code> if unable to convert the object. Shouldn't
	 * throw an exception if the object is of the correct type.
	 */
	@SuppressWarnings("unused")
	protected String performTypesafeRender(Object metric,
		MetricRenderingContext context)
	{
		return metric.toString();
	}

	/**
	 * Returns the type of object that this MetricRenderer can render, or
	 * <code>null</code> if it can render all types of objects. If
	 * this value is not null, then <code>performTypesafeRender</code> will not
	 * be called for values that are not convertible to this type.
	 */
	protected Class<?> getRequiredMetricType()
	{
		return null;
	}

	/**
	 * Converts this object to a string. This should render the object using
	 * the specified renderer.
	 */
	public String render(Object metric, MetricRenderingContext context)
	{
		if (metric == null) {
			return renderNull(context);
		}
		final Class<?> required_type = getRequiredMetricType();

		// Renderers that accept every type never reach performTypesafeRender; their values always
		// go through renderDefault.
		if (required_type == null) {
			// the renderer can handle all types, skip type checks.
		} else if (!required_type.isAssignableFrom(metric.getClass())) {
			// A value of the wrong type is logged and shown as "???" instead of falling back to
			// renderDefault.
			Debug.log.out(
				"MetricRenderer.renderError()",
				new IllegalArgumentException(
					   "Unexpected metric type rendered: " +
					   metric.getClass().getSimpleName() +
					   " in a " +
					   context.getClass().getSimpleName() +
					   ". Was expecting a " +
					   required_type.getSimpleName() +
					   '\n' + "value=" + metric));
			return "???";
		} else {
			// If performTypesafeRender returns null or throws, the value falls through to
			// renderDefault below.
			try {
				final String result = performTypesafeRender(metric, context);
				if (result != null) {
					return result;
				}
			} catch (Exception e) {
				Debug.log.out(
					"MetricRenderer.render() - unable to render a " +
					metric.getClass().getSimpleName() +
					" with a " +
					getClass().getSimpleName() +
					" in a " +
					context.getClass().getSimpleName() +
					'\n' + "value=" + metric, e);
			}
		}

		return renderDefault(metric, context);
	}

	/**
	 * Renders a value in a method that should work by default for any object.
	 * Numbers are rendered with renderDefaultNumber.
	 * Otherwise, it is assumed to be a string and is rendered with the
	 * default style.
	 */
	protected String renderDefault(Object metric, MetricRenderingContext context)
	{
		if (metric instanceof Number) {
			return renderDefaultNumber((Number) metric, context);
		} else {
			return renderDefaultString(metric.toString(), context);
		}
	}

	/**
	 * Renders a default string value.
	 */
	protected String renderDefaultString(String metric,
		MetricRenderingContext context)
	{
		if (context instanceof CsvContext) {
			// CSV strings are quoted, while numbers from renderDefaultNumber are written bare.
			return '"' + String.valueOf(metric).replace("\"", "\"\"") + '"';
		} else if (context instanceof ReportContext) {
			// metric.toString() in renderDefault may return null, so both null and empty are
			// handled here.
			if (metric == null || metric.length() == 0) {
				if (((ReportContext) context).isInTable()) {
					// Inside a table an empty value becomes a non-breaking space, so the cell
					// still has content.
					return "&nbsp;";
				} else {
					return "";
				}
			} else {
				return StringUtils.escapeForHTML(metric);
			}
		} else {
			return metric;
		}
	}

	/**
	 * Rendering for numbers. Integers (Long, Integer, Short, Byte) are
	 * shown with commas, so long values (such as the end time) are easily
	 * readable.
	 */
	protected String renderDefaultNumber(Number metric,
		MetricRenderingContext context)
	{
		if (context instanceof CsvContext) {
			// CSV numbers are never grouped, so 1234567 stays "1234567" and can be parsed back.
			return metric.toString();
		} else if (metric instanceof Long || metric instanceof Integer ||
			metric instanceof Short || metric instanceof Byte) {
			// Example: 1234567 becomes "1,234,567" in a locale that groups with commas. Float and
			// Double fall through to toString.
			synchronized (DEFAULT_INTEGER_FORMATTER) {
				return DEFAULT_INTEGER_FORMATTER.format(metric.longValue());
			}
		} else {
			return metric.toString();
		}
	}

	/**
	 * Returns a display for a null value.
	 */
	public static String renderNull(MetricRenderingContext context)
	{
		// Unlike an empty string, null becomes a non-breaking space in every report context, in a
		// table or not.
		if (context instanceof ReportContext) {
			return "&nbsp;";
		} else {
			return "";
		}
	}

	/**
	 * Prints out a debugging message when something unexpected occurs.
	 */
	public static String renderError(Object metric, MetricRenderingContext context)
	{
		Debug.log.out(
			"MetricRenderer.renderError()",
			new IllegalArgumentException(
				"Unable to render a " +
				metric.getClass().getSimpleName() +
				" in a " +
				context.getClass().getSimpleName() +
				'\n' + "value=" + metric));
		return "???";
	}

	/**
	 * Grouping follows the default locale in effect when this class is loaded.
	 */
	private static final NumberFormat DEFAULT_INTEGER_FORMATTER =
		NumberFormat.getIntegerInstance();
}

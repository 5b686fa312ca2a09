package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.util.StringUtils;

import java.text.NumberFormat;

/**
 * MetricRenderer is a base class for classes that create a String representation of a given metric object. The
 * generic MetricRenderer just performs "toString()" on the object, or renders an integral number with the default
 * integer format.
 * <P>
 * To create a specific implementation of the MetricRenderer, you should subclass this class. There are several utility
 * methods and the getRequiredMetricType() method that can be used to simplify writing type safe subclasses. If the
 * value to be rendered is not of the required type, "???" is returned. If the type safe rendering fails or returns
 * null, then the default implementation will be used.
 * <P>
 * MetricRenderer is not intended to return a fully formatted string, including font colors and other attributes.
 * It is only responsible for rendering the metric value as a string. 
 */
public class MetricRenderer
{
	//---------------------------------------------------------------------------
	// Default renderer.
	//---------------------------------------------------------------------------
	public static MetricRenderer getDefaultRenderer()
	{
		return DEFAULT;
	}
	
	//---------------------------------------------------------------------------
	// Overriding methods
	//---------------------------------------------------------------------------
	/**
	 * Rendering method that is only invoked if getRequiredMetricType() does not return null and
	 * the object to be rendered is compatible with the specified class.
	 * <P>
	 * If an exception is thrown during this method, it will be logged and will not
	 * prevent the default rendering from occurring.
	 * <P>
	 * @param metric The non-null metric value to be rendered.
	 * @param context The rendering context.
	 * @return The rendered value as a string, without any decorations or special formatting.
	 */
	protected String performTypesafeRender(Object metric, MetricRenderingContext context)
	{
		return metric.toString();
	}

	/**
	 * Overriders must supply this method to return the class to be type-cast before invoking performTypesafeRender().
	 * <P>
	 * If this method returns null, performTypesafeRender() will not be invoked.
	 * <P>
	 * Defaults to return null, so a derived RenderClass is valid, but never actually used.
	 * <P>
	 * @return The type of object required by performTypesafeRender(). Null if none is required.
	 */
	protected Class<?> getRequiredMetricType()
	{
		return null;
	}

	//---------------------------------------------------------------------------
	/**
	 * Template method for rendering a metric value.
	 * <P>
	 * Derived classes should override performTypesafeRender() and getRequiredMetricType().
	 * <P>
	 * @param metric The metric value to be rendered. It must be safe to invoke the performTypesafeRender method.
	 * @param context The rendering context.
	 * @return The metric value as a string. If it is null, the result of renderNull() is returned.
	 */
	public String render(Object metric, MetricRenderingContext context)
	{
		// Null never reaches performTypesafeRender() or renderDefault().
		if (metric == null) return renderNull(context);
		Class<?> required_type = getRequiredMetricType();
		if (required_type != null)
		{
			// A value of the wrong type is logged and rendered as "???" without falling back to
			// the default rendering.
			if (!required_type.isAssignableFrom(metric.getClass()))
			{
				Debug.log.out("MetricRenderer.renderError()", new IllegalArgumentException(
					"Unexpected metric type rendered: " + metric.getClass().getSimpleName()	+ " in a "
					+ context.getClass().getSimpleName() + ". Was expecting a "	+ required_type.getSimpleName() + "\n"
					+ "value=" + metric));
				return "???";
			}
			try
			{
				// A null result or an exception from the subclass falls through to renderDefault()
				// below.
				String result = performTypesafeRender(metric, context);
				if (result != null) return result;
			}
			catch (Exception e)
			{
				Debug.log.out("MetricRenderer.render() - unable to render a "	+ metric.getClass().getSimpleName() + " with a "
					+ this.getClass().getSimpleName()+ " in a " + context.getClass().getSimpleName() + "\n"
					+ "value=" + metric,
					e);
			}
		}
		// Also reached directly when getRequiredMetricType() returns null, which is the case for
		// the base class.
		return renderDefault(metric, context);
	}

	//---------------------------------------------------------------------------
	/**
	 * Renders the metric using the default rendering scheme.
	 * <P>
	 * Will be invoked if render() was unable to render the metrics. This method can also be invoked directly by subclasses.
	 * <P>
	 * @param metric Non null metric to render.
	 * @param context The rendering context.
	 * @return The metric rendered as a string, using the simple algorithms defined in this class.
	 */
	protected String renderDefault(Object metric, MetricRenderingContext context)
	{
		if (metric instanceof Number) return renderDefaultNumber((Number) metric, context);
		return renderDefaultString(metric.toString(), context);
	}

	//---------------------------------------------------------------------------
	protected String renderDefaultString(String metric, MetricRenderingContext context)
	{
		// CSV strings are wrapped in double quotes, with embedded double quotes doubled. A null string
		// becomes "null" through String.valueOf().
		if (context instanceof CsvContext)
			return "\"" + String.valueOf(metric).replace("\"", "\"\"") + "\"";
		else if (context instanceof ReportContext)
		{
			// In report tables, an empty value becomes a non-breaking space so the cell still has
			// content. Outside tables, it becomes an empty string.
			if (metric == null || metric.length() == 0)
				return (((ReportContext) context).isInTable() ? "&nbsp;" : "");
			return StringUtils.escapeForHTML(metric);
		}
		else
			return metric;
	}

	//---------------------------------------------------------------------------
	protected String renderDefaultNumber(Number metric, MetricRenderingContext context)
	{
		// CSV numbers use toString(), without grouping separators.
		if (context instanceof CsvContext)
			return metric.toString();

		// Only Long, Integer, Short and Byte get the locale's integer format, for example 1234567
		// as "1,234,567" in a US locale. Other Number types, such as Double or BigInteger, use
		// toString().
		if (metric instanceof Long || metric instanceof Integer
			|| metric instanceof Short || metric instanceof Byte)
		{
			synchronized (DEFAULT_INTEGER_FORMATTER)
			{
				return DEFAULT_INTEGER_FORMATTER.format(metric.longValue());
			}
		}

		// use the default render for all other number types.
		return metric.toString();
	}

	//---------------------------------------------------------------------------
	public static String renderNull(MetricRenderingContext context)
	{
		// Unlike renderDefaultString(), a report context always gets a non-breaking space, in
		// tables or not.
		if (context instanceof ReportContext)
			return "&nbsp;";
		else
			return "";
	}

	//---------------------------------------------------------------------------
	public static String renderError(Object metric, MetricRenderingContext context)
	{
		// Logs the failure and returns the same "???" marker that render() uses for a type
		// mismatch.
		Debug.log.out("MetricRenderer.renderError()", new IllegalArgumentException(
			"Unable to render a " + metric.getClass().getSimpleName() + " in a "
			+ context.getClass().getSimpleName() + "\n"
			+ "value=" + metric));
		return "???";
	}

	//---------------------------------------------------------------------------
	/**
	 * Returns the minimum width to accomodate the data to be rendered. This width is used when the column is sized.
	 * @return The minimum number of characters required to display the data.
	 */
	public int getMinimumWidth()
	{
		// Subclasses whose output is wider should override this.
		return 10;
	}

	//---------------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------------
	// The default renderer
	public static final MetricRenderer DEFAULT = new MetricRenderer();
	private static final NumberFormat DEFAULT_INTEGER_FORMATTER = NumberFormat.getIntegerInstance();
}

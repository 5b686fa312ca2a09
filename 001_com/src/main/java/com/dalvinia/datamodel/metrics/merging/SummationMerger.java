/*
 * Sums one metric column across source samples, keeping the narrowest numeric type that covers
 * every non-null value. The first non-null value picks a MergeRule by its exact class. If a rule
 * meets a value belonging to a wider rule, it hands the whole column to that rule, which sums
 * again from the start. Null values are skipped, and a column with no non-null value yields null.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * SummationMerger
 * 
 */
public class SummationMerger implements MetricMerger
	{

	/**
	 * Holds no state; shared through INSTANCE.
	 */
	protected SummationMerger()
		{
		}

	@Override
	public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
		{
		target_sample.setMetric(metric_index, calculateSum(metric_index, source_samples));
		}

	/**
	 * Example: values Integer 3, null, Long 5 start INT_MERGE, which meets the Long and restarts
	 * in LONG_MERGE, giving Long 8.
	 */
	private static Number calculateSum(int column, ISample[] sources)
		{
		for(ISample s : sources)
			{
			Object o = s.getMetric(column);
			if(o != null)
				{
				return MergeRule.findRule(o).calculateSum(column, sources);
				}
			}
		return null;
		}

	public static final SummationMerger INSTANCE = new SummationMerger();

	/**
	 * Declaration order is the widening order: compareTo compares ordinals, so a rule declared
	 * later counts as wider.
	 */
	enum MergeRule
		{
		BYTE_MERGE(Byte.class)
			{
			@Override
			public Number calculateSum(int column, ISample[] sources)
				{
				// Compound assignment narrows each step to byte, so sums outside the byte range
				// wrap; for example, 100 + 100 gives -56.
				byte sum = 0;
				for(ISample s : sources)
					{
					Object o = s.getMetric(column);
					if(o != null)
						{
						final MergeRule rule = findRule(o);
						if(rule.compareTo(this) > 0)
							return rule.calculateSum(column, sources);
						else
							sum += ((Number) o).byteValue();
						}
					}
				// Autoboxing returns a Byte, so the column keeps its type.
				return sum;
				}
			},
		SHORT_MERGE(Short.class)
			{
			@Override
			public Number calculateSum(int column, ISample[] sources)
				{
				// As with bytes, the sum is narrowed to short at each step and wraps when it
				// leaves the short range.
				short sum = 0;
				for(ISample s : sources)
					{
					Object o = s.getMetric(column);
					if(o != null)
						{
						final MergeRule rule = findRule(o);
						if(rule.compareTo(this) > 0)
							return rule.calculateSum(column, sources);
						else
							sum += ((Number) o).intValue();
						}
					}
				return sum;
				}
			},
		INT_MERGE(Integer.class)
			{
			@Override
			public Number calculateSum(int column, ISample[] sources)
				{
				int sum = 0;
				for(ISample s : sources)
					{
					Object o = s.getMetric(column);
					if(o != null)
						{
						final MergeRule rule = findRule(o);
						if(rule.compareTo(this) > 0)
							return rule.calculateSum(column, sources);
						else
							sum += ((Number) o).intValue();
						}
					}
				return sum;
				}
			},
		LONG_MERGE(Long.class)
			{
			@Override
			public Number calculateSum(int column, ISample[] sources)
				{
				long sum = 0;
				for(ISample s : sources)
					{
					Object o = s.getMetric(column);
					if(o != null)
						{
						final MergeRule rule = findRule(o);
						if(rule.compareTo(this) > 0)
							return rule.calculateSum(column, sources);
						else
							sum += ((Number) o).longValue();
						}
					}
				return sum;
				}
			},
		FLOAT_MERGE(Float.class)
			{
			@Override
			public Number calculateSum(int column, ISample[] sources)
				{
				float sum = 0;
				for(ISample s : sources)
					{
					Object o = s.getMetric(column);
					if(o != null)
						{
						final MergeRule rule = findRule(o);
						if(rule.compareTo(this) > 0)
							return rule.calculateSum(column, sources);
						else
							sum += ((Number) o).floatValue();
						}
					}
				return sum;
				}
			},
		DOUBLE_MERGE(Double.class)
			{
			@Override
			public Number calculateSum(int column, ISample[] sources)
				{
				// The widest rule never hands off; it sums every non-null value as a double.
				double sum = 0;
				for(ISample s : sources)
					{
					Object o = s.getMetric(column);
					if(o != null)
						{
						sum += ((Number) o).doubleValue();
						}
					}
				return sum;
				}
			};

		private final Class<? extends Number> _type;

		private MergeRule(Class<? extends Number> type)
			{
			this._type = type;
			}

		public abstract Number calculateSum(int column, ISample[] sources);

		static MergeRule findRule(Object metric)
			{
			final MergeRule[] rules = MergeRule.values();
			final Class<?> c = metric.getClass();
			int index = 0;
			// the last rule (double) is never tested; it is the fallback for any other type
			for(; index + 1 < rules.length && rules[index]._type != c; index++);
			return rules[index];
			}

		}

	}

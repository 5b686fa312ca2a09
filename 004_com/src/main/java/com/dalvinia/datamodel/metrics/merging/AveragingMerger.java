package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.math.BigInteger;

/**
 * This class is used to calculate a merged average.
 */
public class AveragingMerger implements MetricMerger
{
	/**
	 * Enumeration used to arbitrate which kind of average should be calculated and which method
	 * to use to do the average calculation. The type set in the enumeration is used to order the
	 * enumeration. When a data type is encountered, the enumeration rules are processed to find the
	 * rule applicable in calculating an average and when found that rule is asked to calculate the
	 * average.
	 * <p>
	 * If a rule encounters a value whose rule is ordered after itself, it hands the whole
	 * calculation to that later rule. Since the rules are ordered by data type, this allows a
	 * mix of data types to be averaged.
	 * <p>
	 * Double is the last rule in this enumeration and is also used for any data type that no
	 * other rule handles.
	 */
	enum MergeRule
	{
		/**
		 * Rules are declared from narrowest to widest type, and compareTo follows this order, so
		 * reordering the constants changes which rule an average is handed to.
		 */
		BYTE_MERGE(Byte.class)
		{
			@Override
			public Number calculateAverage(int column, ISample[] sources)
			{
				// The sum is kept as a BigInteger so adding many values cannot overflow before the
				// division.
				BigInteger sum = BigInteger.valueOf(0);
				int count = 0;
				for (ISample s : sources)
				{
					Object o = s.getMetric(column);
					if (o == null) continue;
					// A rule is only reached through AveragingMerger.calculateAverage after a
					// non-null value was seen, so count ends at one or more and the division
					// cannot be by zero.
					count++;

					MergeRule rule = MergeRule.findRule(o);
					// A wider value hands the whole average to the later rule, which starts again
					// over every source, so the partial sum here is discarded. For example, a Byte
					// followed by a Long makes LONG_MERGE average both values.
					if (rule.compareTo(this) > 0) return rule.calculateAverage(column, sources);
					sum = sum.add(BigInteger.valueOf(((Number)o).byteValue()));
				}
				// The division truncates toward zero: values 3 and 4 give a sum of 7 and a count
				// of 2, so the average is 3.
				return sum.divide(BigInteger.valueOf(count)).byteValue();
			}
		},
		SHORT_MERGE(Short.class)
		{
			@Override
			public Number calculateAverage(int column, ISample[] sources)
			{
				BigInteger sum = BigInteger.valueOf(0);
				int count = 0;
				for (ISample s : sources)
				{
					Object o = s.getMetric(column);
					if (o == null) continue;
					count++;

					MergeRule rule = MergeRule.findRule(o);
					if (rule.compareTo(this) > 0) return rule.calculateAverage(column, sources);
					sum = sum.add(BigInteger.valueOf(((Number)o).shortValue()));
				}
				return sum.divide(BigInteger.valueOf(count)).shortValue();
			}
		},
		INT_MERGE(Integer.class)
		{
			@Override
			public Number calculateAverage(int column, ISample[] sources)
			{
				BigInteger sum = BigInteger.valueOf(0);
				int count = 0;
				for (ISample s : sources)
				{
					Object o = s.getMetric(column);
					if (o == null) continue;
					count++;

					MergeRule rule = MergeRule.findRule(o);
					if (rule.compareTo(this) > 0) return rule.calculateAverage(column, sources);
					sum = sum.add(BigInteger.valueOf(((Number)o).intValue()));
				}
				return sum.divide(BigInteger.valueOf(count)).intValue();
			}
		},
		LONG_MERGE(Long.class)
		{
			@Override
			public Number calculateAverage(int column, ISample[] sources)
			{
				BigInteger sum = BigInteger.valueOf(0);
				long count = 0;
				for (ISample s : sources)
				{
					Object o = s.getMetric(column);
					if (o == null) continue;
					count++;

					MergeRule rule = MergeRule.findRule(o);
					if (rule.compareTo(this) > 0) return rule.calculateAverage(column, sources);
					sum = sum.add(BigInteger.valueOf(((Number)o).longValue()));
				}
				return sum.divide(BigInteger.valueOf(count)).longValue();
			}
		},
		FLOAT_MERGE(Float.class)
		{
			@Override
			public Number calculateAverage(int column, ISample[] sources)
			{
				float sum = 0;
				float count = 0;
				for (ISample s : sources)
				{
					Object o = s.getMetric(column);
					if (o == null) continue;
					count++;

					MergeRule rule = MergeRule.findRule(o);
					if (rule.compareTo(this) > 0) return rule.calculateAverage(column, sources);
					sum += ((Number)o).floatValue();
				}
				return sum / count;
			}
		},
		/**
		 * Last rule: it never delegates, and it also takes every Number type that no earlier rule
		 * matches.
		 */
		DOUBLE_MERGE(Double.class)
		{
			@Override
			public Number calculateAverage(int column, ISample[] sources)
			{
				double sum = 0;
				double count = 0;
				for (ISample s : sources)
				{
					Object o = s.getMetric(column);
					if (o == null) continue;
					count++;
					sum += ((Number)o).doubleValue();
				}
				return sum / count;
			}
		};

		private final Class<? extends Number> _type;

		private MergeRule(Class<? extends Number> type)
		{
			_type = type;
		}

		/**
		 * Calculates average value for specified column. When an average request is made, this
		 * method must either perform the calculation or determine another rule is needed and
		 * delegate to the other rule to perform the calculation.
		 *
		 * @param	column
		 *			Column of data (starting from 0) of each record being used in determining the
		 *			average.
		 * @param	sources
		 *			Sources of data being averaged.
		 * @return	Calculated average based on specified column.
		 */
		public abstract Number calculateAverage(int column, ISample[] sources);

		/**
		 * Locates the rule to process specified metric data to calculate an average. This method
		 * walks through rules trying to locate the rule to process specified metric data. If no
		 * rule is found, the rule processing doubles is returned.
		 *
		 * @param	metric
		 *			Metric data being checked.
		 * @return	Rule to handle processing specified metric data.
		 */
		static MergeRule findRule(Object metric)
		{
			MergeRule[] rules = values();
			Class<?> c = metric.getClass();
			int index = 0;
			while ((index + 1 < rules.length) && (rules[index]._type != c)) index++;
			return rules[index];
		}
	}

	/**
	 * Creates a new AveragingMerger. Callers are expected to use the public singleton instance.
	 */
	protected AveragingMerger() {}

	@Override
	public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
	{
		// When no source has a value in the column, null is stored in the target.
		target_sample.setMetric(metric_index, AveragingMerger.calculateAverage(metric_index, source_samples));
	}

	/**
	 * Calculates an averaged value for specified sources.
	 * @param	column
	 *			Column of data (starting from 0) of each record being used in determining the
	 *			average.
	 * @param	sources
	 *			Sources of data being averaged.
	 * @return	Calculated average, or null if no source has a value in the column.
	 */
	private static Number calculateAverage(int column, ISample[] sources)
	{
		// Only the first non-null value picks the starting rule; later wider values can still move
		// the calculation to a wider rule.
		for (ISample s : sources)
		{
			Object o = s.getMetric(column);
			if (o == null) continue;
			return MergeRule.findRule(o).calculateAverage(column, sources);
		}
		return null;
	}

	/** Singleton instance. */
	public static final AveragingMerger INSTANCE = new AveragingMerger();
}

package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

/**
 * Handle min/ave/max/repeats/total and std. deviation max
 * <p/>
 * Whether the variance is for a sample or population is up to the caller.
 * <p/>
 * Compute Variance for a grouping of values.
 * <p/>
 * Formulas:
 * Population Variance = sum((x - ave(x))^2)/N
 * Sample Variance = sum((x - ave(x))^2)/(N-1)
 * or Sample Variance = [sum(x^2) - N*(ave(x)^2)]/(N-1)
 * or Sample Variance = [sum(x^2) - sum(x)^2/N]/(N-1)
 * <p/>
 * So in Matlab, for a one dimensional dataset, you can compute the exact variance:
 * sample = [-0.6719   -0.6264    0.8801    0.8081   -1.2685];
 * sampleN = length(sample);
 * sampleSUM = sum(sample);
 * sampleSUMsquared = sum(sample.^2); // square each sample
 * sampleAvg = sampleSUM/sampleN;
 * // Shared term across variance, sample variance and standard deviation:
 * varianceCommonDividend = sampleSUMsquared - sampleN*(sampleAvg^2);
 * varianceCommonDividend = sampleSUMsquared - (sampleSUM^2)/sampleN;
 * % Variance
 * varianceDivisor = sampleN;
 * variance = varianceCommonDividend/varianceDivisor;
 * % Sample Variance
 * varianceSDivisor = sampleN - 1;
 * varianceS = varianceCommonDividend/varianceSDivisor;
 * % Sample standard deviation
 * standardDeviation = sqrt(variance);
 * <p/>
 * This calculator keeps the running sum of squares, so:
 * varianceDividend = sumOfSquares - (sampleSum*sampleSum)/sampleCount;
 * variance = varianceDividend/varianceDivisor;
 * standardDeviation = sqrt(variance);
 */
public class StandardDeviationCalculator extends MinAveMaxCalculator
{

	private double _sum_of_squares;
	private final int _standard_deviation_column;

	public StandardDeviationCalculator(MetricSetDefinition metric_set_def,
	                                   MetricDefinition min_index, MetricDefinition max_index, MetricDefinition ave_index,
	                                   MetricDefinition repeats_index, MetricDefinition total_metric, MetricDefinition stddev_metric)
	{
		super(metric_set_def, min_index, max_index, ave_index, repeats_index, total_metric);

		_standard_deviation_column = metric_set_def.findDefinitionIndex(stddev_metric);
		// A missing standard deviation column throws here, so every instance has a valid column.
		if (_standard_deviation_column < 0)
		{
			throw new IllegalArgumentException("Definition does not contain standard deviation: " + stddev_metric);
		}
		resetSum();
	}

	/**
	 * Compute the variance using the current API.
	 *
	 * @param population Set true to divide by N (population variance), otherwise divide by N-1 (sample variance)
	 * @return The computed variance
	 */
	public final double computeVariance(boolean population)
	{
		// With values 2 and 4: total 6, sum of squares 20, dividend 20 - 36/2 = 2. Population
		// variance is 2/2 = 1 and sample variance is 2/1 = 2. With no repeats the result is NaN,
		// and a sample variance with one repeat divides by zero.
		double divisor = getRepeats();
		double dividend = super.getTotalRecorded();

		dividend = _sum_of_squares - ((dividend * dividend) / divisor);

		if (!population)
		{
			divisor--;
		}
		return (dividend / divisor);
	}

	/**
	 * Compute the standard deviation using the current API.
	 *
	 * @param population Set true to divide by N (population), otherwise divide by N-1 (sample)
	 * @return The computed standard deviation
	 */
	public final double computeStandardDeviation(boolean population)
	{
		return Math.sqrt(computeVariance(population));
	}

	/**
	 * Merges another sample's totals, repeats and standard deviation into this calculator.
	 */
	@Override
	public void absorb(Sample fs)
	{
		long total_before = super.getTotalRecorded();
		int repeats_before = super.getRepeats();
		super.absorb(fs);

		// The incoming sample's own total and count are the difference across super.absorb, since
		// that call merges them into this calculator.
		double dur = super.getTotalRecorded() - total_before;
		double repeats = super.getRepeats() - repeats_before;

		double dur_of_squares = 0d;
		Number fs_num = ((Number) fs.getMetric(_standard_deviation_column));
		if (fs_num != null)
		{
			double val = fs_num.doubleValue();
			// The incoming standard deviation is squared to give its variance.
			dur_of_squares = val * val;
		}
		if (repeats != 0)
		{
			// Sum of squares contributed by the incoming metrics: N*variance + sum(x)^2/N
			dur_of_squares = repeats * dur_of_squares + dur * (dur / repeats);
		}
		else if (((dur != 0) || (dur_of_squares != 0)))
		{
			// Total or variance is non-0 when there are no repeats
			throw new IllegalArgumentException("N=" + repeats + ", Dur=" + dur + ", Variance=" + dur_of_squares);
		}
		// With an incoming N of 2, total 6 and standard deviation 1, the sum of squares is 2*1 +
		// 6*6/2 = 20, which matches 2² + 4².
		_sum_of_squares += dur_of_squares;
	}

	/**
	 * Must happen before the {@link #extractAndReset(Sample)} call.
	 *
	 * @param sample The sample the standard deviation is assigned to
	 */
	public void extractStandardDeviation(Sample sample)
	{
		// When nothing has been recorded, no standard deviation column is written.
		if (getRepeats() == 0)
		{
			assert (_sum_of_squares == 0);
			return;
		}
		double val = computeStandardDeviation(true);
		// Rounding in the subtraction can make the variance slightly negative, and sqrt then gives
		// NaN. In that case the column is left unset.
		if (!Double.isNaN(val))
		{
			sample.setMetric(_standard_deviation_column, val);
		}
	}

	@Override
	public void extractAndReset(Sample sample)
	{
		// The standard deviation is computed from the running total, repeats and sum of squares,
		// so it must be taken before the base extraction.
		extractStandardDeviation(sample);
		super.extractAndReset(sample);
	}

	@Override
	public void record(long duration)
	{
		super.record(duration);
		// Each value is cast to double before squaring so a large duration cannot overflow a long.
		_sum_of_squares += ((double) duration) * (double) duration;
	}

	private void resetSum()
	{
		_sum_of_squares = 0;
	}

	@Override
	public void reset()
	{
		super.reset();
		// The base state and the sum of squares are cleared together so the variance formula stays
		// consistent.
		resetSum();
	}
}

/*
 * Averages one metric slot across samples, choosing the arithmetic by the runtime type of the
 * values. calculateAverage finds the first non-null value, findRule maps its class to a MergeRule,
 * and that rule sums and divides the non-null values. Rules are ranked by declaration order. A
 * rule that meets a value of a higher-ranked type hands the whole computation to that rule, so
 * mixed inputs are averaged in the widest type present.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.math.BigInteger;

public class AveragingMerger implements MetricMerger
{
   protected AveragingMerger()
   {
      
   }
   
   @Override
   public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition def)
   {
       // When every sample is null the slot is still written, with null.
       target.setMetric(index, calculateAverage(index, samples));
   }

   private static Number calculateAverage(int index, Sample[] samples)
   {
       // Only the first non-null value picks the starting rule; later values can still raise it
       // through escalation inside the rule.
       for(Sample sample : samples)
       {
           Object value = sample.getMetric(index);
           if (value != null)
               return MergeRule.findRule(value).calculateAverage(index, samples);
       }
       return null;
   }

   public static final AveragingMerger INSTANCE = new AveragingMerger();

   
   /**
    * Declaration order is the precision ranking, because compareTo on an enum compares ordinals;
    * reordering the constants changes both escalation and the fallback in findRule.
    */
   enum MergeRule
   {
      INT_MERGE(Integer.class)
      {
         @Override
         public Number calculateAverage(int index, Sample[] samples)
         {
            // BigInteger keeps the running total from overflowing int, and the mean of int values
            // always fits back into an int.
            BigInteger sum = BigInteger.valueOf(0);
            int numNonNull = 0;
            
            for(Sample sample : samples)
            {
                Object value = sample.getMetric(index);
                if (value != null)
                {
                    ++numNonNull;
                    MergeRule rule = MergeRule.findRule(value);
                    // Example: values 2 (Integer) then 3L (Long); INT_MERGE adds 2, sees that
                    // LONG_MERGE ranks higher, and LONG_MERGE restarts from the first sample.
                    if (rule.compareTo(this) > 0) // if greater precision type we need to do it over again for higher precision
                    {
                        return rule.calculateAverage(index, samples);
                    }
                    
                    sum = sum.add(BigInteger.valueOf(((Number)value).intValue()));
                }
            }
            
            // Integer division truncates, so the mean of 2 and 3 is 2. numNonNull is at least one,
            // because a rule is only reached after a non-null value has been seen.
            return sum.divide(BigInteger.valueOf(numNonNull)).intValue();
         }
      },
      LONG_MERGE(Long.class)
      {
         @Override
         public Number calculateAverage(int index, Sample[] samples)
         {
            BigInteger sum = BigInteger.valueOf(0);
            long numNonNull = 0;
            
            for(Sample sample : samples)
            {
                Object value = sample.getMetric(index);
                if (value != null)
                {
                    ++numNonNull;
                    MergeRule rule = MergeRule.findRule(value);
                    if (rule.compareTo(this) > 0) // if greater precision type we need to do it over again for higher precision
                    {
                        return rule.calculateAverage(index, samples);
                    }
                    
                    sum = sum.add(BigInteger.valueOf(((Number)value).longValue()));
                }
            }
            
            // As with ints, the BigInteger quotient is truncated and narrowed back to a long.
            return sum.divide(BigInteger.valueOf(numNonNull)).longValue();
         }
      },
      FLOAT_MERGE(Float.class)
      {
         @Override
         public Number calculateAverage(int index, Sample[] samples)
         {
            float sum = 0;
            float numNonNull = 0;
            
            for(Sample sample : samples)
            {
                Object value = sample.getMetric(index);
                if (value != null)
                {
                    ++numNonNull;
                    
                    MergeRule rule = MergeRule.findRule(value);
                    if (rule.compareTo(this) > 0) // if greater precision type we need to do it over again for higher precision
                    {
                        return rule.calculateAverage(index, samples);
                    }

                    // The result stays a Float unless a Double or an unmatched type appears, which
                    // escalates to DOUBLE_MERGE.
                    sum += ((Number)value).floatValue();
                }
            }
            
            return sum / numNonNull;
         }
      },
      DOUBLE_MERGE(Double.class)
      {
         @Override
         public Number calculateAverage(int index, Sample[] samples)
         {
            // As the last rule it never escalates, and every value is read through doubleValue,
            // including types no other rule matches.
            double sum = 0;
            double numNonNull = 0;
            
            for(Sample sample : samples)
            {
                Object value = sample.getMetric(index);
                if (value != null)
                {
                    ++numNonNull;
                    sum += ((Number)value).doubleValue();
                }
            }
            
            return sum / numNonNull;
         }
      };
      
      MergeRule(Class<? extends Number> type)
      {
         _type = type;
      }
      
      public abstract Number calculateAverage(int index, Sample[] samples);
      
      /**
       * The scan stops one short of the end, so any class without an exact match, such as Short or
       * BigDecimal, falls to the last rule, DOUBLE_MERGE. Matching uses exact class equality, not
       * subclassing, and value must be non-null.
       */
      static MergeRule findRule(Object value)
      {
          MergeRule[] rules = MergeRule.values();
          int index = 0;
          Class<?> dataType = value.getClass();
          while(index + 1 < rules.length && rules[index]._type != dataType)
              ++index;
          return rules[index];
      }
      
      private final Class<? extends Number> _type;
      
   }
}

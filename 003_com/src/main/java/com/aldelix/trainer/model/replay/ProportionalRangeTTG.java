/*
 * Scales a recorded page think time by a random factor drawn from a percentage range, so replayed
 * think times vary between a lower and an upper share of the original. recalc turns the two
 * percentages into an offset (the lower bound) and a magnitude (the width), and each setter reruns
 * it to keep them in step. getThinkTime draws a uniform float and maps it into that range, while
 * getAverageThinkTime uses the midpoint of the draw.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.Random;

public class ProportionalRangeTTG extends ThinkTimeGenerator 
{
	public ProportionalRangeTTG(int negative, int positive)
	{
		setNegativeVariation(negative);
		setPositiveVariation(positive);
		recalc();
	}
	
	private void recalc()
	{
		// Width of the factor range. For 50 and 200 it is (200 - 50) / 100 = 1.5, so with an
		// offset of 0.5 the factor spans 0.5 up to, but not reaching, 2.0, because nextFloat stays
		// below 1.
		_magnitude  = ((float) (_positive_variation - Math.max(_negative_variation, 0))) / 100;
		_offset = 0f;
		// A negative percentage of zero or less leaves the offset at 0. For -10 to 120, the factor
		// then runs from 0 to 1.2.
		if(_negative_variation > 0)
		{
			_offset = ((float) _negative_variation) / 100;
		}
		
		if(_debug_calc) Debug.log.out("ProportionalRangeTTG.recalc(): offset=" +  _offset + ", magnitude=" + _magnitude);
	}
	
	@Override
	public long getThinkTime(long page_ttime) 
	{
		
		return calculateThinkTime(_generator.nextFloat(), page_ttime);
	}

	private long calculateThinkTime(float rand, long page_ttime)
	{
		float factor = (rand * _magnitude)  + _offset;
		// The cast drops the fraction, so a page time of 100 with a factor of 0.999 gives 99.
		long time = (long) (page_ttime * factor);
		if(_debug_calc) Debug.log.out("ProportionalRangeTTG.getThinkTime(): rand=" +  rand + ", factor=" + factor + " page-think=" + page_ttime + " calc-think=" + time);
		return time;
	}
	
	@Override
	public long getAverageThinkTime(long page_ttime) 
	{
		// Midpoint of the draw. For 50 and 200 the factor is 0.5 * 1.5 + 0.5 = 1.25, so a page
		// time of 100 averages 125.
		return calculateThinkTime(0.5f, page_ttime);
	}
	
	public void setNegativeVariation(int v)
	{
		_negative_variation = v;
		recalc();
	}
	
	public void setPositiveVariation(int v)
	{
		_positive_variation = v;
		recalc();
	}
	
	public int getPositiveVariation()
	{
		return this._positive_variation;
	}
	
	public int getNegativeVariation()
	{
		return this._negative_variation;
	}
	
	@Override
	public String toString()
	{
		return _negative_variation + "% - " + _positive_variation + "%";
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof ProportionalRangeTTG)
		{
			ProportionalRangeTTG ttg = (ProportionalRangeTTG) o;
			if(ttg._negative_variation == _negative_variation && ttg._positive_variation == _positive_variation)
				return true;
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Built from the two variation values that equals() compares.
		return 31 * _negative_variation + _positive_variation;
	}
	
	public static void main(String[] args)
	{		
		long min = 100;
		long max = 100;
		long sum = 0;
		
		ProportionalRangeTTG ttg = new ProportionalRangeTTG(50, 200);
		// Samples 10000 think times for a page time of 100 to show the spread of the 50 to 200
		// range.
		for(int i=0; i<10000; i++)
		{		
			long calc = ttg.getThinkTime(100);
			
			if(calc < min)
				min = calc;
			if(calc > max)
				max = calc;
			
			sum += calc;
			
			System.out.println("time = " + calc);
		}

		System.out.println("min = " + min);
		System.out.println("max = " + max);
		System.out.println("avg = " + sum / 10000);
		
	}
	
	// Instance variables
	
	private float _magnitude;
	private float _offset;
	private Random _generator = new Random();	
	private int _positive_variation;
	private int _negative_variation;
	
	static final long serialVersionUID = -6887761914553303488L;
	
	protected static boolean _debug_calc = DebugProperties.getDebugState("ProportionalRangeTTG." + "calc");
}

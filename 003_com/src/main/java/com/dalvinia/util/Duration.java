package com.dalvinia.util;

import com.aldelix.util.TextFactory;

import java.util.Locale;

/**
 * A class that represents a duration (length of time) using a value in some unit of time.<br/>
 * Note that this type has no idea at all about <i>Dates</i>, 
 * it is <b>only</b> designed to hold a length of time that is totally independent of calendaring.
 * <br/>
 */
public class Duration 
implements java.io.Serializable, Comparable<Duration>
{
	private static final long serialVersionUID = 2423161099771614615L;

	public Duration( final long lValue, final Unit eUnits )
	{
		if( eUnits == null ) throw new NullPointerException();
		this.value = lValue;
		this.units = eUnits;
	}
	
	public Duration( final Duration other )
	{
		this.value = other.value;
		this.units = other.units;
	}
	
	public long toMilliSeconds( )
	{
		// The product is plain long arithmetic, e.g. 3 MINUTES gives 3 * 60000 = 180000 ms; values
		// beyond Long.MAX_VALUE / scalar wrap around.
		return( this.value * this.units._ms_scalar );
	}
	
	public static Duration millisecondsToDuration( final long nMS )
	{
		Unit[] units = Unit.values( );
		Unit eUnits = null;
		// Tries units from largest to smallest and takes the first that divides nMS exactly;
		// MILLISECONDS (index 0) is always accepted. 120000 gives 2 MINUTES, 90000 gives 90
		// SECONDS, and 0 gives 0 HOURS.
		for( int nIndex = units.length  ; --nIndex >= 0 ; )
		{
			eUnits = units[nIndex];
			if( nIndex > 0 ) if( ( nMS % eUnits._ms_scalar ) != 0 ) continue;
			break;
		}
		final Duration result = new Duration( ( nMS / eUnits._ms_scalar ) , eUnits );
		return( result );
	}
	
	public static Duration scaleToDuration( final long lValue, final Unit eUnits )
	{
		final Duration result;
		Unit[] units = Unit.values( );
		long denominator;
		// The loop has no exit test. It ends at the latest when eOption reaches eUnits, where
		// denominator is 1. A unit smaller than eUnits would give a denominator of 0 and an
		// ArithmeticException. For example, 120 SECONDS skips HOURS (120 % 3600 != 0) and yields 2
		// MINUTES.
		for( int nIndex = units.length ; ; )
		{
			Unit eOption = units[--nIndex];
			denominator = eOption._ms_scalar / eUnits._ms_scalar;
			if( lValue % denominator == 0 )
			{
				result = new Duration( ( lValue / denominator ) , eOption );
				break;
			}
		}
		return( result );
	}

	/**
	 * Creates a String representation of this Duration that can be converted back to a Duration using the 
	 * parsePersistantString( ) method of this class.
	 */
	public String toPersistantString(  )
	{
		final StringBuilder sb = new StringBuilder( 20 );
		// The format is "<value> <ENUM NAME>", using the enum constant name rather than the
		// localized text, so the string parses back the same under any locale.
		sb.append( this.value ) ;
		sb.append( ' ' );
		sb.append( this.units.name() );
		return( sb.toString() );
	}
	
	/** 
	 * Parses a String created by toPersistantString( ).
	 * <p/>
	 * The value and the units must be separated by a single space.
	 * @throws NumberFormatException if the data_string param is not in a valid format
	 * @throws IllegalArgumentException if the format of the data_string param is not recognized 
	 */
	public static Duration parsePersistantString( final String data_string ) 
	throws NumberFormatException, IllegalArgumentException
	{
		// Without a space, nIndex is -1 and substring throws StringIndexOutOfBoundsException. The
		// unit part must equal an enum name exactly, case included, or Enum.valueOf throws
		// IllegalArgumentException.
		int nIndex = data_string.indexOf( ' ' );
		final Duration result = new Duration( Long.parseLong(data_string.substring( 0 , nIndex )) , 
											  Enum.valueOf( Unit.class , data_string.substring( nIndex + 1 ) ) );
		return( result );
	}

	/** 
	 * Parses a user-supplied String of the form "&lt;number&gt;[whitespace]&lt;unit&gt;" into a Duration.  
	 * The unit may be any leading part of a unit's abbreviation.<br/>
	 * In the event of multiple possible units, an IllegalArgumentException will be thrown.<br/>
	 * @throws NumberFormatException if the 'value' portion of the data_string is not in a valid format
	 * @throws IllegalArgumentException if the 'units' portion of the from_string is not recognized 
	 * @return a valid Duration object
	 */
	public static Duration parseUserSuppliedDuration( final String from_string ) 
	throws NumberFormatException, IllegalArgumentException
	{
		final String sUnits;
		final long lValue;
		
		try
		{
			final String sValue;
			// Scans from the end: trailing letters are the unit, whitespace before them is
			// skipped, and the rest is the number. Both "15 min" and "15min" give "15" and "min".
			// An empty or all-letter string runs charAt to -1, which is reported as a missing
			// scalar.
			int iEnd = from_string.length( );

			// drop backwards past chars
			//
			while( Character.isLetter( from_string.charAt(iEnd - 1) ) ) --iEnd;
			sUnits = from_string.substring( iEnd );
			
			// drop backwards past whitespace
			//
			while( Character.isWhitespace( from_string.charAt( iEnd - 1 ) ) ) --iEnd;

			// learn the startNumber
			//
			sValue = from_string.substring( 0 , iEnd );

			// Trailing whitespace leaves sUnits empty and the unit text inside sValue, so
			// parseLong throws. The NumberFormatException is not caught here.
			lValue = Long.parseLong( sValue );
		}
		catch( final IndexOutOfBoundsException _e ) 
		{
			throw new IllegalArgumentException( TextFactory.getText( "Duration.missing_scalar" ) );
		}
		
		// now, try to learn the units from the sUnits string.  Look for units that start with
		// that String.  If multiple match, none is taken and an exception is thrown.
		//
		Unit eUnits = null;
		// Must come before matching, because every abbreviation starts with the empty string.
		if( sUnits.length() == 0 ) throw new IllegalArgumentException( TextFactory.getText( "Duration.missing_unit" ) );
		Unit[] units = Unit.values( );
		// Matching is a case-sensitive prefix test on the localized abbreviations. Input matching
		// two or more abbreviations is rejected, even when it equals one of them in full.
		for( int nIndex = units.length ; --nIndex >= 0 ; )
		{
			Unit eTemp = units[nIndex];
			if( eTemp.abbreviatedString().startsWith( sUnits ) )
			{
				if( eUnits == null ) eUnits = eTemp;
				else
				{
					eUnits = null;			// we found more than one, so drop it
					break;
				}
			}
		}
		
		if( eUnits == null ) throw new IllegalArgumentException( TextFactory.getText( "Duration.invalid_unit" , sUnits ) );
		
		return( new Duration( lValue , eUnits ) );
	}	
	
	/**
	 * Constants must stay declared from smallest to largest. The compareTo-based branches in
	 * convert and the largest-first loops of millisecondsToDuration and scaleToDuration depend on
	 * this order. Each scalar must also be an exact multiple of every smaller one.
	 */
	public enum Unit
	{
		/** the smallest allowed amount of time */
		MILLISECONDS( java.util.concurrent.TimeUnit.MILLISECONDS ),
		SECONDS( java.util.concurrent.TimeUnit.SECONDS ),
		MINUTES( java.util.concurrent.TimeUnit.MINUTES ),
		/** the largest allowed amount of time */
		HOURS( java.util.concurrent.TimeUnit.HOURS );

		Unit( final java.util.concurrent.TimeUnit the_time_unit )
		{
			this.time_unit = the_time_unit;
			this._ms_scalar = the_time_unit.toMillis( 1 );
			String sName = this.name().toLowerCase(Locale.US);
			this._plural_name = TextFactory.getText( sName );
			this._abbreviation = TextFactory.getText( sName + ".abbr" );
			// The singular key drops the trailing 's', e.g. "seconds" becomes "second".
			this._singular_name = TextFactory.getText( sName.substring( 0 , sName.length() - 1 ) );
		}
		public long getMilliSeconds()
		{
			return( this._ms_scalar );
		}
		/** this methods assumes that we are converting 'other' to this unit */
		public long convert( final long other_value , final Unit from )
		{
			long result = other_value;
			int nComp = this.compareTo( from );
			// Integer division truncates toward zero, so 90 SECONDS converted to MINUTES gives 1.
			// The multiply branch can overflow silently.
			if( nComp > 0 )			// this unit is bigger than the other one, divide
			{
				// this should reduce the value
				//
				long lScalar = this._ms_scalar / from._ms_scalar;
				result = (result / lScalar);
			}
			else if( nComp < 0 )	// this unit is smaller than the other one, multiply
			{
				// this should boost the value
				//
				long lScalar = from._ms_scalar / this._ms_scalar;
				result *= lScalar;
			}
			return( result );
		}
		/** this methods assumes that we are converting 'other' to this unit */
		public double convert( final double other_value , final Unit from )
		{
			// Multiplies before dividing, so 90 SECONDS to MINUTES gives 90 * 1000 / 60000 = 1.5.
			final double result =  other_value * from._ms_scalar / this._ms_scalar;
			return( result );
		}
		
		final long _ms_scalar;
		private final String _singular_name;
		private final String _plural_name;
		private final String _abbreviation;
		public final java.util.concurrent.TimeUnit time_unit;
		public String toStringSingular(){ return( this._singular_name ); }
		public String toString(){ return( this._plural_name ); }
		public String abbreviatedString(){ return( this._abbreviation ); }
	};

	public long getValue( final Unit eUnits )
	{
		return eUnits.convert( this.value , this.units );
	}

	public long getValue( final java.util.concurrent.TimeUnit eUnits )
	{
		// TimeUnit.convert also truncates, but it saturates at Long.MAX_VALUE or Long.MIN_VALUE
		// instead of wrapping.
		return eUnits.convert( this.value , this.units.time_unit );
	}

	public double convertTo( final Unit eUnits )
	{
		return eUnits.convert( (double)this.value , this.units );
	}

	/** 
	 * This compare method is smart enough to <i>reduce to the lowest unit</i> before 
	 * comparing the values to obtain the correct comparison result.
	 */
	public int compareTo( final Duration dDelay )
	{
		// Both sides are converted to the common unit eUnits before comparing, so 1 MINUTES and 60
		// SECONDS compare as equal.
		Unit eUnits = Utils.min( this.units , dDelay.units );
		return( Utils.compareLongs( this.getValue(eUnits) , dDelay.getValue(eUnits) ) );
	}
	
	public static Duration min( final Duration a , final Duration b )
	{
		// On a tie, a is returned.
		return( ( a.toMilliSeconds() <= b.toMilliSeconds() ) ? a : b );
	}
	
	/** 
	 * @return true if equal, otherwise false 
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( final Object other )
	{
		if( other instanceof Duration == false ) return( false );
		
		Duration first = this;
		Duration second = (Duration)other;
		// Puts the smaller unit first, so the other side is converted by exact multiplication and
		// 1 MINUTES equals 60 SECONDS. This matches hashCode, which hashes milliseconds (60000 for
		// both).
		if( first.units.compareTo(second.units) > 0 ) { Duration tmp = first; first = second; second = tmp; }
		return( first.value == second.getValue(first.units) );
	}

	@Override
	public int hashCode()
	{
		final long hash = toMilliSeconds();
		// Folds the high and low 32 bits of the millisecond count together, so equal durations in
		// different units share a hash.
		return ((int) (hash >>> 32)) ^ ((int) (hash & 0x0FFFFFFFFL)) ^ Duration.class.hashCode();
	}

	@Override
	public String toString()
	{
		// Only a value of exactly 1 uses the singular name; 0 and -1 use the plural.
		return( ( this.value == 1 ) ? ( this.value + " " + this.units.toStringSingular() ) : ( this.value + " " + this.units.toString() ) );
	}

	/** can be used as a handy symbol for "no delay" */
	public static final Duration NO_DELAY = new Duration( 0L , Unit.SECONDS );
	
	public static final Duration HOURS_9999 = new Duration( 9999 , Unit.HOURS );

	public static final Duration MINUTES_999 = new Duration( 999 , Unit.MINUTES );

	/** the numeric value in the given units */
	final public long value;
	/** the units of the value */
	final public Unit units;
}

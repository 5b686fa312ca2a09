package com.dalvinia.util;

import com.aldelix.util.ByteArrayUtils;

/**
 * A class to help search for byte arrays using the
 * Boyer-Moore algorithm.  All of my searches are for text
 * in arrays of bytes, using this array/text swap becomes more
 * and more useful.  All of the searches I perform are
 * across an entire array (which is to say, I search for a simple string
 * in a complex string). This is perfect for Boyer-Moore, although I use
 * some shortcuts. (I could implement some of the more complex backups, but
 * it hasn't been worth it so far..)
 *
 */
public class Searcher
	{
/**
 * The base string that the user wants to search for in a 
 * searched buffer.
 */
private	final byte	_search_key[];
/**
 * The jump table is the Boyer-Moore algorithm that makes the search
 * possibly faster than a character for character search.
 */
private final transient int[]	_jump_table;
private final transient byte	_min_jump;

private final	boolean	_case_sensative;

/**
 * Creates a searcher out of a base string.
 *
 * The string is used as a search key to find similar arrays of bytes.
 */
public
Searcher(	String	searchtext	)
	{
	this(	searchtext	, true );
	}

/**
 * Creates a searcher out of a base string.
 *
 * The string is used as a search key to find similar arrays of bytes.
 *
 * This version of the Searcher is even caser sensative.
 */
public
Searcher(	String	searchtext	, boolean	case_sens)
	{
	// getBytes returns a fresh array in the platform default charset, so no defensive copy is
	// needed.
	this(	searchtext.getBytes() , case_sens , true	);
	}

/**
 * Creates a searcher out of a base array of bytes.
 *
 * The array is used as a search key to find similar arrays of bytes.
 */
public Searcher(byte[] searchtext, boolean case_sens)
	{
	this(	searchtext , case_sens , false	);
	}

/**
 * Creates a searcher out of a base array of bytes.
 *
 * The array is used as a search key to find similar arrays of bytes.
 */
public Searcher(byte[] searchtext)
	{
	this(	searchtext , true	);
	}

/**
 * Creates a searcher out of a base array of bytes.
 *
 * The array is used as a search key to find similar arrays of bytes.
 * this version of the Searcher should preform better on most arrays of bytes
 * and should be used if you need speed. (if you want to use the same searchkey
 * in several places.) You should still clone() your "searchtext" array to
 * maintain your original data, and to insure the jump table is correct.
 *
 * the brave, non-cautious should use the alternate constructor.
 *
 * Case sensitivity is selected by case_sens.
 */
public
Searcher(	byte[] searchkey ,boolean case_sens, boolean exclusive_key)
	{
	final int[]	local_jump = new int[256];
	byte min = Byte.MAX_VALUE;
	byte max = Byte.MIN_VALUE;

	int	idx;

	// The key is copied because case-insensitive mode rewrites its bytes in place.
	if( !exclusive_key )
		searchkey = ByteArrayUtils.copy(searchkey);

	for(idx = local_jump.length - 1; idx >= 0 ; --idx)
		{
		local_jump[idx] = 0;
		}

	// Starts at 1 because a table entry of 0 already means "align with key position 0". Each entry
	// ends up holding the last position of that byte in the key.
	for ( idx = 1 ; idx < searchkey.length ; idx++ )
		{
		if ( !case_sens )
			{
			char	tchar = Character.toUpperCase( (char)searchkey[idx] );
			byte b = (byte)tchar;
			if ( b < min)
				{
				min = b;
				}
				local_jump[b & 0xFF] = idx;
			tchar = Character.toLowerCase(tchar);
			b = (byte)tchar;

			if(max < b)
				{
				max = b;
				}

			searchkey [ idx ] = b;
			local_jump[b & 0xFF] = idx;

			}
		else
			{

			final byte k = searchkey[idx];
			if(k < min) min = k;
			if(max < k) max = k;
			local_jump[searchkey[idx] & 0xFF] = idx;

			}
		}
	_case_sensative = case_sens;
	// Only the byte range min..max is kept. Example: case-sensitive key "abc" gives min 98, max
	// 100 and the table [1, 2]. A one-byte key gives an empty table.
	if(max < min)max = min;
	else ++max;
	
	_jump_table = new int[max-min];
	for(idx = 0; idx < _jump_table.length; ++idx)
		{
		_jump_table[idx] = local_jump[(min + idx) & 0xFF];
		}
		
	_min_jump = min;
	_search_key = searchkey;
	}

/**
 * Returns the position of the first match of the searchstring in wherearray.
 *
 * @param wherearray what array you want the string (of bytes) in.
 * @param from what position you want to start looking in. (Starts looking AT
 * 'from' so no characters before that number will be checked.)
 * @param untilhere the position at which the search stops.
 *
 * @see String.indexOf(int)
 * @see String.indexOf(String)
 * @return position or -1 if there was an error or if the search was unsuccessful.
 */
public
int
locateNext(	final byte wherearray[] , int from, final int untilhere	)
	{
	int findidx;
	byte fc;
	

	// untilhere is exclusive: a match must lie wholly before it and must not exceed
	// wherearray.length.
	while (from + _search_key.length <= untilhere )
		{
		// The window is compared from its last byte backward.
		for(findidx = _search_key.length ; --findidx >= 0 ;)
			{
			fc = wherearray[from+findidx];
			if(fc != _search_key[findidx])
				if(	( _case_sensative )
				||  (Character.toLowerCase( (char)_search_key[findidx])
					!= Character.toLowerCase( (char)fc)))
					break;
			}
		if(findidx < 0)return from;
		// After a miss, the byte just past the window is aligned with its last occurrence in the
		// key. Example: "abc" in "xabcz" moves from 0 to 3, and 'c' shifts it back 2 to a match at
		// 1.
		from += _search_key.length;
		// If no byte remains before untilhere, no further match can fit.
		if(from < untilhere)
			{
			final byte b = wherearray[from];
			if(_min_jump <= b
			&& ((findidx = 0xFF&(b-_min_jump)) < _jump_table.length))
				{
				from -= _jump_table[findidx] ;
				}
			}
		else return -1;
		}
	return -1;
	}

public String getSearchString() {
	return new String(_search_key);
}

public byte[] getSearchKey() {
	// Returns a copy so callers cannot alter the key the jump table was built from.
	return ByteArrayUtils.copy(_search_key);
}


public int getSearchKeyLength() {
	return _search_key.length;
}

public boolean isCaseSensative() {
	return _case_sensative;
}

private static final long	serialVersionUID = 6231271676358440725L;
/**
 * The transient jump table is not serialized, so the searcher is rebuilt from the key and flag.
 */
private Object readResolve()
{
	return new	Searcher
		(  _search_key , _case_sensative, true);
}
}

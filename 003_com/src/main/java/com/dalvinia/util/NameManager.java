/*
 * Builds unique item names of the form "base [n]" from a list of existing names. Each generator
 * keeps the names that start with the base, reads the number between " [" and a trailing "]", and
 * returns one more than the largest number found. getCopiedItemName puts localized leading text in
 * front of the old name, and getNewItemNameForInsertionInto first pulls names from iNamed objects.
 * getInstance lazily creates one shared instance.
 */
package com.dalvinia.util;

import com.aldelix.util.TextFactory;
import com.aldelix.util.iNamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NameManager
{
	private static NameManager _instance = null;
	
	public static NameManager getInstance()
	{
		if( _instance == null )
		{
			_instance = new NameManager();
		}
		return( _instance );
	}
	
	public String getCopiedItemName( final String sOldName , final List names )
	{
		String result = null;
		int iFound = 0;
		// This first pass keeps only names starting with the localized leading text; the second
		// pass narrows them to those starting with the full "text oldName [" prefix.
		String sSearch = getStartText();
		ArrayList to_search = new ArrayList();
		for( int nIndex = 0 ; nIndex < names.size() ; ++nIndex )
		{
			if( ((String)names.get(nIndex)).startsWith( sSearch ) )
			{
				to_search.add( names.get(nIndex) );
			}
		}

		String sStart = genStartExp( getStartText() + " " + sOldName );
		for( int nIndex = 0 ; nIndex < to_search.size() ; ++nIndex )
		{
			String sSub = (String)to_search.get(nIndex);

			// see if it starts with the text
			//
			if( sSub.startsWith(sStart) )
			{
				// see if it ends with a ]
				//
				if( sSub.endsWith("]") )
				{
					// get the integer portion
					//
					int sub_num = iFound;
					try
					{
						// The number is the text between the prefix and the final "]"; text that
						// is not an integer leaves sub_num at the current maximum, so it changes
						// nothing.
						Integer onum = Integer.valueOf(sSub.substring(sStart.length(),sSub.length()-1));
						sub_num = Integer.valueOf( onum );
					}
					catch( NumberFormatException _e ) {}
					if( sub_num > iFound )
					{
						iFound = sub_num;
					}
				}
			}
		}
		++iFound;
		// With no matching numbered name iFound is still 0, so the first copy gets "[1]".
		result = sStart + iFound + "]";
		return( result );
	}
	
	/**
	 * Collects each element's getName() in list order and hands them to getNewItemName.
	 */
	public String getNewItemNameForInsertionInto( final String sBase , final java.util.List<? extends iNamed> names_and_shit )
	{
		java.util.List names = new ArrayList( names_and_shit.size() );
		for( java.util.Iterator it = names_and_shit.iterator(); it.hasNext() ; )
		{
			names.add( ((iNamed)it.next()).getName() );
		}
		return( this.getNewItemName( sBase , names ) );
	}
	
	/**
	 * Example: base "Item" with names "Item [2]", "Item [7]" and "Item [x]" gives prefix "Item [";
	 * 2 and 7 parse and "x" fails, so the maximum is 7 and the result is "Item [8]".
	 */
	public String getNewItemName( final String sBase , final List<String> names )
	{
		String result = null;
		int iFound = 0;
		ArrayList to_search = new ArrayList();
		for( int nIndex = 0 ; nIndex < names.size() ; ++nIndex )
		{
			if( ((String)names.get(nIndex)).startsWith( sBase ) )
			{
				to_search.add( names.get(nIndex) );
			}
		}

		String sStart = genStartExp( sBase );
		for( int nIndex = 0 ; nIndex < to_search.size() ; ++nIndex )
		{
			String sSub = (String)to_search.get(nIndex);

			// see if it starts with the text
			//
			if( sSub.startsWith(sStart) )
			{
				// see if it ends with a ]
				//
				if( sSub.endsWith("]") )
				{
					// get the integer portion
					//
					int sub_num = iFound;
					Integer from;
					try
					{
						from = Integer.valueOf(sSub.substring(sStart.length(),sSub.length()-1));
						sub_num = from.intValue();
					}
					catch( NumberFormatException _e ) {}
					if( sub_num > iFound )
					{
						iFound = sub_num;
					}
				}
			}
		}
		++iFound;
		result = sStart + iFound + "]";
		return( result );
	}
	
	private static String genStartExp( final String sBase )
	{
		String sStart = sBase + " [";
		return( sStart );
	}
	
	private static String getStartText()
	{
		return( TextFactory.getText( "NameManager.preceding.text" ) );
	}
	
	public String getItemName( final String item_name 
										, final List<String> names )
	{
		int iFound = 0;
		ArrayList to_search = new ArrayList();
		for( int nIndex = 0 ; nIndex < names.size() ; ++nIndex )
		{
			if( ((String)names.get(nIndex)).startsWith( item_name ) )
			{
				to_search.add( names.get(nIndex) );
			}
		}

		// When no existing name starts with item_name, the name is free and is returned unchanged;
		// otherwise a numbered form is built, so an exact duplicate "Item" alone yields "Item
		// [1]".
		if( to_search.isEmpty() ) return( item_name );

		String sStart = item_name + " [";
		for( int nIndex = 0 ; nIndex < to_search.size() ; ++nIndex )
		{
			String sSub = (String)to_search.get(nIndex);

			// see if it starts with the text
			//
			if( sSub.startsWith(sStart) )
			{
				// see if it ends with a ]
				//
				if( sSub.endsWith("]") )
				{
					// get the integer portion
					//
					int sub_num = iFound;			// let the integer conversion resolve to what we already have
					Integer ointeger;
					try
					{
						ointeger = Integer.valueOf(sSub.substring(sStart.length(),sSub.length()-1));
						sub_num = ointeger.intValue();
					}
					catch( NumberFormatException _e ) { }
					// Only numbers larger than the current maximum count, so zero, negative and
					// unparsable numbers never lower the result.
					if( sub_num > iFound )
					{
						iFound = sub_num;
					}
				}
			}
		}
		iFound++;
		return( (to_search.size() == 1) ? (item_name + " [" + iFound + "]") : item_name + " [" + iFound + "]" );
	}
	
	/**
	 * Returns the names in the collection's iteration order, one per element.
	 */
	public static List<String> getNames( final Collection<? extends iNamed> bls )
	{
		final List<String> names = new ArrayList<String>( bls.size() );
		for( iNamed b : bls )
		{
			names.add( b.getName() );
		}
		return( names );
	}
}

/*
 * Builds a hostname table from the text of a hosts file, layered over a parent resolver that
 * answers every name the file does not list. Tokens are gathered one line at a time. Usually the
 * first word of a line is parsed as an address and the remaining words become hostnames for it.
 * When a line contains '=', the words before it are parsed as addresses and each later word is
 * added as a hostname for all of them. Construct the reader, then call createResolver once to
 * consume the whole stream.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings ("JavaDoc")
class HostFileReader
	{
	HostFileReader (final Reader reader, final HostnameResolver parent) throws IOException
		{
		_in = new StreamTokenizer (reader) ;
		// Makes every character ordinary, so only the character classes configured below produce
		// words.
		_in.resetSyntax() ;

		// Specify what comments counts
		_in.slashSlashComments (false) ; /* This is unneeded */
		_in.slashStarComments (false) ; /* This is unneeded */
		// Line ends must come back as TT_EOL, since each line is a separate entry and finishLine
		// runs on them.
		_in.eolIsSignificant (true) ;
		_in.commentChar ('#') ;

		// Specify what tokens we want to recognize
		_in.wordChars ('0','9') ;
		// The range '-' to '.' covers exactly those two characters, so '/' is not a word
		// character.
		_in.wordChars ('-','.') ;
		_in.wordChars ('a','z') ;
		_in.wordChars ('A','Z') ;
		// Tab, CR and LF fall in this range, yet CR and LF still come back as TT_EOL because line
		// ends are significant.
		_in.whitespaceChars (0,' ') ;
		_in.wordChars (':',':') ; // Handles IPv6 addresses
		_in.wordChars ('%','%') ; // Handles IPv6 scopes

		 // Lowercase words
		_in.lowerCaseMode (true) ;

		_parent_resolver = parent ;
		// The new table falls through to the parent for names it lacks, so unlisted hosts still
		// resolve.
		_resolver_table = new SharedCacheHostnameResolver (parent) ;
	}

	private void finishLine()
		{
		// One token is an address with no names and is reported. Two or more are an address
		// followed by hostnames. An '=' line reaches here with no tokens, because its words were
		// already used.
		switch (_line_tokens.size())
			{
			case 0: break ; // no tokens - do nothing
			case 1:
				Debug.log.out ("HostFileReader.finishLine - error on line "+_in.lineno()
					+ ", address present but not hostnames specified") ;
				break ; // no hostnames specified
			default:
				String address = _line_tokens.get (0) ;
				try
					{
					// Setting _address_collection first is needed, since addHostName reads it for
					// every following token.
					_address_collection = Collections.singleton (InetAddress.getByName (_line_tokens.get (0))) ;
					// Commit remaining tokens as hostnames
					for (Iterator<String> i = _line_tokens.listIterator (1) ; i.hasNext() ; ) addHostName (i.next()) ;
					}
				catch (UnknownHostException e)
					{
					Debug.log.out ("HostFileReader.finishLine - unable to parse hostname "+address+" on line "
						+_in.lineno(), e) ;
					}
			}
		// Clearing this ends any '=' mode, so the next line starts by collecting tokens again.
		_address_collection = null ;
		_line_tokens.clear() ;
		}

	private void addHostName (final String hostname)
		{
		// Becomes true once any entry is stored. addEntry returns false when none of the addresses
		// could be kept.
		_modified |= _resolver_table.addEntry (hostname, _address_collection) ;
		}

	@SuppressWarnings ("DuplicateStringLiteralInspection")
	private void addToken (final String token)
		{
		// After an '=' on this line, each word is stored at once as a hostname for the collected
		// addresses.
		if (_address_collection != null) addHostName (token) ;
		else _line_tokens.add (token) ;
		}

	private void convertToAddresses()
		{
		// Words that fail to parse are logged and skipped, so the list may end up empty, and then
		// addEntry stores nothing.
		_address_collection = new ArrayList<InetAddress> (_line_tokens.size()) ;
		for (String hostname : _line_tokens)
			{
			try { _address_collection.add (InetAddress.getByName (hostname)) ; }
			catch (UnknownHostException e)
				{
				Debug.log.out ("HostFileReader.convertToAddresses - unable to parse hostname "+hostname+" on line "
					+_in.lineno(), e) ;
				}
			}
		_line_tokens.clear() ;
		}

	public HostnameResolver createResolver() throws IOException
		{
		// The loop exits only after TT_EOF has gone through finishLine, so a last line without a
		// newline is still stored.
		for (;;)
			{
			int next_token = _in.nextToken() ;
			switch (next_token)
				{
				case StreamTokenizer.TT_WORD:
					addToken (_in.sval) ;
					continue ;
				case StreamTokenizer.TT_EOF:
				case StreamTokenizer.TT_EOL:
					finishLine() ;
					break ;
				// Commas only separate words, so they are skipped.
				case ',': continue ;
				// A '=' with no preceding words on the line drops into the default case and is
				// logged as unexpected.
				case '=': if (!_line_tokens.isEmpty()) { convertToAddresses() ; break ; } // deliberate fall-through
				default: Debug.log.out ("HostFileReader.createResolver - unexpected character ("
					+(char)next_token+") on line "+_in.lineno()) ; continue ;
				}
			if (next_token == StreamTokenizer.TT_EOF) break ;
			}

		// When the file produced no entries, the parent itself is returned, avoiding an extra
		// cache layer.
		return (_modified) ? _resolver_table : _parent_resolver ;
		}

	private final StreamTokenizer _in ;
	private final List<String> _line_tokens = new ArrayList<String>() ;
	// Null while a line's tokens are being collected; set after '=' or while finishLine commits a
	// line.
	private Collection<InetAddress> _address_collection = null ;

	private final HostnameResolver _parent_resolver ;
	private final SharedCacheHostnameResolver _resolver_table ;

	private boolean _modified = false ;

	public static final SimpleFilePath HOSTS_FILE =
		new FilePath (SystemFileBase.PREFERENCES, "hosts.txt") ;
	}

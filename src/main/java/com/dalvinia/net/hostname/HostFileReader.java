/*
 * Parses hosts-file text into a CachingHostnameResolverFactory layered over a parent factory.
 * createFactory reads tokens until end of input. Words gather in _line_tokens, and an '=' turns
 * the gathered words into addresses, so the words after it on that line are mapped at once. Each
 * line end hands the line to finishLine, which treats a plain line as an address followed by
 * hostnames and then clears the per-line state. If no record was added, the parent is returned
 * unchanged.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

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

/**
 * The hosts file format allows comments in addition to "address=hostname(s)," 
 * collection style hostname directives.
 * 
 * NOTE: this class is not thread safe and it is not intended to be used
 * from multiple threads.
 */
public class HostFileReader
{
	HostFileReader(final Reader reader, final TransferableResolverFactory parent_resolver)
	{
		_in = new StreamTokenizer(reader);
		// Words are limited to letters, digits, '-', '.', ':' and '%', so IPv6 literals with scope
		// suffixes stay single tokens. Any other visible character arrives as its own token, '#'
		// comments run to the end of the line, and line ends are reported.
		_in.resetSyntax(); // turn off the parser's predefines
		_in.slashSlashComments(false);
		_in.slashStarComments(false);
		_in.eolIsSignificant(true);
		_in.commentChar('#');
		_in.wordChars('0', '9');
		_in.wordChars('-', '.');
		_in.wordChars('a', 'z');
		_in.wordChars('A', 'Z');
		_in.whitespaceChars(0x00, 0x20);
		_in.wordChars(':', ':');
		_in.wordChars('%', '%');
		_in.lowerCaseMode(true);

		_parent_resolver = parent_resolver;
		_resolver_table = new CachingHostnameResolverFactory(parent_resolver);
	}

	private void finishLine()
	{
		switch (_line_tokens.size())
		{
			case 0:
				break;

			case 1:
				Debug.log.out("HostFileReader.finishLine - error on line " + _in.lineno() + ", address present but not hostnames specified");
				break;

			default:
				final String address = _line_tokens.get(0);
				try
				{
					_address_collection = Collections.singleton(InetAddress.getByName(_line_tokens.get(0)));
					for (final Iterator<String> hostnames = _line_tokens.listIterator(1); hostnames.hasNext();)
						addHostName(hostnames.next());

				}
				catch (final UnknownHostException uhe)
				{
					Debug.log.out("HostFileReader.finishLine - unable to parse hostname " + address + " on line " + _in.lineno(), uhe);
				}
				break;
		}

		_address_collection = null;
		_line_tokens.clear();
	}

	private void addHostName(final String hostname)
	{
		// addRecord returns false when none of the addresses could be attached, so _modified
		// becomes true only once a record is actually stored.
		_modified |= _resolver_table.addRecord(hostname, _address_collection);
	}

	private void addToken(final String token)
	{
		// After an '=' the addresses are already known, so later words on that line bypass the
		// buffer and are recorded immediately.
		if (_address_collection != null) // the address has been mapped to IP addys
			addHostName(token);
		else
			_line_tokens.add(token);
	}

	private void convertToAddresses()
	{
		_address_collection = new ArrayList<InetAddress>(_line_tokens.size());
		for (final String tok : _line_tokens)
			try
			{
				_address_collection.add(InetAddress.getByName(tok));
			}
			catch (final UnknownHostException uhe)
			{
				Debug.log.out("HostFileReader.convertToAddresses - unable to parse hostname " + tok + " on line " + _in.lineno(), uhe);
			}

		_line_tokens.clear();
	}
	
	// instance methods

	public TransferableResolverFactory createFactory() throws IOException
	{
		int token;
		do
		{
			token = _in.nextToken();
			switch (token)
			{
				case StreamTokenizer.TT_WORD:
					addToken(_in.sval);
					break;

				case StreamTokenizer.TT_EOF:
				case StreamTokenizer.TT_EOL:
					finishLine();
					break;

				// Commas only separate list entries and carry no meaning.
				case ',':
					break;
				
				// An '=' with no words before it, including a second '=' on the same line, falls
				// through and is reported as unexpected.
				case '=':
					if (!_line_tokens.isEmpty())
					{
						convertToAddresses();
						break;
					}
					// fall through

				default:
					Debug.log.out("HostFileReader.createResolver - unexpected character (" + ((char) token) + ") on line " + _in.lineno());
					break;
			}
		} while (token != StreamTokenizer.TT_EOF);

		if (!_modified)
			return _parent_resolver;
		else
			return _resolver_table;
	}

	// data members
	private final StreamTokenizer _in;
	private final List<String> _line_tokens = new ArrayList<String>();
	private final CachingHostnameResolverFactory _resolver_table;
	private final TransferableResolverFactory _parent_resolver;
	private Collection<InetAddress> _address_collection = null;
	private boolean _modified = false;

	public static final PreferenceFile HOSTS_FILE = new PreferenceFile("hosts.txt");
}

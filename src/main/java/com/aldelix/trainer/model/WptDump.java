/*
 * Dumps the contents of a trainer file, or of one testcase handed to the constructor, as text,
 * driven by command-line options parsed with Apache Commons CLI. setOptions parses the arguments
 * into _command_line and must run before dump. dump loads the file if needed and hands the
 * testcases to a TestCaseEnumerator, which calls back testCase, webPage and transaction on this
 * listener. Those callbacks build header text in three buffers, and writeLine prints that text
 * only before the first line of real output under it. With the extract option, each testcase, page
 * and transaction also gets a numbered directory and a line in summary.txt. Delete and path
 * options change the testcases in memory, and those changes reach disk only when the save option
 * writes the file back.
 */
package com.aldelix.trainer.model;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.net.WebPage;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * This program is designed to dump the contents of a trainer file.
 */
public class WptDump implements TestCaseEnumerationListener
{
	/**
	 * Constructor for WptDump.
	 */
	public WptDump() 
	{
		super();

		// Output goes to standard output, and the true argument flushes the writer on every
		// println.
		_writer = new PrintWriter(System.out, true);
		// The formatter pads counters to at least four digits for the content directory names
		// built in the callbacks.
		_file_namer = getFileNamer();
	}
	
	/**
	 * Creates a dump of the supplied testcase rather than of a file named on the
	 * command line.
	 * 
	 * @param testcase testcase to dump
	 * @param writer print writer
	 */
	public WptDump(HTTPTestCase testcase, PrintWriter writer) 
	{
		super();

		// With this constructor _filename stays null, so dump enumerates only this testcase and
		// never loads or saves a file. setOptions must still be called first.
		_testcase = testcase;
		_writer = writer;
		_file_namer = getFileNamer();
	}
	
	public void printHelp()
	{
		HelpFormatter formatter = new HelpFormatter();
		
		// The arguments are a width of 200 columns, an empty header and footer, no left or
		// description padding, and no automatic usage line.
		formatter.printHelp(_writer, 200, "WptDump [options] filename", "", createOptions(), 0, 0, "", false);

	}
	
	/**
	 * Do the dump operation.  setOptions must be called before this method.
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void dump() throws IOException, ClassNotFoundException
	{
		// The file is loaded only when a filename was given and nothing is loaded yet, so a second
		// dump reuses the loaded file.
		if (_file == null && _filename != null) // no testcase passed
		{
			// open file
			
			_file = new TrainerFile();
			_file.restoreFromDisk(new File(_filename));
		}
		
		// Only query parameters and form fields increase this counter, so the final "items found"
		// total counts just those two kinds.
		_num_found = 0;

		// The summary writer is closed and nulled in the finally block, so each dump opens
		// summary.txt again and truncates it. The regex strips only the last extension:
		// "data/run.wpt" becomes "data/run", but "a.b/c" is left unchanged because a slash follows
		// the dot.
		if (_command_line.hasOption(EXTRACT_CONTENT) && _summary == null)
		{
			// content goes to a directory named after the file, without its extension, or after
			// the testcase given to the constructor
			_repository_content_dir = new File(_filename != null ? _filename.replaceFirst("\\.[^./\\\\]+$", "") : _testcase.getName());
			// mkdirs also creates missing parent directories, and an existing directory is simply
			// reused.
			_repository_content_dir.mkdirs();
			_summary = new PrintWriter(new File(_repository_content_dir, "summary.txt"));
		}

		TestCaseEnumerator enumerator = null;
		
		try
		{
		// A null _file means the testcase constructor was used, so only that testcase is walked.
		if (_file == null)
			enumerator = new TestCaseEnumerator(_testcase, this);
		else
			enumerator = new TestCaseEnumerator(_file.getTestCases(), this);
			
		// The testCase, webPage and transaction callbacks on this object arrive while enumerate
		// runs.
		enumerator.enumerate();
		
		// Headers still pending from the last items printed nothing. They must be cleared here, or
		// writeLine would print them just before the closing separator.
		clearHeaders();
		
		writeLine("---------------------------------------------------------------");
		writeLine(_num_found + " items found.");
		_writer.flush();
		
		// save file after dumping contents?

		if (_command_line.hasOption(SAVE_FILE) && _file != null)
		{
			System.out.print("Saving file...");
			_file.saveToDisk(new File(_filename), null);
			System.out.println(" Done.");
		}
		
		}
		finally
		{
			// The summary is closed even when enumeration or saving throws, so summary.txt gets
			// its buffered text.
			if (_summary != null)
			{
				_summary.close();
				_summary = null;
			}
		}
	}
	
	public static void main(String[] args) throws ClassNotFoundException, IOException 
	{
		WptDump dump = new WptDump();
		
		// Passing true makes a missing filename an error. On any false return the usage text has
		// already been printed and dump is skipped.
		if (dump.setOptions(args, true))
			dump.dump();
	}

	/**
	 * This function gets the options line and splits it out.
	 */
	public boolean setOptions(String line)
	{
		// Tokens split on spaces, so quoting is not honoured. For example, "-fq foo bar" gives -fq
		// the value "foo", and "bar" becomes the positional argument used as the filename. Runs of
		// spaces produce no empty tokens.
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		
		// first gotta tokenize the string into an array
		
		ArrayList<String> options = new ArrayList<String>();
		
		while (tokenizer.hasMoreTokens())
			options.add(tokenizer.nextToken());
			
		String[] args = new String[options.size()];
		
		args = options.toArray(args);
		
		try
		{
			// The string form does not require a file, which suits the testcase constructor. Any
			// exception is logged and turned into a false return.
			return setOptions(args, false);
		}
		catch (Exception e)
		{
			Debug.log.out("WptDump.setOptions()", e);
		}
		
		return false;
	}
	
	/**
	 * Function to call instead of main().  Typically this is needed if you are setting
	 * up the options from code.
	 * 
	 * @param args Command line arguments
	 */
	public boolean setOptions(String[] args, boolean require_file) throws ClassNotFoundException, IOException
	{
		GnuParser parser = new GnuParser();
		Options options = createOptions();
		
		try 
		{
			_command_line = parser.parse(options, args);
		}
		catch (UnrecognizedOptionException ex)
		{
			// An unknown option prints its message plus the usage text. Other parse failures print
			// the stack trace instead.
			_writer.println(ex.getMessage());
			
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(_writer, 200, "WptDump [options] filename", "", createOptions(), 0, 0, "", false);
			
			return false;
		}
		
		catch (Exception ex) 
		{
			ex.printStackTrace(_writer);
			
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(_writer, 200, "WptDump [options] filename", "", createOptions(), 0, 0, "", false);
			return false;
		}

		String cl_args[] = _command_line.getArgs();
		
		// This message goes to System.out, while the usage text goes to _writer.
		if (cl_args.length < 1 && require_file)
		{
			System.out.println("No file specified.");
			
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(_writer, 200, "WptDump [options] filename", "", createOptions(), 0, 0, "", false);
			return false;
		}
		
		// The -cps value must contain '=', which setChangePathSegment relies on when it calls
		// substring.
		if (_command_line.hasOption("cps") && _command_line.getOptionValue("cps").indexOf('=') < 0)
		{
			_writer.println("-cps takes old=new.");
			new HelpFormatter().printHelp(_writer, 200, "WptDump [options] filename", "", createOptions(), 0, 0, "", false);
			return false;
		}
		if (_command_line.hasOption("cps"))
			setChangePathSegment(_command_line.getOptionValue("cps"));
			
		// Only the first positional argument is used. If none is given and no file is required,
		// _filename keeps whatever value it had before.
		if (cl_args.length > 0)
			_filename = cl_args[0];
			
		return true;
	}
	
	private void setChangePathSegment(String optionValue)
	{
		// The value contains an '=', as in "v1=v2" (setOptions refuses others). The text before the
		// first '=' is the segment to match and everything after it replaces it.
		int index = optionValue.indexOf('=');
		// For "a=b=c" the old segment is "a" and the replacement is "b=c". For "a=" the
		// replacement is an empty string.
		_old_path_value = optionValue.substring(0, index);
		_new_path_value = optionValue.substring(index+1);
	}
	
	private static Options createOptions()
	{
		Options options = new Options();
		
		// This two-argument Option form defines a flag that takes no value. The short names come
		// from the static constants at the end of the class.
		options.addOption(new Option(HIDE_ANNOTATIONS, "hide annotations"));
		options.addOption(new Option(DELETE_EXTRACTORS, "delete extractors"));
		options.addOption(new Option(DELETE_FILTERS, "delete filters"));
		options.addOption(new Option(LIST_INPUT_FIELDS, "list input fields"));
		options.addOption(new Option(LIST_QUERY_PARAMS, "list query parameters"));
		options.addOption(new Option(LIST_FILTERS, "list filters"));
		options.addOption(new Option(LIST_VALIDATORS, "list validators"));
		options.addOption(new Option(LIST_EXTRACTORS, "list extractors"));
		options.addOption(new Option(LIST_COOKIES, "list cookies"));
		options.addOption(new Option(EXTRACT_CONTENT, "extract content"));

		// Passing true makes the option take exactly one value, the text to search for.
		Option option = new Option(FIND_REQUEST, true, "find in request");
		option.setArgName("searchtext");
		options.addOption(option);
		
		option = new Option(FIND_RESPONSE, true, "find in response");
		option.setArgName("searchtext");
		options.addOption(option);
		
		option = new Option(FIND_COOKIE, true, "find in cookie");
		option.setArgName("searchtext");
		options.addOption(option);
		
		option = new Option(PRESERVE_RAW_CONTENT, false, "preserve raw content (?works)");
		options.addOption(option);

		// This option name appears as a literal; setOptions checks the same string.
		option = new Option("cps", true, "change path segment (?works)");
		option.setArgName("old=new");
		options.addOption(option);

		options.addOption(new Option(SAVE_FILE, "save file after dump (to upgrade or make corrections)"));

		return options;
	}

	@Override
	public void testCase(HTTPTestCase testcase, int counter)
	{
		// The current testcase is kept so that webPage and transaction can look up titles through
		// getTitle. This overwrites any testcase passed to the constructor.
		_testcase = testcase;

		// The header is rebuilt for every testcase and printed only if a later writeLine happens.
		// A testcase with no output therefore leaves no trace, because the next testCase call
		// resets the buffer.
		_testcase_header.setLength(0);

		// With -ha the buffer stays empty, and outputHeaders skips empty buffers.
		if (!_command_line.hasOption(HIDE_ANNOTATIONS))
		{
			_testcase_header.append("----------------------------------------------------------------\n");
			_testcase_header.append("TestCase # ");
			_testcase_header.append(counter);
			_testcase_header.append(": ");
			_testcase_header.append(testcase.getName());
			_testcase_header.append("\n----------------------------------------------------------------\n");
		}
		
		if (_command_line.hasOption(EXTRACT_CONTENT))
		{
			// create content dir for testcase
			
			_testcase_content_dir = new File(_repository_content_dir, "TC" + _file_namer.format(counter));
			// This check runs only when the JVM has assertions enabled.
			assert !_testcase_content_dir.exists();
			
			// log info into summary
			
			_summary.print(counter);
			_summary.print(") Testcase ");
			_summary.print(testcase.getName());					
			_summary.print(" in directory ");
			_summary.println(_testcase_content_dir);
			
			// mkdir creates just this level, because the parent was already created in dump.
			_testcase_content_dir.mkdir();
		}
	}
	
	@Override
	public void testCaseCompleted(HTTPTestCase testcase)
	{
	}

	@Override
	public void webPage(WebPage page, int counter)
	{
		_page_header.setLength(0);

		if (!_command_line.hasOption(HIDE_ANNOTATIONS))
		{
			_page_header.append("--------------------------------\n");
			_page_header.append("  WebPage # ");
			_page_header.append(counter);
			_page_header.append(": ");
			// The title comes from the testcase stored by testCase, so a page callback must follow
			// its testcase callback.
			_page_header.append(_testcase.getTitle(page));
			_page_header.append(" - ");
			_page_header.append(page.getURL());
			_page_header.append("\n--------------------------------\n");
		}
		
		if (_command_line.hasOption(EXTRACT_CONTENT))
		{
			// create content dir for webpage
			
			_webpage_content_dir = new File(_testcase_content_dir, "W" + _file_namer.format(counter));
			assert !_webpage_content_dir.exists();
			
			// log info into summary
			
			_summary.print('\t');
			_summary.print(counter);
			_summary.print(") Webpage ");
			_summary.print(page.getURL());					
			_summary.print(" in dir ");
			_summary.println(_webpage_content_dir);
			
			_webpage_content_dir.mkdir();
		}
	}
	
	@Override
	public void webPageCompleted(WebPage page)
	{	
	}

	@Override
	public void transaction(HttpTransaction txn, int counter)
	{
		// The option blocks below run in a fixed order per transaction. Any header text pending
		// for this transaction, page or testcase prints just before the first line that one of
		// them writes.
		_txn_header.setLength(0);

		if (!_command_line.hasOption(HIDE_ANNOTATIONS))
		{
			_txn_header.append("----------------\n");
			_txn_header.append("    Txn # ");
			_txn_header.append(counter);
			_txn_header.append(": ");
			_txn_header.append(_testcase.getTitle(txn));
			_txn_header.append(" - ");
			_txn_header.append(txn.getRequest().getFullURL(txn.isSecure()));
			_txn_header.append("\n----------------\n");
		}
		
		if (_command_line.hasOption(LIST_QUERY_PARAMS))
		{
			HttpUrl url = txn.getRequest().getRequestLine().getUrl();
			int count = url.getNumberQueryParameters();
			
			if (count > 0)
			{
				// Labels are appended to the transaction header instead of printed directly, so
				// they come out right before the next line written. This works even after an
				// earlier section has already flushed the header.
				if (!_command_line.hasOption(HIDE_ANNOTATIONS))
					_txn_header.append("** Query Parameters:\n");
				
				for (int i = 0; i < count; i++)
				{
					writeLine(url.getQueryParameter(i));
					++_num_found;
				}
			}
		}
		
		// Form fields are decoded from the body only for POST requests.
		if (_command_line.hasOption(LIST_INPUT_FIELDS) &&
			txn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.POST)
		{
			HttpRequest request = txn.getRequest();
			BodyFieldMap fields = BodyFieldMap.getMap(request);

			int count = fields.getNumberFields();

			if (count > 0)
			{
				if (!_command_line.hasOption(HIDE_ANNOTATIONS))
					_txn_header.append("** Form Fields:\n");
					
				for (int i = 0; i < count; i++)
				{
					writeLine(fields.getFieldName(i) + "=" + fields.getFieldValue(i));
					++_num_found;
				}
			}
		}
		
		if (_command_line.hasOption(LIST_FILTERS))
		{
			HttpFilterList filters = txn.getFilters();
			
			if (filters.size() > 0)
			{
				if (!_command_line.hasOption(HIDE_ANNOTATIONS))
					_txn_header.append("** Filters:\n");
					
				// The whole filter list prints as one line via toString and does not count toward
				// _num_found.
				writeLine(filters.toString());
			}
		}
		
		// Deletion happens after listing, so using -lf together with -df shows the filters that
		// are about to be removed. Removal only changes the in-memory transaction.
		if (_command_line.hasOption(DELETE_FILTERS))
		{
			HttpFilterList filters = txn.getFilters();
			
			int removed;
			
			// No message is written when nothing was removed or when -ha is set.
			if ((removed = filters.removeAllFilters()) > 0 &&
				!_command_line.hasOption(HIDE_ANNOTATIONS))
				writeLine("** Removed " + removed + " filters.");
		}
		
		if (_command_line.hasOption(LIST_EXTRACTORS))
		{
			HttpExtractorList extractors = txn.getExtractors();
			
			if (extractors.size() > 0)
			{
				if (!_command_line.hasOption(HIDE_ANNOTATIONS))
					writeLine("** Extractors:");
					
				writeLine(extractors.toString());
			}
		}
		
		if (_command_line.hasOption(DELETE_EXTRACTORS))
		{
			HttpExtractorList extractors = txn.getExtractors();
			
			int removed;
			
			if ((removed = extractors.removeAllExtractors()) > 0 &&
				!_command_line.hasOption(HIDE_ANNOTATIONS))
				writeLine("** Removed " + removed + " extractors.");
		}
		
		if (_command_line.hasOption(LIST_VALIDATORS))
		{
			HttpValidatorList validators = txn.getValidators();
			
			if (!_command_line.hasOption(HIDE_ANNOTATIONS))
				writeLine("** Validators:");
			
			for (int i = 0; i < validators.size(); ++i)
				writeLine(validators.getValidator(i).toString());
		}
		
		// Sent cookies come from the request's Cookie header and received cookies from the
		// response's Set-Cookie headers; getCookies decides which by the message type.
		if (_command_line.hasOption(LIST_COOKIES))
		{
			//
			// Sent cookies
			//
			
			CookieJar jar = getCookies(txn.getRequest());
			
			if (jar.getTotalCookies() > 0)
			{
				writeLine("send cookies:");
				
				printCookies(jar, null, "  ");
			}
			
			//
			// Received cookies
			//
			
			jar = getCookies(txn.getResponse());
			
			if (jar.getTotalCookies() > 0)
			{
				writeLine("receive cookies:");
				
				printCookies(jar, null, "  ");
			}
		}
		
		// An IOException here is reported on standard error and caught, so the remaining options
		// for this transaction, and later transactions, still run.
		if (_command_line.hasOption(EXTRACT_CONTENT))
		{
			try
			{
				// create dir for transaction
				
				File dir = new File(_webpage_content_dir, "TXN" + _file_namer.format(counter));
				assert !dir.exists();
				
				//	log info into summary
				
				_summary.print("\t\t");
				_summary.print(counter);
				_summary.print(") Transaction ");
				_summary.print(txn.getRequest().getFullURL(txn.isSecure()));					
				_summary.print(" in dir ");
				_summary.println(dir);
				
				dir.mkdir();
		
				// write request and response
				
				File file_request = new File(dir, "request.txt");
				FileOutputStream request_stream = new FileOutputStream(file_request);
				
				try
				{
					// request.txt gets the start line, headers and body first, followed by the
					// readable listing of query parameters and form fields on the same stream.
					writeMessage(request_stream, txn.getRequest(), _command_line.hasOption(PRESERVE_RAW_CONTENT));
					
					// The writer uses the platform default charset. Closing it flushes its
					// buffered text into the file before the stream is closed in the finally
					// block.
					Writer writer = new OutputStreamWriter(request_stream);
			
					writeFriendlyRequest(writer, txn.getRequest());
					
					writer.close();
				}
				finally
				{
					request_stream.close();
				}
				
				// The response file gets only the message itself, with no readable listing.
				writeMessage(new File(dir, "response.log"), txn.getResponse(), _command_line.hasOption(PRESERVE_RAW_CONTENT));
			}
			catch (IOException ex)
			{
				System.err.print("Could not extract content for transaction #" + counter + ": ");
				System.err.println(ex.getMessage());
				System.err.println("Aborting extract");
			}
		}
		
		// The request is searched line by line in its text content; see findInMessage.
		if (_command_line.hasOption(FIND_REQUEST))
		{
			HttpMessage request = txn.getRequest();
			
			String text = _command_line.getOptionValue(FIND_REQUEST);
			
			findInMessage(request, text, "request");
		}
		
		if (_command_line.hasOption(FIND_RESPONSE))
		{
			HttpMessage response = txn.getResponse();
			
			String text = _command_line.getOptionValue(FIND_RESPONSE);
			
			findInMessage(response, text, "response");
		}
		
		// Only cookies whose text contains the search string are printed, each with a prefix that
		// says whether it was sent or received.
		if (_command_line.hasOption(FIND_COOKIE))
		{
			// find in sent cookies
			
			String text = _command_line.getOptionValue(FIND_COOKIE);

			HttpMessage request = txn.getRequest();
			
			CookieJar jar = getCookies(request);
			
			printCookies(jar, text, "send cookie: ");
			
			// find in received cookies
			
			HttpMessage response = txn.getResponse();
			
			jar = getCookies(response);
			
			printCookies(jar, text, "receive cookie: ");
		}
			
		// The path rewrite runs last, so the header and any extracted files for this transaction
		// still show the old path. Every matching segment is replaced: with v1=v2, /v1/a/v1
		// becomes /v2/a/v2.
		if (_old_path_value != null)
		{
			HttpUrl url = txn.getRequest().getRequestLine().getUrl();
			
			for (int i = 0; i < url.getNumberPathSegments(); ++i)
			{
				if (url.getPathSegment(i).equals(_old_path_value))
					url.setPathSegment(i, _new_path_value);
			}
		}
	}
	
	private void clearHeaders()
	{
		_testcase_header.setLength(0);
		_page_header.setLength(0);
		_txn_header.setLength(0);
	}
	
	/**
	 * Pending headers print from the outermost level inward, and each buffer is emptied after
	 * printing. This way a testcase or page header appears once, before the first output found
	 * under it.
	 */
	private void outputHeaders()
	{
		// testcase
		
		if (_testcase_header.length() > 0)
		{
			_writer.print(_testcase_header.toString());
			_testcase_header.setLength(0);
		}

		// webpage

		if (_page_header.length() > 0) 
		{
			_writer.print(_page_header.toString());
			_page_header.setLength(0);
		}
		
		// transaction
		
		if (_txn_header.length() > 0)
		{
			_writer.print(_txn_header.toString());
			_txn_header.setLength(0);
		}
	}
	
	/**
	 * Dumps header info if necessary then writes the text
	 * 
	 * @param	text	text to write
	 */
	private void writeLine(String text)
	{
		// Every output line of the dump passes through here, which is what keeps the headers lazy.
		outputHeaders();
		_writer.println(text);
	}
	
	private void printCookies(
		CookieJar jar,
		String text,
		String message_prefix)
	{
		Cookie cookie;
		String cookie_value;
		
		for (int i = 0; i < jar.getTotalCookies(); ++i)
		{
			cookie = jar.getCookie(i);
			
			// A null search text prints every cookie. Otherwise the match is tested against the
			// cookie's toString form, while the printed text is name=value.
			if (text == null || cookie.toString().contains(text)) 
			{
				cookie_value = "";
				
				byte[] value = cookie.getValue();
				// The bytes are decoded with the platform default charset. A cookie with no value
				// prints as "name=".
				if (value != null) cookie_value = new String(value);
				
				writeLine(message_prefix + new String(cookie.getName()) + "=" + cookie_value);
			}
		}
	}
	
	private void findInMessage(HttpMessage message, String text, String request_or_response)
	{
		// Only messages with a body and a text-like content type are searched, and a null text
		// content ends the search quietly.
		if (message.getBodyLength() > 0 && isPossibleTextContent(message))
		{
			String content = ((BaseMessage) message).getTextContent();
			if (content == null) return;
				
			LineNumberReader reader = new LineNumberReader(new StringReader(content));
			
			String line;
			
			try
			{
				while ((line = reader.readLine()) != null)
				{
					if (line.indexOf(text) >= 0)
						writeLine(request_or_response + " line " + reader.getLineNumber() + ": " + line);
				}
				
				reader.close();
			}
			catch (IOException ex)
			{
				// don't expect this to ever occur because it's reading from a string
				
				throw new RuntimeException(ex);
			}
		}
	}
	
	/**
	 * Get the JAR of cookies currently associated with this message.
	 * @param message Valid HttpRequest or HttpResponse
	 * @return Cookies from the header
	 */
	private CookieJar getCookies(HttpMessage message)
	{
		CookieJar jar = new CookieJar();
		
		//
		// Sends cookies
		//
		
		byte data[];
		
		// A request carries its cookies in a single Cookie header. A response may carry several
		// Set-Cookie headers, so each one is parsed into the same jar.
		if (message instanceof HttpRequest)
		{
			String cookie = message.getHeaders().getHeaderValueByID(HeaderID.COOKIE);
			
			if (cookie != null) jar.parseCookieHeader(cookie, null);
		}
		
		//
		// Receive cookies
		//
		
		else
		{
			for (Header header : message.getHeaders().getHeaders())
			{
				if (header.getID() == HeaderID.SET_COOKIE)
				{
					// The header value is turned into bytes with the platform default charset
					// because parseSetCookieHeader takes a byte range.
					data = header.getValue().getBytes();
					
					jar.parseSetCookieHeader(data, 0, data.length, null);	// no timestamp
				}
			}
		}
		
		return jar;
	}

	/**
	 * Checks whether or not content is likely to be text content. This is sort of
	 * counter intuitive as the Content-Type header may be missing and then we will
	 * return true.
	 * 
	 * @return 	true if possibly text
	 */
	private boolean isPossibleTextContent(HttpMessage message)
	{
		String contentType = 
			message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
			
		// A missing Content-Type counts as text. "text/html" and "application/javascript" match,
		// while "image/png" and "application/json" do not.
		if (contentType == null)
			return true;	
		
		else if (
			contentType.contains(	"text") ||
			contentType.startsWith(	"application/x-www-form-urlencoded") ||
			contentType.contains(	"javascript"))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Writes the query parameters and the form fields (if they exist) in an easy to
	 * read text/csv like format.
	 * 
	 * @param	writer		writer
	 * @param	request		request to write
	 * 
	 * @throws	IOException
	 */
	public static void writeFriendlyRequest(Writer writer, HttpRequest request)
		throws IOException
	{
		////////////////////////////////////////
		// query parameters
		////////////////////////////////////////

		HttpUrl url = request.getRequestLine().getUrl();

		// Query parameters are written one per line with CRLF line endings, under a banner line.
		if (url.getNumberQueryParameters() > 0)
		{
			writer.write("\r\n----------------------[Query Parameters]----------------------\r\n");

			for (int i = 0; i < url.getNumberQueryParameters(); ++i)
			{
				writer.write(url.getQueryParameter(i));
				writer.write("\r\n");
			}
		}
		
		////////////////////////////////////////
		// form field params (if necessary)
		////////////////////////////////////////

		String content_type = request.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);

		// The form section is written when a Content-Type header is present and is not exactly the
		// string "multipart/form-data". A request with no Content-Type gets no form section.
		if (content_type != null && !content_type.equals("multipart/form-data"))
		{
			// if there's body field data write out the field names

			BodyFieldMap map = BodyFieldMap.getMap(request);

			writer.write("\r\n----------------------[Form Field Params]---------------------\r\n");

			for (int i = 0; i < map.getNumberFields(); ++i)
			{
				String name = map.getFieldName(i);
				
				// A field without a name is written as "<no field name>" so the line keeps its
				// name=value shape.
				if (name == null) writer.write("<no field name>");
				else writer.write(name);
				
				writer.write('=');
				writer.write(map.getFieldValue(i));
				writer.write("\r\n");
			}
		}
	}
	
	/**
	 * Dumps a message to an OutputStream. The header part is easy.
	 * With use_raw the body is written as raw data i.e. mime-multipart is left intact.
	 * 
	 * @param	stream		OutputStream to dump to
	 * @param	message		message to dump
	 * @param	use_raw		write the raw body instead of the content
	 * @throws	IOException
	 */
	private static void writeMessage(
		OutputStream stream, 
		BaseMessage message,
		boolean use_raw) 
		throws IOException
	{
		// dump start line

		StartLine start_line = message.getStartLine();
		
		// Writing getLength bytes bounds the output to the data length rather than to the length
		// of the peeked array.
		stream.write(
			start_line.peekBytes(),
			0, 
			start_line.getLength());
		
		// dump headers

		HeaderSet header_set = message.getHeaders();
		
		stream.write(
			header_set.peekBytes(),
			0, 
			header_set.getLength());
			
		byte[] body = null;
		int body_length = 0;

		// The body stays null when the chosen source is null, so a message with no body writes
		// only its start line and headers.
		if (use_raw)
		{
		 	// dump raw body content
		
			MessageBody raw_body = message.getBody();
			
			if (raw_body != null)
			{
				body = raw_body.peekBytes();
				body_length = raw_body.getLength();
			}
		}
		else
		{
			// dump message content
			
			ByteArrayBuffer ba = message.getContent();
			
			if (ba != null)
			{
				body = ba.peekByteArray();
				body_length = ba.getDataLength();
			}
		}
		
		if (body != null)
		{
			stream.write(
				body,
				0,
				body_length);
		}
	}
	
	private static void writeMessage(
		File file, 
		BaseMessage message, 
		boolean use_raw) 
		throws IOException
	{
		// An existing file is overwritten. The finally block closes the stream even when writing
		// fails.
		FileOutputStream stream = new FileOutputStream(file);
		
		try
		{
			writeMessage(stream, message, use_raw);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Each call builds its own formatter. Counters are padded to four digits with no grouping and
	 * no fraction, so 7 becomes "0007" and 12345 stays "12345".
	 */
	public static NumberFormat getFileNamer()
	{
		NumberFormat file_namer = NumberFormat.getInstance();
		file_namer.setMinimumIntegerDigits(4);
		file_namer.setMaximumFractionDigits(0);
		file_namer.setGroupingUsed(false);
		
		return file_namer;
	}

	////////////////////////////////////////////////////////////////////////////////
	// instance data
	////////////////////////////////////////////////////////////////////////////////

	private TrainerFile _file;
	/**
	 * The path comes from the first positional argument. It stays null with the testcase
	 * constructor, which disables loading and saving.
	 */
	private String _filename;
	private HTTPTestCase _testcase;
	private PrintWriter _writer = null;
	
	/**
	 * This is null until setOptions succeeds, yet dump and every callback read it.
	 */
	private CommandLine _command_line;

	/**
	 * Reset at the start of each dump.
	 */
	private int _num_found;
	
	/**
	 * Pending header text, one buffer per nesting level. An empty buffer means nothing waits to
	 * print.
	 */
	private StringBuffer _testcase_header = new StringBuffer();
	private StringBuffer _page_header = new StringBuffer();
	private StringBuffer _txn_header = new StringBuffer();
	
	/**
	 * The root, current testcase and current page content directories, set only when extracting
	 * content.
	 */
	private File _repository_content_dir = null;
	/**
	 * Open only while dump runs with -ec.
	 */
	private PrintWriter _summary = null;
	private File _testcase_content_dir = null;
	private File _webpage_content_dir = null;
	
	private final NumberFormat _file_namer;
	
	/**
	 * Both stay null unless -cps was given. Once set, every transaction rewrites its matching path
	 * segments.
	 */
	private String _old_path_value = null;
	private String _new_path_value = null;
	
	////////////////////////////////////////////////////////////////////////////////
	// options
	////////////////////////////////////////////////////////////////////////////////
	
	private static String HIDE_ANNOTATIONS		= "ha";

	/**
	 * Short option names as typed after a single dash, for example -lq.
	 */
	private static String LIST_INPUT_FIELDS 	= "li";		
	private static String LIST_QUERY_PARAMS 	= "lq";		
	private static String LIST_FILTERS			= "lf";
	private static String LIST_VALIDATORS		= "lv";
	private static String LIST_EXTRACTORS		= "le";
	private static String LIST_COOKIES			= "lc";
	private static String FIND_REQUEST			= "fq";
	private static String FIND_RESPONSE			= "fs";
	private static String FIND_COOKIE			= "fc";
	private static String DELETE_FILTERS		= "df";
	private static String DELETE_EXTRACTORS		= "de";
	
	private static String EXTRACT_CONTENT		= "ec";
	/**
	 * -s writes the loaded file back after the dump.
	 */
	private static String SAVE_FILE				= "s";
	
	/**
	 * -raw writes the stored message body instead of the message content.
	 */
	private static String PRESERVE_RAW_CONTENT	= "raw";
}

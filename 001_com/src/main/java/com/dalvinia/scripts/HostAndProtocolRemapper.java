/*
 * Command-line tool that loads a trainer file, rewrites the Host request header and optionally the
 * secure flag of its transactions, and saves the result over the same file. main parses options
 * from args[1] onward into the four fields, then hands each test case to a TestCaseEnumerator with
 * this remapper as its callback, which reaches transaction and testCase. Without a prefix the
 * cases are edited in place. With a prefix each case is deep-cloned, remapped and renamed, and
 * copies from an earlier run are removed, so rerunning replaces the copies instead of piling them
 * up.
 */
package com.dalvinia.scripts;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SetTestCases;
import com.aldelix.trainer.model.TestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.trainer.model.TrainerFile;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Change all headers named HOST to some value and if secure==true, change all
 * transactions to secure=true
 * 
 */
public class HostAndProtocolRemapper extends TestCaseEnumerationAdapter
{
	@Override
	public void transaction(HttpTransaction txn, int number)
		throws RuntimeException
	{
		// A default host wins: if both host= forms are given, the map is ignored.
		if (_default_host != null)
		{
			HeaderSet headers = txn.getRequest().getHeaders();
			int host = headers.findHeaderByID(HeaderID.HOST);
			// Requests without a Host header are left untouched.
			if (host >= 0)
			{
				headers.setHeaderValue(host, _default_host);;
			}
		}
		else if (_host_map != null)
		{
			HeaderSet headers = txn.getRequest().getHeaders();
			int host = headers.findHeaderByID(HeaderID.HOST);
			if (host >= 0)
			{
				String old_host= headers.getHeaderValue(host);
				String new_host = _host_map.get(old_host);
				// Hosts absent from the map keep their value; the lookup is an exact,
				// case-sensitive string match.
				if (new_host != null) headers.setHeaderValue(host, new_host);;
			}
		}

		// _secure stays null unless protocol= was given, so the flag is changed only on request;
		// any value other than https, in any case, sets it false.
		if (_secure != null) txn.setSecure(_secure);
	}

	public void testCase(TestCase testcase, int number)
	{
		if (_prefix != null)
		{
			// _prefix already ends with a space, so prefix=QA turns "Login" into "QA Login".
			testcase.setName(_prefix + testcase.getName());
		}
	}

	public static void main(String[] args) throws Exception
	{
		HostAndProtocolRemapper remapper = new HostAndProtocolRemapper();

		// args[0] is the trainer file path; options start at index 1.
		for (int arg = 1; arg < args.length; arg++)
		{
			String option = args[arg];
			if (option.startsWith("host="))
			{
				if (option.contains("/"))
				{
					// For "host=old/new" the tokens are "host", "old" and "new", and the first is
					// skipped; a missing new host makes nextToken throw NoSuchElementException.
					StringTokenizer tokenizer = new StringTokenizer(option, "=/");
					tokenizer.nextToken();
					String old_host = tokenizer.nextToken();
					String new_host = tokenizer.nextToken();

					if (remapper._host_map == null) remapper._host_map = new HashMap<String, String>();
					remapper._host_map.put(old_host, new_host);
				}
				else
				{
					// Strips the five-character "host=", so host=example.org gives "example.org".
					remapper._default_host = option.substring(5);
				}
			}
			else if (option.startsWith("protocol="))
			{
				remapper._secure = "https".equalsIgnoreCase(option.substring(9));
			}
			else if (option.startsWith("prefix="))
			{
				remapper._prefix = option.substring(7) + ' ';
			}
			else
			{
				// An unknown option aborts before the file is opened.
				throw new IllegalArgumentException(option);
			}
		}
		System.out.println("Opening file " + args[0]);
		TrainerFile tf = new TrainerFile();
		File file = new File(args[0]);
		tf.restoreFromDisk(file);

		if (remapper._prefix == null)
			System.out.println("NOT Making copies!");
		else
			System.out.println("Making copies");

		// Removals and additions are collected here and applied after the loop, so the set being
		// enumerated is not changed during the walk.
		List<Object> toremove = new ArrayList<Object>();
		List<Object> toadd = new ArrayList<Object>();

		Enumeration<HTTPTestCase> testcases = tf.getTestCases().elements();
		int number_testcases_remapped = 0;
		while (testcases.hasMoreElements())
		{
			HTTPTestCase testcase = testcases.nextElement();

			if (remapper._prefix == null)
			{
				new TestCaseEnumerator(testcase, remapper).enumerate();
				number_testcases_remapped++;
			}
			else
			{
				// Cases already carrying the prefix are copies from an earlier run; they are
				// dropped and not copied again.
				if (testcase.getName().startsWith(remapper._prefix))
				{
					toremove.add(testcase);
				}
				else
				{
					// Only the clone is remapped, so the file ends up with both the original and
					// the renamed copy.
					testcase = (HTTPTestCase) testcase.deepClone();
					new TestCaseEnumerator(testcase, remapper).enumerate();
					number_testcases_remapped++;
					toadd.add(testcase);
				}
			}
		}

		System.out.println("Remapped " + number_testcases_remapped + " testcases");

		SetTestCases tests = tf.getTestCases();
		for (Object rm : toremove)
			tests.removeElement(rm);
		System.out.println("Removed " + toremove.size() + " testcases");

		for (Object add : toadd)
			tests.addElement(add);
		System.out.println("Copied " + toadd.size() + " testcases");

		System.out.println("Saving file...");
		// Overwrites the input file.
		tf.saveToDisk(file, null);
		System.out.println("Done.");
	}


	private HashMap<String, String> _host_map = null;
	private Boolean _secure;
	private String _prefix;
	private String _default_host;
}

package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.FormFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A set of HTTP test cases, with methods to upgrade test cases from older
 * file formats.
 */
public class SetTestCases extends Set
{
	/**
	 * Fixed so that serialized sets stay readable across builds; changing it breaks reading sets
	 * already written.
	 */
	static final long serialVersionUID = 614721600999703945L;

	public SetTestCases()
	{
	}
	
	/**
	 * Import the contents of the generic set into this one. To belong in this
	 * set, each item in the set must be a TestCase. If any of the items are
	 * not TestCases, an IllegalArgumentException is raised.
	 */
	public SetTestCases(Set testcase_list)
	{
		// Elements are added one at a time, but a throw leaves the constructor, so a partly filled
		// set is never handed back.
		Enumeration cases = testcase_list.elements();
		while (cases.hasMoreElements())
		{
			Object o = cases.nextElement();
			if (!(o instanceof TestCase))
			{
				String message = "SetTestCases(Set) - unexpected element when importing " +
								 "2.3(and earlier) file - expected a TestCase, "
								 + "found a " + o.getClass().getName();
				Debug.log.out(message);
				throw new IllegalArgumentException(message);
			}
			addElement(o);
		}
	}
	
	/**
	 * Only the first test case whose name matches exactly is returned, or null if none does. Every
	 * element is cast to HTTPTestCase.
	 */
	public HTTPTestCase getTestCase(String name)
	{
		for (Enumeration cases = elements(); cases.hasMoreElements(); )
		{
			HTTPTestCase test_case = (HTTPTestCase) cases.nextElement();
			if (test_case.getName().compareTo(name) == 0)
				return test_case;
		}
		
		return null;
	}

	/**
	 * Adjust the field indexes of the form filters on POST requests so that
	 * they account for the file upload fields in the request body.
	 */
	public void upgrade31()
	{
		TestCaseEnumerationAdapter tcea = new TestCaseEnumerationAdapter()
		{
			public void transaction(HttpTransaction txn, int number)
			{
				// Only interested in POSTs
				if (txn.getRequest().getRequestLine().getMethod() != HttpRequestMethod.POST)
					return;
					
				HttpFilterList filters = txn.getFilters();
				if (filters.size() == 0)
					return;
					
				// Field positions taken from this map are what the form filter indexes below are
				// counted against.
				BodyFieldMap map = BodyFieldMap.getMap(txn.getRequest());
				
				// Find all the file upload fields, and only adjust the filters
				// if there are file uploads to adjust for
				List<Integer> uploads = new LinkedList<Integer>();
				// After next(), previousIndex() is the index of the field just returned, so
				// uploads ends up holding ascending body positions.
				ListIterator<Field> i = map.getFieldIterator();
				while (i.hasNext())
					if (i.next() instanceof FileUploadField)
						uploads.add(i.previousIndex());
				if (uploads.isEmpty())
					return;
				
				// For each form filter, adjust the field index based on
				// the number of uploads that precede it.
				for (int f = filters.size() - 1; f >= 0; f--)
					if (filters.getFilter(f) instanceof FormFilter)
					{
						FormFilter filter = (FormFilter) filters.getFilter(f);
						// The stored index counts only the fields that are not uploads. Negative
						// indexes are left as they are.
						int field = filter.getFieldIndex();
						if (field >= 0)
						{
							// By the time this loop is complete, field represents
							// the new field number
							for (Iterator<Integer> uplds = uploads.iterator(); 
								 uplds.hasNext();)
							{
								// Each upload at or before the running index pushes it up one.
								// Example: uploads at 0 and 3, stored index 2: 0 <= 2 gives 3,
								// then 3 <= 3 gives 4, and the break stops the loop. This works
								// only because uploads is ascending.
								int pos_upload = uplds.next().intValue();
								if (pos_upload > field)
									break;
								field++;
							}
							
							filter.setFieldIndex(field);
						}
					}
			}
		};
		
		TestCaseEnumerator enumerator = new TestCaseEnumerator(this, tcea);
		enumerator.enumerate();
	}

	/**
	 * Convert the old ProfileTest results of each replay into the current
	 * result type using {@link LoadtestResultUpgrader}.
	 */
	public void upgrade34()
	{
		TestCaseEnumerationAdapter tcea = new TestCaseEnumerationAdapter() 
		{
			public void transaction(HttpTransaction txn, int number)
			{
			}
			// This override does not call super, so _current_testcase is not tracked during this
			// pass.
			public void testCase(HTTPTestCase testcase, int number) 
			{
				HTTPTestCase tc = testcase;
				for (int i = 0; i < tc.getNumberReplays(); i++) 
				{
					HTTPTestCaseReplay replay = tc.getReplay(i);
					ProfileTest old_result = replay.getOldResults();
					// Replays without old results are left as they are.
					if (old_result != null)
					{
						replay.setResult(LoadtestResultUpgrader.convert(old_result));
					}
				}
			}
		};
		
		TestCaseEnumerator enumerator = new TestCaseEnumerator(this, tcea);
		enumerator.enumerate();		
	}
}

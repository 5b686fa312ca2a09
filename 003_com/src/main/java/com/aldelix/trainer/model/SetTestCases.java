package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.FormFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.parsing.FileUploadField;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * The set of test cases of a test.
 */
public class SetTestCases extends Set {
	static final long serialVersionUID = 614721600999703945L;

	/**
	 * Blank constructor
	 */
	public SetTestCases() {
		super();
	}	

	/**
	 * Load the test case set from a collection of old
	 * test cases
	 * @param listTestCases	the set of test cases to import
	 */

	public SetTestCases(Set listTestCases) {
		Enumeration enumTestCases=listTestCases.elements();
		while (enumTestCases.hasMoreElements()) {
			Object element=enumTestCases.nextElement();
			if (!(element instanceof TestCase)) {
				String description="SetTestCases(Set) - unexpected element when importing 2.3(and earlier) file - "+
					"expected a TestCase, found a "+element.getClass().getName();				
				Debug.log.out(description);
				throw new IllegalArgumentException(description);
			}
			addElement(element);
		}
	}
	/**
	 * Obtain the default HTTP TestCase business name,
	 * which has the format "Case1", "Case2" etc.
	 * @return	the string representing the next item in
	 *			the series
	 */
	public String getNextBusinessCaseName() {

		//get the next case number
		int iCase=size()+1;

		//generate a candidate business case name
		String szCandidateName="Case"+iCase;
		
		//look for a test case
		Enumeration enumTestCases=elements();
		// On a clash the scan restarts from the first case, because an earlier case may already
		// hold the new candidate. For example, with Case3 and Case4 present and size 2, the result
		// is Case5.
		while (enumTestCases.hasMoreElements()) {
			TestCase testcase=(TestCase)enumTestCases.nextElement();
			
			//if there is an existing case with this name
			if (szCandidateName.equals(testcase.getName())) {

				//create a new candidate name
				iCase++;
				szCandidateName="Case"+iCase;

				//rewind the enumeration
				enumTestCases=elements();
			}
		}

		return szCandidateName;
	}
	public HTTPTestCase createTestCase() {
		HTTPTestCase testcase=new HTTPTestCase(getNextBusinessCaseName());
		addElement(testcase);
		
		return testcase;
	}
	/**
	 * get the test case with the given name
	 */
	public HTTPTestCase getTestCase(String szCaseName) {
		HTTPTestCase currentTestCase;
		Enumeration enumTestCases=elements();
		while (enumTestCases.hasMoreElements()) {
			currentTestCase=(HTTPTestCase)enumTestCases.nextElement();
			if (currentTestCase.getName().compareTo(szCaseName)==0)
				return currentTestCase;
		}
		return null;
	}	
	/**
	 * Converts form filter field indices that skip file-upload fields into indices that count
	 * them.
	 */
	public void upgrade31() {
		TestCaseEnumerationListener listener=new TestCaseEnumerationAdapter() {
			public void transaction(HttpTransaction transaction, int offset) {
				if (transaction.getRequest().getRequestLine().getMethod()!=HttpRequestMethod.POST) return;
	
				//return if this transaction has no filters
				HttpFilterList filters=transaction.getFilters();
				if (filters.size()==0) return;
	
				//identify the fields which are file uploads
				BodyFieldMap body_map=BodyFieldMap.getMap(transaction.getRequest());
				List list_file_uploads=new LinkedList();
				ListIterator body_iterator=body_map.getFieldIterator();
				while (body_iterator.hasNext()) {
					if (body_iterator.next() instanceof FileUploadField) {
						list_file_uploads.add(Integer.valueOf(body_iterator.previousIndex()));
					}
				}
				if (list_file_uploads.isEmpty()) return;
				
				//for each form field filter, update its field index to reflect the actual field
				for (int i=filters.size()-1; i>=0; i--) {
					if (!(filters.getFilter(i) instanceof FormFilter)) continue;
					FormFilter form_filter=(FormFilter)filters.getFilter(i);
					int index=form_filter.getFieldIndex();
					// A negative index refers to no field and is left unchanged.
					if (index<0) continue;
					
					//increment the index for each file upload smaller than it
					Iterator upload_iterator=list_file_uploads.iterator();
					while (upload_iterator.hasNext()) {
						int file_index=((Integer)upload_iterator.next()).intValue();
						// Uploads are in ascending order, and the index is compared after earlier
						// bumps. For example, uploads at 1 and 3 turn filter index 2 into 4.
						if (file_index>index) break;
						index++;
					}
					form_filter.setFieldIndex(index);
				}
			}
		};

		TestCaseEnumerator enumerator=new TestCaseEnumerator(this, listener);
		enumerator.enumerate();
	}
	
	public void upgrade34() {
		TestCaseEnumerationListener listener=new TestCaseEnumerationAdapter() {
			// Empty because the adapter leaves transaction() abstract; all work is done per test
			// case.
			public void transaction(HttpTransaction transaction, int offset) {
			}

			public void testCase(HTTPTestCase testcase, int descriptor) {
				//for each replay results
				for (int i=0; i<testcase.getNumberReplays(); ++i) {
					HTTPTestCaseReplay replay=testcase.getReplay(i);
					ProfileTest old_result=replay.getOldResults();
					// Replays without old results have nothing to convert.
					if (old_result==null) continue;
					
					replay.setResult(LoadtestResultUpgrader.convert(old_result));
				}
			}
		};

		//enumerate and convert the old replay results of each test case
		TestCaseEnumerator enumerator=new TestCaseEnumerator(this, listener);
		enumerator.enumerate();
	}
}

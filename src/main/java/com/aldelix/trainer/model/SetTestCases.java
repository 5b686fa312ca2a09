/*
 * Holds test cases and upgrades them in place for older file formats. Copying from a generic Set
 * accepts only TestCase elements, while lookup by name treats every element as an HTTPTestCase.
 * The two upgrade methods each hand an anonymous TestCaseEnumerationAdapter to a
 * TestCaseEnumerator over this set. upgrade31 shifts the field indices of form filters on POST
 * transactions past file upload fields. upgrade34 replaces each replay's old-format result with a
 * converted one.
 */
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

/** Used for downward compatible parsing, "translating" objects from the previous
 * Load Profile version. */

public class SetTestCases extends Set {

    static final long serialVersionUID = 614721600999703945L;

    public SetTestCases() {
        super();
    }

    /** Copies the test cases of the given set.  Any other element
     * causes an IllegalArgumentException. */

    public SetTestCases(Set case_list) {
        super();
        // Elements are copied in the source set's enumeration order. The first element that is not
        // a TestCase is logged and ends construction with an IllegalArgumentException.
        Enumeration cases = case_list.elements();
        while (cases.hasMoreElements()) {
            Object o = cases.nextElement();
            if (o instanceof TestCase) {
                addElement(o);
            }
            else {
                String message = "SetTestCases(Set) - unexpected element when importing 2.3(and earlier) file - expected a TestCase, found a " +
                    o.getClass().getName();
                Debug.log.out(message);
                throw new IllegalArgumentException(message);
            }
        }
    }

    /** Get HTTP Test Case by name. */

    public HTTPTestCase getTestCase(String name) {
        Enumeration cases = elements();
        HTTPTestCase test_case;
        while (cases.hasMoreElements()) {
            // Every element is cast to HTTPTestCase, so any other element type makes this throw
            // ClassCastException. The first case whose name equals the given one wins, and null is
            // returned when none does.
            test_case = (HTTPTestCase) cases.nextElement();
            if(test_case.getName().compareTo(name) == 0) {
                return test_case;
            }
        }
        return null;
    }

    /** Adjusts the field indices of the FormFilters of POST transactions
     * so that they account for the file upload fields. */

    public void upgrade31() {
        TestCaseEnumerationAdapter enumerator =
            new TestCaseEnumerationAdapter() {
                @Override
                public void transaction(HttpTransaction txn,int number) {
                    // Only POST transactions with at least one filter are changed; all others
                    // return untouched.
                    if (txn.getRequest().getRequestLine().getMethod() != HttpRequestMethod.POST) {
                        return;
                    }
                    HttpFilterList filters = txn.getFilters();
                    if (filters.size() == 0) {
                        return;
                    }
                    BodyFieldMap map = BodyFieldMap.getMap(txn.getRequest());
                    // build a list of the indices of all upload fields
                    List<Integer> uploads = new LinkedList<Integer>();
                    // Indices are collected in iterator order, so the uploads list is ascending.
                    // The shifting loop below relies on this to stop at the first upload beyond
                    // the field.
                    for (
                        ListIterator<Field> i = map.getFieldIterator();
                        i.hasNext();
                        ) {

                        Field field =  i.next();
                        if (field instanceof FileUploadField) {
                            uploads.add(i.previousIndex());
                        }
                    }
                    if (uploads.isEmpty()) {
                        return;
                    }
                    // shift each form filter's field index past the uploads before it
                    for (int f=filters.size()-1;f>=0;f--) {
                        if (filters.getFilter(f) instanceof FormFilter) {
                            FormFilter filter = (FormFilter) filters.getFilter(f);
                            int field = filter.getFieldIndex();
                            // A negative field index is left as is. The loop compares each upload
                            // index against the already shifted field, so an upload passed over by
                            // earlier shifts is counted too. With uploads at 1 and 3 and a field
                            // index of 2, upload 1 raises it to 3, upload 3 then raises it to 4,
                            // and the stored index is 4.
                            if (field >= 0) {
                                Iterator<Integer> uplds = uploads.iterator();
                                while (uplds.hasNext() && uplds.next() <= field) {
                                    field++;
                                }
                                filter.setFieldIndex(field);
                            }
                        }
                    }
                }
            };
        TestCaseEnumerator tce = new TestCaseEnumerator(this,enumerator);
        tce.enumerate();
    }

    /** Converts the old results of all replays to the current result format. */

    public void upgrade34() {
        TestCaseEnumerationAdapter enumerator = new TestCaseEnumerationAdapter() {
                @Override
                public void transaction(HttpTransaction txn,int number) {
                    ;
                }

                @Override
                public void testCase(HTTPTestCase testcase,int number) {
                    // Replays without old results are skipped; the rest get the result returned by
                    // LoadtestResultUpgrader.convert.
                    for (int i=0;i<testcase.getNumberReplays();i++) {
                        HTTPTestCaseReplay replay = testcase.getReplay(i);
                        ProfileTest old_result = replay.getOldResults();
                        if (old_result != null) {
                            replay.setResult(LoadtestResultUpgrader.convert(old_result));
                        }
                    }
                }
            };
        new TestCaseEnumerator(this,enumerator).enumerate();
    }
}

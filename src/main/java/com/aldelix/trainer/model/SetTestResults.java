/*
 * Holds the ProfileTest results of a load profile, created either empty or from a generic Set
 * whose elements must all be ProfileTest. Results can be looked up by name.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;

import java.util.Enumeration;

/** A Load Profile-level collection of Results. */

public class SetTestResults extends Set {

    static final long serialVersionUID = -2183559708871186382L;

    public SetTestResults() {
        super();
    }

    /** Copies the results of the given set.  Any other element
     * causes an IllegalArgumentException. */

    public SetTestResults(Set result_list) {
        super();
        // Copying stops with a logged IllegalArgumentException at the first element that is not a
        // ProfileTest.
        Enumeration results = result_list.elements();
        while (results.hasMoreElements()) {
            Object o = results.nextElement();
            if (o instanceof ProfileTest) {
                addElement(o);
            }
            else {
                String message = "SetTestResults(Set) - unexpected element when importing 2.3(and earlier) file - expected a ProfileTest, found a " +
                    o.getClass().getName();
                Debug.log.out(message);
                throw new IllegalArgumentException(message);
            }
        }
    }

    /** Returns test result named 'name' */

    public ProfileTest getResult(String name) {
        Enumeration results = elements();
        while (results.hasMoreElements()) {
            // Each element is cast to ProfileTest. The first result whose name equals the given
            // one is returned, and null when none matches.
            ProfileTest result = (ProfileTest)results.nextElement();
            if(result.getName().equals(name)) {
                return result;
            }
        }
        return null;
    }
}

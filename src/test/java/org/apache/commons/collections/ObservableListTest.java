package org.apache.commons.collections;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The repository manager keeps the open repositories in an observable list, and the navigator
 * redraws from its events: each event must come after the change, with the right index.
 */
public class ObservableListTest
{
    @Test
    public void observersSeeEachChangeAlreadyMadeWithItsIndex()
    {
        final List<String> backing = new ArrayList<String>();
        final ObservableList list = new ObservableList(backing);
        final List<String> events = new ArrayList<String>();
        list.addObserver(new ListObserver() {
            public void elementsAdded(List l, int start, int count) { events.add("added " + start + "+" + count + " " + l); }
            public void elementRemoved(List l, Object elem, int index) { events.add("removed " + elem + "@" + index + " " + l); }
            public void elementsRemoved(List l) { events.add("cleared " + l); }
            public void elementsRemoved(List l, Collection c) { events.add("removed " + c); }
            public void elementsRetained(List l, Collection c) { events.add("retained " + c); }
            public void elementReplaced(List l, int index) { events.add("replaced @" + index + " " + l); }
            public void error(List l, String msg, int code) { events.add("error " + code); }
        });

        list.add("a.wpt");
        list.add("b.wpt");
        assertEquals("a.wpt", list.set(0, "c.wpt"));
        list.remove("b.wpt");
        assertEquals(1, list.size());
        assertEquals(Arrays.asList("c.wpt"), backing);
        assertEquals(Arrays.asList(
            "added 0+1 [a.wpt]",
            "added 1+1 [a.wpt, b.wpt]",
            "replaced @0 [c.wpt, b.wpt]",
            "removed b.wpt@1 [c.wpt]"), events);
    }
}

package com.dalvinia.util.usage;

import java.util.ArrayList;
import java.util.HashMap;

public class TaggedEventMap extends EventMap {

    private ArrayList _tags = new ArrayList();

    public TaggedEventMap(long periodLength, long startTime, int periods) {
        super(periodLength, startTime, periods);
    }

    /**
     * Returns the tag map for the period holding when, growing the list with empty maps up to that
     * index. Returns null when getEventIndex gives -1.
     */
    public java.util.HashMap getEventTags(long when) {
        // determine the event index
        int ei = getEventIndex(when);
        if (ei == -1)
            return null;

        // get the specified hashmap
        HashMap hm;
        try {
            hm = (HashMap)_tags.get(ei);
        }
        catch (IndexOutOfBoundsException ioobe) {
            hm = null;
        }
        
        if (hm != null)
            return hm;

        // if we don't have one for the current period,
        // create a new one and return it
        for (int i=_tags.size(); i<=ei; i++)
            _tags.add(i, new HashMap());
        // Slot ei already holds an empty map from the loop. It is replaced, and the caller gets
        // the map that stays in the list.
        hm = new HashMap();
        _tags.set(ei, hm);
        return hm;
    }

}

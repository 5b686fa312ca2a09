/*
 * Removes all think time: both the think time and the average are 0 whatever time was recorded.
 * Every instance compares equal to every other, so lists and default checks treat any two as the
 * same entry.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

public class NoTTG extends ThinkTimeGenerator {

	/**
	 * Serial version id.
	 */
	static final long serialVersionUID = 8178938439717840691L;

	@Override
	public long getThinkTime(long page_think_time) {
		return 0;
	}

	@Override
	public long getAverageThinkTime(long page_think_time) {
		return 0;
	}

    /**
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return TextFactory.getText("None");
    }

    @Override
	public boolean equals(Object obj) {
		if (obj instanceof NoTTG) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
	    // System.identityHashCode(null) yields 0, so every instance shares one hash, matching
	    // equals; each call also writes a log entry.
	    Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
	    return System.identityHashCode(null);
	}

}

package com.aldelix.trainer.model.replay;

import com.aldelix.util.TextFactory;

/**
 * This is a "think time" generator that uses the user's
 * recorded page "think time" as the "think time" value
 * used during test replay.
 * <p>
 * There is no random element used when generating think
 * time values.
 */
public class RecordedTTG extends ThinkTimeGenerator {

    /**
     * Serialization version identifier.
     */
    private static final long serialVersionUID = -7322896148618880600L;

	/**
	 * Returns the recorded value unchanged, so replay uses exactly the recorded think time.
	 */
	public long getThinkTime(long page_think_time) {
		return page_think_time;
	}

	@Override
	public long getAverageThinkTime(long page_think_time) {
		return page_think_time;
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return TextFactory.getText("Recorded");
	}
	
	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
        // Every RecordedTTG equals every other, since the class holds no state.
        if(obj instanceof RecordedTTG) {
            return true;
        }
        return false;
    }
	
	/**
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // A class-based value, consistent with equals treating all instances alike.
        return getClass().hashCode() + 1;
    }

}

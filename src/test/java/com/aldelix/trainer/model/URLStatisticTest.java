package com.aldelix.trainer.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Merging two URL statistics.
 */
public class URLStatisticTest {

    @Test
    public void mergedAveragesAreWeightedByEachSidesRepeats() {
        // 1 repeat averaging 100/200 ms merged with 3 repeats averaging 300/600 ms
        URLStatistic merged = new URLStatistic(0, 0, 1, 1, 100, 100, 100, 200, 200, 200, 10, 1, 0);
        merged.merge(new URLStatistic(0, 0, 3, 3, 300, 300, 300, 600, 600, 600, 30, 1, 0));
        assertEquals(4, merged.getRepeats());
        assertEquals(250, merged.getAverageTTFB());
        assertEquals(500, merged.getAverageDuration());
    }
}

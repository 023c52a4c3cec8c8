/*
 * Checks which timed sightings a tracker with a 1000 ms gap reports as a new entry.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PersonEventTrackerTest {
    @Test
    public void onlyASightingAfterTheGapCountsAsANewEntry() {
        PersonEventTracker tracker = new PersonEventTracker(1_000L);
        assertFalse(tracker.update(false, 0L));
        assertTrue(tracker.update(true, 100L));
        assertFalse(tracker.update(true, 600L));
        // 1500 is 1400 ms after the entry at 100 but only 900 after the sighting at 600, so it is
        // no new entry.
        assertFalse(tracker.update(true, 1_500L));
        assertFalse(tracker.update(false, 2_600L));
        assertTrue(tracker.update(true, 2_700L));
        assertFalse(tracker.update(true, 3_699L));
    }
}

/*
 * Checks which inventory schema versions can be read, and how stored confidence decays under a
 * half-life with clamping at both ends.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** InventorySchema.canRead and InventoryConfidenceDecay.effective, the library calls. */
public class InventoryRulesTest {
    private static final long DAY = 24L * 60L * 60L * 1000L;

    @Test
    public void readableVersionsRunFromTwoToFour() {
        // Both ends of the readable range are inclusive.
        assertFalse(InventorySchema.canRead(1));
        assertTrue(InventorySchema.canRead(2));
        assertTrue(InventorySchema.canRead(4));
        assertFalse(InventorySchema.canRead(5));
    }

    @Test
    public void confidenceHalvesEachHalfLifeAndIsClamped() {
        // Fourteen days elapse and 0.8 becomes 0.2, two halvings, which fits a default half-life
        // of 7 days.
        assertEquals(0.2f, InventoryConfidenceDecay.effective(0.8f, DAY, 15 * DAY), 1e-6f);
        // An explicit half-life of 3 days, over 3 elapsed days, halves the value once.
        assertEquals(0.4f, InventoryConfidenceDecay.effective(0.8f, DAY, DAY + 3 * DAY, 3 * DAY), 1e-6f);
        // A zero timestamp gives no decay. Fifteen days would take even 1 below 1, yet the
        // expected value is the clamped input.
        assertEquals(1f, InventoryConfidenceDecay.effective(1.5f, 0L, 15 * DAY), 0f);
        // A time earlier than the stored timestamp leaves confidence unchanged, and so does a zero
        // half-life.
        assertEquals(0.8f, InventoryConfidenceDecay.effective(0.8f, 15 * DAY, DAY), 0f);
        assertEquals(0.8f, InventoryConfidenceDecay.effective(0.8f, DAY, 15 * DAY, 0L), 0f);
        // A negative input clamps to 0.
        assertEquals(0f, InventoryConfidenceDecay.effective(-0.3f, DAY, 15 * DAY), 0f);
    }
}

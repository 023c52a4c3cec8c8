/*
 * Records feedback, frames and an alert through one VisionMetrics, then reads the summary from a
 * second instance over the same preferences.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisionMetricsTest {
    @Test
    public void accuracyCountsReviewedActionsAndUnknownNamesCountAsIncorrect() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("metrics", Context.MODE_PRIVATE);
        VisionMetrics metrics = new VisionMetrics(preferences);
        // Six correct of the ten reviews below gives 60.0%.
        for (int i = 0; i < 6; i++) metrics.recordFeedback("correct");
        metrics.recordFeedback("incorrect");
        // Not a known name, yet counted with incorrect, for Salah: 2.
        metrics.recordFeedback("salah ketik");
        metrics.recordFeedback("corrected");
        metrics.recordFeedback("corrected");
        metrics.recordFeedback("unknown");
        metrics.recordFeedback("missed_manual");
        metrics.recordFrame(100L, 3);
        // Negatives are counted as zero: 3 boxed objects and (100 + 0) / 2 = 50 ms; taken as given
        // they would give 1 and 25 ms.
        metrics.recordFrame(-50L, -2);
        metrics.recordAlert();
        // A new instance reads what the first one kept.
        assertEquals("Frame dianalisis: 2\nObjek terkotak: 3\nRata-rata proses: 50 ms\n"
                + "Review pengguna: 10\nBenar tanpa koreksi: 60.0%\nSalah: 2\nLabel diperbaiki: 2\n"
                + "Tidak tahu: 1\nObjek terlewat: 1\nAlert/event: 1\nDataset: 7 baris, 1 gambar",
                new VisionMetrics(preferences).summary(7, 1));
    }
}

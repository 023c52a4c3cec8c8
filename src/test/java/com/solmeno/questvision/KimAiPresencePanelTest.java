/*
 * Drives the chat panel on a plain activity. Before enrollment the send button stays disabled, and
 * a quick question gets only an enrollment prompt. Once enrolled against a scripted server,
 * repeated questions show how much history is sent and how the transcript is trimmed.
 */
package com.solmeno.questvision;

import static com.solmeno.questvision.MlKitEngineActivityTest.button;
import static com.solmeno.questvision.QuestHost.find;
import static com.solmeno.questvision.MlKitEngineActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KimAiPresencePanelTest {
    private static String transcript(View panel) {
        // The transcript is the TextView child of the panel's first ScrollView.
        return ((TextView) find(panel, ScrollView.class, null).getChildAt(0)).getText().toString();
    }

    @Test
    public void sendIsRefusedUntilTheDeviceIsEnrolled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View panel = new KimAiPresencePanel(activity, null).view();
        assertFalse(button(panel, "Kirim").isEnabled());
        // The quick-question button still reacts, but writes only the enrollment prompt.
        button(panel, "Ini apa?").performClick();
        assertEquals("KIM: Hubungkan perangkat melalui menu Database KIM dahulu.", transcript(panel));
    }

    @Test
    public void historyKeepsEightTurnsAndShowsTheLastFour() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (AuthenticatedKimAiTransportTest.ScriptedServer server = new AuthenticatedKimAiTransportTest.ScriptedServer()) {
            server.enroll(activity);
            // The expected replies show {history} filled with the number of turns each request
            // carried.
            server.body = "{\"reply\":\"riwayat {history}\"}";
            View panel = new KimAiPresencePanel(activity, () -> null).view();
            for (int i = 1; i <= 5; i++) {
                find(panel, EditText.class, null).setText("tanya " + i);
                button(panel, "Kirim").performClick();
                // Waiting for the thinking marker to clear before the next question keeps requests
                // and replies in order.
                waitFor(() -> !transcript(panel).endsWith("berpikir…"));
            }
            // Sent: 1, 3, 5, 7 turns, then 9 cut to 8.
            assertEquals("Anda: tanya 4\nKIM: riwayat 7\nAnda: tanya 5\nKIM: riwayat 8", transcript(panel));
        }
    }
}

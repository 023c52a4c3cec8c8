package com.solmeno.questvision;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/** Local diagnostic log: one JSON line per event in app-private storage, never uploaded. */
final class VisionDiagnostics {
    private VisionDiagnostics() {}

    /**
     * Synchronized on the class so events from different threads never interleave within the
     * shared file.
     */
    static synchronized void recordEvent(Context context, String event, String detail) {
        // Append mode keeps earlier lines; the file is created by the first event.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "vision_diagnostics.jsonl"), true)) {
            JSONObject row = new JSONObject();
            row.put("time_ms", System.currentTimeMillis());
            row.put("event", event);
            // A null detail becomes "" so every row has the same keys.
            row.put("detail", detail == null ? "" : detail);
            writer.write(row.toString());
            writer.write('\n');
        } catch (Exception ignored) {
            // Diagnostics must never break the caller; a lost log line is acceptable.
        }
    }
}

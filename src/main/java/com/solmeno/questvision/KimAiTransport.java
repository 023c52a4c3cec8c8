/*
 * Contract for sending a prompt, a JSON snapshot and history to KIM AI, with the answer delivered
 * asynchronously through Callback.
 */
package com.solmeno.questvision;

import org.json.JSONArray;
import org.json.JSONObject;

/** Transport for optional KIM AI insight. */
interface KimAiTransport {
    interface Callback {
        void onReply(String answer);
        void onError(String reason);
    }

    boolean isConfigured();

    String statusLabel();

    void send(String prompt, JSONObject snapshot, JSONArray history,
              Callback callback);

    void close();
}

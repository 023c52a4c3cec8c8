/*
 * Builds a floating chat card that lets the user ask a remote assistant about what the camera view
 * shows, by typing, by tapping a preset question or by speaking. Each question goes to a
 * KimAiTransport together with a context JSON from the ContextProvider and the last few turns of
 * history; the reply is added to that history, shown in the transcript and, in audio mode, read
 * aloud with TextToSpeech. Android speech recognition delivers its results back into this class
 * through the RecognitionListener callbacks and fills the input box. The card can be dragged,
 * resized, collapsed, faded and given a larger font, and each of these settings is stored in
 * SharedPreferences, with placement and collapse state kept separately for portrait and landscape.
 * The host adds view() to a ViewGroup, passes the microphone permission result to
 * onMicrophonePermissionResult, and calls close() to release the recognizer, the speech engine and
 * the transport.
 */
package com.solmeno.questvision;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements RecognitionListener so that a SpeechRecognizer created in startListening reports its
 * partial results, final results and errors straight to this panel.
 */
final class KimAiPresencePanel implements RecognitionListener {
    /**
     * Supplies the scene context sent with every question; send() replaces both a null provider
     * and a RuntimeException from it with an empty JSONObject.
     */
    interface ContextProvider {
        JSONObject currentContext();
    }

    /**
     * Notified after the user switches between audio and text mode, with the new value of
     * speakerEnabled.
     */
    interface AudioModeListener {
        void onAudioModeChanged(boolean enabled);
    }

    /**
     * Request code passed to requestPermissions in toggleListening; package-visible so the
     * permission result can be matched to this panel.
     */
    static final int MICROPHONE_PERMISSION_REQUEST = 1844;
    private static final String PREFS = "kim_ai_presence";
    /**
     * Upper bound on stored turns; once exceeded, addHistory drops the oldest entries, and those
     * turns are no longer sent to the transport.
     */
    private static final int MAX_HISTORY = 8;

    private final Activity activity;
    private final KimAiTransport transport;
    private final ContextProvider contextProvider;
    private final AudioModeListener audioModeListener;
    private final SharedPreferences preferences;
    private final LinearLayout card;
    private final LinearLayout body;
    private final TextView status;
    private final TextView contextHint;
    private final TextView transcript;
    private final ScrollView transcriptScroll;
    private final EditText input;
    private final Button micButton;
    private final Button sendButton;
    private final Button speakerButton;
    /**
     * Conversation turns as JSON objects with "role" and "content", oldest first; it feeds both
     * the request history and the transcript.
     */
    private final ArrayDeque<JSONObject> history = new ArrayDeque<>();
    /**
     * Held as a field so the opacity slider can recolour the card's fill in place without
     * rebuilding the border and corner radius.
     */
    private final GradientDrawable background = new GradientDrawable();
    /**
     * Makes sure restorePlacement runs only once, on the first layout after the card has a parent
     * with a nonzero width.
     */
    private boolean placementRestored;
    private boolean speakerEnabled;
    /**
     * Index into the sizes in transcriptFontSize, kept between 0 and 3.
     */
    private int fontScaleIndex;
    /**
     * Set by close(); the transport and speech callbacks check it and return early so they don't
     * update views after the panel has been torn down.
     */
    private boolean closed;
    private SpeechRecognizer recognizer;
    private TextToSpeech tts;
    /**
     * Becomes true only inside the TextToSpeech init callback, once the Indonesian locale has been
     * accepted, so speak() is silent until then.
     */
    private boolean ttsReady;
    private boolean listening;
    /**
     * Drag and resize gestures both record the raw finger position at ACTION_DOWN here; each
     * movement is measured relative to this point.
     */
    private float gestureDownX;
    private float gestureDownY;
    private float cardStartX;
    private float cardStartY;
    private int resizeStartWidth;
    /**
     * True while a finger is down on the transcript, so renderConversation does not jump the
     * scroll position while the user is reading.
     */
    private boolean transcriptHeld;

    KimAiPresencePanel(Activity activity, ContextProvider contextProvider) {
        this(activity, contextProvider, null);
    }

    KimAiPresencePanel(Activity activity, ContextProvider contextProvider, AudioModeListener audioModeListener) {
        this.activity = activity;
        this.contextProvider = contextProvider;
        this.audioModeListener = audioModeListener;
        this.transport = KimAiTransportFactory.create(activity);
        this.preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Audio mode is on by default when no value has been stored yet.
        speakerEnabled = preferences.getBoolean("speaker_enabled", true);

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(9), dp(7), dp(9), dp(8));
        // The fill alpha comes from the saved opacity percentage; the border and corner radius
        // stay the same for every opacity.
        background.setColor(Color.argb(savedOpacity(), 5, 12, 18));
        background.setStroke(dp(1), Color.rgb(72, 229, 194));
        background.setCornerRadius(dp(12));
        card.setBackground(background);
        card.setElevation(dp(8));

        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("KIM AI", 13, Color.rgb(72, 229, 194), true);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(32), 1f));

        status = label("", 10, Color.rgb(190, 205, 220), false);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        header.addView(status, new LinearLayout.LayoutParams(0, dp(32), 1.25f));

        Button collapse = compactButton("–");
        collapse.setContentDescription("Ciutkan panel KIM AI");
        // Toggling hides only the body; the header with its title, status, collapse and resize
        // controls stays visible so the card can still be moved and reopened.
        collapse.setOnClickListener(v -> {
            boolean show = body.getVisibility() != View.VISIBLE;
            body.setVisibility(show ? View.VISIBLE : View.GONE);
            collapse.setText(show ? "–" : "+");
            collapse.setContentDescription(show ? "Ciutkan panel KIM AI" : "Buka panel KIM AI");
            // The state is saved under the current orientation's key, so collapsing in landscape
            // leaves the portrait setting as it was.
            preferences.edit().putBoolean("expanded_" + orientationKey(), show).apply();
        });
        header.addView(collapse, new LinearLayout.LayoutParams(dp(38), dp(32)));
        Button resize = compactButton("↘");
        resize.setContentDescription("Geser untuk mengubah lebar panel KIM AI");
        // The resize handle has its own touch listener, so a drag that starts on it changes the
        // width rather than moving the card.
        resize.setOnTouchListener((v, event) -> resizePanel(event));
        header.addView(resize, new LinearLayout.LayoutParams(dp(38), dp(32)));
        card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
        // The whole header is the drag area; movePanel consumes the events, so the header has to
        // be grabbed to move the card.
        header.setOnTouchListener((v, event) -> movePanel(event));

        // If nothing is stored, the body starts open in portrait and closed in landscape.
        boolean defaultExpanded = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        boolean expanded = preferences.getBoolean("expanded_" + orientationKey(), defaultExpanded);
        body.setVisibility(expanded ? View.VISIBLE : View.GONE);
        collapse.setText(expanded ? "–" : "+");

        contextHint = label("Mata aktif • belum ada objek dipilih", 10, Color.rgb(255, 210, 112), false);
        contextHint.setMaxLines(1);
        body.addView(contextHint, matchWrap());

        // The stored index is clamped to 0..3 before use, so an out-of-range preference can't push
        // transcriptFontSize outside its array; the default of 1 gives 12 sp.
        fontScaleIndex = Math.max(0, Math.min(3, preferences.getInt("font_scale_index", 1)));
        transcript = label("KIM: Saya siap. Tap objek lalu tanyakan sesuatu.", transcriptFontSize(), Color.WHITE, false);
        transcript.setPadding(0, dp(4), 0, dp(4));
        transcriptScroll = new ScrollView(activity);
        transcriptScroll.setFillViewport(false);
        // Returns false so that the ScrollView still receives the touch and scrolls; the listener
        // only tracks whether a finger is down.
        transcriptScroll.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) transcriptHeld = true;
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                transcriptHeld = false;
            }
            return false;
        });
        transcriptScroll.addView(transcript,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(transcriptScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(78)));

        LinearLayout quickQuestions = new LinearLayout(activity);
        addQuickQuestion(quickQuestions, "Ini apa?", "Ini objek apa?");
        addQuickQuestion(quickQuestions, "Bahannya?", "Objek ini kemungkinan terbuat dari apa?");
        addQuickQuestion(quickQuestions, "Berubah?", "Apa yang berubah dari pengamatan sebelumnya?");
        body.addView(quickQuestions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));

        LinearLayout composer = new LinearLayout(activity);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.rgb(145, 160, 176));
        input.setHint("Tanya KIM tentang yang terlihat…");
        input.setTextSize(12f);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Only the IME send action is handled, so other editor actions keep their default
        // behaviour.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                send();
                return true;
            }
            return false;
        });
        composer.addView(input, new LinearLayout.LayoutParams(0, dp(44), 1f));

        micButton = compactButton("Mic");
        micButton.setContentDescription("Bicara ke KIM AI");
        micButton.setOnClickListener(v -> toggleListening());
        composer.addView(micButton, new LinearLayout.LayoutParams(dp(54), dp(40)));

        sendButton = compactButton("Kirim");
        sendButton.setOnClickListener(v -> send());
        composer.addView(sendButton, new LinearLayout.LayoutParams(dp(62), dp(40)));
        body.addView(composer, matchWrap());

        LinearLayout settings = new LinearLayout(activity);
        settings.setGravity(Gravity.CENTER_VERTICAL);
        TextView opacityLabel = label("Opacity", 10, Color.rgb(180, 194, 212), false);
        settings.addView(opacityLabel, new LinearLayout.LayoutParams(dp(52), dp(32)));
        // The slider covers 0..60 and is shifted by 35, giving a range of 35..95 percent opacity.
        SeekBar opacity = new SeekBar(activity);
        opacity.setMax(60);
        // Converts the stored percentage back to a slider position, for example the default 78
        // percent gives progress 43.
        opacity.setProgress(Math.max(0, Math.min(60, savedOpacityPercent() - 35)));
        opacity.setContentDescription("Atur transparansi panel KIM AI");
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int alphaPercent = progress + 35;
                // Percent is scaled to a 0..255 alpha, for example progress 43 gives 78 percent
                // and round(78 × 2.55) = 199.
                background.setColor(Color.argb(Math.round(alphaPercent * 2.55f), 5, 12, 18));
                // Only user drags are stored; the setProgress call made during setup also fires
                // this listener, and that call only recolours the card.
                if (fromUser) preferences.edit().putInt("opacity_percent", alphaPercent).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        settings.addView(opacity, new LinearLayout.LayoutParams(0, dp(32), 1f));

        speakerButton = compactButton(speakerEnabled ? "Mode Audio" : "Mode Teks");
        speakerButton.setContentDescription("Pilih apakah jawaban KIM dibacakan atau hanya ditampilkan sebagai teks");
        speakerButton.setOnClickListener(v -> {
            speakerEnabled = !speakerEnabled;
            preferences.edit().putBoolean("speaker_enabled", speakerEnabled).apply();
            speakerButton.setText(speakerEnabled ? "Mode Audio" : "Mode Teks");
            // Turning audio on starts the speech engine lazily, while turning it off only stops
            // the current utterance and keeps the engine alive for later.
            if (speakerEnabled) initTts();
            else if (tts != null) tts.stop();
            if (audioModeListener != null) audioModeListener.onAudioModeChanged(speakerEnabled);
            // Refreshed so that the AUDIO or TEKS suffix in the status text follows the new mode.
            refreshConnectionStatus();
        });
        settings.addView(speakerButton, new LinearLayout.LayoutParams(dp(94), dp(34)));

        Button fontButton = compactButton("Aa");
        fontButton.setContentDescription("Ubah ukuran tulisan KIM AI");
        fontButton.setOnClickListener(v -> cycleFontSize());
        settings.addView(fontButton, new LinearLayout.LayoutParams(dp(42), dp(34)));
        body.addView(settings, matchWrap());

        card.addView(body, matchWrap());
        // Sets the initial status text and enables or disables Send depending on whether the
        // transport is configured.
        refreshConnectionStatus();
        if (speakerEnabled) initTts();
        // Placement needs the parent's size, which is not known at construction time, so it is
        // restored on the first layout pass where the parent has a nonzero width.
        card.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!placementRestored && card.getParent() instanceof ViewGroup
                    && ((ViewGroup) card.getParent()).getWidth() > 0) {
                placementRestored = true;
                restorePlacement();
            }
        });
    }

    View view() { return card; }

    /**
     * A null item resets the hint to its no-selection text; otherwise the score is shown as a
     * whole percentage, for example 0.873 becomes "87%", formatted with Locale.US.
     */
    void updateObjectHint(DetectionItem item) {
        if (item == null) {
            contextHint.setText("Mata aktif • belum ada objek dipilih");
        } else {
            contextHint.setText("Mata aktif • " + LabelTranslator.translate(item.rawLabel)
                    + " " + String.format(Locale.US, "%.0f%%", item.score * 100f));
        }
    }

    /**
     * A null or blank summary falls back to a fixed nothing-visible text.
     */
    void updateSceneHint(String viewSummary) {
        contextHint.setText(viewSummary == null || viewSummary.trim().isEmpty()
                ? "Mata aktif • belum ada objek terlihat"
                : "Mata aktif • " + viewSummary);
    }

    /**
     * Besides the status text, this is where Send gets enabled or disabled based on whether the
     * transport is configured.
     */
    void refreshConnectionStatus() {
        String modeSuffix = speakerEnabled ? " • AUDIO" : " • TEKS";
        if (transport.isConfigured()) {
            status.setText("TERHUBUNG" + modeSuffix);
            status.setTextColor(Color.rgb(92, 230, 159));
            sendButton.setEnabled(true);
        } else {
            status.setText(transport.statusLabel() + modeSuffix);
            status.setTextColor(Color.rgb(255, 196, 92));
            sendButton.setEnabled(false);
        }
    }

    boolean isAudioEnabled() { return speakerEnabled; }

    /**
     * When permission is denied, only a notice is added to the conversation; typed chat is not
     * affected.
     */
    void onMicrophonePermissionResult(boolean granted) {
        if (granted) startListening();
        else showKimMessage("Izin mikrofon ditolak. Chat ketik tetap bisa dipakai.");
    }

    /**
     * Setting closed first means transport or speech callbacks that arrive during or after
     * teardown are ignored.
     */
    void close() {
        closed = true;
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        transport.close();
    }

    private void send() {
        String message = input.getText().toString().trim();
        if (message.isEmpty()) return;
        // The keyboard's send action and the quick questions come here too, so a disabled Send
        // button on a configured transport means a reply is still pending.
        if (!sendButton.isEnabled() && transport.isConfigured()) return;
        // With no configured transport, the typed message stays in the input and only a notice is
        // added to the transcript.
        if (!transport.isConfigured()) {
            showKimMessage("Hubungkan perangkat melalui menu Database KIM dahulu.");
            refreshConnectionStatus();
            return;
        }
        // The user's turn is added before the request is sent, so historyJson() already ends with
        // the question being asked.
        input.setText("");
        addHistory("user", message);
        renderConversation("KIM sedang berpikir…");
        sendButton.setEnabled(false);
        // The mic is disabled too, so no recognition result can overwrite the input while a reply
        // is pending.
        micButton.setEnabled(false);
        JSONObject context;
        try {
            context = contextProvider == null ? new JSONObject() : contextProvider.currentContext();
        } catch (RuntimeException ignored) {
            context = new JSONObject();
        }
        transport.send(message, context, historyJson(), new KimAiTransport.Callback() {
            @Override public void onReply(String reply) {
                if (closed) return;
                // The reply becomes part of the history and is sent as context with the next
                // question.
                addHistory("assistant", reply);
                renderConversation(null);
                sendButton.setEnabled(true);
                micButton.setEnabled(true);
                if (speakerEnabled) speak(reply);
            }
            @Override public void onError(String message) {
                if (closed) return;
                showKimMessage(message);
                // After an error, Send is re-enabled only if the transport still reports that it
                // is configured.
                sendButton.setEnabled(transport.isConfigured());
                micButton.setEnabled(true);
                refreshConnectionStatus();
            }
        });
    }

    private void toggleListening() {
        // A second tap while listening only asks the recognizer to stop; the final text still
        // comes through onResults, which resets the mic button.
        if (listening) {
            if (recognizer != null) recognizer.stopListening();
            return;
        }
        // Without the RECORD_AUDIO permission, the request is sent and listening starts later,
        // from onMicrophonePermissionResult, once the user grants it.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MICROPHONE_PERMISSION_REQUEST);
            return;
        }
        startListening();
    }

    private void startListening() {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            showKimMessage("Pengenalan suara Android tidak tersedia; gunakan chat ketik.");
            return;
        }
        // The recognizer is created once and reused for each listening session, with this panel as
        // its listener, until close() destroys it.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID");
        // Partial results let onPartialResults show the text in the input while the user is still
        // speaking; of up to three candidates, only the first is used.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        listening = true;
        micButton.setText("Stop");
        renderConversation("KIM sedang mendengarkan…");
        recognizer.startListening(intent);
    }

    private void initTts() {
        // Returns early when an engine already exists or the panel is closed, so repeated calls
        // from speak() and the audio toggle create no second engine.
        if (tts != null || closed) return;
        tts = new TextToSpeech(activity, statusCode -> {
            // The tts null check covers a close() that ran before initialization finished; an
            // unavailable Indonesian voice leaves ttsReady false, so speech stays off.
            if (statusCode == TextToSpeech.SUCCESS && tts != null) {
                int result = tts.setLanguage(new Locale("id", "ID"));
                ttsReady = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
            }
        });
    }

    private void speak(String text) {
        // Called first so that turning on audio mode after startup still gets an engine, though
        // that first reply is skipped until the init callback sets ttsReady.
        initTts();
        if (!ttsReady || tts == null) return;
        // Long replies are cut to 900 characters before speaking; QUEUE_FLUSH replaces any answer
        // still being read.
        String clipped = text.length() > 900 ? text.substring(0, 900) : text;
        tts.speak(clipped, TextToSpeech.QUEUE_FLUSH, null, "kim-ai-reply");
    }

    private void addHistory(String role, String content) {
        JSONObject item = new JSONObject();
        try {
            item.put("role", role);
            // Each turn is cut to 2000 characters, which keeps the request history bounded at
            // eight turns of at most that size.
            item.put("content", content.length() > 2000 ? content.substring(0, 2000) : content);
        } catch (Exception ignored) { }
        history.addLast(item);
        while (history.size() > MAX_HISTORY) history.removeFirst();
    }

    private JSONArray historyJson() {
        JSONArray result = new JSONArray();
        for (JSONObject item : history) result.put(item);
        return result;
    }

    /**
     * Local notices such as errors are stored as assistant turns, so they also show in the
     * transcript and are sent with the history in later requests.
     */
    private void showKimMessage(String message) {
        addHistory("assistant", message);
        renderConversation(null);
    }

    private void renderConversation(String pendingReply) {
        StringBuilder value = new StringBuilder();
        // Only the last four history entries are shown, for example with eight stored entries the
        // loop skips indexes 0 to 3.
        int firstToShow = Math.max(0, history.size() - 4);
        int index = 0;
        for (JSONObject item : history) {
            if (index++ < firstToShow) continue;
            String role = item.optString("role", "assistant");
            String content = item.optString("content", "").trim();
            // Entries with blank content are skipped, so they take no line in the transcript.
            if (content.isEmpty()) continue;
            if (value.length() > 0) value.append('\n');
            value.append("user".equals(role) ? "Anda: " : "KIM: ").append(content);
        }
        // The pending text, such as a thinking or listening notice, goes after the history with no
        // speaker prefix and is not stored, so the next render removes it.
        if (pendingReply != null && !pendingReply.trim().isEmpty()) {
            if (value.length() > 0) value.append('\n');
            value.append(pendingReply);
        }
        // When there is nothing to show, the greeting is displayed instead.
        transcript.setText(value.length() == 0
                ? "KIM: Saya siap. Tap objek lalu tanyakan sesuatu."
                : value.toString());
        // While the user is reading a longer answer, leave their reading position alone.
        if (!transcriptHeld) transcriptScroll.post(() -> transcriptScroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void addQuickQuestion(LinearLayout row, String caption, String prompt) {
        Button button = compactButton(caption);
        button.setOnClickListener(v -> {
            // The prompt goes through the input box and send(), so preset questions follow the
            // same checks as typed ones and are refused while a reply is pending.
            input.setText(prompt);
            input.setSelection(input.length());
            send();
        });
        row.addView(button, new LinearLayout.LayoutParams(0, dp(32), 1f));
    }

    /**
     * Raw screen coordinates are used because the header moves along with the finger, so
     * coordinates relative to the view would shift during the drag.
     */
    private boolean movePanel(MotionEvent event) {
        if (!(card.getParent() instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) card.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureDownX = event.getRawX();
                gestureDownY = event.getRawY();
                cardStartX = card.getX();
                cardStartY = card.getY();
                // Brought to front so that the card draws above sibling views while it is being
                // moved.
                card.bringToFront();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Both limits are at least zero, so when the card is larger than the parent it
                // sticks to the top-left corner instead of getting a negative range.
                float maxX = Math.max(0f, parent.getWidth() - card.getWidth());
                float maxY = Math.max(0f, parent.getHeight() - card.getHeight());
                card.setX(clamp(cardStartX + event.getRawX() - gestureDownX, 0f, maxX));
                card.setY(clamp(cardStartY + event.getRawY() - gestureDownY, 0f, maxY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The position is saved as fractions when the finger lifts or the gesture is
                // cancelled.
                savePlacement(parent);
                return true;
            default:
                return false;
        }
    }

    private boolean resizePanel(MotionEvent event) {
        if (!(card.getParent() instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) card.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureDownX = event.getRawX();
                resizeStartWidth = card.getWidth();
                card.bringToFront();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal movement changes the width; the height stays as the content sets
                // it.
                int width = Math.round(resizeStartWidth + event.getRawX() - gestureDownX);
                int minWidth = dp(250);
                // The width stays between 250dp and 620dp and within the parent minus 16dp, but
                // never below 250dp; for example at density 2 with a 600px parent the limits are
                // 500px and 568px.
                int maxWidth = Math.min(dp(620), Math.max(minWidth, parent.getWidth() - dp(16)));
                width = Math.max(minWidth, Math.min(width, maxWidth));
                ViewGroup.LayoutParams resizedParams = card.getLayoutParams();
                resizedParams.width = width;
                card.setLayoutParams(resizedParams);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The width is stored in dp, so it still fits after a density change, and
                // separately for each orientation.
                int widthDp = Math.round(card.getWidth() / activity.getResources().getDisplayMetrics().density);
                preferences.edit().putInt("width_dp_" + orientationKey(), widthDp).apply();
                // Resizing changes the card's maximum x and y offsets, so the position fractions
                // are saved again as well.
                savePlacement(parent);
                return true;
            default:
                return false;
        }
    }

    private void restorePlacement() {
        if (!(card.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) card.getParent();
        // Without a stored value the width is 370dp; a stored value is clamped to 250..620dp, then
        // capped at the parent width minus 16dp but not below 250dp.
        int savedDp = preferences.getInt("width_dp_" + orientationKey(), 370);
        int width = dp(Math.max(250, Math.min(620, savedDp)));
        ViewGroup.LayoutParams params = card.getLayoutParams();
        params.width = Math.min(width, Math.max(dp(250), parent.getWidth() - dp(16)));
        card.setLayoutParams(params);
        // Posted so that the position is computed after the new width has been laid out; otherwise
        // card.getWidth() would still be the old value.
        card.post(() -> {
            float xFraction = preferences.getFloat("x_fraction_" + orientationKey(), 0f);
            // Defaults of x 0 and y 1 place the card in the bottom-left corner the first time.
            float yFraction = preferences.getFloat("y_fraction_" + orientationKey(), 1f);
            float maxX = Math.max(0f, parent.getWidth() - card.getWidth());
            float maxY = Math.max(0f, parent.getHeight() - card.getHeight());
            card.setX(clamp(maxX * xFraction, 0f, maxX));
            card.setY(clamp(maxY * yFraction, 0f, maxY));
        });
    }

    /**
     * The position is stored as a fraction of the free space, so the card keeps a matching place
     * when the parent size changes; for example x 300 in a 1000px parent with a 400px card gives
     * 0.5.
     */
    private void savePlacement(ViewGroup parent) {
        // A minimum divisor of 1 avoids dividing by zero when the card fills the parent; the clamp
        // then keeps the fraction within 0..1.
        float maxX = Math.max(1f, parent.getWidth() - card.getWidth());
        float maxY = Math.max(1f, parent.getHeight() - card.getHeight());
        preferences.edit()
                .putFloat("x_fraction_" + orientationKey(), clamp(card.getX() / maxX, 0f, 1f))
                .putFloat("y_fraction_" + orientationKey(), clamp(card.getY() / maxY, 0f, 1f))
                .apply();
    }

    private void cycleFontSize() {
        // Cycles through 0, 1, 2, 3 and back to 0, which gives 10, 12, 15 and 19 sp.
        fontScaleIndex = (fontScaleIndex + 1) % 4;
        preferences.edit().putInt("font_scale_index", fontScaleIndex).apply();
        transcript.setTextSize(transcriptFontSize());
        // The input uses the same size as the transcript, although at construction it starts at a
        // fixed 12 sp until the first cycle.
        input.setTextSize(transcriptFontSize());
    }

    private int transcriptFontSize() {
        int[] sizes = {10, 12, 15, 19};
        return sizes[Math.max(0, Math.min(sizes.length - 1, fontScaleIndex))];
    }

    /**
     * This suffix keeps collapse state, width and position separate for portrait and landscape;
     * every other configuration counts as portrait.
     */
    private String orientationKey() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The stored percentage is clamped to 35..95, the same range the slider produces, with 78 as
     * the default.
     */
    private int savedOpacityPercent() {
        return Math.max(35, Math.min(95, preferences.getInt("opacity_percent", 78)));
    }

    private int savedOpacity() {
        return Math.round(savedOpacityPercent() * 2.55f);
    }

    private TextView label(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private Button compactButton(String value) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(value);
        button.setTextSize(10f);
        button.setPadding(dp(2), 0, dp(2), 0);
        // Both the TextView and View minimums are set to zero so that the buttons can shrink to
        // the small fixed sizes the layout gives them.
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        return button;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels using the current density, rounded, for example dp(9) at density 2.75
     * gives 25 pixels.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Called from both onResults and onError, so the mic button goes back to its idle label
     * however the session ends.
     */
    private void finishListening() {
        listening = false;
        micButton.setText("Mic");
    }

    /**
     * Maps the common recognizer error codes to short messages; any other code is shown with its
     * number.
     */
    private static String speechError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Izin mikrofon belum diberikan.";
            case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Layanan suara sedang tidak terhubung.";
            case SpeechRecognizer.ERROR_NO_MATCH: return "Ucapan belum terbaca.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Pengenalan suara sedang sibuk.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "Tidak ada suara terdengar.";
            default: return "Pengenalan suara gagal (" + error + ").";
        }
    }

    @Override public void onReadyForSpeech(Bundle params) { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    @Override public void onEvent(int eventType, Bundle params) { }
    /**
     * An error ends listening and adds a notice, which also replaces any listening notice that was
     * in the transcript.
     */
    @Override public void onError(int error) { finishListening(); showKimMessage(speechError(error)); }
    /**
     * The recognized text goes into the input without being sent, so the user can check it and
     * then tap Send.
     */
    @Override public void onResults(Bundle results) {
        finishListening();
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (values != null && !values.isEmpty()) { input.setText(values.get(0)); input.setSelection(input.length()); }
    }
    /**
     * Each partial result replaces the whole input text, so what the user typed before speaking is
     * overwritten.
     */
    @Override public void onPartialResults(Bundle partialResults) {
        ArrayList<String> values = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (values != null && !values.isEmpty()) input.setText(values.get(0));
    }
}

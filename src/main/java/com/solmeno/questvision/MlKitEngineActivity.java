/*
 * Runs a camera-to-overlay vision loop. Camera2 JPEG frames arrive on the camera thread, are
 * throttled, decoded and rotated upright, and onFrame admits one at a time through frameBusy onto
 * the analysis executor. There each frame is detected, optionally read for text, labelled crop by
 * crop through chained labeler callbacks, tracked, zone-filtered and checked for pose and
 * segmentation, then posted to the UI thread as a FrameRenderTask. lastFrame, lastItems and
 * selectedItem carry the latest results to the controls, which send storage work to a separate I/O
 * executor and post outcomes to the status line.
 */
package com.solmeno.questvision;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.SizeF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;

/**
 * The app's start: camera preview with the detection overlay, a status line, one row of compact
 * controls and the KIM AI panel. Frames are analysed one at a time off the UI thread.
 */
public final class MlKitEngineActivity extends Activity implements KimAiPresencePanel.ContextProvider {
    /**
     * Matched in onRequestPermissionsResult, which also receives the panel's microphone request
     * code.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1201;
    /**
     * Side of DeepLab's square input and output. The input buffer is 257 × 257 × 3 floats of 4
     * bytes, 792,588 bytes in all.
     */
    private static final int SEGMENTATION_SIZE = 257;
    /**
     * Index-aligned with DISPLAY_MODE_LABELS. displayModeIndex walks both arrays, and the chosen
     * mode is stored under display_mode.
     */
    private static final String[] DISPLAY_MODES = {
            DetectionDisplayPolicy.TECHNICAL, DetectionDisplayPolicy.TAP_FOCUS,
            DetectionDisplayPolicy.MINIMAL, DetectionDisplayPolicy.AUDIT};
    private static final String[] DISPLAY_MODE_LABELS = {"Teknis", "Fokus tap", "Minimal", "Audit"};
    // Typical real heights in metres, for a distance from the box height when focal length is known.
    private static final Map<String, Float> CLASS_HEIGHT_M = new HashMap<>();
    static {
        // Keys are raw labels; a resolved label missing from this map gets no distance.
        CLASS_HEIGHT_M.put("person", 1.70f);
        CLASS_HEIGHT_M.put("chair", 0.90f);
        CLASS_HEIGHT_M.put("couch", 0.85f);
        CLASS_HEIGHT_M.put("dining table", 0.75f);
        CLASS_HEIGHT_M.put("bottle", 0.25f);
        CLASS_HEIGHT_M.put("cup", 0.10f);
        CLASS_HEIGHT_M.put("tv", 0.60f);
        CLASS_HEIGHT_M.put("laptop", 0.24f);
        CLASS_HEIGHT_M.put("refrigerator", 1.75f);
        CLASS_HEIGHT_M.put("toilet", 0.75f);
        CLASS_HEIGHT_M.put("car", 1.50f);
    }

    /**
     * Background threads post every view update through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // One frame at a time: detection, labelling and rendering of a frame run here in order.
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    // Model loading and file writes, kept off both the UI and the analysis thread.
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Claimed by onFrame and released only at the end of finishFrame or when analysis throws, so
     * it spans the asynchronous labelling chain too. onImageAvailable checks it to skip decoding
     * while the pipeline is busy.
     */
    private final AtomicBoolean frameBusy = new AtomicBoolean();

    private SharedPreferences preferences;
    private DeviceCapabilityProfile profile;
    private VisionMetrics metrics;
    private AdaptiveConfidenceCalibrator calibrator;
    private LocalLabelMemory labelMemory;
    private MetricScaleCalibrator scaleCalibrator;
    private FeedbackDatasetStore dataset;
    private ObjectKnowledgeStore inventory;
    private GeotagProvider geotag;
    private HardwareSensorFusion sensors;
    private NightAssistController night;
    private PersonEventTracker personEvents;
    private MaterialConsensusTracker materialConsensus;
    private final VisionZone zone = new VisionZone();
    private KimAiPresencePanel panel;

    private TextureView preview;
    DetectionOverlayView overlay;
    TextView statusView;
    private Button displayButton;
    private Button zoneButton;
    private Button nightButton;
    /**
     * Index into DISPLAY_MODES and DISPLAY_MODE_LABELS, restored from preferences in onCreate.
     */
    private int displayModeIndex;

    /**
     * The model fields stay null until loadModels sets them on the I/O thread, and they remain
     * null for a model that failed. Readers copy them to a local before the null check.
     */
    private volatile LiteRtObjectDetector objectDetector;
    private volatile LiteRtPoseDetector poseDetector;
    private volatile Interpreter segmenter;
    private volatile List<String> segmentationLabels = Collections.emptyList();
    // DeepLab's input and output, allocated once with the model rather than on every frame; they
    // are published by the volatile write of segmenter and used only on the analysis thread.
    private ByteBuffer segmentationInput;
    private float[][][][] segmentationOutput;
    /**
     * Becomes empty once every model has loaded; otherwise finishFrame adds it to each frame's
     * notes.
     */
    private volatile String modelStatus = "Memuat model…";
    private ImageLabeler labeler;
    private TextRecognizer textRecognizer;

    // Frame state; written on the analysis thread, read for rendering and user actions.
    private FrameQualityAnalyzer.Result frameQuality;
    /**
     * The minimum value marks "never run" and is checked by equality in analyzeFrame. The
     * subtraction alone would not work: now minus Long.MIN_VALUE overflows to a negative number
     * and would never reach the interval.
     */
    private long lastOcrMs = Long.MIN_VALUE;
    private List<DetectionItem> lastOcrItems = Collections.emptyList();
    /**
     * The previous frame's tracked items, read and replaced only by track.
     */
    private List<DetectionItem> tracks = Collections.emptyList();
    /**
     * Grows with each new track and is never reused, so an id the user selected cannot pass to a
     * different object.
     */
    private int nextTrackId;
    /**
     * Signature of the last night decision; exposure is re-applied only when it changes.
     */
    private String lastNightSignature = "";
    /**
     * Written by finishFrame on the analysis thread and handed to the overlay by presentFrame.
     */
    private volatile Bitmap pendingMask;
    volatile List<DetectionItem> lastItems = Collections.emptyList();
    /**
     * The last fully analysed frame, set just before its results are posted. Profiling, feedback
     * and target search all work on it.
     */
    volatile Bitmap lastFrame;
    volatile int renderedFrames;
    /**
     * Tile-search hits, appended to every later frame's items until the next search clears them.
     */
    private volatile List<DetectionItem> targetMatches = Collections.emptyList();
    /**
     * Bumped by each search and by onDestroy. A tile chain started under an older value stops at
     * its next callback.
     */
    private volatile int scanGeneration;
    private volatile String scanTarget = "";
    /**
     * Focal length over the sensor's long side, NaN until readCameraCharacteristics finds both
     * values. NaN carries through to distances and to profile focal lengths.
     */
    private volatile float focalRatio = Float.NaN;
    /**
     * Track id the user tapped, -1 for none. finishFrame picks the matching item out of each new
     * frame.
     */
    private int selectedTrackId = -1;
    private volatile DetectionItem selectedItem;
    private volatile VisualObjectProfile lastProfile;
    private Button scanButton;
    private Button updateButton;
    /**
     * Set by the updater callback; it decides between installing and checking when Update is
     * pressed.
     */
    private boolean updateOffered;
    private KimAiEnrollmentClient enrollment;
    private QuestAutoUpdater updater;
    private CheckBox keepImage;
    /**
     * Position of the last ACTION_DOWN, which anchors drag boxes and the tap threshold.
     */
    private float touchDownX;
    private float touchDownY;
    private boolean dragging;

    // Camera2 state, used on the camera thread.
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private ImageReader imageReader;
    /**
     * Used when the camera reports no orientation.
     */
    private int sensorOrientation = 90;
    private Range<Integer> exposureRange;
    /**
     * Time of the last frame taken for decoding, used by the throttle in onImageAvailable.
     */
    private volatile long lastFrameAtMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences come first: metrics, calibrator, label memory and scale calibrator are built
        // on them, and the display and night modes are read from them below.
        preferences = getSharedPreferences("kim_vision", MODE_PRIVATE);
        profile = DeviceCapabilityProfile.inspect(this);
        metrics = new VisionMetrics(preferences);
        calibrator = new AdaptiveConfidenceCalibrator(preferences);
        labelMemory = new LocalLabelMemory(preferences);
        scaleCalibrator = new MetricScaleCalibrator(preferences);
        dataset = new FeedbackDatasetStore(this);
        inventory = new ObjectKnowledgeStore(this, true);
        geotag = new GeotagProvider(this);
        // The inventory receives the geotag provider before any record is made.
        inventory.setGeotagProvider(geotag);
        sensors = new HardwareSensorFusion(this);
        night = new NightAssistController(NightAssistController.Mode.parse(preferences.getString("night_mode", null)));
        personEvents = new PersonEventTracker(4_000L);
        materialConsensus = new MaterialConsensusTracker();
        labeler = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS);
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        // The camera can open only once this surface exists. openCamera also runs from onResume
        // and from the permission result, and returns early until the surface and the permission
        // are both in place.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Rotation is applied before the camera opens and again on every size change.
                applyPreviewRotation();
                openCamera();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                applyPreviewRotation();
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });
        root.addView(preview,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new DetectionOverlayView(this);
        root.addView(overlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(12f);
        statusView.setBackgroundColor(Color.argb(170, 5, 12, 18));
        statusView.setPadding(dp(8), dp(4), dp(8), dp(4));
        statusView.setText(modelStatus);
        // Status and controls share the top edge; the KIM panel sits bottom-left by default.
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.addView(statusView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout controls = new LinearLayout(this);
        controls.setBackgroundColor(Color.argb(150, 5, 12, 18));
        // indexOf gives -1 for a stored value not in the list, and max turns that into the first
        // mode.
        displayModeIndex = Math.max(0, Arrays.asList(DISPLAY_MODES).indexOf(
                DetectionDisplayPolicy.normalize(preferences.getString("display_mode", null))));
        overlay.setDisplayMode(DISPLAY_MODES[displayModeIndex]);
        displayButton = addControl(controls, "Tampilan: " + DISPLAY_MODE_LABELS[displayModeIndex], this::cycleDisplayMode);
        zoneButton = addControl(controls, "Zona: " + zone.label(), this::cycleZone);
        nightButton = addControl(controls, "Malam: " + night.mode().name(), this::cycleNightMode);
        addControl(controls, "Cari", this::showTargetDialog);
        addControl(controls, "Profil", this::profileSelection);
        scanButton = addControl(controls, "Scan 3D", this::toggleScan);
        addControl(controls, "Benar", () -> feedbackOnSelection("correct"));
        addControl(controls, "Salah", () -> feedbackOnSelection("incorrect"));
        addControl(controls, "Koreksi", this::showCorrectionDialog);
        addControl(controls, "Tidak tahu", () -> feedbackOnSelection("unknown"));
        keepImage = new CheckBox(this);
        keepImage.setText("Simpan gambar");
        keepImage.setTextColor(Color.WHITE);
        keepImage.setTextSize(11f);
        controls.addView(keepImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        addControl(controls, "Metrik", this::showMetrics);
        addControl(controls, "Ekspor", this::showExportChoices);
        addControl(controls, "Database KIM", this::showEnrollmentDialog);
        addControl(controls, "Cek Sistem", this::runSystemCheck);
        updateButton = addControl(controls, "Update", this::onUpdatePressed);
        overlay.setOnTouchListener((v, event) -> onOverlayTouch(event));
        HorizontalScrollView controlScroll = new HorizontalScrollView(this);
        controlScroll.addView(controls);
        top.addView(controlScroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        enrollment = new KimAiEnrollmentClient(this);
        // The callback receives the message, whether an update can be installed, and whether the
        // updater is busy; the button is disabled while it is busy.
        updater = new QuestAutoUpdater(this, "stable", (message, canUpdate, busy) -> {
            statusView.setText(message);
            updateOffered = canUpdate;
            updateButton.setText(canUpdate ? "Pasang update" : "Update");
            updateButton.setEnabled(!busy);
        });
        panel = new KimAiPresencePanel(this, this);
        root.addView(panel.view(), new FrameLayout.LayoutParams(dp(370), ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Characteristics are read before any frame, so sensorOrientation, exposureRange and
        // focalRatio are ready for the first rotation and distance.
        readCameraCharacteristics();
        loadModels();
        // Without permission, openCamera returns early; the grant callback opens the camera later.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    /**
     * Buttons share one 40 dp row. The returned button lets callers change its caption later.
     */
    private Button addControl(LinearLayout row, String caption, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setTextSize(11f);
        button.setText(caption);
        button.setOnClickListener(v -> action.run());
        row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        return button;
    }

    /** Every model is checked before it is loaded; a refused or missing one is reported and skipped. */
    private void loadModels() {
        // Runs on the I/O executor so that asset checks and model loading never block the UI. Each
        // model sits in its own try, so one failure leaves the others loaded.
        ioExecutor.execute(() -> {
            List<String> problems = new ArrayList<>();
            int threads = profile.recommendedInterpreterThreads();
            try {
                AssetIntegrityVerifier.require(this, profile.recommendedModelAsset());
                objectDetector = new LiteRtObjectDetector(this, profile.recommendedModelAsset(), threads);
            } catch (Exception | LinkageError e) {
                problems.add("objek (" + concise(e) + ")");
            }
            try {
                AssetIntegrityVerifier.require(this, "movenet_singlepose_lightning_int8.tflite");
                poseDetector = new LiteRtPoseDetector(this, "movenet_singlepose_lightning_int8.tflite", threads);
            } catch (Exception | LinkageError e) {
                problems.add("pose (" + concise(e) + ")");
            }
            if (profile.shouldEnableSemanticSegmentation()) {
                try {
                    AssetIntegrityVerifier.require(this, "deeplabv3_labels.txt");
                    segmentationLabels = readLines("deeplabv3_labels.txt");
                    AssetIntegrityVerifier.require(this, "deeplabv3.tflite");
                    segmentationInput = ByteBuffer.allocateDirect(SEGMENTATION_SIZE * SEGMENTATION_SIZE * 3 * 4)
                            .order(ByteOrder.nativeOrder());
                    // The last dimension is one per label line, at least 1; for example, N labels
                    // give [1][257][257][N].
                    segmentationOutput = new float[1][SEGMENTATION_SIZE][SEGMENTATION_SIZE]
                            [Math.max(1, segmentationLabels.size())];
                    segmenter = new Interpreter(LiteRtPoseDetector.loadModel(this, "deeplabv3.tflite"),
                            new Interpreter.Options().setNumThreads(threads));
                } catch (Exception | LinkageError e) {
                    problems.add("segmentasi (" + concise(e) + ")");
                }
            }
            // modelStatus is written before the post, so both the posted runnable and later frames
            // read the final value.
            modelStatus = problems.isEmpty() ? "" : "Model tidak aktif: " + String.join("; ", problems);
            if (!problems.isEmpty()) VisionDiagnostics.recordEvent(this, "model_unavailable", modelStatus);
            main.post(() -> statusView.setText(modelStatus.isEmpty() ? "Model siap" : modelStatus));
        });
    }

    /**
     * Lines are trimmed, but blank lines are kept, so each line keeps its class index.
     */
    private List<String> readLines(String asset) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(asset), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) lines.add(line.trim());
        }
        return lines;
    }

    // ---- Camera -------------------------------------------------------------------------

    private void openCamera() {
        // These guards return at once while a device is open. closeCamera nulls cameraDevice, so a
        // later call can reopen it.
        if (cameraDevice != null || !preview.isAvailable()
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        String id = profile.bestVisionCameraId();
        if (id == null) {
            statusView.setText("Kamera tidak ditemukan");
            return;
        }
        // The camera thread is created once and kept across pause and resume; onDestroy quits it.
        if (cameraThread == null) {
            cameraThread = new HandlerThread("kim-camera");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            // 640 × 480 JPEG with room for two images; startSession sizes the preview texture to
            // match.
            imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2);
            // Frames are delivered to onImageAvailable on the camera thread.
            imageReader.setOnImageAvailableListener(this::onImageAvailable, cameraHandler);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startSession();
                }
                @Override public void onDisconnected(CameraDevice camera) { closeCamera(); }
                @Override public void onError(CameraDevice camera, int error) {
                    closeCamera();
                    // Camera callbacks run on the camera thread, so the status text goes through
                    // the main handler.
                    main.post(() -> statusView.setText("Kamera gagal (" + error + ")"));
                }
            }, cameraHandler);
        } catch (Exception e) {
            // openCamera is called on the UI thread, so the status is set directly here.
            statusView.setText("Kamera gagal: " + concise(e));
        }
    }

    /** Orientation, exposure range and focal length of the vision camera, read once at start. */
    private void readCameraCharacteristics() {
        String id = profile.bestVisionCameraId();
        if (id == null) return;
        try {
            CameraCharacteristics characteristics = getSystemService(CameraManager.class).getCameraCharacteristics(id);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 90 : orientation;
            // May be null; it is handed as it is to the night controller when exposure is applied.
            exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // Focal length over the sensor's long side; times a frame's long side in pixels it
            // gives the focal length in pixels, whatever the rotation.
            if (focal != null && focal.length > 0 && sensor != null) {
                // Example: a 4 mm lens on a 6.4 × 4.8 mm sensor gives 0.625, which on a 640 × 480
                // frame is a focal length of 400 px.
                focalRatio = focal[0] / Math.max(sensor.getWidth(), sensor.getHeight());
            }
        } catch (Exception e) {
            VisionDiagnostics.recordEvent(this, "camera_characteristics_failed", concise(e));
        }
    }

    private void startSession() {
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            // Matches the ImageReader size, so preview and analysis frames share one stream
            // configuration.
            texture.setDefaultBufferSize(640, 480);
            Surface previewSurface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            // Both surfaces are targets of the same request, so each preview frame also reaches
            // the ImageReader.
            requestBuilder.addTarget(imageReader.getSurface());
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            // No repeating request exists before this call: applyNightExposure
                            // both sets the exposure and starts the stream.
                            applyNightExposure();
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession session) {
                            main.post(() -> statusView.setText("Sesi kamera gagal"));
                        }
                    }, cameraHandler);
        } catch (Exception e) {
            main.post(() -> statusView.setText("Sesi kamera gagal: " + concise(e)));
        }
    }

    /** Puts the night decision's exposure index on the repeating request. */
    private void applyNightExposure() {
        // Does nothing until the session is configured; onConfigured calls it again at that point.
        if (captureSession == null || requestBuilder == null) return;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    night.resolveExposureIndex(exposureRange));
            // Replacing the repeating request is how an exposure change takes effect. This runs on
            // the camera thread, posted there by analysis and by the night button.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (Exception e) {
            VisionDiagnostics.recordEvent(this, "camera_request_failed", concise(e));
        }
    }

    private void onImageAvailable(ImageReader reader) {
        // acquireLatestImage discards older queued images, so analysis sees the newest frame.
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        try {
            long now = SystemClock.elapsedRealtime();
            // A busy pipeline, or a frame inside the profile's interval, is skipped before
            // decoding. For example, with a 200 ms interval, a frame arriving 150 ms after the
            // last one taken is dropped; the finally block still closes it.
            if (frameBusy.get() || now - lastFrameAtMs < profile.recommendedFrameIntervalMs()) return;
            lastFrameAtMs = now;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (decoded == null) return;
            // Rotation for the back camera, from the sensor and display orientations. When it is 0
            // the decoded bitmap is used as it is.
            int rotation = CameraRotation.backCameraCompensation(sensorOrientation, displayRotationDegrees());
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap upright = rotation == 0 ? decoded
                    : Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            onFrame(upright);
        } finally {
            // Every acquired image is closed, taken or not, so the two-image reader never fills up
            // and stops delivering.
            image.close();
        }
    }

    private void applyPreviewRotation() {
        Matrix matrix = new Matrix();
        matrix.postRotate(CameraRotation.previewTextureRotation(displayRotationDegrees()),
                preview.getWidth() / 2f, preview.getHeight() / 2f);
        preview.setTransform(matrix);
    }

    private int displayRotationDegrees() {
        // getRotation gives a quarter-turn count from 0 to 3; for example, 3 becomes 270 degrees.
        // No display counts as 0.
        return getDisplay() == null ? 0 : getDisplay().getRotation() * 90;
    }

    private void closeCamera() {
        // Session, device and reader are closed in that order and nulled, so openCamera's guard
        // lets a reopen through.
        if (captureSession != null) captureSession.close();
        captureSession = null;
        if (cameraDevice != null) cameraDevice.close();
        cameraDevice = null;
        if (imageReader != null) imageReader.close();
        imageReader = null;
    }

    // ---- Frame pipeline -----------------------------------------------------------------

    /**
     * The frame entry the camera path calls with an upright bitmap. A frame that arrives while
     * the previous one is still being analysed is dropped; returns whether it was taken.
     */
    boolean onFrame(Bitmap frame) {
        // compareAndSet claims the pipeline atomically. The flag is not cleared when the runnable
        // returns, because labelling continues in callbacks; it is cleared at the end of
        // finishFrame.
        if (frame == null || !frameBusy.compareAndSet(false, true)) return false;
        analysisExecutor.execute(() -> {
            try {
                analyzeFrame(frame);
            } catch (Exception | LinkageError e) {
                // Only a synchronous failure lands here. The flag is released so later frames are
                // not blocked.
                frameBusy.set(false);
                VisionDiagnostics.recordEvent(this, "frame_failed", concise(e));
                main.post(() -> statusView.setText("Analisis frame gagal: " + concise(e)));
            }
        });
        return true;
    }

    private void analyzeFrame(Bitmap source) throws Exception {
        // A mutable copy is needed because the night controller edits the pixels in place.
        Bitmap frame = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        frameQuality = FrameQualityAnalyzer.analyze(frame);
        NightAssistController.Decision decision = night.observe(frameQuality.meanLuma, frameQuality.contrast);
        // Exposure is re-sent only when the night decision changes, not on every frame.
        if (!decision.signature().equals(lastNightSignature)) {
            lastNightSignature = decision.signature();
            if (cameraHandler != null) cameraHandler.post(this::applyNightExposure);
        }
        night.enhanceBitmapInPlace(frame);
        LiteRtObjectDetector detector = objectDetector;
        // With no detector loaded, an empty result keeps OCR, pose and rendering running.
        LiteRtObjectDetector.Result result = detector == null
                ? new LiteRtObjectDetector.Result(Collections.emptyList(), 0L) : detector.detect(frame);
        // Between OCR runs the last text boxes stay on screen, so text does not flicker.
        List<DetectionItem> ocrItems = lastOcrItems;
        long now = SystemClock.elapsedRealtime();
        // OCR runs on the first frame and then once per profile interval; frames in between reuse
        // lastOcrItems.
        if (profile.shouldEnableOcr()
                && (lastOcrMs == Long.MIN_VALUE || now - lastOcrMs >= profile.recommendedOcrIntervalMs())) {
            lastOcrMs = now;
            ocrItems = new ArrayList<>();
            // Blocks the analysis thread until recognition ends, for up to 30 seconds. A timeout
            // or failure is thrown out to onFrame's catch.
            Text text = Tasks.await(textRecognizer.process(InputImage.fromBitmap(frame, 0)), 30, TimeUnit.SECONDS);
            for (Text.TextBlock block : text.getTextBlocks()) {
                String value = block.getText().trim();
                if (value.isEmpty() || block.getBoundingBox() == null) continue;
                // Text items carry the raw label ocr_text, the text as display label, score 1, no
                // track id, no distance, and the text flag.
                ocrItems.add(new DetectionItem("ocr_text", value, 1f, new RectF(block.getBoundingBox()),
                        -1, Float.NaN, true));
            }
            lastOcrItems = ocrItems;
        }
        labelDetectedObjects(result, frame, ocrItems);
    }

    /** Labels each detection's crop in turn; the last one finishes the frame. */
    void labelDetectedObjects(LiteRtObjectDetector.Result result, Bitmap frame, List<DetectionItem> ocrItems) {
        labelNext(result, frame, new ArrayList<>(), ocrItems, 0);
    }

    private void labelNext(LiteRtObjectDetector.Result result, Bitmap frame, List<DetectionItem> labelled,
                           List<DetectionItem> ocrItems, int index) {
        // Recursion through callbacks: each labeler completion calls back in here with index + 1
        // until every detection is done.
        if (index >= result.items.size()) {
            finishFrame(result, frame, labelled, ocrItems);
            return;
        }
        Rect crop = new Rect();
        // roundOut grows the box to whole pixels, so (-5.2, 10.7, 100.1, 50) becomes (-6, 10, 101,
        // 50). intersect then clips it to (0, 10, 101, 50).
        result.items.get(index).box.roundOut(crop);
        // A box with no overlap, or one empty after clipping, is labelled on the whole frame
        // instead, so createBitmap never receives a zero size.
        if (!crop.intersect(0, 0, frame.getWidth(), frame.getHeight()) || crop.isEmpty()) {
            crop.set(0, 0, frame.getWidth(), frame.getHeight());
        }
        Bitmap cropBitmap = Bitmap.createBitmap(frame, crop.left, crop.top, crop.width(), crop.height());
        // The listener runs on analysisExecutor, so the whole chain stays on the analysis thread.
        labeler.process(InputImage.fromBitmap(cropBitmap, 0)).addOnCompleteListener(analysisExecutor,
                new DetectionLabelsListener(this, result, crop, frame, labelled,
                        cropBitmap, ocrItems, index));
    }

    /** One detection's labels are back: resolve, calibrate and translate it, then go on. */
    public void onDetectionLabels(
            LiteRtObjectDetector.Result result, Rect crop, Bitmap frame, List<DetectionItem> labelled,
            Bitmap cropBitmap, List<DetectionItem> ocrItems, int index, Task<List<ImageLabel>> labels) {
        // index points into the same result passed along the chain, so labelled ends up in
        // detection order.
        DetectionItem item = result.items.get(index);
        List<FineGrainedObjectResolver.Evidence> evidence = new ArrayList<>();
        // A failed labeler task leaves evidence empty, and the detector's own label and score
        // still go to the resolver.
        if (labels.isSuccessful() && labels.getResult() instanceof List) {
            for (ImageLabel value : labels.getResult()) {
                evidence.add(new FineGrainedObjectResolver.Evidence(value.getText(), value.getConfidence()));
            }
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        RectF box = item.box;
        FineGrainedObjectResolver.Result resolved = FineGrainedObjectResolver.resolve(item.rawLabel, item.score,
                evidence, box.width(), box.height(), box.centerY(), width, height);
        StringBuilder text = new StringBuilder();
        // Text boxes whose centres fall inside the object box are joined with spaces, in OCR
        // order, and given to the second resolve pass.
        for (DetectionItem ocr : ocrItems) {
            if (!box.contains(ocr.box.centerX(), ocr.box.centerY())) continue;
            if (text.length() > 0) text.append(' ');
            text.append(ocr.displayLabel);
        }
        resolved = FineGrainedObjectResolver.resolveWithAssociatedText(resolved.label, resolved.confidence,
                text.toString(), box.width(), box.height(), box.centerY(), width, height);
        // The calibrator adjusts the resolved confidence first; the night controller then adjusts
        // the calibrated value.
        float score = night.adjustConfidence(calibrator.calibrate(resolved.label, resolved.confidence));
        // A remembered correction for this label and place replaces the resolved label for display
        // only; the raw label stays as resolved.
        String remembered = labelMemory.recall(resolved.label, box, width, height);
        String display = LabelTranslator.translate(remembered.isEmpty() ? resolved.label : remembered);
        Float classHeight = CLASS_HEIGHT_M.get(resolved.label);
        // Pinhole distance is focal length in pixels × real height / box height. Example: a 400 px
        // focal length, a person of 1.70 m and a box 200 px tall give 3.4 m.
        float focal = focalRatio * Math.max(width, height);
        // An unknown class height, an unknown focal length or a box under 1 px tall gives NaN
        // rather than a distance.
        float distance = classHeight == null || Float.isNaN(focal) || box.height() < 1f
                ? Float.NaN : focal * classHeight / box.height();
        labelled.add(new DetectionItem(resolved.label, display, score, box, -1, distance, false)
                .withAssociatedText(text.toString()));
        // createBitmap may return the frame itself when the crop is the whole frame. That bitmap
        // is still needed, so only a separate crop is recycled.
        if (cropBitmap != frame) cropBitmap.recycle();
        labelNext(result, frame, labelled, ocrItems, index + 1);
    }

    private void finishFrame(LiteRtObjectDetector.Result result, Bitmap frame, List<DetectionItem> labelled,
                             List<DetectionItem> ocrItems) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        List<DetectionItem> items = new ArrayList<>();
        // Tracking sees every labelled detection, including those outside the zone, so an object
        // keeps its track id while it is filtered out.
        for (DetectionItem item : track(labelled)) {
            if (zone.mode() == VisionZone.Mode.OFF || zone.contains(item, width, height)) items.add(item);
        }
        for (DetectionItem item : ocrItems) {
            if (zone.mode() == VisionZone.Mode.OFF || zone.contains(item, width, height)) items.add(item);
        }
        // Tile-search hits are added after zone filtering, so they show whatever the zone is.
        items.addAll(targetMatches);
        LiteRtPoseDetector poses = poseDetector;
        HumanPoseSnapshot pose = poses == null ? HumanPoseSnapshot.empty() : poses.detect(frame);
        // A pose at 0.5 confidence, or a person label among the items, counts as a person seen.
        boolean personSeen = pose.isUsable(0.5f);
        for (DetectionItem item : items) personSeen |= LabelTranslator.isPerson(item.rawLabel);
        // When the tracker returns true, the frame records an alert, adds a note, and the status
        // text turns red.
        boolean personEntered = personEvents.update(personSeen, System.currentTimeMillis());
        if (personEntered) metrics.recordAlert();
        Interpreter deeplab = segmenter;
        // A missing model or disabled segmentation stores null, and that null is passed to the
        // overlay on the next render.
        pendingMask = deeplab != null && profile.shouldEnableSemanticSegmentation() ? segment(deeplab, frame) : null;

        DetectionItem selected = null;
        // The selection follows the tapped track id into this frame; untracked items (-1) are
        // never selected here.
        for (DetectionItem item : items) if (item.trackId >= 0 && item.trackId == selectedTrackId) selected = item;
        // For a selected person, checks whether the box overlaps the pose bounds at the same 0.5
        // confidence.
        boolean personMatchesPose = selected != null && LabelTranslator.isPerson(selected.rawLabel)
                && RectF.intersects(selected.box, pose.bounds(0.5f, width, height));

        NightAssistController.Decision decision = night.latest();
        List<String> notes = new ArrayList<>();
        if (personEntered) notes.add("Orang masuk area pandang");
        if (!modelStatus.isEmpty()) notes.add(modelStatus);
        FrameQualityAnalyzer.Result quality = frameQuality;
        if (quality != null && !quality.hint.isEmpty()) notes.add(quality.hint);
        if (decision.active) notes.add("mode malam: " + decision.reason);
        // During a 3D scan, each frame also profiles and records the scanned track.
        if (inventory.isScanActive()) notes.add(recordScanView(items, frame));
        String guidance = sensors.captureGuidance();
        if (!guidance.isEmpty()) notes.add(guidance);
        int texts = 0;
        for (DetectionItem item : items) if (item.ocrText) texts++;
        // Example: 5 items of which 2 are text give "3 objek • 2 teks", followed by the notes.
        // Target-search hits count as objects.
        String status = String.format(Locale.US, "%d objek • %d teks", items.size() - texts, texts)
                + (notes.isEmpty() ? "" : " • " + String.join(" • ", notes));
        lastFrame = frame;
        renderFrame(items, width, height, pose, selected, personMatchesPose, personEntered, status, ocrItems);
        metrics.recordFrame(result.inferenceMs, items.size());
        // Released only after tracks, lastFrame and the render post are done, so the next frame
        // cannot interleave with them.
        frameBusy.set(false);
    }

    /** A simple IoU tracker: a detection takes the id of the best overlapping track of its label. */
    private List<DetectionItem> track(List<DetectionItem> detections) {
        List<DetectionItem> previous = tracks;
        List<DetectionItem> next = new ArrayList<>();
        // Each previous track can be claimed once per frame, and matching is greedy in detection
        // order.
        boolean[] used = new boolean[previous.size()];
        for (DetectionItem item : detections) {
            int best = -1;
            // Starting best at 0.3 means a match needs an IoU of at least 0.3 and the same raw
            // label. With >=, a later equal IoU wins.
            float bestIou = 0.3f;
            for (int i = 0; i < previous.size(); i++) {
                DetectionItem old = previous.get(i);
                float iou = iou(old.box, item.box);
                if (!used[i] && old.rawLabel.equals(item.rawLabel) && iou >= bestIou) {
                    best = i;
                    bestIou = iou;
                }
            }
            if (best < 0) {
                // Unmatched detections start new tracks. Previous tracks with no match are
                // dropped, since next holds only this frame's items.
                next.add(item.withTracking(nextTrackId++, item.box, item.score));
                continue;
            }
            used[best] = true;
            DetectionItem old = previous.get(best);
            // Light smoothing keeps boxes from jittering between frames.
            RectF smoothed = new RectF(
                    old.box.left * 0.3f + item.box.left * 0.7f, old.box.top * 0.3f + item.box.top * 0.7f,
                    old.box.right * 0.3f + item.box.right * 0.7f, old.box.bottom * 0.3f + item.box.bottom * 0.7f);
            next.add(item.withTracking(old.trackId, smoothed, old.score * 0.3f + item.score * 0.7f));
        }
        tracks = next;
        return next;
    }

    /**
     * Intersection over union. For example, two 10 × 10 squares offset by 5 on one axis share 50
     * of a 150 union, giving 0.33.
     */
    private static float iou(RectF a, RectF b) {
        RectF overlap = new RectF();
        // setIntersect returns false for disjoint boxes, which gives 0.
        if (!overlap.setIntersect(a, b)) return 0f;
        float shared = overlap.width() * overlap.height();
        return shared / (a.width() * a.height() + b.width() * b.height() - shared);
    }

    /** DeepLab v3: 257x257 float input in -1..1, per-pixel class scores out, coloured by class. */
    private Bitmap segment(Interpreter deeplab, Bitmap frame) {
        int size = SEGMENTATION_SIZE;
        // Class count from the label file, at least 1, matching the last dimension of
        // segmentationOutput.
        int classes = Math.max(1, segmentationLabels.size());
        Bitmap scaled = Bitmap.createScaledBitmap(frame, size, size, true);
        int[] pixels = new int[size * size];
        scaled.getPixels(pixels, 0, size, 0, 0, size, size);
        if (scaled != frame) scaled.recycle();
        // The shared buffer and output array are reused every frame, so segment runs only on the
        // analysis thread.
        ByteBuffer input = segmentationInput;
        input.rewind();
        for (int pixel : pixels) {
            // Maps 0..255 to -1..1; for example, 255 gives 1.0 and 0 gives -1.0.
            input.putFloat((Color.red(pixel) - 127.5f) / 127.5f);
            input.putFloat((Color.green(pixel) - 127.5f) / 127.5f);
            input.putFloat((Color.blue(pixel) - 127.5f) / 127.5f);
        }
        input.rewind();
        float[][][][] output = segmentationOutput;
        deeplab.run(input, output);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float[] scores = output[0][y][x];
                int best = 0;
                // Argmax over the class scores, where ties keep the lower class. The hue steps 47
                // degrees per class, so class 2 sits at 94 and class 8 at 16 (376 mod 360), with
                // alpha 110.
                for (int c = 1; c < classes; c++) if (scores[c] > scores[best]) best = c;
                // Class 0 is background and stays transparent.
                pixels[y * size + x] = best == 0 ? Color.TRANSPARENT
                        : Color.HSVToColor(110, new float[] {(best * 47) % 360, 0.8f, 1f});
            }
        }
        // The mask stays 257 × 257 whatever the frame size.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    private void renderFrame(List<DetectionItem> items, int width, int height, HumanPoseSnapshot pose,
                             DetectionItem selected, boolean personMatchesPose, boolean personEntered,
                             String status, List<DetectionItem> ocrItems) {
        // Values travel in a FrameRenderTask, so the UI thread receives this frame's own values.
        main.post(new FrameRenderTask(this, items, width, height, pose, selected,
                personMatchesPose, personEntered, status, ocrItems));
    }

    /** On the UI thread: the frame's results reach the overlay, the status line and the panel. */
    public void presentFrame(
            List<DetectionItem> items, int width, int height, HumanPoseSnapshot pose, DetectionItem selected,
            boolean personMatchesPose, boolean personEntered, String status, List<DetectionItem> ocrItems) {
        // lastItems is replaced here on the UI thread, so the controls read the items the overlay
        // is showing.
        lastItems = items;
        overlay.setDetections(items, width, height);
        overlay.setHumanPose(pose);
        overlay.setSelectedPersonMatchesPose(personMatchesPose);
        overlay.setSegmentationMask(pendingMask);
        statusView.setText(status);
        statusView.setTextColor(personEntered ? Color.rgb(255, 120, 120) : Color.WHITE);
        List<String> labels = new ArrayList<>();
        // The scene hint holds up to 4 distinct object labels in item order, then the text count;
        // for example, three labels and 2 text items give "A, B, C, 2 teks".
        for (DetectionItem item : items) {
            if (!item.ocrText && !labels.contains(item.displayLabel) && labels.size() < 4) labels.add(item.displayLabel);
        }
        if (!ocrItems.isEmpty()) labels.add(ocrItems.size() + " teks");
        panel.updateSceneHint(String.join(", ", labels));
        // A frame without the selected track leaves selectedItem as it was, so the controls still
        // act on the last version seen.
        if (selected != null) {
            selectedItem = selected;
            panel.updateObjectHint(selected);
        }
        // Counts frames presented on the UI thread.
        renderedFrames++;
    }

    // ---- Controls -------------------------------------------------------------------------

    void cycleDisplayMode() {
        // Wraps after the last mode, for example from index 3 back to 0.
        displayModeIndex = (displayModeIndex + 1) % DISPLAY_MODES.length;
        overlay.setDisplayMode(DISPLAY_MODES[displayModeIndex]);
        preferences.edit().putString("display_mode", DISPLAY_MODES[displayModeIndex]).apply();
        displayButton.setText("Tampilan: " + DISPLAY_MODE_LABELS[displayModeIndex]);
    }

    void cycleZone() {
        zone.cycle();
        overlay.setNormalizedZone(zone.normalizedBox());
        zoneButton.setText("Zona: " + zone.label());
    }

    void cycleNightMode() {
        // The camera request is updated on its own thread, so the new mode's exposure applies
        // without waiting for a frame.
        night.setMode(night.mode().next());
        preferences.edit().putString("night_mode", night.mode().name()).apply();
        nightButton.setText("Malam: " + night.mode().name());
        if (cameraHandler != null) cameraHandler.post(this::applyNightExposure);
    }

    private void showTargetDialog() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint("mis. botol, kursi, laptop");
        new AlertDialog.Builder(this)
                .setTitle("Cari objek")
                .setView(field)
                .setPositiveButton("Cari", (dialog, which) -> searchTarget(field.getText().toString()))
                .setNegativeButton("Hapus target", (dialog, which) -> searchTarget(""))
                .show();
    }

    /** Marks the target on the overlay; when nothing on screen matches, the frame is searched by tiles. */
    void searchTarget(String target) {
        overlay.setTargetLabel(target);
        // Clearing the matches and bumping the generation first stops any running tile scan and
        // removes its old hits, even when the new target is empty.
        targetMatches = Collections.emptyList();
        scanGeneration++;
        Bitmap frame = lastFrame;
        if (target.trim().isEmpty() || frame == null) return;
        // If an item on screen already matches, no tile scan starts; the overlay marks the target
        // through setTargetLabel.
        for (DetectionItem item : lastItems) if (overlay.matchesTarget(item)) return;
        statusView.setText("Mencari \"" + target.trim() + "\" per area…");
        // This message runs on the UI thread after the last tile is done.
        scanTargetTiles(frame, target, () -> statusView.setText(targetMatches.isEmpty()
                ? "\"" + target.trim() + "\" tidak ditemukan"
                : "\"" + target.trim() + "\" ditemukan di " + targetMatches.size() + " area"));
    }

    /** Runs the image labeler over a 3x3 grid of slightly overlapping tiles of the frame. */
    void scanTargetTiles(Bitmap frame, String target, Runnable done) {
        int generation = scanGeneration;
        // Lower-cased for the case-insensitive match in onTileLabels. It is held in a field, so a
        // newer search replaces it for any chain still running.
        scanTarget = target.trim().toLowerCase(Locale.US);
        // The overlap is a twentieth of the shorter side, at least 1; for example, 24 px on a 640
        // × 480 frame.
        analysisExecutor.execute(() -> scanTile(new ArrayList<>(), generation, 0, 3, 3, frame,
                Math.max(1, Math.min(frame.getWidth(), frame.getHeight()) / 20), done));
    }

    private void scanTile(List<DetectionItem> found, int generation, int tile, int columns, int rows, Bitmap frame,
                          int overlap, Runnable done) {
        // Example on 640 × 480 with an overlap of 24: tiles are 213 × 160, and tile 4 (the centre)
        // spans x 189..450 and y 136..344. Edge tiles are clamped to the frame.
        int tileWidth = frame.getWidth() / columns;
        int tileHeight = frame.getHeight() / rows;
        int left = Math.max(0, (tile % columns) * tileWidth - overlap);
        int top = Math.max(0, (tile / columns) * tileHeight - overlap);
        int right = Math.min(frame.getWidth(), (tile % columns + 1) * tileWidth + overlap);
        int bottom = Math.min(frame.getHeight(), (tile / columns + 1) * tileHeight + overlap);
        Bitmap tileBitmap = Bitmap.createBitmap(frame, left, top, right - left, bottom - top);
        // Each tile's callback starts the next tile, so only one labeler call is in flight per
        // search.
        labeler.process(InputImage.fromBitmap(tileBitmap, 0)).addOnCompleteListener(analysisExecutor,
                new TileLabelsListener(this, found, generation, tile, columns, rows,
                        frame, tileBitmap, left, top, overlap, done));
    }

    /** One tile's labels are back: matches become items in frame coordinates; next tile or done. */
    public void onTileLabels(
            List<DetectionItem> matches, int generation, int tile, int columns, int rows, Bitmap frame,
            Bitmap tileBitmap, int left, int top, int overlap, Runnable done, Task<List<ImageLabel>> labels) {
        if (labels.isSuccessful() && labels.getResult() instanceof List) {
            for (ImageLabel label : labels.getResult()) {
                String text = label.getText().toLowerCase(Locale.US);
                // Keeps labels of at least 0.5 confidence whose text contains the target or lies
                // inside it; for example, the target "wine glass" accepts a label "glass".
                if (label.getConfidence() < 0.5f || !(text.contains(scanTarget) || scanTarget.contains(text))) continue;
                // A match's box is the whole tile, in frame coordinates.
                matches.add(new DetectionItem(text, LabelTranslator.translate(text), label.getConfidence(),
                        new RectF(left, top, left + tileBitmap.getWidth(), top + tileBitmap.getHeight())));
            }
        }
        // The tile is recycled before the stale check, so a stopped chain does not hold on to it.
        tileBitmap.recycle();
        // A newer search makes this one stale: it stops without touching the results.
        if (generation != scanGeneration) return;
        if (tile + 1 < columns * rows) {
            scanTile(matches, generation, tile + 1, columns, rows, frame, overlap, done);
            return;
        }
        // Published for finishFrame before the UI post, so the next analysed frame already
        // includes the hits.
        targetMatches = Collections.unmodifiableList(matches);
        main.post(() -> {
            // The hits are also added to the items on screen right away, without waiting for the
            // next frame.
            List<DetectionItem> shown = new ArrayList<>(lastItems);
            shown.addAll(matches);
            lastItems = shown;
            overlay.setDetections(shown, frame.getWidth(), frame.getHeight());
            done.run();
        });
    }

    // ---- Selection, profile, scan ------------------------------------------------------------

    /** A tap selects the item under the finger; a drag draws a box for an object the detector missed. */
    private boolean onOverlayTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Built from the last down point on every event; only MOVE and UP use it.
        RectF dragged = new RectF(Math.min(touchDownX, x), Math.min(touchDownY, y),
                Math.max(touchDownX, x), Math.max(touchDownY, y));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A few pixels of finger jitter still count as a tap.
                dragging |= Math.hypot(x - touchDownX, y - touchDownY) >= dp(16);
                // Once a move passes 16 dp the gesture stays a drag, and the box follows the
                // finger on the overlay.
                if (dragging) overlay.setManualAnnotationBox(dragged);
                return true;
            case MotionEvent.ACTION_UP:
                // The dragged box is converted from view to source-frame coordinates before it is
                // stored with the label.
                if (dragging) showMissedDialog(overlay.sourceRectForViewRect(dragged));
                else selectAt(x, y);
                return true;
            default:
                // Other actions, such as cancel, are left unhandled.
                return false;
        }
    }

    void selectAt(float viewX, float viewY) {
        // A tap on empty space gives null, which clears the selection and sets the track id to -1.
        DetectionItem item = overlay.hitTest(viewX, viewY);
        selectedItem = item;
        selectedTrackId = item == null ? -1 : item.trackId;
        overlay.setSelectedTrackId(selectedTrackId);
        panel.updateObjectHint(item);
    }

    /** Profiles the selection on the last analysed frame, records it and shows the summary. */
    void profileSelection() {
        DetectionItem item = selectedItem;
        Bitmap frame = lastFrame;
        if (item == null || frame == null) {
            statusView.setText("Tap objek dahulu.");
            return;
        }
        // Profiling and recording touch storage, so they run on the I/O executor with the item and
        // frame captured at the tap.
        ioExecutor.execute(() -> {
            try {
                VisualObjectProfile profile = profileAndRecord(item, frame, false);
                main.post(() -> showProfileDialog(item, profile));
            } catch (Exception e) {
                main.post(() -> statusView.setText("Profil gagal: " + concise(e)));
            }
        });
    }

    private VisualObjectProfile profileAndRecord(DetectionItem item, Bitmap frame, boolean keepRawView)
            throws java.io.IOException {
        // Focal length in pixels, from focalRatio; NaN when the camera gave none.
        VisualObjectProfile profile = VisualObjectAnalyzer.analyze(frame, item,
                focalRatio * Math.max(frame.getWidth(), frame.getHeight()));
        MaterialConsensusTracker.Result consensus = materialConsensus.update(
                item.trackId >= 0 ? "track-" + item.trackId : item.rawLabel, profile.materialHypotheses);
        // Scale calibration is applied after the material merge. The result is recorded and kept
        // as lastProfile for the panel context.
        profile = scaleCalibrator.apply(profile.withMaterials(consensus.hypotheses, consensus.views));
        inventory.record(item, profile, frame.getWidth(), frame.getHeight(), frame, keepRawView);
        lastProfile = profile;
        return profile;
    }

    private void showProfileDialog(DetectionItem item, VisualObjectProfile profile) {
        new AlertDialog.Builder(this)
                .setTitle(item.displayLabel)
                .setMessage(profile.summary())
                .setPositiveButton("Tutup", null)
                .setNeutralButton("Koreksi material", (d, w) -> showMaterialDialog(item))
                .setNegativeButton("Kalibrasi ukuran", (d, w) -> showScaleDialog(item, profile))
                .show();
    }

    private void showMaterialDialog(DetectionItem item) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText material = new EditText(this);
        material.setHint("mis. kayu, baja, plastik");
        CheckBox verified = new CheckBox(this);
        verified.setText("Sudah diverifikasi fisik");
        form.addView(material);
        form.addView(verified);
        new AlertDialog.Builder(this)
                .setTitle("Koreksi material")
                .setView(form)
                .setPositiveButton("Simpan", (d, w) -> correctMaterial(item,
                        material.getText().toString().trim(), verified.isChecked()))
                .setNegativeButton("Batal", null)
                .show();
    }

    private void correctMaterial(DetectionItem item, String material, boolean verified) {
        if (material.isEmpty()) return;
        ioExecutor.execute(() -> {
            String message;
            try {
                inventory.recordMaterialCorrection(item, material, verified);
                message = "Koreksi material tersimpan: " + material;
            } catch (Exception e) {
                message = "Koreksi material gagal: " + concise(e);
            }
            // message is assigned in two branches, so a final copy is made for the lambda.
            String shown = message;
            main.post(() -> statusView.setText(shown));
        });
    }

    private void showScaleDialog(DetectionItem item, VisualObjectProfile profile) {
        EditText known = new EditText(this);
        known.setHint("lebar sebenarnya (meter)");
        known.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this)
                .setTitle("Kalibrasi ukuran")
                .setView(known)
                .setPositiveButton("Kalibrasi", (d, w) -> calibrateScale(item, profile, known.getText().toString()))
                .setNegativeButton("Batal", null)
                .show();
    }

    private void calibrateScale(DetectionItem item, VisualObjectProfile profile, String knownWidth) {
        try {
            // NumberFormatException is an IllegalArgumentException, so non-numeric input lands in
            // the same rejected branch as any IllegalArgumentException from the calibrator.
            scaleCalibrator.calibrate(item.rawLabel, profile.estimatedWidthM, Float.parseFloat(knownWidth.trim()));
            statusView.setText("Skala: " + scaleCalibrator.summary());
        } catch (IllegalArgumentException e) {
            statusView.setText("Kalibrasi ditolak: " + concise(e));
        }
    }

    void toggleScan() {
        // A running scan ends whatever is selected; starting a new one needs a tapped object.
        if (inventory.isScanActive()) {
            inventory.endScan();
            scanButton.setText("Scan 3D");
            statusView.setText("Scan 3D selesai • " + inventory.scanCount() + " sesi scan");
            return;
        }
        DetectionItem item = selectedItem;
        if (item == null) {
            statusView.setText("Tap objek dahulu.");
            return;
        }
        try {
            inventory.beginScan(item);
            scanButton.setText("Stop scan");
            statusView.setText("Scan 3D berjalan: gerakkan perangkat pelan mengelilingi objek.");
        } catch (Exception e) {
            statusView.setText("Scan 3D gagal: " + concise(e));
        }
    }

    /** While a scan runs, the scanned track is recorded each frame; its view is kept only when stable. */
    private String recordScanView(List<DetectionItem> items, Bitmap frame) {
        for (DetectionItem item : items) {
            // Only the item whose track id equals the scan's track is recorded; untracked items
            // never match.
            if (item.trackId < 0 || item.trackId != inventory.activeScanTrackId()) continue;
            try {
                // A raw view is kept only when the sensors report the device as stable.
                profileAndRecord(item, frame, sensors.isStableForMapping());
            } catch (Exception e) {
                // A failure on one view is logged, and the scan goes on.
                VisionDiagnostics.recordEvent(this, "scan_view_failed", concise(e));
            }
        }
        return "scan 3D: " + inventory.activeViewCount() + " view";
    }

    // ---- Feedback ---------------------------------------------------------------------------

    private void feedbackOnSelection(String action) {
        DetectionItem item = selectedItem;
        if (item == null) {
            statusView.setText("Tap objek dahulu.");
            return;
        }
        // The action here is correct, incorrect or unknown. Corrections and manual additions use
        // corrected and missed_manual instead.
        recordFeedback(item, action, null);
    }

    private void showCorrectionDialog() {
        DetectionItem item = selectedItem;
        if (item == null) {
            statusView.setText("Tap objek dahulu.");
            return;
        }
        askLabel("Label yang benar", label -> recordFeedback(item, "corrected", label));
    }

    private void showMissedDialog(RectF sourceBox) {
        askLabel("Objek terlewat: labelnya?", label -> {
            overlay.setManualAnnotationBox(null);
            // A missed object becomes a new item with score 1 and the dragged box in source
            // coordinates. Its label serves as both the detected and the corrected label.
            recordFeedback(new DetectionItem(label, LabelTranslator.translate(label), 1f, sourceBox),
                    "missed_manual", label);
        });
    }

    private void askLabel(String title, java.util.function.Consumer<String> onLabel) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(field)
                .setPositiveButton("Simpan", (d, w) -> {
                    String label = field.getText().toString().trim();
                    // Blank input is dropped without calling back.
                    if (!label.isEmpty()) onLabel.accept(label);
                })
                .setNegativeButton("Batal", (d, w) -> overlay.setManualAnnotationBox(null))
                .show();
    }

    /** The writes go to a background thread; the frame is kept only when the user ticked it. */
    void recordFeedback(DetectionItem item, String action, String correctedLabel) {
        // lastFrame and the checkbox are read on the UI thread. The task carries their values, so
        // a later frame does not change what is stored.
        Bitmap frame = lastFrame;
        int width = frame == null ? 1 : frame.getWidth();
        int height = frame == null ? 1 : frame.getHeight();
        ioExecutor.execute(new FeedbackRecordTask(this, item, action, correctedLabel,
                frame, width, height, keepImage.isChecked()));
    }


    /** Off the UI thread: one review lands in the dataset, the metrics, the calibrator and the memory. */
    public void writeFeedback(
            DetectionItem item, String action, String correctedLabel, Bitmap frame, int width, int height,
            boolean includeImage) {
        String message;
        try {
            dataset.record(item, action, correctedLabel, frame, width, height, includeImage);
            metrics.recordFeedback(action);
            // Only verdicts about the label feed the calibrator, and corrected counts as wrong.
            // unknown and missed_manual do not touch it.
            if ("correct".equals(action) || "incorrect".equals(action) || "corrected".equals(action)) {
                calibrator.record(item.rawLabel, "correct".equals(action));
            }
            // Label memory learns only from explicit corrections, using the review's box and frame
            // size.
            if ("corrected".equals(action)) labelMemory.record(item.rawLabel, correctedLabel, item.box, width, height);
            message = "Feedback tersimpan • dataset " + dataset.rowCount() + " baris";
        } catch (Exception e) {
            message = "Feedback gagal: " + concise(e);
        }
        String shown = message;
        main.post(() -> statusView.setText(shown));
    }

    void showMetrics() {
        showText("Metrik", metrics.summary(dataset.rowCount(), dataset.imageCount())
                + "\nSkala: " + scaleCalibrator.summary());
    }

    private void showText(String title, String text) {
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextIsSelectable(true);
        body.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("Tutup", null).show();
    }

    // ---- Exports -------------------------------------------------------------------------------

    private static final String[] EXPORT_NAMES = {
            "kim-vision-dataset.zip", "kim-vision-inventory.zip", "kim-vision-metadata-sync.zip"};
    /**
     * Request codes run from 3100 to 3102, one per EXPORT_NAMES entry; onActivityResult subtracts
     * the base to recover the kind.
     */
    private static final int EXPORT_REQUEST = 3100;

    private void showExportChoices() {
        new AlertDialog.Builder(this)
                .setTitle("Ekspor")
                .setItems(new String[] {"Dataset feedback", "Inventaris lengkap", "Sinkron metadata"},
                        (d, which) -> chooseExportTarget(which))
                .show();
    }

    void chooseExportTarget(int kind) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The suggested file name, which the user may change.
        intent.putExtra(Intent.EXTRA_TITLE, EXPORT_NAMES[kind]);
        startActivityForResult(intent, EXPORT_REQUEST + kind);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int kind = requestCode - EXPORT_REQUEST;
        // Results for other request codes, a cancelled picker or a missing target are ignored.
        if (kind < 0 || kind >= EXPORT_NAMES.length || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        ioExecutor.execute(() -> {
            String message;
            // try-with-resources closes the stream after the write, on failure as well.
            try (OutputStream output = getContentResolver().openOutputStream(target)) {
                // Kind 0 writes the dataset, 1 the full inventory and 2 the metadata sync archive.
                if (kind == 0) dataset.writeZip(output);
                else if (kind == 1) inventory.writeZip(output);
                else inventory.writeMetadataSyncZip(output);
                message = "Ekspor selesai: " + EXPORT_NAMES[kind];
            } catch (Exception e) {
                message = "Ekspor gagal: " + concise(e);
            }
            String shown = message;
            main.post(() -> statusView.setText(shown));
        });
    }

    // ---- KIM enrollment, system check, update --------------------------------------------------

    private void showEnrollmentDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText server = new EditText(this);
        server.setSingleLine(true);
        server.setHint("Alamat server KIM (https://…)");
        server.setText(preferences.getString("kim_server", ""));
        EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("Kode enrollment");
        form.addView(server);
        form.addView(code);
        new AlertDialog.Builder(this)
                .setTitle("Database KIM")
                .setMessage(enrollment.summary())
                .setView(form)
                .setPositiveButton("Hubungkan", (d, w) -> enroll(server.getText().toString(), code.getText().toString()))
                .setNegativeButton("Tutup", null)
                .show();
    }

    /** On success the panel turns connected and the inventory takes the server's site and room ids. */
    private void enroll(String server, String code) {
        statusView.setText("Menghubungkan ke KIM…");
        // The server text is saved before the result is known, so the dialog offers it again even
        // after a failure.
        preferences.edit().putString("kim_server", server.trim()).apply();
        enrollment.enroll(server, code, (success, message) -> {
            statusView.setText(message);
            if (!success) return;
            // On success only, the panel refreshes, and the canonical ids are then applied off the
            // UI thread.
            panel.refreshConnectionStatus();
            ioExecutor.execute(() -> {
                String summary = enrollment.summary();
                try {
                    // The site and room saved by enrollment are loaded back from the credential
                    // store and applied to the inventory.
                    VisionCredentialStore.Enrollment saved = new VisionCredentialStore(this).load();
                    inventory.applyCanonicalContext(saved.siteId, saved.siteName, saved.roomId, saved.roomName,
                            saved.floorId);
                } catch (Exception e) {
                    summary += "\nKonteks inventaris gagal: " + concise(e);
                }
                String shown = message + "\n" + summary;
                main.post(() -> showText("Database KIM", shown));
            });
        });
    }

    /** The self-test touches storage and services, so it runs off the UI thread. */
    void runSystemCheck() {
        statusView.setText("Memeriksa sistem…");
        ioExecutor.execute(() -> {
            // The report joins the self-test, profile, device, utilisation and geotag sections
            // with blank lines.
            String report = ComponentSelfTest.run(this)
                    + "\n\nProfil: " + profile.recommendedProfile()
                    + "\n\nPerangkat: " + profile.summary()
                    + "\n\nPemanfaatan: " + profile.utilizationPlan()
                    + "\n\nGeotag: " + geotag.capabilitySummary();
            main.post(() -> {
                statusView.setText("Cek sistem selesai");
                showText("Cek Sistem", report);
            });
        });
    }

    private void onUpdatePressed() {
        // Installs when the last check offered an update; otherwise it checks again.
        if (updateOffered) updater.updateNow();
        else updater.check();
    }

    // ---- KIM AI context -------------------------------------------------------------------------

    @Override
    public JSONObject currentContext() {
        JSONObject context = new JSONObject();
        try {
            JSONArray visible = new JSONArray();
            JSONArray texts = new JSONArray();
            // Text items go to ocr_texts, and the rest, including target hits, go to
            // visible_labels.
            for (DetectionItem item : lastItems) {
                if (item.ocrText) texts.put(item.displayLabel);
                else visible.put(item.displayLabel);
            }
            DetectionItem selected = selectedItem;
            if (selected != null) {
                JSONObject object = new JSONObject();
                object.put("label", selected.displayLabel);
                object.put("raw_label", selected.rawLabel);
                object.put("score", selected.score);
                // The box is in frame pixel coordinates: left, top, right, bottom.
                object.put("box", new JSONArray(new float[] {
                        selected.box.left, selected.box.top, selected.box.right, selected.box.bottom}));
                object.put("track_id", selected.trackId);
                object.put("associated_text", selected.associatedText);
                context.put("selected_object", object);
            }
            VisualObjectProfile profile = lastProfile;
            if (profile != null) context.put("profile_summary", profile.summary());
            context.put("visible_labels", visible);
            context.put("ocr_texts", texts);
            // Holds the decision's reason while night mode is active.
            context.put("night", night.latest().active ? night.latest().reason : "tidak aktif");
            context.put("zone", zone.label());
        } catch (Exception ignored) {
            // A partial context is still useful to the assistant.
        }
        return context;
    }

    // ---- Lifecycle -------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        sensors.start();
        geotag.start();
        // Reopens the camera after onPause closed it, returning early if the surface is not ready
        // yet.
        openCamera();
    }

    @Override
    protected void onPause() {
        sensors.stop();
        geotag.stop();
        // The camera is released on every pause; the camera thread stays.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation stops any tile chain at its next callback, before the executors
        // are shut down.
        scanGeneration++;
        // shutdownNow drops queued tasks and interrupts running ones.
        analysisExecutor.shutdownNow();
        ioExecutor.shutdownNow();
        panel.close();
        enrollment.close();
        updater.close();
        labeler.close();
        textRecognizer.close();
        // Models that never loaded are still null and are skipped.
        if (objectDetector != null) objectDetector.close();
        if (poseDetector != null) poseDetector.close();
        if (segmenter != null) segmenter.close();
        if (cameraThread != null) cameraThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as from a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The same callback serves both the panel's microphone request and the camera request.
        if (requestCode == KimAiPresencePanel.MICROPHONE_PERMISSION_REQUEST) {
            panel.onMicrophonePermissionResult(granted);
        } else if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (granted) openCamera();
            else statusView.setText("Izin kamera ditolak; analisis kamera tidak berjalan.");
        }
    }

    private int dp(int value) {
        // Example: at a density of 2.0, dp(40) is 80 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String concise(Throwable error) {
        String message = error.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank.
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }
}

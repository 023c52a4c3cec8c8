/*
 * Keeps an on-device visual inventory under the app's private files directory as append-only JSON
 * Lines files plus a few JSON documents, and packs them into zip archives. The constructor creates
 * the folders, loads or creates the site and room context, rebuilds the fingerprint-to-object map
 * from objects.jsonl, records any schema migration and may write a session row. record resolves a
 * stable object UUID for each detection, turns it and its visual profile into a validated
 * observation row, and also saves the frame as a numbered JPEG view while a scan started by
 * beginScan targets the same track id. All public methods are synchronized on the instance, so
 * scan state, site and room ids and the object map share one lock. writeZip and
 * writeMetadataSyncZip build full or metadata-only archives with a manifest and a schema document.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObjectKnowledgeStore {
    private final File root;
    private final File scans;
    private final File observations;
    private final File materialCorrections;
    private final File contextFile;
    private final File sessions;
    private final File objects;
    private final File history;
    private final File migrationState;
    private final File migrations;
    private final String sessionId;
    private final long sessionStartedAtMs;
    /**
     * Maps "track:<trackId>" and "fingerprint:<fingerprint>" keys to object UUIDs. Track keys
     * exist only in memory for this instance, while fingerprint keys are rebuilt from
     * objects.jsonl on construction.
     */
    private final Map<String, String> objectIds = new HashMap<>();
    /**
     * Not final because applyCanonicalContext rebinds the site and room after enrollment; every
     * row written later carries the new values.
     */
    private String siteId;
    private String roomId;
    /**
     * Null whenever no scan is running; isScanActive and record both test for null.
     */
    private String activeScanId;
    /**
     * The value -1 means no scan target; record saves a view only when a detection's trackId
     * equals this value.
     */
    private int activeScanTrackId = -1;
    private String activeScanLabel = "";
    /**
     * Counts the views saved in the current scan and numbers the files, starting from
     * view-0001.jpg.
     */
    private int activeViewIndex;
    /**
     * Optional; while it is null every observation gets a JSON null geotag and the geolocation
     * source is marked unused.
     */
    private GeotagProvider geotagProvider;

    public ObjectKnowledgeStore(Context context) { this(context, true); }

    /**
     * With startObservationSession false the instance still gets its own session id, but no row is
     * added to sessions.jsonl.
     */
    public ObjectKnowledgeStore(Context context, boolean startObservationSession) {
        root = new File(context.getFilesDir(), "vision_inventory");
        scans = new File(root, "scan_sessions");
        observations = new File(root, "observations.jsonl");
        materialCorrections = new File(root, "material_corrections.jsonl");
        contextFile = new File(root, "inventory_context.json");
        sessions = new File(root, "sessions.jsonl");
        objects = new File(root, "objects.jsonl");
        history = new File(root, "object_history.jsonl");
        migrationState = new File(root, "schema_state.json");
        migrations = new File(root, "schema_migrations.jsonl");
        // Fails only when a folder is missing and cannot be created; an existing root or scans
        // folder passes.
        if (!root.exists() && !root.mkdirs() || !scans.exists() && !scans.mkdirs()) {
            throw new IllegalStateException("Tidak dapat membuat inventaris visual privat");
        }
        try {
            // The context has to be loaded before any row is written, because every row copies
            // siteId and roomId; any failure in this block is rethrown as IllegalStateException.
            JSONObject ctx = loadOrCreateContext();
            siteId = ctx.getString("site_id");
            roomId = ctx.getString("room_id");
            loadObjectRegistry();
            migrateSchemaIfNeeded();
            // Each constructed store is a new session, so ids from an earlier run are never reused
            // for sessionId.
            sessionId = UUID.randomUUID().toString();
            sessionStartedAtMs = System.currentTimeMillis();
            if (startObservationSession) appendSession();
        } catch (Exception exception) {
            throw new IllegalStateException("Metadata inventaris tidak dapat diinisialisasi", exception);
        }
    }

    /**
     * Starts a multi-view capture for one tracked item and returns its id. While a scan is active,
     * further calls return the same id and keep the first target, even for a different item.
     */
    public synchronized String beginScan(DetectionItem item) throws IOException {
        if (activeScanId != null) return activeScanId;
        // The id is the current millisecond time, a dash and the first eight characters of a
        // random UUID, which also names the scan folder.
        activeScanId = System.currentTimeMillis() + "-" +
                UUID.randomUUID().toString().substring(0, 8);
        activeScanTrackId = item.trackId;
        activeScanLabel = item.rawLabel;
        activeViewIndex = 0;
        File imageFolder = scanImages(activeScanId);
        // mkdirs returns false when the folder already exists, so the isDirectory check keeps an
        // existing folder from being treated as a failure.
        if (!imageFolder.mkdirs() && !imageFolder.isDirectory()) {
            // Clearing the state means a failed start leaves no active scan, so record will not
            // try to write into a missing folder.
            resetScan();
            throw new IOException("Folder scan 3D tidak dapat dibuat");
        }
        JSONObject session = new JSONObject();
        try {
            // session.json records its own schema number 1, which is separate from
            // InventorySchema.CURRENT_VERSION used by the inventory rows.
            session.put("schema", 1);
            session.put("scan_id", activeScanId);
            session.put("started_at_ms", System.currentTimeMillis());
            session.put("target_track_id", activeScanTrackId);
            session.put("target_label", activeScanLabel);
            session.put("inventory_session_id", sessionId);
            session.put("site_id", siteId);
            session.put("room_id", roomId);
            session.put("capture_type", "multi_view_rgb_photogrammetry_input");
            session.put("metric_depth_included", false);
            session.put("camera_pose_included", false);
            session.put("assumption_notice",
                "RGB multi-view input only; a metric 3D mesh requires reconstruction and scale/depth.");
            writeText(new File(scanDirectory(activeScanId), "session.json"), session.toString(2));
        } catch (Exception exception) {
            resetScan();
            throw new IOException("Metadata scan gagal dibuat", exception);
        }
        return activeScanId;
    }

    /**
     * Only clears the in-memory scan state; the scan folder, its views and session.json stay on
     * disk and go into full exports.
     */
    public synchronized void endScan() { resetScan(); }

    public synchronized boolean isScanActive() { return activeScanId != null; }
    public synchronized int activeScanTrackId() { return activeScanTrackId; }

    public synchronized int activeViewCount() { return activeViewIndex; }

    /**
     * Builds one observation row for a detection and appends it. The object id is resolved first,
     * which can itself append an object row and a history event before the observation is written.
     */
    public synchronized void record(DetectionItem det, VisualObjectProfile profile,
                                    int frameWidth, int frameHeight, Bitmap frame, boolean keepRawView)
            throws IOException {
        String observationId = UUID.randomUUID().toString();
        String objectId = resolveObjectId(det, frameWidth, frameHeight,
            profile.primaryColorHex);
        String scanImage = null;
        // A raw view is kept only when the caller allows it, a frame is present, a scan is running
        // and this detection is the scan's target track.
        if (keepRawView && frame != null && activeScanId != null &&
                det.trackId == activeScanTrackId) {
            // The index is raised before the file name is built, so the first saved view of a scan
            // is view-0001.jpg and view 12 is view-0012.jpg.
            activeViewIndex++;
            // Locale.US keeps the zero-padded digits in ASCII whatever the device locale is.
            scanImage = String.format(Locale.US, "view-%04d.jpg", activeViewIndex);
            File target = new File(scanImages(activeScanId), scanImage);
            try (FileOutputStream output = new FileOutputStream(target)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                    throw new IOException("Gagal menyimpan view scan 3D");
                }
            }
        }
        JSONObject row;
        try {
            row = toJson(observationId, objectId, det, profile, frameWidth, frameHeight);
            // JSONObject.NULL keeps the key present with a JSON null instead of dropping it when
            // no scan is active.
            row.put("scan_id", activeScanId == null ? JSONObject.NULL : activeScanId);
            // The path is relative to the inventory root, and it matches the entry names that
            // writeZip produces under scan_sessions/.
            row.put("scan_image", scanImage == null ? JSONObject.NULL :
                "scan_sessions/" + activeScanId + "/images/" + scanImage);
            row.put("raw_frame_saved_by_consent", scanImage != null);
            // Index 0 of data_sources is the RGB entry built in toJson, which starts with
            // saved_by_consent false; this sets it to the real outcome.
            row.getJSONArray("data_sources").getJSONObject(0)
                .put("saved_by_consent", scanImage != null);
            // Validation runs before any append, so a row that fails the checks never reaches
            // observations.jsonl.
            validateObservation(row);
        } catch (Exception exception) {
            throw new IOException("Gagal membuat data inventaris", exception);
        }
        // The observation is written first, then its history event, then a copy of the same row
        // into the scan's views.jsonl when a view was saved.
        append(observations, row);
        appendHistory("observed", objectId, observationId, det.rawLabel,
            det.score, "on_device_detector");
        if (scanImage != null) append(new File(scanDirectory(activeScanId), "views.jsonl"), row);
    }

    /**
     * Counts every line of observations.jsonl, blank lines included.
     */
    public synchronized int observationCount() { return lineCount(observations); }
    public synchronized void setGeotagProvider(GeotagProvider provider) { geotagProvider = provider; }

    public synchronized int scanCount() {
        // Each beginScan that succeeds creates one directory here; listFiles returns null on an
        // I/O error, which is reported as zero.
        File[] values = scans.listFiles(File::isDirectory);
        return values == null ? 0 : values.length;
    }

    /**
     * Appends a user material correction for a detection, plus a history event whose source says
     * whether the material was physically verified.
     */
    public synchronized void recordMaterialCorrection(DetectionItem item, String material,
            boolean physicallyVerified) throws IOException {
        try {
            // A 1×1 frame and a null colour are passed on purpose. An item whose track is already
            // mapped reuses its id. Otherwise the fingerprint clamps any box centre past one pixel
            // to grid cell 5:5 and size bucket 9 with colour "unknown", so it rarely matches the
            // fingerprints that record produces.
            String objectId = resolveObjectId(item, 1, 1, null);
            JSONObject correction = new JSONObject();
            correction.put("schema", InventorySchema.CURRENT_VERSION);
            correction.put("correction_id", UUID.randomUUID().toString());
            correction.put("recorded_at_ms", System.currentTimeMillis());
            correction.put("site_id", siteId);
            correction.put("room_id", roomId);
            correction.put("session_id", sessionId);
            correction.put("object_id", objectId);
            correction.put("track_id", item.trackId);
            correction.put("predicted_label", item.rawLabel);
            correction.put("material", material);
            correction.put("source", "explicit_user_correction");
            correction.put("physically_verified", physicallyVerified);
            correction.put("overrides_visual_hypothesis", true);
            append(materialCorrections, correction);
            appendHistory("material_corrected", objectId, null, item.rawLabel,
                item.score, physicallyVerified ? "user_physically_verified" : "user_visual_correction");
        } catch (Exception exception) {
            throw new IOException("Koreksi material gagal dibuat", exception);
        }
    }

    /**
     * Writes the full archive, raw scan images included. Closing the ZipOutputStream also closes
     * the caller's destination stream.
     */
    public synchronized void writeZip(OutputStream destination) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(destination)) {
            // Files that have not been created yet are skipped, so an archive from a new install
            // holds only what exists plus the generated entries.
            if (contextFile.exists()) addFile(zip, contextFile, "inventory_context.json");
            if (observations.exists()) addFile(zip, observations, "observations.jsonl");
            if (materialCorrections.exists()) addFile(zip, materialCorrections, "material_corrections.jsonl");
            if (sessions.exists()) addFile(zip, sessions, "sessions.jsonl");
            if (objects.exists()) addFile(zip, objects, "objects.jsonl");
            if (history.exists()) addFile(zip, history, "object_history.jsonl");
            if (migrationState.exists()) addFile(zip, migrationState, "schema_state.json");
            if (migrations.exists()) addFile(zip, migrations, "schema_migrations.jsonl");
            // Adds the whole scan tree recursively, including session.json, views.jsonl and the
            // JPEG views of every scan.
            addDirectory(zip, scans, "scan_sessions/");
            // The manifest is built at export time, so its line counts match the files just added.
            addText(zip, "inventory-export.json", exportManifest().toString());
            addText(zip, "schema/inventory-observation-v4.schema.json",
                observationSchemaDocument().toString());
            addText(zip, "SCHEMA-NOTES.txt",
                "KIM Vision digital inventory schema 4; reader compatibility starts at schema 2.\n" +
                "Hierarchy: site -> room -> session -> object -> observation.\n" +
                "Every new object has a UUID; observations and history are append-only.\n" +
                "Fields under visible_facts are image-derived facts.\n" +
                "measurements contains sensor measurements only; estimates and material_hypotheses are uncertain.\n" +
                "prediction_provenance records app/model/config versions and data_sources records RGB/depth/OCR origin.\n" +
                "confidence_policy declares seven-day half-life decay when an object is not observed again.\n" +
                "Scan images are saved only after the user starts 3D recording.\n" +
                "ARCore sessions may include metric Raw Depth, confidence, intrinsics and pose.\n" +
                "RGB-only sessions remain unscaled photogrammetry input.\n");
        }
    }

    /**
     * Same layout as writeZip but without scan_sessions, so no images or per-scan files leave the
     * device in this batch.
     */
    public synchronized void writeMetadataSyncZip(OutputStream destination) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(destination)) {
            if (contextFile.exists()) addFile(zip, contextFile, "inventory_context.json");
            if (sessions.exists()) addFile(zip, sessions, "sessions.jsonl");
            if (objects.exists()) addFile(zip, objects, "objects.jsonl");
            if (observations.exists()) addFile(zip, observations, "observations.jsonl");
            if (history.exists()) addFile(zip, history, "object_history.jsonl");
            if (materialCorrections.exists()) addFile(zip, materialCorrections, "material_corrections.jsonl");
            if (migrationState.exists()) addFile(zip, migrationState, "schema_state.json");
            if (migrations.exists()) addFile(zip, migrations, "schema_migrations.jsonl");
            addText(zip, "inventory-export.json", syncManifest().toString());
            addText(zip, "schema/inventory-observation-v4.schema.json", observationSchemaDocument().toString());
            addText(zip, "SYNC-NOTES.txt",
                "Metadata-only KIM Vision sync batch. Raw RGB, depth and 3D files are excluded.\n");
        }
    }

    /**
     * Rebinds the store to server-issued site and room UUIDs and keeps the previous ids in legacy
     * lists. Observation files are not rewritten.
     */
    public synchronized void applyCanonicalContext(String canonicalSite, String siteName,
            String canonicalRoom, String roomName, String floorId) throws IOException {
        try {
            // Both ids must parse as UUIDs; a bad one throws before anything is written and is
            // reported as an invalid context.
            UUID.fromString(canonicalSite); UUID.fromString(canonicalRoom);
            JSONObject previous = loadOrCreateContext();
            String oldSite = previous.optString("site_id", "");
            String oldRoom = previous.optString("room_id", "");
            JSONArray legacySites = previous.optJSONArray("legacy_site_ids");
            JSONArray legacyRooms = previous.optJSONArray("legacy_room_ids");
            if (legacySites == null) legacySites = new JSONArray();
            if (legacyRooms == null) legacyRooms = new JSONArray();
            // For example, an old site A replaced by B adds A to legacy_site_ids. Applying B again
            // adds nothing, because old and new are then equal.
            appendUnique(legacySites, oldSite, canonicalSite);
            appendUnique(legacyRooms, oldRoom, canonicalRoom);
            JSONObject next = new JSONObject();
            next.put("schema", InventorySchema.CURRENT_VERSION);
            next.put("site_id", canonicalSite);
            // Null names fall back to fixed defaults so the context file always has both name
            // fields.
            next.put("site_name", siteName == null ? "KIM" : siteName);
            next.put("room_id", canonicalRoom);
            next.put("room_name", roomName == null ? "Belum ditentukan" : roomName);
            next.put("floor_id", floorId == null ? JSONObject.NULL : floorId);
            next.put("legacy_site_ids", legacySites);
            next.put("legacy_room_ids", legacyRooms);
            next.put("enrolled_at_ms", System.currentTimeMillis());
            next.put("location_notice",
                "ID lokasi berasal dari enrollment KIM; geotag hanya disimpan per observasi setelah persetujuan eksplisit pengguna.");
            // The context file is replaced as a whole, so only the fields set here survive the
            // rebind.
            writeText(contextFile, next.toString(2));
            JSONObject migration = new JSONObject();
            migration.put("migration_id", UUID.randomUUID().toString());
            // From and to versions are equal because only the location binding changes; the row
            // still records the old and new ids for the audit trail.
            migration.put("from_version", InventorySchema.CURRENT_VERSION);
            migration.put("to_version", InventorySchema.CURRENT_VERSION);
            migration.put("migrated_at_ms", System.currentTimeMillis());
            migration.put("strategy", "server_enrollment_context_rebind_no_observation_rewrite");
            migration.put("old_site_id", oldSite);
            migration.put("old_room_id", oldRoom);
            migration.put("site_id", canonicalSite);
            migration.put("room_id", canonicalRoom);
            append(migrations, migration);
            // The in-memory ids change only after both writes succeed. Fingerprints begin with
            // roomId, so after a room change, detections without a track mapping no longer match
            // objects fingerprinted under the old room.
            siteId = canonicalSite; roomId = canonicalRoom;
        } catch (IOException exception) { throw exception; }
        catch (Exception exception) { throw new IOException("Konteks enrollment KIM tidak valid", exception); }
    }

    /**
     * Adds old to the array only when it is non-empty, differs from current and is not already
     * listed, which keeps the legacy lists free of duplicates.
     */
    private static void appendUnique(JSONArray array, String old, String current) throws Exception {
        if (old != null && !old.isEmpty() && !old.equals(current)) {
            for (int i = 0; i < array.length(); i++) if (old.equals(array.optString(i))) return;
            array.put(old);
        }
    }

    /**
     * Builds the full observation row; record later fills in the scan fields and the RGB consent
     * flag. Every section is rebuilt on each call from the detection, the profile and the current
     * store state.
     */
    private JSONObject toJson(String id, String objectId, DetectionItem item,
                              VisualObjectProfile profile, int frameWidth, int frameHeight) throws Exception {
        JSONObject row = new JSONObject();
        row.put("schema", InventorySchema.CURRENT_VERSION);
        row.put("observation_id", id);
        // Both capture fields get the same value because currentTimeMillis is already milliseconds
        // since the UTC epoch.
        long now = System.currentTimeMillis();
        row.put("captured_at_ms", now);
        row.put("captured_at_utc_epoch_ms", now);
        row.put("site_id", siteId);
        row.put("room_id", roomId);
        row.put("session_id", sessionId);
        row.put("object_id", objectId);
        String sourceType = "quest_camera";
        String sourceId = "quest_passthrough";
        row.put("source_type", sourceType);
        row.put("source_id", sourceId);
        row.put("track_id", item.trackId);
        row.put("predicted_label", item.rawLabel);
        row.put("display_label", item.displayLabel);
        row.put("detection_confidence", item.score);
        // The provider is asked for a fresh snapshot on each observation; a null result gives a
        // JSON null geotag and marks the geolocation source unused.
        JSONObject geotag = geotagProvider == null ? null : geotagProvider.snapshot();
        row.put("geotag", geotag == null ? JSONObject.NULL : geotag);
        JSONObject box = new JSONObject();
        // Box edges are divided by the frame size and clamped, so a left edge of 160 in a
        // 640-pixel-wide frame becomes 0.25.
        box.put("left", normalize(item.box.left, frameWidth));
        box.put("top", normalize(item.box.top, frameHeight));
        box.put("right", normalize(item.box.right, frameWidth));
        box.put("bottom", normalize(item.box.bottom, frameHeight));
        row.put("box", box);
        JSONObject relative = new JSONObject();
        relative.put("coordinate_system", "normalized_camera_frame");
        // The centre comes from the normalised edges, so left 0.25 and right 0.75 give center_x
        // 0.5.
        relative.put("center_x", (box.getDouble("left") + box.getDouble("right")) / 2.0);
        relative.put("center_y", (box.getDouble("top") + box.getDouble("bottom")) / 2.0);
        relative.put("site_id", siteId);
        relative.put("room_id", roomId);
        relative.put("metric_position_available", false);
        row.put("relative_location", relative);

        JSONObject visible = new JSONObject();
        visible.put("primary_color_name", profile.primaryColorName);
        visible.put("primary_color_hex", profile.primaryColorHex);
        visible.put("palette_hex", new JSONArray(profile.paletteHex));
        visible.put("mean_brightness", profile.brightness);
        visible.put("mean_saturation", profile.saturation);
        visible.put("texture_score", profile.textureScore);
        visible.put("highlight_ratio", profile.highlightRatio);
        visible.put("silhouette_shape", profile.shape);
        visible.put("visible_features", new JSONArray(profile.visibleFeatures));
        visible.put("lighting_normalization", profile.lightingNormalization);
        visible.put("associated_ocr_text", item.associatedText.isEmpty() ?
            JSONObject.NULL : item.associatedText);
        row.put("visible_facts", visible);

        JSONObject identity = new JSONObject();
        identity.put("type_hypothesis", item.rawLabel);
        identity.put("brand_or_model_text_candidate",
            item.associatedText.isEmpty() ? JSONObject.NULL : item.associatedText);
        // Identity confidence is fixed at 0.45 when OCR text lies inside the box and 0.20 when
        // only the detector label is available.
        identity.put("confidence", item.associatedText.isEmpty() ? 0.20f : 0.45f);
        identity.put("basis", item.associatedText.isEmpty() ?
            "detector_label_only" : "detector_label_plus_spatially_contained_ocr");
        identity.put("assumption_only", true);
        identity.put("requires_user_confirmation", true);
        row.put("semantic_identity_hypothesis", identity);

        JSONArray conditionHypotheses = new JSONArray();
        JSONObject condition = new JSONObject();
        // Both thresholds must hold: texture 0.70 with brightness 0.30 flags possible wear, while
        // the same texture with brightness 0.40 does not.
        boolean possibleDamage = profile.textureScore >= 0.62f && profile.brightness <= 0.38f;
        condition.put("condition", possibleDamage ?
            "possible_dirty_or_worn_surface" : "no_obvious_damage_visible");
        condition.put("confidence", possibleDamage ? 0.38f : 0.25f);
        condition.put("basis", possibleDamage ?
            "high_texture_plus_low_brightness" : "no_strong_visual_damage_signal");
        condition.put("assumption_only", true);
        condition.put("requires_physical_verification", true);
        conditionHypotheses.put(condition);
        row.put("condition_hypotheses", conditionHypotheses);

        JSONObject measurements = new JSONObject();
        // Every metric field is null because this path uses no depth sensor; guesses go under
        // estimates instead.
        measurements.put("distance_m", JSONObject.NULL);
        measurements.put("width_m", JSONObject.NULL);
        measurements.put("height_m", JSONObject.NULL);
        measurements.put("depth_m", JSONObject.NULL);
        measurements.put("metric_sensor_used", false);
        measurements.put("status", "not_measured_in_detector_mode");
        row.put("measurements", measurements);

        JSONObject materialProperties = new JSONObject();
        materialProperties.put("base_color_hex", profile.primaryColorHex);
        materialProperties.put("roughness_estimate", profile.estimatedRoughness);
        materialProperties.put("metallic_estimate", profile.estimatedMetallic);
        materialProperties.put("opacity_estimate", profile.estimatedOpacity);
        materialProperties.put("normal_strength_estimate", profile.estimatedNormalStrength);
        materialProperties.put("assumption_only", true);
        materialProperties.put("not_measured_physical_properties", true);
        row.put("pbr_hypothesis", materialProperties);

        JSONObject estimates = new JSONObject();
        // A NaN distance or dimension is written as JSON null, since JSON has no NaN.
        estimates.put("distance_m", Float.isNaN(item.distanceMeters) ? JSONObject.NULL : item.distanceMeters);
        estimates.put("width_m", Float.isNaN(profile.estimatedWidthM) ?
            JSONObject.NULL : profile.estimatedWidthM);
        estimates.put("height_m", Float.isNaN(profile.estimatedHeightM) ?
            JSONObject.NULL : profile.estimatedHeightM);
        // Depth is guessed as 0.35 of the smaller visible side. For width 0.8 m and height 0.5 m
        // this gives depth 0.175 m, volume 0.07 m³ and a range of 0.0315 to 0.126 m³ from the 0.45
        // and 1.80 factors.
        float depth = Float.isNaN(profile.estimatedWidthM) || Float.isNaN(profile.estimatedHeightM)
            ? Float.NaN : Math.min(profile.estimatedWidthM, profile.estimatedHeightM) * 0.35f;
        float volume = Float.isNaN(depth) ? Float.NaN :
            profile.estimatedWidthM * profile.estimatedHeightM * depth;
        estimates.put("depth_m", Float.isNaN(depth) ? JSONObject.NULL : depth);
        estimates.put("volume_m3", Float.isNaN(volume) ? JSONObject.NULL : volume);
        estimates.put("volume_range_low_m3", Float.isNaN(volume) ? JSONObject.NULL : volume * 0.45f);
        estimates.put("volume_range_high_m3", Float.isNaN(volume) ? JSONObject.NULL : volume * 1.80f);
        estimates.put("volume_basis", "bbox_width_height_plus_unmeasured_depth_shape_prior");
        estimates.put("volume_requires_metric_depth_or_physical_measurement", true);
        estimates.put("dimension_basis", profile.dimensionBasis);
        estimates.put("dimension_confidence", profile.dimensionConfidence);
        estimates.put("metric_depth_used", false);
        row.put("estimates", estimates);

        JSONArray hypotheses = new JSONArray();
        // One JSON entry per profile hypothesis, in the profile's order, each marked as an
        // assumption.
        for (MaterialHypothesisEngine.Hypothesis hypothesis : profile.materialHypotheses) {
            JSONObject json = new JSONObject();
            json.put("material", hypothesis.material);
            json.put("family", hypothesis.family);
            json.put("confidence", hypothesis.confidence);
            json.put("basis", hypothesis.basis);
            json.put("assumption_only", true);
            hypotheses.put(json);
        }
        row.put("material_hypotheses", hypotheses);
        row.put("material_consensus_views", profile.materialConsensusViews);
        JSONObject provenance = new JSONObject();
        // Version name and code come from the generated BuildConfig, so rows can be traced to the
        // app build that wrote them.
        provenance.put("app_version", BuildConfig.VERSION_NAME);
        provenance.put("app_version_code", BuildConfig.VERSION_CODE);
        provenance.put("detector_engine", "tensorflow_lite");
        provenance.put("detector_model", "efficientdet_lite0.tflite");
        provenance.put("detector_model_version", "bundled-efficientdet-lite0-r1");
        provenance.put("detector_config_version", "kim-detector-config-v3");
        provenance.put("material_engine_version", "on_device_visual_material_engine_v2");
        provenance.put("segmentation_model", JSONObject.NULL);
        row.put("prediction_provenance", provenance);
        // The order rgb, depth, ocr, geolocation matters because record updates data_sources index
        // 0 as the RGB entry.
        JSONArray sources = new JSONArray();
        JSONObject rgb = new JSONObject();
        rgb.put("type", "rgb");
        rgb.put("source_id", sourceId);
        rgb.put("used", true);
        rgb.put("saved_by_consent", false);
        sources.put(rgb);
        JSONObject depthSource = new JSONObject();
        depthSource.put("type", "depth");
        depthSource.put("used", false);
        sources.put(depthSource);
        JSONObject ocrSource = new JSONObject();
        ocrSource.put("type", "ocr");
        // OCR counts as used when the detection itself is OCR text or when text is associated with
        // the box.
        ocrSource.put("used", item.ocrText || !item.associatedText.isEmpty());
        ocrSource.put("spatially_associated_to_object", !item.associatedText.isEmpty());
        sources.put(ocrSource);
        JSONObject geolocationSource = new JSONObject();
        geolocationSource.put("type", "geolocation");
        geolocationSource.put("used", geotag != null);
        geolocationSource.put("saved_by_consent", geotag != null);
        geolocationSource.put("foreground_only", true);
        sources.put(geolocationSource);
        row.put("data_sources", sources);
        JSONObject confidenceDecay = new JSONObject();
        confidenceDecay.put("policy", "exponential_half_life");
        // The half-life is seven days. The effective confidence equals the base confidence at
        // capture, and decay applies only afterward.
        confidenceDecay.put("half_life_ms", InventoryConfidenceDecay.DEFAULT_HALF_LIFE_MS);
        // The detector score is both the base and the effective confidence, so a reader applies
        // the half-life to this value from captured_at_ms onward.
        confidenceDecay.put("base_confidence", item.score);
        confidenceDecay.put("effective_confidence_at_capture", item.score);
        row.put("confidence_policy", confidenceDecay);
        row.put("provenance", "on_device_visual_material_engine_v2");
        row.put("requires_physical_verification", true);
        return row;
    }

    /**
     * Returns the stored context when it has both ids. Otherwise it writes and returns a new one
     * with random site and room UUIDs.
     */
    private JSONObject loadOrCreateContext() throws Exception {
        if (contextFile.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(contextFile))) {
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
            }
            // Malformed JSON throws here, and the constructor turns that into
            // IllegalStateException.
            JSONObject existing = new JSONObject(text.toString());
            // A file missing either id is replaced by fresh random ids, so rows written afterwards
            // no longer share location ids with earlier rows.
            if (!existing.optString("site_id").isEmpty() && !existing.optString("room_id").isEmpty()) {
                return existing;
            }
        }
        JSONObject created = new JSONObject();
        created.put("schema", InventorySchema.CURRENT_VERSION);
        created.put("site_id", UUID.randomUUID().toString());
        created.put("site_name", "Rumah");
        created.put("room_id", UUID.randomUUID().toString());
        created.put("room_name", "Belum ditentukan");
        created.put("created_at_ms", System.currentTimeMillis());
        created.put("location_notice",
            "Lokasi relatif; geotag default mati dan hanya disimpan per observasi setelah persetujuan eksplisit pengguna.");
        writeText(contextFile, created.toString(2));
        return created;
    }

    /**
     * Works out the stored schema version, refuses unreadable versions, logs an upgrade row when
     * the version is older, and refreshes schema_state.json when needed.
     */
    private void migrateSchemaIfNeeded() throws Exception {
        // Without a state file, existing observations are assumed to be the oldest readable
        // version, while an empty inventory starts at the current one.
        int oldVersion = observations.exists() ? InventorySchema.MIN_READABLE_VERSION : InventorySchema.CURRENT_VERSION;
        if (migrationState.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(migrationState))) {
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
            }
            // A schema_version in the state file overrides that guess; when the key is absent the
            // guess stays.
            oldVersion = new JSONObject(text.toString()).optInt("schema_version", oldVersion);
        }
        // Throws before anything is written when InventorySchema.canRead rejects the version,
        // which makes the constructor fail.
        if (!InventorySchema.canRead(oldVersion)) throw new IOException("Versi inventaris tidak didukung: " + oldVersion);
        // The state is rewritten only when the file is missing or holds another version, so a
        // normal start changes nothing on disk here.
        boolean writeState = !migrationState.exists() || oldVersion != InventorySchema.CURRENT_VERSION;
        // Only an older version gets a migration row; old observation lines are kept as they are,
        // as the strategy name records.
        if (oldVersion < InventorySchema.CURRENT_VERSION) {
            JSONObject migration = new JSONObject();
            migration.put("migration_id", UUID.randomUUID().toString());
            migration.put("from_version", oldVersion);
            migration.put("to_version", InventorySchema.CURRENT_VERSION);
            migration.put("migrated_at_ms", System.currentTimeMillis());
            migration.put("strategy", "append_only_no_legacy_rewrite");
            append(migrations, migration);
        }
        if (writeState) {
            JSONObject state = new JSONObject();
            state.put("schema_version", InventorySchema.CURRENT_VERSION);
            state.put("minimum_readable_version", InventorySchema.MIN_READABLE_VERSION);
            state.put("updated_at_ms", System.currentTimeMillis());
            writeText(migrationState, state.toString(2));
        }
    }

    /**
     * Writes one sessions.jsonl row for this instance's session id and start time.
     */
    private void appendSession() throws Exception {
        JSONObject row = new JSONObject();
        row.put("schema", InventorySchema.CURRENT_VERSION);
        row.put("session_id", sessionId);
        row.put("site_id", siteId);
        row.put("room_id", roomId);
        row.put("started_at_ms", sessionStartedAtMs);
        row.put("source_type", "quest_camera");
        append(sessions, row);
    }

    /**
     * Looks up the object id through three steps: the in-memory track mapping, then the visual
     * fingerprint, then a new random UUID with an objects.jsonl row and a "created" history event.
     */
    private String resolveObjectId(DetectionItem item, int frameWidth, int frameHeight,
                                   String colorHex) throws IOException {
        // Negative track ids mean the detection is untracked, so it never gets a track key and
        // relies only on the fingerprint.
        String trackKey = item.trackId >= 0 ? "track:" + item.trackId : null;
        String existing = trackKey == null ? null : objectIds.get(trackKey);
        if (existing != null) return existing;
        String fingerprint = identityFingerprint(item, frameWidth, frameHeight, colorHex);
        String inherited = objectIds.get("fingerprint:" + fingerprint);
        if (inherited != null) {
            // Binding the track to the inherited id means later detections of this track skip the
            // fingerprint step. Untracked items add a reidentification event on every match.
            if (trackKey != null) objectIds.put(trackKey, inherited);
            appendHistory("heuristic_reidentified", inherited, null, item.rawLabel,
                item.score, "room_label_color_relative_grid");
            return inherited;
        }
        String objectId = UUID.randomUUID().toString();
        // The map is filled before the writes so the id is known at once; the catch below removes
        // both keys if writing fails.
        if (trackKey != null) objectIds.put(trackKey, objectId);
        objectIds.put("fingerprint:" + fingerprint, objectId);
        try {
            JSONObject object = new JSONObject();
            object.put("schema", InventorySchema.CURRENT_VERSION);
            object.put("object_id", objectId);
            object.put("site_id", siteId);
            object.put("room_id", roomId);
            object.put("first_session_id", sessionId);
            object.put("created_at_ms", System.currentTimeMillis());
            object.put("initial_label", item.rawLabel);
            object.put("identity_basis",
                item.trackId >= 0 ? "session_track_plus_visual_fingerprint" : "visual_fingerprint");
            object.put("identity_fingerprint", fingerprint);
            object.put("cross_session_match_status", "heuristic_only_not_physical_proof");
            append(objects, object);
            appendHistory("created", objectId, null, item.rawLabel, item.score,
                "automatic_local_uuid");
        } catch (Exception exception) {
            // The rollback keeps the in-memory map from pointing at an object whose creation was
            // reported as failed.
            if (trackKey != null) objectIds.remove(trackKey);
            objectIds.remove("fingerprint:" + fingerprint);
            throw new IOException("UUID objek gagal dibuat", exception);
        }
        return objectId;
    }

    /**
     * Restores only fingerprint keys; track keys are tied to a session's tracker and are not
     * persisted. A later line with the same fingerprint overwrites an earlier one.
     */
    private void loadObjectRegistry() {
        if (!objects.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(objects))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // A line cut short by a crash is skipped, so the objects after it still load.
                JSONObject object;
                try { object = new JSONObject(line); } catch (JSONException partial) { continue; }
                String fingerprint = object.optString("identity_fingerprint", "");
                String objectId = object.optString("object_id", "");
                if (!fingerprint.isEmpty() && !objectId.isEmpty()) {
                    objectIds.put("fingerprint:" + fingerprint, objectId);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Builds the re-identification key from room, lowercased label, colour, a grid cell of the box
     * centre and a size bucket. Detections that agree on all five parts map to the same object.
     */
    private String identityFingerprint(DetectionItem item, int frameWidth, int frameHeight,
                                       String colorHex) {
        // The centre is scaled to 0..5 and rounded, giving six columns. A centre x of 320 in 640
        // pixels gives 2.5, which rounds to 3; max(1, …) avoids division by zero.
        int column = Math.max(0, Math.min(5, Math.round(
            item.box.centerX() * 5f / Math.max(1, frameWidth))));
        // The row works the same way on the vertical axis: a centre y of 120 in 480 pixels gives
        // 1.25, which rounds to 1.
        int row = Math.max(0, Math.min(5, Math.round(
            item.box.centerY() * 5f / Math.max(1, frameHeight))));
        float area = Math.max(1f, (float) frameWidth * frameHeight);
        // The bucket is ten times the box's share of the frame area, rounded and capped at 9. A
        // 200×150 box in 640×480 gives 0.98, which becomes bucket 1.
        int sizeBucket = Math.max(0, Math.min(9, Math.round(
            (item.box.width() * 10f * item.box.height()) / area)));
        // The result looks like "<roomId>|chair|<colour>|3:1|1"; a missing colour becomes
        // "unknown" so the key stays well-formed.
        return roomId + '|' + item.rawLabel.toLowerCase(Locale.US) + '|' +
            (colorHex == null || colorHex.isEmpty() ? "unknown" : colorHex) +
            '|' + column + ':' + row + '|' + sizeBucket;
    }

    /**
     * Every event gets its own UUID and the current session and location ids; a null observation
     * id is written as a JSON null.
     */
    private void appendHistory(String eventType, String objectId, String observationId,
                               String label, float confidence, String source) throws IOException {
        try {
            JSONObject event = new JSONObject();
            event.put("schema", InventorySchema.CURRENT_VERSION);
            event.put("history_event_id", UUID.randomUUID().toString());
            event.put("event_type", eventType);
            event.put("occurred_at_ms", System.currentTimeMillis());
            event.put("site_id", siteId);
            event.put("room_id", roomId);
            event.put("session_id", sessionId);
            event.put("object_id", objectId);
            event.put("observation_id", observationId == null ? JSONObject.NULL : observationId);
            event.put("label", label);
            event.put("confidence", confidence);
            event.put("source", source);
            event.put("append_only", true);
            append(history, event);
        } catch (Exception exception) {
            throw new IOException("Riwayat objek gagal dibuat", exception);
        }
    }

    /**
     * Checks the row shape before it is stored: the current schema number, five UUID fields, a box
     * ordered within 0..1, and the required sections with the right JSON types.
     */
    private static void validateObservation(JSONObject row) throws IOException {
        try {
            if (row.getInt("schema") != InventorySchema.CURRENT_VERSION) {
                throw new IOException("Schema observasi tidak aktual");
            }
            UUID.fromString(row.getString("observation_id"));
            UUID.fromString(row.getString("object_id"));
            UUID.fromString(row.getString("site_id"));
            UUID.fromString(row.getString("room_id"));
            // The site and room ids come from the context file, so a context holding non-UUID ids
            // makes every observation fail here.
            UUID.fromString(row.getString("session_id"));
            JSONObject box = row.getJSONObject("box");
            double left = box.getDouble("left"), top = box.getDouble("top");
            double right = box.getDouble("right"), bottom = box.getDouble("bottom");
            // normalize already clamps each edge to 0..1, so for rows built by toJson only an
            // inverted box, such as left 0.8 with right 0.2, fails here.
            if (left < 0 || top < 0 || right > 1 || bottom > 1 || right < left || bottom < top) {
                throw new IOException("Bounding box observasi tidak valid");
            }
            // getJSONObject and getJSONArray throw when a key is missing or has the wrong type,
            // which is the point of these calls.
            row.getJSONObject("visible_facts");
            row.getJSONObject("measurements");
            row.getJSONObject("estimates");
            row.getJSONArray("material_hypotheses");
            row.getJSONObject("prediction_provenance");
            row.getJSONArray("data_sources");
        } catch (IOException exception) { throw exception; }
        catch (Exception exception) {
            throw new IOException("Validasi schema observasi gagal", exception);
        }
    }

    /**
     * The manifest for the full export; its counts are raw line counts, and its file list names
     * the six core files whether or not they exist.
     */
    private JSONObject exportManifest() throws IOException {
        try {
            JSONObject manifest = new JSONObject();
            manifest.put("format", InventorySchema.EXPORT_FORMAT);
            manifest.put("schema_version", InventorySchema.CURRENT_VERSION);
            manifest.put("minimum_readable_version", InventorySchema.MIN_READABLE_VERSION);
            manifest.put("exported_at_ms", System.currentTimeMillis());
            manifest.put("site_id", siteId);
            manifest.put("room_id", roomId);
            manifest.put("active_session_id", sessionId);
            manifest.put("hierarchy", "site/room/session/object/observation");
            manifest.put("observation_count", lineCount(observations));
            manifest.put("object_count", lineCount(objects));
            manifest.put("history_event_count", lineCount(history));
            JSONArray files = new JSONArray();
            files.put("inventory_context.json"); files.put("sessions.jsonl");
            files.put("objects.jsonl"); files.put("observations.jsonl");
            files.put("object_history.jsonl"); files.put("material_corrections.jsonl");
            manifest.put("files", files);
            manifest.put("legacy_observations_preserved", true);
            return manifest;
        } catch (Exception exception) {
            throw new IOException("Manifest ekspor gagal dibuat", exception);
        }
    }

    /**
     * Differs from the export manifest by leaving out the export time, session id and file list,
     * and by flagging the batch as metadata without raw media.
     */
    private JSONObject syncManifest() throws IOException {
        try {
            JSONObject manifest = new JSONObject();
            manifest.put("format", InventorySchema.EXPORT_FORMAT);
            manifest.put("schema_version", InventorySchema.CURRENT_VERSION);
            manifest.put("minimum_readable_version", InventorySchema.MIN_READABLE_VERSION);
            manifest.put("site_id", siteId);
            manifest.put("room_id", roomId);
            manifest.put("hierarchy", "site/room/session/object/observation");
            manifest.put("observation_count", lineCount(observations));
            manifest.put("object_count", lineCount(objects));
            manifest.put("history_event_count", lineCount(history));
            manifest.put("metadata_only", true);
            manifest.put("raw_media_included", false);
            return manifest;
        } catch (Exception exception) {
            throw new IOException("Manifest sinkronisasi gagal dibuat", exception);
        }
    }

    /**
     * Builds a JSON Schema 2020-12 document that mirrors validateObservation: the same required
     * sections plus captured_at_ms, a const schema number and uuid-formatted id fields.
     */
    private static JSONObject observationSchemaDocument() throws IOException {
        try {
            JSONObject schema = new JSONObject();
            schema.put("$schema", "https://json-schema.org/draft/2020-12/schema");
            schema.put("$id", "https://vision-inventory.example/schema/inventory-observation-v4.json");
            schema.put("title", "KIM Vision inventory observation v4");
            schema.put("type", "object");
            JSONArray required = new JSONArray();
            String[] fields = {"schema", "observation_id", "object_id", "site_id", "room_id",
                "session_id", "captured_at_ms", "visible_facts", "measurements",
                "estimates", "material_hypotheses", "prediction_provenance", "data_sources"};
            for (String field : fields) required.put(field);
            schema.put("required", required);
            JSONObject properties = new JSONObject();
            properties.put("schema", new JSONObject().put("const", InventorySchema.CURRENT_VERSION));
            for (String uuid : new String[]{"observation_id", "object_id", "site_id", "room_id",
                    "session_id"}) {
                properties.put(uuid, new JSONObject().put("type", "string")
                    .put("format", "uuid"));
            }
            schema.put("properties", properties);
            // Extra fields are allowed so that the many other sections of a row still pass the
            // schema.
            schema.put("additionalProperties", true);
            return schema;
        } catch (Exception exception) {
            throw new IOException("Dokumen schema gagal dibuat", exception);
        }
    }

    /**
     * Each scan lives in scan_sessions/<scanId>, with its JPEG views in an images subfolder.
     */
    private File scanDirectory(String scanId) { return new File(scans, scanId); }
    private File scanImages(String scanId) { return new File(scanDirectory(scanId), "images"); }

    /**
     * Puts every scan field back to its idle value; isScanActive and activeScanTrackId depend on
     * this.
     */
    private void resetScan() {
        activeScanId = null;
        activeScanTrackId = -1;
        activeScanLabel = "";
        activeViewIndex = 0;
    }

    /**
     * Opens the file in append mode and writes compact JSON plus a newline. Compact JSON escapes
     * newlines inside strings, so each record stays on one line; FileWriter uses the platform
     * charset, UTF-8 on Android.
     */
    private static void append(File file, JSONObject row) throws IOException {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(row.toString());
            writer.write('\n');
        }
    }

    /**
     * Replaces the whole file with UTF-8 text and is used for the single-document files.
     */
    private static void writeText(File file, String text) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A missing file counts as zero, and a read error returns the lines counted so far.
     */
    private static int lineCount(File file) {
        if (!file.exists()) return 0;
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (reader.readLine() != null) count++;
        } catch (IOException ignored) { }
        return count;
    }

    private static void addDirectory(ZipOutputStream zip, File directory, String prefix)
            throws IOException {
        // listFiles returns null when the path is not a readable directory; that case adds
        // nothing.
        File[] children = directory.listFiles();
        if (children == null) return;
        // Sorting by name gives the same entry order on each export, independent of the file
        // system's listing order.
        Arrays.sort(children, (left, right) -> left.getName().compareTo(right.getName()));
        for (File child : children) {
            if (child.isDirectory()) {
                addDirectory(zip, child, prefix + child.getName() + '/');
            } else {
                addFile(zip, child, prefix + child.getName());
            }
        }
    }

    private static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A fixed entry time keeps real file times out of the archive, so repeated exports of the
        // same data carry the same entry times.
        entry.setTime(0L);
        zip.putNextEntry(entry);
        try (FileInputStream input = new FileInputStream(file)) {
            // Copies in 64 KiB chunks, so large JPEG views or JSONL files are never held in memory
            // whole.
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) zip.write(buffer, 0, count);
        }
        zip.closeEntry();
    }

    private static void addText(ZipOutputStream zip, String name, String value) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0L);
        zip.putNextEntry(entry);
        zip.write(value.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static double normalize(float value, int length) {
        // Divides by at least 1 and clamps to 0..1, so -5 becomes 0 and 700 in a 640-pixel frame
        // becomes 1.
        return Math.max(0d, Math.min(1d, value / Math.max(1, length)));
    }
}

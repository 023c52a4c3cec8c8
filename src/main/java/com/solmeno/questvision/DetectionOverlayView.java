/*
 * Draws a camera-frame overlay: an optional segmentation mask, a dashed zone, a manual annotation
 * box, a pose skeleton, and a labelled box for each detection. Positions are mapped from
 * source-frame pixels to view pixels through a transform rebuilt from the current source and view
 * sizes. Every setter stores its state and calls invalidate, and onDraw reads all of it on the
 * next frame. During one onDraw, pose captions are placed before detection labels in a shared
 * occupied list, so later labels move away from earlier ones. The view owns the mask bitmap and
 * recycles it when it is replaced, cleared or detached.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Not thread-confined by any lock, so setters are expected on the UI thread alongside onDraw.
 */
public final class DetectionOverlayView extends View {
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint poseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint posePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint poseLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every frame to avoid allocating per detection; anything kept past one iteration
     * must be copied out.
     */
    private final RectF mappedBox = new RectF();
    private final RectF labelBackground = new RectF();
    private List<DetectionItem> detections = Collections.emptyList();
    /**
     * Kept at least 1 by setDetections, so the zone scaling and the viewport transform never
     * receive a zero source size.
     */
    private int sourceWidth = 1;
    private int sourceHeight = 1;
    /**
     * The value -1 means no selection. onDraw also requires trackId >= 0, so untracked items are
     * never drawn as selected.
     */
    private int selectedTrackId = -1;
    /**
     * Stored trimmed and lowercased; the empty string turns target highlighting off.
     */
    private String targetLabel = "";
    private String displayMode = DetectionDisplayPolicy.TECHNICAL;
    private Bitmap segmentationMask;
    private HumanPoseSnapshot humanPose = HumanPoseSnapshot.empty();
    private boolean selectedPersonMatchesPose;
    private RectF normalizedZone;
    private RectF manualAnnotationBox;

    public DetectionOverlayView(Context context) {
        super(context);
        init();
    }

    public DetectionOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Shadow layers on non-text shapes are ignored by hardware acceleration before API 28, so
        // a software layer keeps the dark glow on box and pose strokes on every version.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(dp(3f));
        boxPaint.setShadowLayer(dp(4f), 0f, 0f, Color.BLACK);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(dp(16f));
        labelPaint.setFakeBoldText(true);
        labelBackgroundPaint.setColor(Color.argb(220, 5, 12, 18));
        zonePaint.setStyle(Paint.Style.STROKE);
        zonePaint.setStrokeWidth(dp(2f));
        zonePaint.setColor(Color.rgb(66, 160, 255));
        // Dashes 10dp long with 7dp gaps, scaled to screen density.
        zonePaint.setPathEffect(new DashPathEffect(new float[]{dp(10f), dp(7f)}, 0f));
        poseLinePaint.setStyle(Paint.Style.STROKE);
        poseLinePaint.setStrokeWidth(dp(3f));
        poseLinePaint.setStrokeCap(Paint.Cap.ROUND);
        poseLinePaint.setColor(Color.argb(220, 255, 255, 255));
        poseLinePaint.setShadowLayer(dp(3f), 0f, 0f, Color.BLACK);
        posePointPaint.setStyle(Paint.Style.FILL);
        posePointPaint.setShadowLayer(dp(3f), 0f, 0f, Color.BLACK);
        poseLabelPaint.setColor(Color.WHITE);
        poseLabelPaint.setTextSize(dp(12f));
        poseLabelPaint.setFakeBoldText(true);
    }

    public void setDetections(List<DetectionItem> next, int sourceWidth, int sourceHeight) {
        // Copies the list so later changes to the caller's list cannot alter what is drawn or
        // hit-tested.
        detections = Collections.unmodifiableList(new ArrayList<>(next));
        this.sourceWidth = Math.max(1, sourceWidth);
        this.sourceHeight = Math.max(1, sourceHeight);
        invalidate();
    }

    /**
     * Resets detections, pose, selection and mask only; the zone, target label, display mode and
     * manual box survive.
     */
    public void clear() {
        detections = Collections.emptyList();
        humanPose = HumanPoseSnapshot.empty();
        selectedTrackId = -1;
        selectedPersonMatchesPose = false;
        if (segmentationMask != null) {
            segmentationMask.recycle();
        }
        segmentationMask = null;
        invalidate();
    }

    public void setHumanPose(HumanPoseSnapshot next) {
        humanPose = next == null ? HumanPoseSnapshot.empty() : next;
        invalidate();
    }

    public void setSegmentationMask(Bitmap bitmap) {
        // Passing the current bitmap again keeps it alive; any other bitmap frees the old one, so
        // callers must not reuse a bitmap after handing over a replacement.
        if (segmentationMask != null && segmentationMask != bitmap) {
            segmentationMask.recycle();
        }
        segmentationMask = bitmap;
        invalidate();
    }

    public void setSelectedTrackId(int trackId) {
        selectedTrackId = trackId;
        invalidate();
    }

    public void setSelectedPersonMatchesPose(boolean matches) {
        selectedPersonMatchesPose = matches;
        invalidate();
    }

    public void setTargetLabel(String targetLabel) {
        this.targetLabel = targetLabel == null ? "" : targetLabel.trim().toLowerCase(Locale.US);
        invalidate();
    }

    public void setNormalizedZone(RectF zone) {
        // Stores a copy of fractions of the source frame (0 to 1), which onDraw scales by the
        // source size.
        this.normalizedZone = zone == null ? null : new RectF(zone);
        invalidate();
    }

    public void setDisplayMode(String mode) {
        this.displayMode = DetectionDisplayPolicy.normalize(mode);
        invalidate();
    }

    public void setManualAnnotationBox(RectF box) {
        manualAnnotationBox = box == null ? null : new RectF(box);
        invalidate();
    }

    /**
     * Inverse of the draw mapping. Each edge is converted to source pixels and clamped to the
     * frame, then reordered so left <= right and top <= bottom even if the input rect is inverted.
     */
    public RectF sourceRectForViewRect(RectF viewRect) {
        CameraViewportTransform transform = viewportTransform();
        float left = clamp(transform.sourceX(viewRect.left), 0, sourceWidth);
        float top = clamp(transform.sourceY(viewRect.top), 0, sourceHeight);
        float right = clamp(transform.sourceX(viewRect.right), 0, sourceWidth);
        float bottom = clamp(transform.sourceY(viewRect.bottom), 0, sourceHeight);
        return new RectF(
                Math.min(left, right),
                Math.min(top, bottom),
                Math.max(left, right),
                Math.max(top, bottom)
        );
    }

    /**
     * Returns the smallest-area box containing the tap, so nested objects win. For example, a tap
     * inside a 20x30 phone (area 600) within a 100x100 person (area 10000) returns the phone.
     * Equal areas keep the earlier item, and taps outside the content area return null.
     */
    public DetectionItem hitTest(float viewX, float viewY) {
        CameraViewportTransform transform = viewportTransform();
        if (!transform.containsViewPoint(viewX, viewY)) {
            return null;
        }
        float sourceX = transform.sourceX(viewX);
        float sourceY = transform.sourceY(viewY);
        DetectionItem best = null;
        float bestArea = Float.MAX_VALUE;
        for (DetectionItem item : detections) {
            // In tap-focus mode, text regions cannot be picked.
            if (DetectionDisplayPolicy.TAP_FOCUS.equals(displayMode) && item.ocrText) {
                continue;
            }
            if (!item.box.contains(sourceX, sourceY)) {
                continue;
            }
            float area = item.box.width() * item.box.height();
            if (area < bestArea) {
                bestArea = area;
                best = item;
            }
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraViewportTransform transform = viewportTransform();
        // The mask is stretched over the whole content rectangle and drawn first, so it sits
        // beneath all other layers.
        if (DetectionDisplayPolicy.drawsSegmentation(displayMode)
                && segmentationMask != null
                && !segmentationMask.isRecycled()) {
            RectF destination = new RectF(
                    transform.offsetX,
                    transform.offsetY,
                    transform.offsetX + transform.contentWidth,
                    transform.offsetY + transform.contentHeight);
            canvas.drawBitmap(segmentationMask, null, destination, maskPaint);
        }
        if (normalizedZone != null) {
            // Fractions become source pixels before mapping, for example left 0.25 of a 640-pixel
            // frame gives 160.
            RectF zone = transform.map(new RectF(
                    normalizedZone.left * sourceWidth,
                    normalizedZone.top * sourceHeight,
                    normalizedZone.right * sourceWidth,
                    normalizedZone.bottom * sourceHeight));
            canvas.drawRoundRect(zone, dp(10f), dp(10f), zonePaint);
        }

        // Fresh per frame so label collision only considers labels drawn in this pass.
        List<RectF> occupiedLabels = new ArrayList<>();
        drawHumanPose(canvas, transform, occupiedLabels);
        // This box is drawn as given, in view coordinates, without the source-to-view transform.
        if (manualAnnotationBox != null) {
            int previousColor = boxPaint.getColor();
            boxPaint.setColor(Color.rgb(255, 90, 90));
            canvas.drawRoundRect(manualAnnotationBox, dp(8f), dp(8f), boxPaint);
            boxPaint.setColor(previousColor);
        }
        for (DetectionItem item : detections) {
            if (!DetectionDisplayPolicy.drawsObject(displayMode, item.trackId, selectedTrackId)) {
                continue;
            }
            // Colour precedence is selected (white), then target (pink), then the semantic
            // category colour.
            boolean selected = item.trackId >= 0 && item.trackId == selectedTrackId;
            boolean target = matchesTarget(item);
            int color = semanticColor(item);
            if (selected) {
                boxPaint.setColor(Color.WHITE);
            } else if (target) {
                boxPaint.setColor(Color.rgb(255, 91, 180));
            } else {
                boxPaint.setColor(color);
            }

            mappedBox.set(transform.map(item.box));
            canvas.drawRoundRect(mappedBox, dp(8f), dp(8f), boxPaint);

            // Omitted for NaN or non-positive distances; 2.345 meters renders as "  ~2.3m".
            String distanceText = Float.isNaN(item.distanceMeters) || item.distanceMeters <= 0f
                    ? ""
                    : String.format(Locale.US, "  ~%.1fm", item.distanceMeters);
            String label;
            // Text items and minimal mode show only the display label. Audit mode adds the raw
            // label, track id, percent and distance, e.g. score 0.873 gives "87%". Other modes
            // show the label, percent and distance.
            if (item.ocrText || DetectionDisplayPolicy.MINIMAL.equals(displayMode)) {
                label = item.displayLabel;
            } else if (DetectionDisplayPolicy.AUDIT.equals(displayMode)) {
                label = String.format(Locale.US, "%s [%s #%d] %.0f%%%s",
                        item.displayLabel,
                        item.rawLabel,
                        item.trackId,
                        item.score * 100f,
                        distanceText);
            } else {
                label = String.format(Locale.US, "%s  %.0f%%%s",
                        item.displayLabel,
                        item.score * 100f,
                        distanceText);
            }
            // Clamped so at least 44dp remain to the right edge. The text budget subtracts 16dp
            // for 8dp padding on each side.
            float labelLeft = clamp(mappedBox.left, 0, Math.max(0, getWidth() - dp(44f)));
            float availableWidth = Math.max(dp(44f), getWidth() - labelLeft);
            String fitted = fitLabel(label, availableWidth - dp(16f));
            float textWidth = labelPaint.measureText(fitted);
            float labelHeight = dp(28f);
            float labelWidth = Math.min(getWidth() - labelLeft, textWidth + dp(16f));
            RectF labelRect = placeLabel(labelLeft, labelWidth, labelHeight, mappedBox, occupiedLabels);
            labelBackground.set(labelRect);
            // The background is the semantic colour divided by 6, so it tracks the category even
            // when the box is white or pink.
            labelBackgroundPaint.setColor(Color.argb(225, Color.red(color) / 6, Color.green(color) / 6, Color.blue(color) / 6));
            canvas.drawRoundRect(labelBackground, dp(6f), dp(6f), labelBackgroundPaint);
            // The baseline sits 7dp above the bottom of the 28dp background.
            canvas.drawText(fitted, labelBackground.left + dp(8f), labelBackground.bottom - dp(7f), labelPaint);
            // Copied because labelBackground is reused on the next iteration.
            occupiedLabels.add(new RectF(labelBackground));
        }
    }

    private void drawHumanPose(Canvas canvas, CameraViewportTransform transform, List<RectF> occupiedLabels) {
        // Skips drawing when there is no pose or the display policy rejects it for the current
        // mode and match state.
        if (humanPose == null || humanPose.isEmpty() || !DetectionDisplayPolicy.drawsPose(displayMode, selectedPersonMatchesPose)) {
            return;
        }

        for (int[] connection : HumanPoseSnapshot.CONNECTIONS) {
            HumanPoseSnapshot.Landmark from = humanPose.landmark(connection[0]);
            HumanPoseSnapshot.Landmark to = humanPose.landmark(connection[1]);
            // A bone is drawn only when both ends reach 0.52 likelihood.
            if (from == null || to == null || from.likelihood < 0.52f || to.likelihood < 0.52f) {
                continue;
            }
            // Inline form of the offset-plus-scale mapping used for boxes, applied to landmark
            // source coordinates.
            float left = transform.offsetX + from.x * transform.scale;
            float top = transform.offsetY + from.y * transform.scale;
            float right = transform.offsetX + to.x * transform.scale;
            float bottom = transform.offsetY + to.y * transform.scale;
            // The weaker endpoint sets the opacity: likelihood 0.52 gives round(110 + 67.6) = 178,
            // and 1.0 gives 240.
            poseLinePaint.setAlpha(Math.round(110f + 130f * Math.min(from.likelihood, to.likelihood)));
            canvas.drawLine(left, top, right, bottom, poseLinePaint);
        }

        for (HumanPoseSnapshot.Landmark landmark : humanPose.landmarks()) {
            if (landmark.likelihood < 0.52f) {
                continue;
            }
            float x = transform.offsetX + landmark.x * transform.scale;
            float y = transform.offsetY + landmark.y * transform.scale;
            posePointPaint.setColor(poseColor(landmark.type));
            // Points at 0.64 or above get a 4dp dot and may get a caption; weaker visible points
            // get 2.5dp and no caption.
            canvas.drawCircle(x, y, dp(landmark.likelihood >= 0.64f ? 4f : 2.5f), posePointPaint);

            String label = HumanPoseSnapshot.captionFor(landmark.type);
            if (label.isEmpty() || landmark.likelihood < 0.64f) {
                continue;
            }
            float labelHeight = dp(22f);
            float labelWidth = Math.min(getWidth(), poseLabelPaint.measureText(label) + dp(12f));
            // Captions for left-side landmarks go left of the point and all others go right, with
            // a 7dp gap.
            float preferredLeft = HumanPoseSnapshot.isLeft(landmark.type)
                    ? x - labelWidth - dp(7f)
                    : x + dp(7f);
            float labelLeft = clamp(preferredLeft, 0, Math.max(0, getWidth() - labelWidth));
            // A 4dp square around the point gives placeLabel a box to place captions above or
            // below.
            RectF anchor = new RectF(x - dp(2f), y - dp(2f), x + dp(2f), y + dp(2f));
            RectF labelRect = placeLabel(labelLeft, labelWidth, labelHeight, anchor, occupiedLabels);
            // Pose captions use a darker tint than detection labels, dividing the colour by 7.
            labelBackgroundPaint.setColor(Color.argb(225, Color.red(poseColor(landmark.type)) / 7, Color.green(poseColor(landmark.type)) / 7, Color.blue(poseColor(landmark.type)) / 7));
            canvas.drawRoundRect(labelRect, dp(5f), dp(5f), labelBackgroundPaint);
            canvas.drawText(label, labelRect.left + dp(6f), labelRect.bottom - dp(5f), poseLabelPaint);
            occupiedLabels.add(new RectF(labelRect));
        }
    }

    /**
     * Left-side landmarks share the person teal. The nose gets its own yellow, and all others are
     * pink.
     */
    private static int poseColor(int type) {
        if (HumanPoseSnapshot.isLeft(type)) {
            return Color.rgb(72, 229, 194);
        }
        if (type == HumanPoseSnapshot.NOSE) {
            return Color.rgb(255, 215, 82);
        }
        return Color.rgb(255, 105, 180);
    }

    /**
     * Returns the first candidate slot that clears every occupied label padded by 2dp. If all six
     * collide, it returns the first slot, directly above the box, even though it overlaps. With a
     * box top of 100 and a height of 28, the first tries are tops of 72, then box.bottom, then 44.
     */
    private RectF placeLabel(
            float left,
            float width,
            float height,
            RectF box,
            List<RectF> occupiedLabels) {
        // Alternate above and below the box, moving further out, until a free slot is found.
        float[] candidates = new float[]{
                box.top - height,
                box.bottom,
                box.top - height * 2f,
                box.bottom + height,
                box.top - height * 3f,
                box.bottom + height * 2f
        };
        RectF fallback = null;
        for (float candidateTop : candidates) {
            // Clamping keeps the label inside the view height, so near an edge several candidates
            // can collapse onto the same position.
            float top = clamp(candidateTop, 0, Math.max(0, getHeight() - height));
            RectF candidate = new RectF(left, top, Math.min(getWidth(), left + width), top + height);
            if (fallback == null) {
                fallback = candidate;
            }
            boolean overlaps = false;
            for (RectF used : occupiedLabels) {
                RectF padded = new RectF(used);
                padded.inset(-dp(2f), -dp(2f));
                if (RectF.intersects(candidate, padded)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                return candidate;
            }
        }
        return fallback == null ? new RectF(left, 0, left + width, height) : fallback;
    }

    /**
     * Groups are checked in order and match by substring, so the first group hit wins; for
     * example, the raw label "sports car" takes the vehicle blue.
     */
    private static int semanticColor(DetectionItem item) {
        if (item.ocrText) {
            return Color.rgb(80, 174, 255);
        }
        String raw = item.rawLabel == null ? "" : item.rawLabel.toLowerCase(Locale.US);
        if (LabelTranslator.isPerson(raw)) {
            return Color.rgb(72, 229, 194);
        }
        if (contains(raw, "car", "truck", "bus", "motorcycle", "bicycle", "train", "boat")) {
            return Color.rgb(70, 155, 255);
        }
        if (contains(raw, "tv", "laptop", "cell phone", "keyboard", "mouse", "remote")) {
            return Color.rgb(181, 116, 255);
        }
        if (contains(raw, "chair", "couch", "bed", "table", "cabinet", "bench")) {
            return Color.rgb(255, 176, 71);
        }
        if (contains(raw, "cat", "dog", "bird", "horse", "cow", "sheep")) {
            return Color.rgb(107, 220, 112);
        }
        // Fallback yellow for labels in none of the groups.
        return Color.rgb(255, 206, 84);
    }

    private static boolean contains(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilt on each call from the current view and source sizes, so drawing and hit-testing
     * always agree after a resize or a new frame size.
     */
    private CameraViewportTransform viewportTransform() {
        return CameraViewportTransform.fitCenter(sourceWidth, sourceHeight, getWidth(), getHeight());
    }

    /**
     * Binary-searches the longest prefix that still fits with the ellipsis appended. Rounding the
     * midpoint up guarantees progress when low = middle. If even one character with the ellipsis
     * is too wide, the result is the ellipsis alone.
     */
    private String fitLabel(String label, float maxWidth) {
        if (labelPaint.measureText(label) <= maxWidth) {
            return label;
        }
        String ellipsis = "\u2026";
        int low = 0;
        int high = label.length();
        while (low < high) {
            int middle = (low + high + 1) / 2;
            String candidate = label.substring(0, middle) + ellipsis;
            if (labelPaint.measureText(candidate) <= maxWidth) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return label.substring(0, low) + ellipsis;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Matching is substring-based in both directions on the raw and display labels. For example,
     * the target "cup" matches "teacup", and the target "red car" matches the raw label "car". An
     * empty label, e.g. on an OCR item, matches nothing.
     */
    boolean matchesTarget(DetectionItem item) {
        if (targetLabel.isEmpty()) {
            return false;
        }
        String raw = item.rawLabel == null ? "" : item.rawLabel.toLowerCase(Locale.US);
        String display = item.displayLabel == null ? "" : item.displayLabel.toLowerCase(Locale.US);
        // && binds tighter than ||. The isEmpty checks matter because "" is contained in every
        // target and would otherwise match everything.
        return raw.contains(targetLabel) || !raw.isEmpty() && targetLabel.contains(raw)
                || display.contains(targetLabel) || !display.isEmpty() && targetLabel.contains(display);
    }

    private float dp(float value) {
        // Reads the density on each call, so sizes follow the current resources.
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDetachedFromWindow() {
        // After reattachment the view has no mask until a new one is set.
        if (segmentationMask != null) {
            segmentationMask.recycle();
        }
        segmentationMask = null;
        super.onDetachedFromWindow();
    }
}

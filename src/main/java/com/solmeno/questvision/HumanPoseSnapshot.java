/*
 * Holds one frame's pose landmarks as frozen data and answers questions about it: lookup by
 * landmark type, whether enough major joints are confident, the mean confidence, and padded screen
 * bounds. The constructor copies the incoming list and builds a type index once, so every later
 * query reads the same unchanging data. The static members give drawing code the skeleton edges,
 * short display captions and a left-side test. Landmark clamps each likelihood into 0..1, which
 * keeps the threshold comparisons in isUsable, averageLikelihood and bounds within range.
 */
package com.solmeno.questvision;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One camera frame of pose landmarks. All coordinates use the full camera
 * frame pixel space. */
public final class HumanPoseSnapshot {
    public static final int NOSE = 0;
    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_ELBOW = 13;
    public static final int RIGHT_ELBOW = 14;
    public static final int LEFT_WRIST = 15;
    public static final int RIGHT_WRIST = 16;
    public static final int LEFT_PINKY = 17;
    public static final int RIGHT_PINKY = 18;
    public static final int LEFT_INDEX = 19;
    public static final int RIGHT_INDEX = 20;
    public static final int LEFT_THUMB = 21;
    public static final int RIGHT_THUMB = 22;
    public static final int LEFT_HIP = 23;
    public static final int RIGHT_HIP = 24;
    public static final int LEFT_KNEE = 25;
    public static final int RIGHT_KNEE = 26;
    public static final int LEFT_ANKLE = 27;
    public static final int RIGHT_ANKLE = 28;
    public static final int LEFT_HEEL = 29;
    public static final int RIGHT_HEEL = 30;
    public static final int LEFT_FOOT_INDEX = 31;
    public static final int RIGHT_FOOT_INDEX = 32;

    /**
     * Pairs of landmark types to join with a line when drawing the skeleton. NOSE appears in no
     * pair. Some listed types may be absent from a given snapshot, so drawing code must handle
     * landmark() returning null for either end.
     */
    public static final int[][] CONNECTIONS = new int[][] {
            {LEFT_SHOULDER, RIGHT_SHOULDER}, {LEFT_SHOULDER, LEFT_ELBOW}, {LEFT_ELBOW, LEFT_WRIST},
            {RIGHT_SHOULDER, RIGHT_ELBOW}, {RIGHT_ELBOW, RIGHT_WRIST}, {LEFT_WRIST, LEFT_PINKY},
            {LEFT_WRIST, LEFT_INDEX}, {LEFT_WRIST, LEFT_THUMB}, {RIGHT_WRIST, RIGHT_PINKY},
            {RIGHT_WRIST, RIGHT_INDEX}, {RIGHT_WRIST, RIGHT_THUMB}, {LEFT_SHOULDER, LEFT_HIP},
            {RIGHT_SHOULDER, RIGHT_HIP}, {LEFT_HIP, RIGHT_HIP}, {LEFT_HIP, LEFT_KNEE},
            {LEFT_KNEE, LEFT_ANKLE}, {RIGHT_HIP, RIGHT_KNEE}, {RIGHT_KNEE, RIGHT_ANKLE},
            {LEFT_ANKLE, LEFT_HEEL}, {LEFT_HEEL, LEFT_FOOT_INDEX}, {LEFT_ANKLE, LEFT_FOOT_INDEX},
            {RIGHT_ANKLE, RIGHT_HEEL}, {RIGHT_HEEL, RIGHT_FOOT_INDEX},
            {RIGHT_ANKLE, RIGHT_FOOT_INDEX}
    };

    /**
     * Every empty() call returns this one instance; its list and map cannot be modified, so one
     * instance serves all callers.
     */
    private static final HumanPoseSnapshot EMPTY =
            new HumanPoseSnapshot(Collections.emptyList());

    private final List<Landmark> landmarks;
    private final Map<Integer, Landmark> byType;

    /**
     * A null source is treated as an empty list. The list is copied before wrapping, so later
     * changes to the caller's list do not reach this snapshot.
     */
    public HumanPoseSnapshot(List<Landmark> source) {
        List<Landmark> copy = new ArrayList<>(
                source == null ? Collections.emptyList() : source);
        landmarks = Collections.unmodifiableList(copy);
        HashMap<Integer, Landmark> index = new HashMap<>();
        // When two landmarks share a type, the later one wins in the index, but both stay in
        // landmarks(), so averageLikelihood and bounds still count both.
        for (Landmark landmark : copy) index.put(landmark.type, landmark);
        byType = Collections.unmodifiableMap(index);
    }

    public static HumanPoseSnapshot empty() { return EMPTY; }

    public boolean isEmpty() { return landmarks.isEmpty(); }
    public List<Landmark> landmarks() { return landmarks; }

    /**
     * Returns null for any type the source did not contain, including types the detector in use
     * never produces.
     */
    public Landmark landmark(int type) { return byType.get(type); }

    /**
     * Only the types listed here get a caption; the rest, such as the pinky, index, thumb and heel
     * points, return an empty string. On each side the ankle and the foot index share a caption.
     */
    public static String captionFor(int type) {
        switch (type) {
            case NOSE: return "Kepala";
            case LEFT_SHOULDER: return "Bahu kiri";
            case RIGHT_SHOULDER: return "Bahu kanan";
            case LEFT_ELBOW: return "Siku kiri";
            case RIGHT_ELBOW: return "Siku kanan";
            case LEFT_WRIST: return "Tangan kiri";
            case RIGHT_WRIST: return "Tangan kanan";
            case LEFT_HIP: return "Pinggul kiri";
            case RIGHT_HIP: return "Pinggul kanan";
            case LEFT_KNEE: return "Lutut kiri";
            case RIGHT_KNEE: return "Lutut kanan";
            case LEFT_ANKLE: return "Kaki kiri";
            case RIGHT_ANKLE: return "Kaki kanan";
            case LEFT_FOOT_INDEX: return "Kaki kiri";
            case RIGHT_FOOT_INDEX: return "Kaki kanan";
            default: return "";
        }
    }

    /**
     * Any value outside the eleven left-side constants returns false, including NOSE and unknown
     * types.
     */
    public static boolean isLeft(int type) {
        return type == LEFT_SHOULDER || type == LEFT_ELBOW
                || type == LEFT_WRIST || type == LEFT_PINKY
                || type == LEFT_INDEX || type == LEFT_THUMB
                || type == LEFT_HIP || type == LEFT_KNEE
                || type == LEFT_ANKLE || type == LEFT_HEEL
                || type == LEFT_FOOT_INDEX;
    }

    /** A pose is usable when at least five of the major body landmarks
     * (shoulders, elbows, wrists, hips, knees, ankles) meet the likelihood
     * threshold. */
    public boolean isUsable(float minimumLikelihood) {
        // Missing landmarks count the same as low-confidence ones. Example: with threshold 0.5, a
        // pose with both shoulders, both hips and the left knee at 0.6 reaches five and passes;
        // without the knee it fails. NOSE and the hand and foot detail points are not counted.
        int major = 0;
        int[] required = new int[] {
                LEFT_SHOULDER, RIGHT_SHOULDER, LEFT_ELBOW, RIGHT_ELBOW,
                LEFT_WRIST, RIGHT_WRIST, LEFT_HIP, RIGHT_HIP,
                LEFT_KNEE, RIGHT_KNEE, LEFT_ANKLE, RIGHT_ANKLE
        };
        for (int type : required) {
            Landmark point = landmark(type);
            if (point != null && point.likelihood >= minimumLikelihood) major++;
        }
        return major >= 5;
    }

    /**
     * Returns 0 when no landmark qualifies, which avoids dividing by zero. Example: likelihoods
     * 0.9, 0.7 and 0.2 with threshold 0.5 give (0.9 + 0.7) / 2 = 0.8.
     */
    public float averageLikelihood(float minimumLikelihood) {
        float total = 0f;
        int count = 0;
        for (Landmark landmark : landmarks) {
            if (landmark.likelihood < minimumLikelihood) continue;
            total += landmark.likelihood;
            count++;
        }
        return count == 0 ? 0f : total / count;
    }

    /** Bounds of the confident landmarks, padded by 12% of the body width
     * horizontally and 8% of the body height vertically, clamped to the
     * image. Returns an empty rect when no landmark qualifies. */
    public RectF bounds(float minimumLikelihood, int imageWidth, int imageHeight) {
        // Starting from the extreme float values lets the first qualifying landmark set all four
        // edges.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Landmark landmark : landmarks) {
            if (landmark.likelihood < minimumLikelihood) continue;
            minX = Math.min(minX, landmark.x);
            minY = Math.min(minY, landmark.y);
            maxX = Math.max(maxX, landmark.x);
            maxY = Math.max(maxY, landmark.y);
        }
        // minX keeps its starting value only when no landmark passed the threshold.
        if (minX == Float.MAX_VALUE) return new RectF();
        // A one-pixel floor keeps the padding above zero when every point shares a row or column.
        float width = Math.max(1f, maxX - minX);
        float height = Math.max(1f, maxY - minY);
        // Example: points spanning x 100..300 and y 50..450 give width 200 and height 400, so 24
        // px of horizontal and 32 px of vertical padding. That yields 76,18 to 324,482 before
        // clamping to the image.
        float horizontal = width * 0.12f;
        float vertical = height * 0.08f;
        return new RectF(
                clamp(minX - horizontal, 0f, imageWidth),
                clamp(minY - vertical, 0f, imageHeight),
                clamp(maxX + horizontal, 0f, imageWidth),
                clamp(maxY + vertical, 0f, imageHeight));
    }

    /**
     * Used by Landmark, so every stored likelihood lies in 0..1.
     */
    private static float clamp01(float value) { return clamp(value, 0f, 1f); }
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * One detected point. The type is expected to be one of the constants above, though any int is
     * accepted.
     */
    public static final class Landmark {
        public final int type;
        public final float x;
        public final float y;
        public final float z;
        public final float likelihood;

        public Landmark(int type, float x, float y, float z, float likelihood) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            // Clamping here keeps a raw score above 1 or below 0 from pushing averages or
            // threshold checks out of range.
            this.likelihood = clamp01(likelihood);
        }
    }
}

package com.solmeno.questvision;

/** Pure camera-sensor rotation calculation. */
public final class CameraRotation {
    private CameraRotation() {}

    /**
     * Returns the clockwise bitmap rotation that aligns the back-camera frame with
     * the current display orientation. Front-camera mirroring is not handled here.
     */
    public static int backCameraCompensation(int sensorOrientation, int displayRotation) {
        int sensor = normalizeRightAngle(sensorOrientation);
        int display = normalizeRightAngle(displayRotation);
        // Adding 360 keeps the difference non-negative; e.g. sensor 90, display 270 gives (90 -
        // 270 + 360) % 360 = 180.
        return (sensor - display + 360) % 360;
    }

    /**
     * Maps Android's display rotation to TextureView's matrix space: 90° becomes -90°,
     * 270° becomes +90°.
     */
    public static int previewTextureRotation(int displayRotation) {
        int display = normalizeRightAngle(displayRotation);
        if (display == 90) return -90;
        if (display == 270) return 90;
        return display;
    }

    /** Rounds a non-right-angle hint to the nearest quarter turn deterministically. */
    private static int normalizeRightAngle(int degrees) {
        // Double modulo maps negative input into [0, 360), e.g. -90 becomes 270.
        int value = ((degrees % 360) + 360) % 360;
        // Ties round up: 45 becomes 90, 44 becomes 0, and 315 wraps to 0.
        return (((value + 45) / 90) * 90) % 360;
    }
}

/*
 * Converts between source-frame pixels and a view that shows the frame with one uniform scale,
 * centred with letterbox bars. fitCenter computes the scale and centring offsets once. map
 * converts a box from frame to view, sourceX and sourceY invert a view point, and
 * containsViewPoint tells whether a point lies on the image rather than on the bars.
 */
package com.solmeno.questvision;

import android.graphics.RectF;

/** Fit-center mapping between source frame coordinates and view coordinates. */
final class CameraViewportTransform {
    final float scale;
    final float offsetX;
    final float offsetY;
    final float contentWidth;
    final float contentHeight;

    private CameraViewportTransform(float scale, float offsetX, float offsetY, float contentWidth, float contentHeight) {
        this.scale = scale; this.offsetX = offsetX; this.offsetY = offsetY;
        this.contentWidth = contentWidth; this.contentHeight = contentHeight;
    }

    static CameraViewportTransform fitCenter(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight) {
        // Sizes are raised to at least 1, so an unmeasured view or an empty frame never divides by
        // zero.
        float sw = Math.max(1, sourceWidth), sh = Math.max(1, sourceHeight);
        float vw = Math.max(1, viewWidth), vh = Math.max(1, viewHeight);
        // Example: a 640x480 frame in a 1920x1080 view gives scale min(3, 2.25) = 2.25, content
        // 1440x1080, offsetX 240 and offsetY 0.
        float scale = Math.min(vw / sw, vh / sh);
        float width = sw * scale, height = sh * scale;
        return new CameraViewportTransform(scale, (vw - width) / 2f, (vh - height) / 2f, width, height);
    }

    RectF map(RectF source) {
        return new RectF(offsetX + source.left * scale, offsetY + source.top * scale,
            offsetX + source.right * scale, offsetY + source.bottom * scale);
    }

    /**
     * Points on the bars map to coordinates outside the frame, so callers test containsViewPoint
     * before using these results.
     */
    float sourceX(float viewX) { return (viewX - offsetX) / scale; }
    float sourceY(float viewY) { return (viewY - offsetY) / scale; }

    boolean containsViewPoint(float x, float y) {
        return x >= offsetX && x <= offsetX + contentWidth && y >= offsetY && y <= offsetY + contentHeight;
    }
}

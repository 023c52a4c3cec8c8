/*
 * Holds a selectable analysis zone that cycles OFF, CENTER, LEFT, RIGHT and tests whether a
 * detection's box centre, divided by the frame size, lies inside that zone's rectangle; OFF has no
 * rectangle and matches nothing.
 */
package com.solmeno.questvision;

import android.graphics.RectF;

/** Area analisis kiri/tengah/kanan dalam koordinat ternormalisasi terhadap ukuran frame. */
public final class VisionZone {
    public enum Mode { OFF, CENTER, LEFT, RIGHT }

    private Mode mode = Mode.OFF;

    public Mode cycle() {
        Mode[] values = Mode.values();
        // The modulo wraps the cycle, so RIGHT is followed by OFF.
        mode = values[(mode.ordinal() + 1) % values.length];
        return mode;
    }

    public Mode mode() {
        return mode;
    }

    public String label() {
        switch (mode) {
            case CENTER: return "Tengah";
            case LEFT: return "Kiri";
            case RIGHT: return "Kanan";
            default: return "Mati";
        }
    }

    /**
     * Coordinates are fractions of frame width and height; LEFT and CENTER share x .30–.40, and
     * CENTER and RIGHT share x .60–.70.
     */
    public RectF normalizedBox() {
        switch (mode) {
            case LEFT: return new RectF(0f, .10f, .40f, .95f);
            case CENTER: return new RectF(.30f, .15f, .70f, .90f);
            case RIGHT: return new RectF(.60f, .10f, 1f, .95f);
            default: return null;
        }
    }

    public boolean contains(DetectionItem d, int frameW, int frameH) {
        RectF zone = normalizedBox();
        if (zone == null || frameW <= 0 || frameH <= 0) return false;
        // A box centred at (640, 360) in a 1280x720 frame maps to (0.5, 0.5), which falls inside
        // CENTER only.
        float x = d.box.centerX() / frameW;
        float y = d.box.centerY() / frameH;
        return zone.contains(x, y);
    }
}

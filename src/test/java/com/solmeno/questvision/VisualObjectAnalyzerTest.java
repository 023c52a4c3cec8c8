/*
 * Runs VisualObjectAnalyzer on solid-colour bitmaps and checks the colour, palette, shape, surface
 * features, size and material guesses it derives, and its output for a reversed box outside the
 * frame and for a box over a whole immutable frame.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualObjectAnalyzerTest {
    @Test
    public void redCupIsBalancedNamedAndSized() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // A 300 × 100 px box; the expected sizes equal it scaled by 2 over the 800 passed below:
        // 300 × 2 / 800 = 0.75 m and 100 × 2 / 800 = 0.25 m.
        DetectionItem cup = new DetectionItem("cup", "Gelas", 0.8f, new RectF(100, 100, 400, 200), 1, 2f, false);
        VisualObjectProfile profile = VisualObjectAnalyzer.analyze(frame, cup, 800f);
        // Grey-world gain for red is 85/255, held at 0.72: rgb(184, 0, 0), whose bucket's middle is #B01010.
        assertEquals("#B01010", profile.primaryColorHex);
        assertEquals("merah", profile.primaryColorName);
        assertEquals(List.of("#B01010", "#101010", "#101030"), profile.paletteHex);
        // Wider than tall, 300 against 100.
        assertEquals("lebar/mendatar", profile.shape);
        assertEquals(List.of("terang", "warna kuat", "permukaan tampak halus", "cenderung matte"), profile.visibleFeatures);
        assertEquals(0.75f, profile.estimatedWidthM, 1e-6f);
        assertEquals(0.25f, profile.estimatedHeightM, 1e-6f);
        assertEquals(0.88f, profile.estimatedRoughness, 1e-6f);
        // Strongest metal guess 0.22 and glass guess 0.32 for a saturated, matte container.
        assertEquals(0.22f * 0.85f, profile.estimatedMetallic, 1e-6f);
        assertEquals(1f - 0.32f * 0.55f, profile.estimatedOpacity, 1e-6f);
    }

    @Test
    public void unknownDistanceLeavesSizeUnknownAndCropsStayInside() {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // Left 200 over right 100 and top 200 over bottom 100, both past the 64 × 48 frame; a
        // profile still comes back.
        DetectionItem outside = new DetectionItem("object", "Objek", 0.5f, new RectF(200, 200, 100, 100));
        VisualObjectProfile profile = VisualObjectAnalyzer.analyze(frame, outside, 800f);
        assertTrue(Float.isNaN(profile.estimatedWidthM));
        assertEquals("unavailable", profile.dimensionBasis);
        assertEquals("putih", profile.primaryColorName);
        assertEquals("tinggi/memanjang", profile.shape);
        // A box over the whole of an immutable frame crops to the frame itself, which stays the
        // caller's.
        Bitmap still = frame.copy(Bitmap.Config.ARGB_8888, false);
        VisualObjectAnalyzer.analyze(still, new DetectionItem("object", "Objek", 0.5f, new RectF(0, 0, 64, 48)), 800f);
        assertFalse(still.isRecycled());
    }
}

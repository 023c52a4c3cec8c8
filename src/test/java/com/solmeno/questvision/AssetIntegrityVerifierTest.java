/*
 * Checks AssetIntegrityVerifier.require. A name not on its list raises SecurityException, and a
 * listed asset that cannot be read raises IllegalStateException. A digest cached in the
 * "kim_asset_integrity" preferences spares the read only when its key carries this build's prefix
 * and its value is the expected digest.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetIntegrityVerifierTest {
    /**
     * Expected digest that the verifier writes back for the labels asset. DEEPLAB_SHA is only ever
     * placed in the cache and is never computed from a file here.
     */
    private static final String LABELS_SHA = "D9EFA78274F1799DDBCAB1F87263E19DAE338C1697DE47A5B270C9526C45D364";
    private static final String DEEPLAB_SHA = "68A539782C2C6A72F8AAC3724600124A85ED977162B44E84CBAE5DB717C933C6";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences cache = app.getSharedPreferences("kim_asset_integrity", Context.MODE_PRIVATE);

    @Test
    public void unlistedAndUnreadableAssetsAreRefused() {
        try {
            AssetIntegrityVerifier.require(app, "deeplabv3_labels.txt.bak");
            fail("unlisted asset accepted");
        } catch (SecurityException expected) {
            assertEquals("Asset belum terdaftar: deeplabv3_labels.txt.bak", expected.getMessage());
        }
        try {
            // This name passes the list check but cannot be read in the test environment, so the
            // read error surfaces instead.
            AssetIntegrityVerifier.require(app, "efficientdet_lite0.tflite");
            fail("missing model accepted");
        } catch (IllegalStateException expected) {
            assertEquals("Asset tidak dapat dibaca: efficientdet_lite0.tflite", expected.getMessage());
        }
    }

    @Test
    public void onlyAnExactCachedHashForThisBuildSkipsTheRead() {
        // "10:" is the current build's prefix and "9:" an older one. The wrong value under the
        // current prefix forces a fresh read, which then overwrites the cache entry.
        cache.edit().putString("10:deeplabv3_labels.txt", "BOGUS").putString("9:deeplabv3.tflite", DEEPLAB_SHA).commit();
        AssetIntegrityVerifier.require(app, "deeplabv3_labels.txt");
        assertEquals(LABELS_SHA, cache.getString("10:deeplabv3_labels.txt", ""));
        try {
            // The older build's entry is ignored, so the verifier tries to read the model, which
            // fails here.
            AssetIntegrityVerifier.require(app, "deeplabv3.tflite");
            fail("older build's cache trusted");
        } catch (IllegalStateException expected) {
            assertEquals("Asset tidak dapat dibaca: deeplabv3.tflite", expected.getMessage());
        }
        // Only an entry under the current prefix holding the exact digest lets require pass
        // without reading the asset.
        cache.edit().putString("10:deeplabv3.tflite", DEEPLAB_SHA).commit();
        AssetIntegrityVerifier.require(app, "deeplabv3.tflite");
    }
}

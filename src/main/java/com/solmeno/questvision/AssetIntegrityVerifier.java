/*
 * Checks bundled assets against a fixed table of SHA-256 digests before they are used. require
 * throws SecurityException for an asset missing from the table or with a mismatched digest, and
 * IllegalStateException if hashing is unavailable or the asset cannot be read. A match is
 * remembered in private preferences under the app version code plus the asset name, so later calls
 * in the same build skip re-hashing, while a new version code forces a fresh check. Rejections are
 * also logged through VisionDiagnostics before the exception is thrown.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Verifies bundled asset hashes against expected SHA-256 values. */
final class AssetIntegrityVerifier {
    /**
     * Keys are asset file names and values are uppercase hex digests, the same format hex
     * produces, so a plain string comparison decides the match.
     */
    private static final Map<String, String> EXPECTED = new HashMap<>();

    static {
        EXPECTED.put("efficientdet_lite0.tflite", "0720BF247BD76E6594EA28FA9C6F7C5242BE774818997DBBEFFC4DA460C723BB");
        EXPECTED.put("deeplabv3.tflite", "68A539782C2C6A72F8AAC3724600124A85ED977162B44E84CBAE5DB717C933C6");
        EXPECTED.put("deeplabv3_labels.txt", "D9EFA78274F1799DDBCAB1F87263E19DAE338C1697DE47A5B270C9526C45D364");
        EXPECTED.put("movenet_singlepose_lightning_int8.tflite", "CD7CC22FA946E5D146A7B98D496853E1923E22828D3972D579973F27F91BB105");
    }

    private AssetIntegrityVerifier() {}

    static void require(Context context, String assetName) {
        String expected = EXPECTED.get(assetName);
        if (expected == null) throw new SecurityException("Asset belum terdaftar: " + assetName);
        SharedPreferences cache = context.getSharedPreferences("kim_asset_integrity", Context.MODE_PRIVATE);
        String cacheKey = BuildConfig.VERSION_CODE + ":" + assetName;
        // Returns early only when the stored value equals the expected digest; that value is
        // written below only after a full hash has matched.
        if (expected.equals(cache.getString(cacheKey, ""))) return;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 tidak tersedia", e);
        }
        try (InputStream stream = context.getAssets().open(assetName)) {
            // Hashes the asset in 64 KiB chunks, so a large model file is never held in memory all
            // at once.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
        } catch (Exception e) {
            throw new IllegalStateException("Asset tidak dapat dibaca: " + assetName, e);
        }
        String actual = hex(digest.digest());
        if (!expected.equals(actual)) {
            VisionDiagnostics.recordEvent(context, "asset_integrity_rejected", assetName);
            throw new SecurityException("Integritas model gagal: " + assetName);
        }
        cache.edit().putString(cacheKey, expected).apply();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Each byte becomes two uppercase hex digits, because Formatter prints a negative byte as
        // its unsigned value, giving 64 characters for a SHA-256 digest.
        for (byte value : bytes) out.append(String.format(Locale.US, "%02X", value));
        return out.toString();
    }
}

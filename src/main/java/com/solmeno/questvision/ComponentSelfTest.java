/*
 * Builds a multi-line report of device readiness. run calls each probe in a fixed order and joins
 * one line per probe, each starting with LOLOS, PERINGATAN, GAGAL or INFO. Most probes catch their
 * own exceptions and turn them into a line, so one failing component still leaves a complete
 * report. The report ends with the recommended hardware profile and the Android release and API
 * level.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class ComponentSelfTest {
    private ComponentSelfTest() {}

    static String run(Context context) {
        List<String> lines = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // The order of these calls sets the order of lines in the report.
        lines.add(checkCamera(context));
        lines.add(checkBundledModel(context));
        lines.add(checkFeature(pm, PackageManager.FEATURE_MICROPHONE, "Mikrofon"));
        lines.add(checkTts(context));
        lines.add(checkGps(context, pm));
        lines.add(checkNetwork(context));
        lines.add(checkStorage(context));
        lines.add("INFO • Profil hardware: " + DeviceCapabilityProfile.inspect(context).recommendedProfile());
        lines.add("INFO • Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT);
        return String.join("\n", lines);
    }

    private static String checkCamera(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // A null CameraManager counts as zero cameras, which gives a warning rather than a
            // failure.
            int count = manager == null ? 0 : manager.getCameraIdList().length;
            return count > 0 ? "LOLOS • Kamera terdeteksi: " + count
                    : "PERINGATAN • Android tidak melaporkan kamera";
        } catch (Exception e) { return "GAGAL • Kamera: " + concise(e); }
    }

    private static String checkBundledModel(Context context) {
        try (InputStream input = context.getAssets().open("efficientdet_lite0.tflite")) {
            byte[] magic = new byte[8];
            // Only confirms that the first eight bytes can be read; the contents are not compared
            // here, since digest checks belong to AssetIntegrityVerifier.
            int read = input.read(magic);
            return read == magic.length ? "LOLOS • Model EfficientDet dapat dibaca"
                    : "GAGAL • Model EfficientDet terpotong";
        } catch (Exception e) { return "GAGAL • Model: " + concise(e); }
    }

    private static String checkFeature(PackageManager pm, String feature, String label) {
        return (pm.hasSystemFeature(feature) ? "LOLOS • " : "PERINGATAN • ") + label +
                (pm.hasSystemFeature(feature) ? " tersedia" : " tidak dilaporkan");
    }

    private static String checkTts(Context context) {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Any activity that handles the TTS data-check intent counts as an available engine; no
        // engine is started.
        return context.getPackageManager().resolveActivity(intent, 0) != null
                ? "LOLOS • Mesin TTS tersedia" : "PERINGATAN • Mesin TTS tidak ditemukan";
    }

    private static String checkGps(Context context, PackageManager pm) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean declared = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
            boolean provider = manager != null && !manager.getAllProviders().isEmpty();
            // INFO appears only when the feature flag and the provider list are both absent;
            // either one alone gives LOLOS, and no location permission is requested.
            return !declared && !provider
                    ? "INFO • GPS/lokasi tidak tersedia pada perangkat ini"
                    : "LOLOS • Provider lokasi tersedia (izin tetap opt-in)";
        } catch (RuntimeException e) { return "PERINGATAN • Lokasi: " + concise(e); }
    }

    private static String checkNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only tests that an active network exists, not that the server or the internet can be
            // reached.
            Network active = manager == null ? null : manager.getActiveNetwork();
            return active != null ? "LOLOS • Jaringan aktif"
                    : "INFO • Tidak ada jaringan aktif; mode lokal tetap tersedia";
        } catch (RuntimeException e) { return "PERINGATAN • Jaringan: " + concise(e); }
    }

    private static String checkStorage(Context context) {
        File probe = new File(context.getCacheDir(), "kim-vision-self-test.tmp");
        // Opens with append false so any leftover probe is overwritten; the sync forces the bytes
        // to storage so a write failure surfaces inside this try.
        try (FileOutputStream output = new FileOutputStream(probe, false)) {
            output.write(new byte[] {75, 73, 77});
            output.getFD().sync();
            return "LOLOS • Storage privat dapat ditulis";
        } catch (Exception e) { return "GAGAL • Storage: " + concise(e); }
        finally { if (probe.exists() && !probe.delete()) probe.deleteOnExit(); }
    }

    /**
     * Unlike the transport's concise, this one does not truncate, so long messages appear in full
     * in the report.
     */
    private static String concise(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty() ? throwable.getClass().getSimpleName() : message;
    }
}

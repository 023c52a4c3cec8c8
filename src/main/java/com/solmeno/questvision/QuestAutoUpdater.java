/*
 * Checks a fixed HTTPS host for an update manifest for the chosen channel and, when it offers a
 * newer version code, downloads the APK and hands it to the system package installer. check()
 * validates the manifest on a single background thread and stores the offer in available.
 * updateNow() downloads it, checks its size, SHA-256, package name, version and signer set against
 * the installed app, and caches the result in verifiedApk. The busy flag lets only one check or
 * download run at a time. Every status goes to the listener on the main thread, and close() stops
 * both status callbacks and installs.
 */
package com.solmeno.questvision;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Quest-only signed/hash-verified APK updater.
 */
final class QuestAutoUpdater {
    /**
     * Receives status text with whether an update can be started and whether work is running; post
     * delivers it only on the main looper.
     */
    interface Listener {
        void onStatus(String message, boolean canUpdate, boolean busy);
    }

    private static final String BASE = "https://vr-updates.example/";
    /**
     * 64 KiB, which readSmall enforces while reading, before the whole body is buffered.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * 140 MiB (146,800,640 bytes), the largest size a manifest may declare.
     */
    private static final long MAX_APK_BYTES = 140L * 1024L * 1024L;

    private final Activity activity;
    private final Listener listener;
    private final String channel;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by check or updateNow through compareAndSet and cleared in their finally blocks, so a
     * second call while work runs returns at once.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Written on the executor thread and read on the main thread, hence volatile; null means no
     * newer version is on offer.
     */
    private volatile Manifest available;
    /**
     * A downloaded APK that passed every check, reused by updateNow so that a return from the
     * install-permission screen skips a second download.
     */
    private volatile File verifiedApk;
    private volatile boolean closed;

    QuestAutoUpdater(Activity activity, String channel, Listener listener) {
        this.activity = activity;
        // Any value other than beta or internal becomes stable, so the manifest file name and
        // channel match always use one of three values.
        this.channel = normalizeChannel(channel);
        this.listener = listener;
    }

    void check() {
        if (!busy.compareAndSet(false, true)) return;
        // The status is posted before the task is queued, so the listener shows progress even if
        // the executor takes time to start.
        post("Memeriksa update Quest " + channel + "…", false, true);
        executor.execute(() -> {
            try {
                Manifest manifest = readManifest();
                // A manifest at or below this build's version code clears any earlier offer and
                // cached APK.
                if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
                    available = null;
                    verifiedApk = null;
                    post("Quest sudah memakai versi terbaru 0.3.0.", false, false);
                } else {
                    available = manifest;
                    verifiedApk = null;
                    post("Update Quest " + manifest.versionName + " [" + channel + "] tersedia.", true, false);
                }
            } catch (Exception error) {
                post("Pemeriksaan update Quest gagal: " + concise(error), false, false);
            } finally { busy.set(false); }
        });
    }

    void updateNow() {
        Manifest manifest = available;
        // A call with no offered manifest, or one made while a check or download runs, does
        // nothing.
        if (manifest == null || !busy.compareAndSet(false, true)) return;
        File verified = verifiedApk;
        if (verified != null && verified.isFile()) {
            // The busy flag is released before install because the cached path runs install on the
            // calling thread and queues no background task.
            busy.set(false);
            install(verified);
            return;
        }
        post("Mengunduh update Quest…", true, true);
        executor.execute(() -> {
            try {
                File apk = downloadAndVerify(manifest);
                verifiedApk = apk;
                post("Update Quest terverifikasi; membuka installer sistem.", true, false);
                // install starts an activity, so it is posted back to the main thread rather than
                // run on the executor.
                main.post(() -> install(apk));
            } catch (Exception error) {
                post("Update Quest dibatalkan: " + concise(error), true, false);
            } finally { busy.set(false); }
        });
    }

    void close() {
        closed = true;
        // shutdownNow interrupts a running download; the closed flag makes any status or install
        // that is still queued return without acting.
        executor.shutdownNow();
    }

    private Manifest readManifest() throws Exception {
        // stable reads the bare file name; beta, for example, adds -beta before .json.
        String suffix = "stable".equals(channel) ? "" : "-" + channel;
        String body = readSmall(new URL(BASE + "kim-quest-vision-update" + suffix + ".json"));
        JSONObject json = new JSONObject(body);
        if (json.optInt("schema", -1) != 1) {
            throw new SecurityException("Schema tidak didukung");
        }
        String packageName = json.getString("package_name").trim();
        String versionName = json.getString("version_name").trim();
        long versionCode = json.getLong("version_code");
        long size = json.getLong("size");
        String sha256 = json.getString("sha256").trim().toUpperCase(Locale.US);
        // A missing channel counts as stable, so a beta client rejects a manifest that omits the
        // field.
        String manifestChannel = normalizeChannel(json.optString("channel", "stable"));
        URL apkUrl = new URL(json.getString("url"));
        if (!"com.solmeno.questvision".equals(packageName)) {
            throw new SecurityException("Package Quest tidak cocok");
        }
        if (!channel.equals(manifestChannel)) {
            throw new SecurityException("Channel Quest tidak cocok");
        }
        // A size of zero or anything above 146,800,640 bytes is rejected before any download
        // starts.
        if (versionCode <= 0L || size <= 0L || size > MAX_APK_BYTES) {
            throw new SecurityException("Versi atau ukuran Quest tidak valid");
        }
        // The hash must be exactly 64 upper-case hex digits, the same form hex produces for a
        // 32-byte digest, so the later string comparison can match.
        if (!sha256.matches("[0-9A-F]{64}")) {
            throw new SecurityException("SHA-256 tidak valid");
        }
        // The APK address must pass the same host check as the manifest address before it is
        // stored.
        requireTrustedHttps(apkUrl);
        return new Manifest(packageName, versionName, versionCode, size, sha256, apkUrl, manifestChannel);
    }

    private File downloadAndVerify(Manifest manifest) throws Exception {
        File dir = new File(activity.getCacheDir(), "quest_updates");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("Folder update gagal");
        }
        File pending = new File(dir, "KIMQuestVision-" + manifest.versionCode + ".part.apk");
        File target = new File(dir, "KIMQuestVision-" + manifest.versionCode + ".apk");
        // A part file left by an aborted run, such as one that grew past the declared size, is
        // removed here before the next download.
        if (pending.exists() && !pending.delete()) {
            throw new Exception("File sementara terkunci");
        }

        HttpsURLConnection connection = open(manifest.apkUrl);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            long downloaded = 0L;
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Server APK HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(pending)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    downloaded += read;
                    // Reading stops as soon as the running total passes the declared size, so an
                    // oversized response never fills the cache.
                    if (downloaded > manifest.size) {
                        throw new SecurityException("APK terlalu besar");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
                // Flushes the bytes to storage before the hash is compared and the file renamed.
                out.getFD().sync();
            }
            // Both the exact byte count and the hex digest must match; a shorter response fails
            // here even if no read error occurred.
            if (downloaded != manifest.size || !manifest.sha256.equals(hex(digest.digest()))) {
                //noinspection ResultOfMethodCallIgnored
                pending.delete();
                throw new SecurityException("Ukuran atau SHA-256 APK tidak cocok");
            }
        } finally {
            connection.disconnect();
        }

        // Runs only after the hash check, and reads the part file, so a file that fails never
        // reaches the final name.
        verifyPackageAndSigner(pending, manifest);
        // The old final file is deleted first because renameTo can fail when the destination
        // already exists.
        if (target.exists() && !target.delete()) {
            throw new Exception("Update lama terkunci");
        }
        if (!pending.renameTo(target)) {
            throw new Exception("Finalisasi APK gagal");
        }
        return target;
    }

    private void verifyPackageAndSigner(File apk, Manifest manifest) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        int flags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo("com.solmeno.questvision", flags);
        PackageInfo candidate = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (candidate == null || !manifest.packageName.equals(candidate.packageName)) {
            throw new SecurityException("Identitas APK Quest tidak cocok");
        }
        long candidateCode = candidate.getLongVersionCode();
        // The archive's own version code must equal the manifest's and also exceed the running
        // build, so a manifest that lies about the version is caught here.
        if (candidateCode != manifest.versionCode
                || candidateCode <= BuildConfig.VERSION_CODE) {
            throw new SecurityException("Versi APK Quest tidak cocok");
        }
        // Update succeeds only when the SHA-256 set of the candidate's certificates equals that of
        // the installed package.
        if (!signerHashes(installed).equals(signerHashes(candidate))) {
            throw new SecurityException("Signer APK Quest tidak cocok");
        }
    }

    private void install(File apk) {
        if (closed || activity.isFinishing()) {
            return;
        }
        // Without permission to install unknown apps, the user is sent to that settings page;
        // pressing update again then reuses the cached verified file.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            post("Izinkan instalasi dari sumber ini, kembali, lalu tekan Update Quest.", true, false);
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:com.solmeno.questvision")));
            return;
        }
        // FileProvider returns a content URI only if a provider with this authority is configured
        // to cover the quest_updates cache folder; the read grant lets the installer open it.
        Uri uri = FileProvider.getUriForFile(activity, "com.solmeno.questvision.questupdates", apk);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private static Set<String> signerHashes(PackageInfo info) throws Exception {
        // Prefers the current signer list from signingInfo and falls back to the legacy signatures
        // array when that is absent or empty.
        Signature[] signatures = info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null) signatures = info.signatures;
        Set<String> hashes = new HashSet<>();
        if (signatures == null) return hashes;
        for (Signature signature : signatures) {
            // Each certificate is hashed separately and added to a set, so order and duplicates do
            // not affect the comparison.
            hashes.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return hashes;
    }

    private static String readSmall(URL url) throws Exception {
        requireTrustedHttps(url);
        HttpsURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Server manifest HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checks the size before each write; with 63,488 bytes buffered, a further
                    // 4,096-byte read makes 67,584, over the 65,536 limit, and throws.
                    if (out.size() + read > MAX_MANIFEST_BYTES) {
                        throw new SecurityException("Manifest terlalu besar");
                    }
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpsURLConnection open(URL url) throws Exception {
        requireTrustedHttps(url);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(35000);
        // Redirects are not followed, so a 3xx reply shows up as a non-200 code and fails instead
        // of leaving the allowed host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "KIMQuestVision/" + BuildConfig.VERSION_NAME);
        return connection;
    }

    private static void requireTrustedHttps(URL url) {
        // A null host becomes empty and fails the check below.
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.US);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || (!"vr-updates.example".equals(host)
                && !host.endsWith(".vr-updates.example"))) {
            throw new SecurityException("Host update Quest tidak diizinkan");
        }
    }

    private void post(String message, boolean canUpdate, boolean working) {
        main.post(() -> {
            // A message queued after close or while the activity finishes is dropped.
            if (!closed && !activity.isFinishing()) {
                listener.onStatus(message, canUpdate, working);
            }
        });
    }

    private static String normalizeChannel(String raw) {
        // For example, " Beta " becomes beta, while null or alpha becomes stable.
        String value = raw == null ? "stable" : raw.trim().toLowerCase(Locale.US);
        return "beta".equals(value) || "internal".equals(value) ? value : "stable";
    }

    private static String concise(Throwable error) {
        String message = error.getMessage();
        // Falls back to the exception class name when the message is null or blank, so the status
        // always names a cause.
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message;
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte item : data) {
            // For a byte argument, %02X formats the unsigned value, so -1 gives FF and the output
            // is always two digits per byte.
            builder.append(String.format(Locale.US, "%02X", item));
        }
        return builder.toString();
    }

    /**
     * Holds the manifest fields after readManifest has checked them; the fields are final, so
     * check and updateNow share one instance across threads.
     */
    private static final class Manifest {
        final String packageName;
        final String versionName;
        final long versionCode;
        final long size;
        final String sha256;
        final URL apkUrl;
        final String channel;

        Manifest(String packageName, String versionName, long versionCode, long size,
                 String sha256, URL apkUrl, String channel) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.size = size;
            this.sha256 = sha256;
            this.apkUrl = apkUrl;
            this.channel = channel;
        }
    }
}

/*
 * Keeps the best recent device location and turns it into a JSON geotag. start registers this
 * listener with the GPS and network providers. Last-known fixes and onLocationChanged both feed
 * accept, which updates the shared latest fix under the instance lock that snapshot also takes.
 * start and snapshot each require isEnabledByConsent and a location permission. snapshot rounds
 * coordinates and widens accuracy unless precise mode is set and fine permission is granted.
 */
package com.solmeno.questvision;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Consent-gated, lifecycle-scoped location collector. It never starts itself
 * and emits coordinates only when the operator explicitly enables geotagging.
 */
public final class GeotagProvider implements LocationListener {
    public static final String PREFERENCES = "vision_geotag";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_PRECISION_MODE = "precision_mode";
    public static final String MODE_COARSE = "coarse";
    public static final String MODE_PRECISE = "precise";
    /**
     * snapshot does not report fixes older than ten minutes.
     */
    private static final long MAX_LOCATION_AGE_MS = 10 * 60 * 1000L;
    private static final long UPDATE_INTERVAL_MS = 5_000L;
    private static final float UPDATE_DISTANCE_M = 2f;

    private final Context context;
    private final SharedPreferences preferences;
    private final LocationManager locationManager;
    private Location latest;
    private boolean started;

    public GeotagProvider(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.locationManager = (LocationManager)
                this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * As written this returns false, so start returns before registering and snapshot returns
     * null.
     */
    public synchronized boolean isEnabledByConsent() {
        return false;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // The started flag prevents registering twice. Each provider is then tried on its own.
        if (started || !isEnabledByConsent() || locationManager == null || !hasAnyPermission()) return;
        started = true;
        requestProvider(LocationManager.GPS_PROVIDER);
        requestProvider(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    private void requestProvider(String provider) {
        try {
            if (!locationManager.isProviderEnabled(provider)) return;
            // A cached fix seeds latest so snapshot can answer before the first update arrives.
            Location cached = locationManager.getLastKnownLocation(provider);
            if (cached != null) accept(cached);
            // Updates use the 5 s interval and 2 m distance minimums and are delivered on the main
            // looper.
            locationManager.requestLocationUpdates(
                    provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {
            // Missing provider or permission is non-fatal; vision keeps running.
        }
    }

    public synchronized void stop() {
        if (!started || locationManager == null) return;
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException ignored) {
            // Permission was withdrawn after grant; removal cannot be performed.
        }
        // The flag is cleared even when removal threw, so a later start can register again.
        started = false;
    }

    public synchronized JSONObject snapshot() {
        if (!isEnabledByConsent() || latest == null || !hasAnyPermission()) return null;
        long locationTime = latest.getTime();
        // Age is floored at 0 when the fix time is ahead of the system clock.
        long ageMs = Math.max(0L, System.currentTimeMillis() - locationTime);
        if (ageMs > MAX_LOCATION_AGE_MS) return null;
        boolean finePermission = context.checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        String requestedMode = preferences.getString(KEY_PRECISION_MODE, MODE_COARSE);
        // Precise output needs both the preference and fine permission. Anything else falls back
        // to coarse.
        boolean precise = MODE_PRECISE.equals(requestedMode) && finePermission;
        int decimals = precise ? 6 : 3;
        // Example: 6.123456789 becomes 6.123 in coarse mode and 6.123457 in precise mode.
        double latitude = round(latest.getLatitude(), decimals);
        double longitude = round(latest.getLongitude(), decimals);
        // Coarse mode reports at least 110 m of accuracy, even when the fix is sharper.
        float accuracyMeters = precise
                ? latest.getAccuracy()
                : Math.max(110f, latest.getAccuracy());
        try {
            JSONObject value = new JSONObject();
            value.put("schema", 1);
            value.put("consent", true);
            value.put("latitude", latitude);
            value.put("longitude", longitude);
            value.put("accuracy_m", accuracyMeters);
            value.put("captured_at_ms", locationTime);
            value.put("age_ms_at_observation", ageMs);
            value.put("precision_mode", precise ? MODE_PRECISE : MODE_COARSE);
            value.put("coordinate_decimals", decimals);
            value.put("permission_level", finePermission ? "fine" : "coarse");
            value.put("source_provider", latest.getProvider() == null ? "unknown" : latest.getProvider());
            value.put("foreground_only", true);
            // stale is always false here because older fixes returned null above.
            value.put("stale", false);
            // Altitude is added only in precise mode, while speed and bearing are added whenever
            // the fix has them.
            if (precise && latest.hasAltitude()) value.put("altitude_m", latest.getAltitude());
            if (latest.hasSpeed()) value.put("speed_mps", latest.getSpeed());
            if (latest.hasBearing()) value.put("bearing_deg", latest.getBearing());
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    public String capabilitySummary() {
        return "Quest: geotag dinonaktifkan";
    }

    private boolean hasAnyPermission() {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private synchronized void accept(Location candidate) {
        if (candidate == null) return;
        // A candidate replaces the current fix when it is newer or reports a smaller accuracy
        // radius, so an older but sharper fix can also win.
        if (latest == null || candidate.getTime() > latest.getTime()
                || candidate.getAccuracy() < latest.getAccuracy()) {
            // Stored as a copy, so later changes to the caller's object do not alter it.
            latest = new Location(candidate);
        }
    }

    private static double round(double value, int decimals) {
        double factor = Math.pow(10d, decimals);
        // Scales, rounds to the nearest long and scales back, so 12.34567 at 3 decimals becomes
        // 12.346.
        return Math.round(value * factor) / factor;
    }

    @Override
    public void onLocationChanged(Location location) {
        accept(location);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}

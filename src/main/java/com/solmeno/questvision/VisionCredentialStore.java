package com.solmeno.questvision;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Keeps the enrolled device's credentials and location context in private preferences. */
final class VisionCredentialStore {
    /**
     * Snapshot of the stored enrollment. Missing keys read as empty strings, so no field is null,
     * though site, room and floor may be empty.
     */
    static final class Enrollment {
        final String serverUrl;
        final String deviceId;
        final String deviceToken;
        final String siteId;
        final String siteName;
        final String roomId;
        final String roomName;
        final String floorId;

        Enrollment(SharedPreferences p) {
            serverUrl = p.getString("server_url", "");
            deviceId = p.getString("device_id", "");
            deviceToken = p.getString("device_token", "");
            siteId = p.getString("site_id", "");
            siteName = p.getString("site_name", "");
            roomId = p.getString("room_id", "");
            roomName = p.getString("room_name", "");
            floorId = p.getString("floor_id", "");
        }
    }

    private final SharedPreferences preferences;

    VisionCredentialStore(Context context) {
        // MODE_PRIVATE limits the file to this app. Renaming the file would drop every existing
        // enrollment.
        preferences = context.getSharedPreferences("kim_vision_credentials", Context.MODE_PRIVATE);
    }

    /** A response without a device id or token is refused, so a half enrollment is never kept. */
    void save(String serverUrl, JSONObject response) {
        // The trimmed values are both checked and stored, so a whitespace-only id or token counts
        // as missing.
        String deviceId = response.optString("device_id", "").trim();
        String token = response.optString("device_token", "").trim();
        if (deviceId.isEmpty() || token.isEmpty()) {
            // Thrown before any write, so an earlier enrollment survives. A bad server URL also
            // throws, from normalizeServerUrl, before the commit.
            throw new SecurityException("respons enrollment tanpa identitas perangkat");
        }
        // commit, not apply: the caller reports success right after and the transport reads it.
        preferences.edit()
                .putString("server_url", VisionSyncProtocol.normalizeServerUrl(serverUrl))
                .putString("device_id", deviceId)
                .putString("device_token", token)
                .putString("site_id", response.optString("site_id", ""))
                .putString("site_name", response.optString("site_name", ""))
                .putString("room_id", response.optString("room_id", ""))
                .putString("room_name", response.optString("room_name", ""))
                .putString("floor_id", response.optString("floor_id", ""))
                .commit();
    }

    /** Null until a device has been enrolled. */
    Enrollment load() {
        // Only the token decides enrollment; save never stores a token without a device id.
        if (preferences.getString("device_token", "").isEmpty()) return null;
        return new Enrollment(preferences);
    }
}

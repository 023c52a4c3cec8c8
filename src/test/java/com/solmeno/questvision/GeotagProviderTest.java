/*
 * Checks that a location fix reported to the geotag provider yields no snapshot while its consent
 * gate is closed. This holds even with fine-location permission granted, geotagging enabled and
 * precise mode chosen in its preferences.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeotagProviderTest {
    @Test
    public void noCoordinatesLeaveWithoutTheConsentGate() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes synchronously, so the provider built next sees these values.
        app.getSharedPreferences(GeotagProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(GeotagProvider.KEY_ENABLED, true)
                .putString(GeotagProvider.KEY_PRECISION_MODE, GeotagProvider.MODE_PRECISE).commit();
        GeotagProvider provider = new GeotagProvider(app);
        provider.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2088456);
        fix.setLongitude(106.845599);
        fix.setTime(System.currentTimeMillis());
        // The fix goes straight to the listener method rather than through LocationManager.
        provider.onLocationChanged(fix);
        // No snapshot, and the summary reports geotagging as disabled, despite the enabled
        // preference.
        assertNull(provider.snapshot());
        assertEquals("Quest: geotag dinonaktifkan", provider.capabilitySummary());
        // Every start here is paired with a stop.
        provider.stop();
    }
}

/*
 * Checks DeviceCapabilityProfile.inspect against Robolectric shadows of ActivityManager,
 * PowerManager and CameraManager. The shadow defaults give the eco profile, and roomyDevice gives
 * the balanced one. A severe thermal status or the low-RAM flag brings back eco, with different
 * effects on segmentation and OCR. Each test calls inspect again after changing the shadows and
 * checks the new profile.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ConfigurationInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class DeviceCapabilityProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The expected thread counts and frame intervals depend on the host's processor count, so they
     * are computed from it rather than fixed.
     */
    private final int cores = Runtime.getRuntime().availableProcessors();

    /**
     * Sets a 512 MB memory class, 8 GiB of total RAM and reqGlEsVersion 0x30002. The upper 16 bits
     * of that value give GLES major version 3.
     */
    private void roomyDevice() {
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        shadowOf(activityManager).setMemoryClass(512);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L * 1024L * 1024L * 1024L;
        shadowOf(activityManager).setMemoryInfo(memory);
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x30002;
        shadowOf(activityManager).setDeviceConfigurationInfo(gles);
    }

    @Test
    public void smallMemoryClassSelectsTheEcoProfile() {
        // Without roomyDevice the shadow's default memory values count as small.
        DeviceCapabilityProfile profile = DeviceCapabilityProfile.inspect(app);
        assertTrue(profile.useEcoProfile());
        // In eco, threads stay between 1 and 2, frames run every 1100 ms and OCR every 6000 ms.
        // Segmentation is off but OCR stays on. No camera is registered, so the best camera id is
        // null.
        assertEquals(Math.max(1, Math.min(2, cores)), profile.recommendedInterpreterThreads());
        assertEquals(1_100L, profile.recommendedFrameIntervalMs());
        assertEquals(6_000L, profile.recommendedOcrIntervalMs());
        assertFalse(profile.shouldEnableSemanticSegmentation());
        assertTrue(profile.shouldEnableOcr());
        assertNull(profile.bestVisionCameraId());
    }

    @Test
    public void roomyDeviceGetsTheBalancedProfileUntilItRunsHot() {
        roomyDevice();
        DeviceCapabilityProfile profile = DeviceCapabilityProfile.inspect(app);
        assertFalse(profile.useEcoProfile());
        assertEquals(3, profile.glMajorVersion());
        // In balanced, threads stay between 2 and 4. Frames run every 450 ms with 8 or more cores,
        // else every 700 ms.
        assertEquals(Math.max(2, Math.min(4, cores)), profile.recommendedInterpreterThreads());
        assertEquals(cores >= 8 ? 450L : 700L, profile.recommendedFrameIntervalMs());
        assertEquals(3_500L, profile.recommendedOcrIntervalMs());
        assertTrue(profile.shouldEnableSemanticSegmentation());
        // Severe thermal status forces eco despite ample memory, turning segmentation off but
        // keeping OCR.
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        DeviceCapabilityProfile hot = DeviceCapabilityProfile.inspect(app);
        assertTrue(hot.useEcoProfile());
        assertFalse(hot.shouldEnableSemanticSegmentation());
        assertTrue(hot.shouldEnableOcr());
    }

    @Test
    public void lowRamTurnsOcrOffAndBackCamerasComeFirst() {
        roomyDevice();
        // The low-RAM flag is stricter than heat: it gives eco and also turns OCR off.
        shadowOf(app.getSystemService(ActivityManager.class)).setIsLowRamDevice(true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The front camera is added first under "1" and the back camera under "2". The back camera
        // is still chosen as best.
        shadowOf(cameras).addCamera("1", front);
        shadowOf(cameras).addCamera("2", back);
        DeviceCapabilityProfile profile = DeviceCapabilityProfile.inspect(app);
        assertTrue(profile.useEcoProfile());
        assertFalse(profile.shouldEnableOcr());
        assertEquals("2", profile.bestVisionCameraId());
        // Facing is reported as a lowercase word, and a null id finds nothing.
        assertEquals("front", profile.cameraById("1").facing);
        assertNull(profile.cameraById(null));
        // These characteristics set only lens facing, and with them metric depth is reported as
        // unsupported.
        assertFalse(profile.supportsMetricDepth());
    }
}

/*
 * Takes a one-time snapshot of the device's memory, CPU, graphics, display, thermal, camera,
 * sensor and system-feature support, and turns it into tuning choices for a vision pipeline. The
 * static inspect method queries the system services once and passes every result to the private
 * constructor, so each profile is immutable and shows the device as it was at that moment. The
 * public helpers read only these stored fields; useEcoProfile is the shared switch behind the
 * thread, interval, resolution and segmentation recommendations. Cameras that cannot be read add a
 * short text entry to inspectionWarnings instead of making the whole inspection fail.
 */
package com.solmeno.questvision;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Size;
import android.view.Display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DeviceCapabilityProfile {
    /**
     * Per-app memory class reported by ActivityManager, in MB; 0 when that service is unavailable,
     * which on its own forces the eco profile.
     */
    public final int memoryClassMb;
    /**
     * Physical RAM and free RAM at inspection time, both converted from bytes by dividing by
     * 1,048,576, so 8,589,934,592 bytes is stored as 8192.
     */
    public final long totalRamMb;
    public final long availableRamMb;
    /**
     * Largest heap this runtime may grow to, in MB, from Runtime.maxMemory; useEcoProfile and
     * shouldEnableOcr compare it against fixed thresholds.
     */
    public final long runtimeMaxMb;
    public final boolean lowRam;
    public final int cpuCores;
    public final String glEsVersion;
    public final float maxDisplayRefreshHz;
    /**
     * A PowerManager thermal status constant; 0, the no-throttling value, when the power service
     * is missing.
     */
    public final int thermalStatus;
    public final boolean arCoreFeature;
    public final boolean gpsFeature;
    public final boolean networkLocationFeature;
    public final boolean bluetoothLeFeature;
    public final boolean nfcFeature;
    public final boolean wifiDirectFeature;
    public final boolean usbHostFeature;
    public final boolean microphoneFeature;
    public final boolean vulkanFeature;
    public final boolean questPassthroughFeature;
    public final boolean questHandTrackingFeature;
    /**
     * Sorted so back-facing cameras come first and, within each facing group, larger YUV output
     * comes first; bestVisionCameraId depends on this order.
     */
    public final List<CameraCapability> cameras;
    public final int cameraCount;
    /**
     * Sensor name to presence, in the fixed order set by inspectSensors; supportsMotionFusion
     * looks up three of these keys by exact name.
     */
    public final Map<String, Boolean> sensors;
    /**
     * Entries shaped like "camera <id>:<exception class>" or "camera_registry:<exception class>",
     * recorded while cameras were being read.
     */
    public final List<String> inspectionWarnings;

    private DeviceCapabilityProfile(
            int memoryClassMb,
            long totalRamMb,
            long availableRamMb,
            long runtimeMaxMb,
            boolean lowRam,
            int cpuCores,
            String glEsVersion,
            float maxDisplayRefreshHz,
            int thermalStatus,
            boolean arCoreFeature,
            boolean gpsFeature,
            boolean networkLocationFeature,
            boolean bluetoothLeFeature,
            boolean nfcFeature,
            boolean wifiDirectFeature,
            boolean usbHostFeature,
            boolean microphoneFeature,
            boolean vulkanFeature,
            boolean questPassthroughFeature,
            boolean questHandTrackingFeature,
            List<CameraCapability> cameras,
            Map<String, Boolean> sensors,
            List<String> inspectionWarnings) {
        this.memoryClassMb = memoryClassMb;
        this.totalRamMb = totalRamMb;
        this.availableRamMb = availableRamMb;
        this.runtimeMaxMb = runtimeMaxMb;
        this.lowRam = lowRam;
        this.cpuCores = cpuCores;
        this.glEsVersion = glEsVersion;
        this.maxDisplayRefreshHz = maxDisplayRefreshHz;
        this.thermalStatus = thermalStatus;
        this.arCoreFeature = arCoreFeature;
        this.gpsFeature = gpsFeature;
        this.networkLocationFeature = networkLocationFeature;
        this.bluetoothLeFeature = bluetoothLeFeature;
        this.nfcFeature = nfcFeature;
        this.wifiDirectFeature = wifiDirectFeature;
        this.usbHostFeature = usbHostFeature;
        this.microphoneFeature = microphoneFeature;
        this.vulkanFeature = vulkanFeature;
        this.questPassthroughFeature = questPassthroughFeature;
        this.questHandTrackingFeature = questHandTrackingFeature;
        // The lists and map are wrapped in read-only views, so callers cannot change the profile
        // through them; cameraCount is read once here, from the same list.
        this.cameras = Collections.unmodifiableList(cameras);
        this.cameraCount = cameras.size();
        this.sensors = Collections.unmodifiableMap(sensors);
        this.inspectionWarnings = Collections.unmodifiableList(inspectionWarnings);
    }

    /**
     * Any missing service falls back to a neutral value: zero memory figures, lowRam false, GL
     * version "unknown" (which glMajorVersion turns into 0), no cameras, every sensor false,
     * refresh rate 0 and thermal status 0.
     */
    public static DeviceCapabilityProfile inspect(Context context) {
        List<String> warnings = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = activityManager == null ? 0 : activityManager.getMemoryClass();
        boolean lowRam = activityManager != null && activityManager.isLowRamDevice();
        long totalRamMb = 0L;
        long availableRamMb = 0L;
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            totalRamMb = memoryInfo.totalMem / (1024L * 1024L);
            availableRamMb = memoryInfo.availMem / (1024L * 1024L);
        }
        String glEsVersion = "unknown";
        if (activityManager != null) {
            ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
            if (info != null) {
                glEsVersion = info.getGlEsVersion();
            }
        }
        PackageManager packageManager = context.getPackageManager();
        // The warnings list is filled during camera inspection and then handed to the constructor,
        // so it must be created before this call and passed by reference.
        List<CameraCapability> cameras = inspectCameras(context, warnings);
        Map<String, Boolean> sensors = inspectSensors(context);
        float maxRefresh = inspectRefreshRate(context);
        int thermal = 0;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            thermal = power.getCurrentThermalStatus();
        }
        return new DeviceCapabilityProfile(
                memoryClassMb,
                totalRamMb,
                availableRamMb,
                Runtime.getRuntime().maxMemory() / (1024L * 1024L),
                lowRam,
                Runtime.getRuntime().availableProcessors(),
                glEsVersion,
                maxRefresh,
                thermal,
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AR),
                packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS),
                packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK),
                packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE),
                packageManager.hasSystemFeature(PackageManager.FEATURE_NFC),
                packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT),
                packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST),
                packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE),
                packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL),
                hasAnyFeature(packageManager, "com.oculus.feature.PASSTHROUGH", "com.meta.feature.PASSTHROUGH"),
                hasAnyFeature(packageManager, "oculus.software.handtracking", "com.meta.feature.HAND_TRACKING"),
                cameras,
                sensors,
                warnings);
    }

    /**
     * Reads each camera on its own, so one camera that throws adds a warning and is skipped while
     * the rest are still recorded. If listing the cameras fails, whatever was collected up to that
     * point is kept and still sorted.
     */
    private static List<CameraCapability> inspectCameras(Context context, List<String> warnings) {
        List<CameraCapability> result = new ArrayList<>();
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return result;
            }
            for (String id : manager.getCameraIdList()) {
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // Null and any lens-facing value not listed here both come out as "unknown",
                    // and that value sorts after "back" together with "front" and "external".
                    String facing = lensFacing == null
                            ? "unknown"
                            : lensFacing == CameraCharacteristics.LENS_FACING_BACK
                            ? "back"
                            : lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                            ? "front"
                            : lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL
                            ? "external"
                            : "unknown";
                    long maxPixels = 0L;
                    StreamConfigurationMap map = characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                        if (sizes != null) {
                            for (Size size : sizes) {
                                // The width is cast to long before multiplying so large sizes
                                // cannot overflow int; 4000x3000 gives 12,000,000. maxPixels stays
                                // 0 when there is no map or no YUV_420_888 sizes.
                                maxPixels = Math.max(maxPixels, (long) size.getWidth() * size.getHeight());
                            }
                        }
                    }
                    Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    int[] oisModes = characteristics.get(
                            CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                    int[] eisModes = characteristics.get(
                            CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                    int[] capabilities = characteristics.get(
                            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    String level = hardwareLevel(characteristics);
                    result.add(new CameraCapability(
                            id,
                            facing,
                            level,
                            maxPixels,
                            maxZoom == null ? 1f : Math.max(1f, maxZoom),
                            Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)),
                            containsNonZero(afModes),
                            containsNonZero(oisModes),
                            containsNonZero(eisModes),
                            contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW),
                            contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT),
                            contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA),
                            contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)));
                } catch (Exception ex) {
                    warnings.add("camera " + id + ":" + ex.getClass().getSimpleName());
                }
            }
        } catch (Exception ex) {
            warnings.add("camera_registry:" + ex.getClass().getSimpleName());
        }
        // Boolean false sorts before true, so back cameras (false) come first; negating the pixel
        // count puts larger sensors first. Front 12 MP, back 8 MP and back 12 MP are ordered back
        // 12, back 8, front 12.
        result.sort(Comparator.comparing((CameraCapability c) -> !"back".equals(c.facing))
                .thenComparing((CameraCapability c) -> -c.maxYuvPixels));
        return result;
    }

    private static Map<String, Boolean> inspectSensors(Context context) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Each row holds a single sensor type and only index 0 is read. Rows line up with names by
        // position, so adding a sensor means adding to both arrays in the same place.
        int[][] types = {
                {Sensor.TYPE_ACCELEROMETER},
                {Sensor.TYPE_GYROSCOPE},
                {Sensor.TYPE_MAGNETIC_FIELD},
                {Sensor.TYPE_GRAVITY},
                {Sensor.TYPE_LINEAR_ACCELERATION},
                {Sensor.TYPE_ROTATION_VECTOR},
                {Sensor.TYPE_PRESSURE},
                {Sensor.TYPE_LIGHT},
                {Sensor.TYPE_PROXIMITY},
                {Sensor.TYPE_STEP_DETECTOR}
        };
        String[] names = {
                "accelerometer", "gyroscope", "magnetometer", "gravity", "linear_acceleration",
                "rotation_vector", "barometer", "light", "proximity", "step_detector"
        };
        for (int i = 0; i < names.length; i++) {
            // A null SensorManager records every sensor as false instead of skipping it, so the
            // map always holds the same ten keys.
            result.put(names[i], sensorManager != null
                    && sensorManager.getDefaultSensor(types[i][0]) != null);
        }
        return result;
    }

    /**
     * Takes the highest refresh rate found across every mode of every display, not just the
     * current mode; it returns 0 when there is no display service or no modes.
     */
    private static float inspectRefreshRate(Context context) {
        float result = 0f;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(
                Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            for (Display display : displayManager.getDisplays()) {
                for (Display.Mode mode : display.getSupportedModes()) {
                    result = Math.max(result, mode.getRefreshRate());
                }
            }
        }
        return result;
    }

    private static boolean hasAnyFeature(PackageManager packageManager, String... features) {
        for (String feature : features) {
            if (packageManager.hasSystemFeature(feature)) return true;
        }
        return false;
    }

    private static boolean contains(int[] values, int expected) {
        if (values == null) return false;
        for (int value : values) {
            if (value == expected) return true;
        }
        return false;
    }

    private static boolean containsNonZero(int[] values) {
        if (values == null) return false;
        for (int value : values) {
            if (value != 0) return true;
        }
        return false;
    }

    /**
     * Known levels get readable labels; a level not listed here is returned as its number in text,
     * so new values still appear in summaries.
     */
    private static String hardwareLevel(CameraCharacteristics characteristics) {
        Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level == null) return "unknown";
        if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) return "level-3";
        if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) return "full";
        if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) return "limited";
        if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return "legacy";
        return String.valueOf(level);
    }

    public boolean useEcoProfile() {
        // Any one condition switches every recommendation below to the eco values, so changing a
        // threshold here shifts threads, intervals, resolution and segmentation together.
        return lowRam || memoryClassMb < 384 || runtimeMaxMb < 256
                || thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE;
    }

    /**
     * Eco keeps the count between 1 and 2, otherwise between 2 and 4, always capped by the core
     * count except for the floor. With 8 cores the result is 4 (or 2 in eco); with 1 core it is 2
     * outside eco and 1 in eco.
     */
    public int recommendedInterpreterThreads() {
        if (useEcoProfile()) {
            return Math.max(1, Math.min(2, cpuCores));
        }
        return Math.max(2, Math.min(4, cpuCores));
    }

    /**
     * Outside eco the faster 450 ms rate needs both at least 8 cores and at least 6,000 MB; 8
     * cores with 5,800 MB gets 700 ms.
     */
    public long recommendedFrameIntervalMs() {
        if (useEcoProfile()) {
            return 1_100L;
        }
        return cpuCores >= 8 && totalRamMb >= 6_000L ? 450L : 700L;
    }

    public long recommendedOcrIntervalMs() {
        return useEcoProfile() ? 6_000L : 3_500L;
    }

    /**
     * Needs all three conditions; for example, GL version "3.2" gives a major version of 3, while
     * "unknown" gives 0 and turns segmentation off.
     */
    public boolean shouldEnableSemanticSegmentation() {
        return !useEcoProfile() && totalRamMb >= 4_000L && glMajorVersion() >= 3;
    }

    /**
     * This check does not use useEcoProfile, so thermal throttling does not turn OCR off. A 200 MB
     * heap gives eco, since it is under 256, yet OCR stays on and runs every 6,000 ms.
     */
    public boolean shouldEnableOcr() {
        return runtimeMaxMb >= 192 && !lowRam;
    }

    /**
     * Returns the first camera in the sorted list, meaning the largest back camera when there is
     * one; null when no camera was read.
     */
    public String bestVisionCameraId() {
        return cameras.isEmpty() ? null : cameras.get(0).id;
    }

    /**
     * True if the AR camera feature is present or if any camera lists depth output among its
     * capabilities.
     */
    public boolean supportsMetricDepth() {
        if (arCoreFeature) {
            return true;
        }
        for (CameraCapability camera : cameras) {
            if (camera.depthOutput) return true;
        }
        return false;
    }

    /**
     * Returns null when no camera has that id.
     */
    public CameraCapability cameraById(String id) {
        for (CameraCapability camera : cameras) {
            if (camera.id.equals(id)) return camera;
        }
        return null;
    }

    public boolean supportsMotionFusion() {
        return Boolean.TRUE.equals(sensors.get("accelerometer"))
                && Boolean.TRUE.equals(sensors.get("gyroscope"))
                && Boolean.TRUE.equals(sensors.get("rotation_vector"));
    }

    /**
     * Produces one semicolon-separated key=value line. The camera entry is fixed text; every other
     * entry is chosen by a feature flag or a capability check.
     */
    public String utilizationPlan() {
        return "camera=object/OCR/color; "
                + "depth=" + (supportsMetricDepth() ? "3D-when-user-starts-scan" : "unavailable") + "; "
                + "motion=" + (supportsMotionFusion() ? "pose/gravity-fusion-capable" : "limited") + "; "
                + "GPS=" + (gpsFeature ? "opt-in-geotag" : "unavailable") + "; "
                + "mic=" + (microphoneFeature ? "available-explicit-consent-required" : "unavailable") + "; "
                + "BLE=" + (bluetoothLeFeature ? "external-sensor-ready" : "unavailable") + "; "
                + "NFC=" + (nfcFeature ? "asset-tag-ready" : "unavailable") + "; "
                + "USB=" + (usbHostFeature ? "external-camera/sensor-ready" : "unavailable") + "; "
                + "passthrough=" + (questPassthroughFeature ? "Quest-vision-ready" : "unavailable") + "; "
                + "hands=" + (questHandTrackingFeature ? "Quest-input-ready" : "unavailable");
    }

    /**
     * Reads the part before the first dot, so "3.2" becomes 3. Text that does not parse, or a null
     * version, makes the call throw, and the catch returns 0.
     */
    public int glMajorVersion() {
        try {
            return Integer.parseInt(glEsVersion.split("\\.")[0]);
        } catch (Exception ex) {
            return 0;
        }
    }

    public String recommendedResolutionMode() {
        return useEcoProfile() ? "eco" : "hd";
    }

    /**
     * The same asset name is returned whatever the profile.
     */
    public String recommendedModelAsset() {
        return "efficientdet_lite0.tflite";
    }

    /**
     * Labels the non-eco case "balanced", while recommendedResolutionMode calls the same case
     * "hd". Every part is computed again on each call.
     */
    public String recommendedProfile() {
        return (useEcoProfile() ? "eco" : "balanced")
                + " / " + recommendedModelAsset()
                + " / threads=" + recommendedInterpreterThreads()
                + " / frame=" + recommendedFrameIntervalMs() + "ms"
                + " / OCR=" + shouldEnableOcr()
                + " / segmentation=" + shouldEnableSemanticSegmentation()
                + " / metricDepth=" + supportsMetricDepth();
    }

    /**
     * Locale.US keeps the decimal point as "." in every locale, so 90 Hz prints as "90.0Hz".
     * Sensors print in the order inspectSensors inserted them.
     */
    public String summary() {
        return "RAM=" + totalRamMb + "MB (available=" + availableRamMb + "MB, class=" + memoryClassMb + "MB)"
                + ", heap=" + runtimeMaxMb + "MB"
                + ", lowRam=" + lowRam
                + ", cores=" + cpuCores
                + ", GLES=" + glEsVersion
                + ", Vulkan=" + vulkanFeature
                + ", displayMax=" + String.format(Locale.US, "%.1fHz", maxDisplayRefreshHz)
                + ", thermal=" + thermalStatus
                + ", cameras=" + cameraCount
                + ", AR=" + arCoreFeature
                + ", GPS=" + gpsFeature
                + ", BLE=" + bluetoothLeFeature
                + ", NFC=" + nfcFeature
                + ", USB=" + usbHostFeature
                + ", mic=" + microphoneFeature
                + ", QuestPassthrough=" + questPassthroughFeature
                + ", QuestHands=" + questHandTrackingFeature
                + ", sensors=" + sensors
                + ", cameraProfiles=" + cameraSummaries()
                + ", warnings=" + inspectionWarnings
                + ", API=" + Build.VERSION.SDK_INT;
    }

    /**
     * Follows the sorted camera order, so the first entry describes the camera bestVisionCameraId
     * returns.
     */
    private List<String> cameraSummaries() {
        List<String> result = new ArrayList<>();
        for (CameraCapability camera : cameras) {
            result.add(camera.summary());
        }
        return result;
    }

    /**
     * Holds the facts read from one camera's characteristics. Its constructor is package-private
     * and in this code it is only called from inspectCameras.
     */
    public static final class CameraCapability {
        public final String id;
        public final String facing;
        public final String hardwareLevel;
        public final long maxYuvPixels;
        public final float maxDigitalZoom;
        public final boolean flash;
        public final boolean autofocus;
        public final boolean opticalStabilization;
        public final boolean videoStabilization;
        public final boolean raw;
        public final boolean depthOutput;
        public final boolean logicalMultiCamera;
        public final boolean manualSensor;

        CameraCapability(
                String id,
                String facing,
                String hardwareLevel,
                long maxYuvPixels,
                float maxDigitalZoom,
                boolean flash,
                boolean autofocus,
                boolean opticalStabilization,
                boolean videoStabilization,
                boolean raw,
                boolean depthOutput,
                boolean logicalMultiCamera,
                boolean manualSensor) {
            this.id = id;
            this.facing = facing;
            this.hardwareLevel = hardwareLevel;
            this.maxYuvPixels = maxYuvPixels;
            this.maxDigitalZoom = maxDigitalZoom;
            this.flash = flash;
            this.autofocus = autofocus;
            this.opticalStabilization = opticalStabilization;
            this.videoStabilization = videoStabilization;
            this.raw = raw;
            this.depthOutput = depthOutput;
            this.logicalMultiCamera = logicalMultiCamera;
            this.manualSensor = manualSensor;
        }

        /**
         * The pixel count is shown in megapixels with one decimal, so 12,000,000 prints as
         * "12.0MP". videoStabilization and manualSensor are not included in this string.
         */
        String summary() {
            return id + ":" + facing
                    + "/" + hardwareLevel
                    + "/" + String.format(Locale.US, "%.1fMP", maxYuvPixels / 1_000_000f)
                    + "/zoom=" + String.format(Locale.US, "%.1fx", maxDigitalZoom)
                    + "/flash=" + flash
                    + "/AF=" + autofocus
                    + "/OIS=" + opticalStabilization
                    + "/depth=" + depthOutput
                    + "/RAW=" + raw
                    + "/multi=" + logicalMultiCamera;
        }
    }
}

/*
 * Names the persistence format and the inclusive range of versions a reader accepts.
 */
package com.solmeno.questvision;

/** Version constants for the spatial-inventory persistence format. */
public final class InventorySchema {
    public static final String EXPORT_FORMAT = "kim-vision-inventory";
    public static final int CURRENT_VERSION = 4;
    public static final int MIN_READABLE_VERSION = 2;

    private InventorySchema() {}

    /**
     * Example: versions 2, 3 and 4 pass; 1 and 5 are rejected.
     */
    public static boolean canRead(int version) {
        return version >= MIN_READABLE_VERSION && version <= CURRENT_VERSION;
    }
}

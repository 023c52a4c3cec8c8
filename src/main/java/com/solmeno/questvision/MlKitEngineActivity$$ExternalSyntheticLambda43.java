package com.solmeno.questvision;

import android.graphics.Bitmap;

/**
 * Runnable that defers recordFeedback lambda 28 with the detection, the two strings, the bitmap,
 * the two ints and the flag.
 */
public final class MlKitEngineActivity$$ExternalSyntheticLambda43 implements Runnable {
    public final MlKitEngineActivity f$0;
    public final DetectionItem f$1;
    public final String f$2;
    public final String f$3;
    public final Bitmap f$4;
    public final int f$5;
    public final int f$6;
    public final boolean f$7;

    public MlKitEngineActivity$$ExternalSyntheticLambda43(MlKitEngineActivity mlKitEngineActivity, DetectionItem detectionItem, String str, String str2, Bitmap bitmap, int i, int i2, boolean z) {
        this.f$0 = mlKitEngineActivity;
        this.f$1 = detectionItem;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = bitmap;
        this.f$5 = i;
        this.f$6 = i2;
        this.f$7 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The parameter order must match the constructor order exactly, since both strings and
        // both ints share types.
        this.f$0._lambda$recordFeedback$28$com_solmeno_questvision_MlKitEngineActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}

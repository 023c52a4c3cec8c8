package com.solmeno.questvision;

import java.util.List;

/**
 * Runnable that defers a renderFrame step, lambda 23, carrying the pose snapshot, detection and
 * flags captured when it was created.
 */
public final class MlKitEngineActivity$$ExternalSyntheticLambda37 implements Runnable {
    public final MlKitEngineActivity f$0;
    public final List f$1;
    public final int f$2;
    public final int f$3;
    public final HumanPoseSnapshot f$4;
    public final DetectionItem f$5;
    public final boolean f$6;
    public final boolean f$7;
    public final String f$8;
    public final List f$9;

    public MlKitEngineActivity$$ExternalSyntheticLambda37(MlKitEngineActivity mlKitEngineActivity, List list, int i, int i2, HumanPoseSnapshot humanPoseSnapshot, DetectionItem detectionItem, boolean z, boolean z2, String str, List list2) {
        this.f$0 = mlKitEngineActivity;
        this.f$1 = list;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = humanPoseSnapshot;
        this.f$5 = detectionItem;
        this.f$6 = z;
        this.f$7 = z2;
        this.f$8 = str;
        this.f$9 = list2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The arguments keep the constructor order, so the two lists and the two booleans must not
        // be swapped.
        this.f$0._lambda$renderFrame$23$com_solmeno_questvision_MlKitEngineActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}

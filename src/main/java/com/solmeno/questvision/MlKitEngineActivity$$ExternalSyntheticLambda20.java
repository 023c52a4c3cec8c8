package com.solmeno.questvision;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Completion listener that forwards tile-scan results, along with the captured state, to
 * scanTargetTiles lambda 22.
 */
public final class MlKitEngineActivity$$ExternalSyntheticLambda20 implements OnCompleteListener {
    public final MlKitEngineActivity f$0;
    public final List f$1;
    public final int f$10;
    public final Runnable f$11;
    public final int f$2;
    public final int f$3;
    public final int f$4;
    public final int f$5;
    public final Bitmap f$6;
    public final Bitmap f$7;
    public final int f$8;
    public final int f$9;

    public MlKitEngineActivity$$ExternalSyntheticLambda20(MlKitEngineActivity mlKitEngineActivity, List list, int i, int i2, int i3, int i4, Bitmap bitmap, Bitmap bitmap2, int i5, int i6, int i7, Runnable runnable) {
        this.f$0 = mlKitEngineActivity;
        this.f$1 = list;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = i3;
        this.f$5 = i4;
        this.f$6 = bitmap;
        this.f$7 = bitmap2;
        this.f$8 = i5;
        this.f$9 = i6;
        this.f$10 = i7;
        this.f$11 = runnable;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        // Fields are passed in numeric index order (f$1 through f$11), not in the order they are
        // declared, with the task last.
        this.f$0._lambda$scanTargetTiles$22$com_solmeno_questvision_MlKitEngineActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, task);
    }
}

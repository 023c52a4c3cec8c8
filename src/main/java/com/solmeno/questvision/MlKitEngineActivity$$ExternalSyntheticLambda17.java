package com.solmeno.questvision;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Completion listener that forwards the finished task, together with the captured values, to
 * labelDetectedObjects lambda 19 on the activity.
 */
public final class MlKitEngineActivity$$ExternalSyntheticLambda17 implements OnCompleteListener {
    public final MlKitEngineActivity f$0;
    public final LiteRtObjectDetector.Result f$1;
    public final Rect f$2;
    public final Bitmap f$3;
    public final List f$4;
    public final Bitmap f$5;
    public final List f$6;
    public final int f$7;

    public MlKitEngineActivity$$ExternalSyntheticLambda17(MlKitEngineActivity mlKitEngineActivity, LiteRtObjectDetector.Result result, Rect rect, Bitmap bitmap, List list, Bitmap bitmap2, List list2, int i) {
        this.f$0 = mlKitEngineActivity;
        this.f$1 = result;
        this.f$2 = rect;
        this.f$3 = bitmap;
        this.f$4 = list;
        this.f$5 = bitmap2;
        this.f$6 = list2;
        this.f$7 = i;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        // The captured arguments go first, in the order given to the constructor, and the task
        // goes last.
        this.f$0._lambda$labelDetectedObjects$19$com_solmeno_questvision_MlKitEngineActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, task);
    }
}
